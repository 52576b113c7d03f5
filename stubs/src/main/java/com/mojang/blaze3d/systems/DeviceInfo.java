// Stand-in for Minecraft's com.mojang.blaze3d.systems.DeviceInfo (not served): only the members this mod uses.
package com.mojang.blaze3d.systems;

public record DeviceInfo(String name, String vendorName, String backendName, String driverInfo) {
}
