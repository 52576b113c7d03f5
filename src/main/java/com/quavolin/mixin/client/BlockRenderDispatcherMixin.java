/*
 * Sets the bloom source strength and rim-light inclusion that BloomSelectionState exposes around
 * each block and fluid render made while building chunk sections. It restores both values
 * afterwards. Each push returns the value it replaced. The mixin keeps those previous values on
 * per-thread stacks and hands them back on return, so nested renders unwind in order. Calls with
 * any level other than a RenderChunkRegion change nothing.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.rimlight.RimLightSelection;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.client.selection.BloomSelectionState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockRenderDispatcher.class)
public abstract class BlockRenderDispatcherMixin {

	/**
	 * Holds the block strength each push replaced, innermost on top; the fluid stack does the same
	 * for fluid strength.
	 */
	@Unique private static final ThreadLocal<ArrayDeque<Double>> shine$blockStrengthStack = ThreadLocal.withInitial(ArrayDeque::new);
	@Unique private static final ThreadLocal<ArrayDeque<Double>> shine$fluidStrengthStack = ThreadLocal.withInitial(ArrayDeque::new);
	/**
	 * Shared by block and fluid renders, since both push a rim-light flag; pushes and pops stay
	 * matched because each call pops only what its own head pushed.
	 */
	@Unique private static final ThreadLocal<ArrayDeque<Boolean>> shine$rimLightStack = ThreadLocal.withInitial(ArrayDeque::new);


	@Inject(method = "renderBatched", at = @At("HEAD"))
	private void shine$pushBlockStrength(BlockState blockState, BlockPos blockPos, BlockAndTintGetter level, PoseStack poseStack, VertexConsumer vertexConsumer, boolean checkSides, RandomSource randomSource, CallbackInfo ci) {
		// Only chunk-section builds are tagged; blocks rendered for any other level leave the
		// state as it is.
		if (!(level instanceof RenderChunkRegion)) {
			return;
		}
		double previous = BloomSelectionState.pushBlockStrength(BloomSelection.getBlockSourceStrength(blockState));
		shine$blockStrengthStack.get().push(previous);
		boolean previousRim = BloomSelectionState.pushRimLightIncluded(RimLightSelection.isBlockIncluded(blockState));
		shine$rimLightStack.get().push(previousRim);
	}

	@Inject(method = "renderBatched", at = @At("RETURN"))
	private void shine$popBlockStrength(BlockState blockState, BlockPos blockPos, BlockAndTintGetter level, PoseStack poseStack, VertexConsumer vertexConsumer, boolean checkSides, RandomSource randomSource, CallbackInfo ci) {
		if (!(level instanceof RenderChunkRegion)) {
			return;
		}
		ArrayDeque<Double> stack = shine$blockStrengthStack.get();
		// The emptiness check keeps a RETURN without a matching HEAD push from throwing
		// NoSuchElementException.
		if (!stack.isEmpty()) {
			BloomSelectionState.popBlockStrength(stack.pop());
		}
		ArrayDeque<Boolean> rimStack = shine$rimLightStack.get();
		if (!rimStack.isEmpty()) {
			BloomSelectionState.popRimLightIncluded(rimStack.pop());
		}
	}

	@Inject(method = "renderLiquid", at = @At("HEAD"))
	private void shine$pushFluidStrength(BlockPos blockPos, BlockAndTintGetter level, VertexConsumer vertexConsumer, BlockState blockState, FluidState fluidState, CallbackInfo ci) {
		if (!(level instanceof RenderChunkRegion)) {
			return;
		}
		double previous = BloomSelectionState.pushFluidStrength(BloomSelection.getFluidSourceStrength(fluidState));
		shine$fluidStrengthStack.get().push(previous);
		// Fluids always count as included for rim light, whatever their block state.
		boolean previousRim = BloomSelectionState.pushRimLightIncluded(true);
		shine$rimLightStack.get().push(previousRim);
	}

	@Inject(method = "renderLiquid", at = @At("RETURN"))
	private void shine$popFluidStrength(BlockPos blockPos, BlockAndTintGetter level, VertexConsumer vertexConsumer, BlockState blockState, FluidState fluidState, CallbackInfo ci) {
		if (!(level instanceof RenderChunkRegion)) {
			return;
		}
		ArrayDeque<Double> stack = shine$fluidStrengthStack.get();
		if (!stack.isEmpty()) {
			BloomSelectionState.popFluidStrength(stack.pop());
		}
		ArrayDeque<Boolean> rimStack = shine$rimLightStack.get();
		if (!rimStack.isEmpty()) {
			BloomSelectionState.popRimLightIncluded(rimStack.pop());
		}
	}
}
