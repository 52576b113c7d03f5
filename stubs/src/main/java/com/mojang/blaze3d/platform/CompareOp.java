// Stand-in for Minecraft's com.mojang.blaze3d.platform.CompareOp (not served): only the members this mod uses.
package com.mojang.blaze3d.platform;

public enum CompareOp {
	ALWAYS_PASS, LESS_THAN, EQUAL, LESS_THAN_OR_EQUAL, GREATER_THAN, NOT_EQUAL, GREATER_THAN_OR_EQUAL, NEVER_PASS;
}
