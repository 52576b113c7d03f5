package com.quavolin.client.experimental.endportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.quavolin.client.experimental.camera.CameraShakeController;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * End portal effects and camera shake. Block changes reach them as the mod's ClientLevel
 * sendBlockUpdated mixin passes them on (mixins are not applied by the host, so the test makes
 * that call), and the shake is read from the pose the view would be drawn with.
 */
class EndPortalEffectsTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		host.client.setScreen(null);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.endPortalEffectsEnabled = true;
		config.endPortalEyePlacementEnabled = true;
		config.endPortalRisingBurstEnabled = true;
		config.cameraShake.enabled = true;
		ExperimentalConfigManager.setAndSave(config);
	}

	/** What the ClientLevel block-update mixin does after the level changed a block. */
	static void change(BlockPos pos, BlockState state) {
		ClientLevel level = host.client.level;
		BlockState old = level.getBlockState(pos);
		level.setBlock(pos, state, 3);
		CameraShakeController.onBlockUpdated(level, pos, old, state);
		EndPortalEffects.onBlockUpdated(level, pos, old, state);
	}

	/** A few frames of the view pose, 20 ms apart; true when any of them moved. */
	static boolean shaken() throws InterruptedException {
		boolean moved = false;
		for (int frame = 0; frame < 5; frame++) {
			PoseStack pose = new PoseStack();
			CameraShakeController.apply(pose);
			moved |= !pose.last().pose().equals(new Matrix4f());
			Thread.sleep(20);
		}
		return moved;
	}

	@Test
	void placingAnEyeRaisesACageAndTakingItOutDoesNot() {
		host.setDimension(Level.OVERWORLD);
		host.tick();
		BlockPos frame = new BlockPos(2, 64, 0);
		BlockState empty = Blocks.END_PORTAL_FRAME.defaultBlockState();
		change(frame, empty);
		assertEquals(0, EndPortalEyePlacementRenderer.activeCount());
		change(frame, empty.setValue(EndPortalFrameBlock.HAS_EYE, true));
		assertEquals(1, EndPortalEyePlacementRenderer.activeCount());
		change(frame, empty);
		assertEquals(1, EndPortalEyePlacementRenderer.activeCount());
		// Cages belong to their level.
		host.setDimension(Level.OVERWORLD);
		host.tick();
		assertEquals(0, EndPortalEyePlacementRenderer.activeCount());
	}

	@Test
	void theOpeningPortalAndNearExplosionsShakeTheCameraButFarOnesDoNot() throws InterruptedException {
		host.setDimension(Level.OVERWORLD);
		host.tick();
		CameraShakeController.onExplosion(new Vec3(400.0, 64.0, 0.0), 4.0F);
		assertFalse(shaken());
		change(new BlockPos(1, 64, 1), Blocks.END_PORTAL.defaultBlockState());
		assertTrue(shaken());

		host.setDimension(Level.OVERWORLD);
		host.tick();
		assertFalse(shaken());
		CameraShakeController.onExplosion(new Vec3(3.0, 64.0, 0.0), 4.0F);
		assertTrue(shaken());
	}
}
