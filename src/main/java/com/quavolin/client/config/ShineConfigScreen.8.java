package com.quavolin.client.config;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class ShineConfigScreen extends FixedScaleScreen {
	private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_bare.png");
	private static final Identifier LOGO_PARTICLE_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_33x33_02.png");
	private static final Identifier MINECRAFT_TITLE_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/minecraft_title.png");
	private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
	private final List<LogoParticle> logoParticles = new ArrayList<>();
	private final RandomSource logoRandom = RandomSource.create();
	private float ticks;
	private float logoHoverProgress;
	private float logoClickPulse;
	private float nextLogoHoverParticleTick;
	private float nextLogoPassiveParticleTick;
	private boolean logoWasHovered;
	private SimpleSoundInstance logoLevelUpSound;
	private int presetX;
	private int presetY;
	private int presetWidth;
	private int presetHeight;
	private int presetAvailableX;
	private int presetAvailableY;
	private int presetAvailableWidth;
	private int presetAvailableHeight;
	private int presetAppliedX;
	private int presetAppliedY;
	private int presetAppliedWidth;
	private int presetAppliedHeight;
	private int applyMessageTicks;
	private String applyMessage = "Applied";
	private Button renameEditLayerButton;
	private int studioPreviewX;
	private int studioPreviewY;
	private int studioPreviewWidth;
	private int studioPreviewHeight;
	private int studioTitleImageX;
	private int studioTitleImageY;
	private int studioTitleImageWidth;
	private int studioTitleImageHeight;
	private int studioLogoX;
	private int studioLogoY;
	private int studioLogoSize;

	/**
	 * Records which list a dragged preset came from.
	 */
	private enum PresetDragOrigin {
		AVAILABLE,
		APPLIED
	}

	private void renderStudioTitleImage(GuiGraphicsExtractor guiGraphics, float alpha, int mouseX, int mouseY) {
		if (alpha <= 0.01f) return;

		// The width is a sixth of the screen, clamped to 150..250. A 1200-wide screen gives 200.
		int logoWidth = Math.min(250, Math.max(150, width / 6));
		// 0.3251953 is the 666/2048 ratio of the title texture, so the height keeps its aspect. A
		// width of 250 gives a height of 81.
		int logoHeight = Math.max(1, Math.round(logoWidth * 0.3251953f));
		int logoX = (width - logoWidth) / 2;
		// The title slides down into place as alpha rises: alpha 0 puts it at y 10 and alpha 1 at
		// y 20.
		int logoY = 20 + Math.round((1f - alpha) * -10f);
		// The bounds are stored before the hover test and particle spawning, which both read these
		// fields.
		studioTitleImageX = logoX;
		studioTitleImageY = logoY;
		studioTitleImageWidth = logoWidth;
		studioTitleImageHeight = logoHeight;
		boolean hovered = isStudioTitleImageHovered(mouseX, mouseY);
		updateLogoHover(hovered);
		// This burst fires only on the first hovered frame, because logoWasHovered is updated
		// after these checks.
		if (hovered && !logoWasHovered) {
			spawnLogoParticles(8, 1.15f, false);
		}
		if (hovered && ticks >= nextLogoHoverParticleTick) {
			spawnLogoParticles(2 + logoRandom.nextInt(2), 0.90f, false);
			// While hovered, more particles come every 3.5 to 6 ticks. While not hovered, one
			// comes every 14 to 30 ticks.
			nextLogoHoverParticleTick = ticks + 3.5f + logoRandom.nextFloat() * 2.5f;
		}
		if (!hovered && ticks >= nextLogoPassiveParticleTick) {
			spawnLogoParticles(1, 0.42f, false);
			nextLogoPassiveParticleTick = ticks + 14f + logoRandom.nextFloat() * 16f;
		}
		logoWasHovered = hovered;
		// At full hover and a full click pulse, the scale peaks at 1.135.
		float logoScale = 1f
				+ easeOutCubic(logoHoverProgress) * 0.055f
				+ easeOutCubic(logoClickPulse) * 0.08f;
		float centerX = logoX + logoWidth * 0.5f;
		float centerY = logoY + logoHeight * 0.5f;
		// The scale pivots on the logo centre. The glint is drawn inside the same matrix so it
		// stays aligned with the scaled image.
		guiGraphics.pose().pushMatrix();
		guiGraphics.pose().translate(centerX, centerY);
		guiGraphics.pose().scale(logoScale, logoScale);
		guiGraphics.pose().translate(-centerX, -centerY);
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, MINECRAFT_TITLE_TEXTURE, logoX, logoY, 0, 0, logoWidth, logoHeight, 2048, 666, 2048, 666);
		renderStudioTitleImageGlint(guiGraphics, logoX, logoY, logoWidth, logoHeight, alpha);
		guiGraphics.pose().popMatrix();
	}

	private void renderStudioTitleImageGlint(GuiGraphicsExtractor guiGraphics, int logoX, int logoY, int logoWidth, int logoHeight, float alpha) {
		if (alpha <= 0.01f || logoWidth <= 0 || logoHeight <= 0) return;

		int bandWidth = Math.max(12, logoWidth / 9);
		// Travel includes a band width on each side, so the glint enters fully off the left edge
		// and leaves fully off the right. For a 200-wide logo the band is 22 and travel is 244,
		// giving offsets from -22 up to 222.
		float travel = logoWidth + bandWidth * 2f;
		int bandX = logoX + Math.round((ticks * 1.9f % travel) - bandWidth);
		int sliceHeight = 3;
		// Redraw the title in thin slanted slices clipped to a moving band to form the glint.
		for (int row = 0; row < logoHeight; row += sliceHeight) {
			// Each row shifts 0.34 px per row away from the middle row, so the top rows sit left
			// of the band origin and the bottom rows sit right of it.
			int slantedX = bandX + Math.round((row - logoHeight * 0.5f) * 0.34f);
			int rowTop = logoY + row;
			// The last slice is clamped so the glint never draws below the logo.
			int rowBottom = Math.min(logoY + logoHeight, rowTop + sliceHeight);
			int left = Math.max(logoX, slantedX);
			int right = Math.min(logoX + logoWidth, slantedX + bandWidth);
			// When the band is outside the logo on a row, the clipped span is empty and no scissor
			// is pushed.
			if (right <= left) continue;
			guiGraphics.enableScissor(left, rowTop, right, rowBottom);
			guiGraphics.blit(RenderPipelines.GUI_TEXTURED, MINECRAFT_TITLE_TEXTURE, logoX, logoY, 0, 0, logoWidth, logoHeight, 2048, 666, 2048, 666);
			guiGraphics.disableScissor();
		}
	}

	private void renderStudioLogo(GuiGraphicsExtractor guiGraphics, int titleY, float alpha) {
		int logoSize = 42;
		// The logo position is recorded even when hidden, so hover and particle code always have
		// current bounds.
		int logoX = width - 18 - 90 - logoSize - 18;
		int logoY = titleY - 7;
		studioLogoX = logoX;
		studioLogoY = logoY;
		studioLogoSize = logoSize;
		if (alpha <= 0.01f) return;
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0, 0, logoSize, logoSize, 512, 512, 512, 512);
	}

	private void updateLogoHover(boolean hovered) {
		logoHoverProgress = updateHoverProgress(logoHoverProgress, hovered);
	}

	private float updateHoverProgress(float progress, boolean hovered) {
		float deltaTicks = Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
		float target = hovered ? 1f : 0f;
		float retention = hovered ? 0.68f : 0.78f;
		// The step is 1 - retention^deltaTicks, so the easing speed does not depend on frame rate.
		// Hovered with deltaTicks 1 gives 0.32, and deltaTicks 2 gives 0.5376, the same as two
		// single steps. The 0.05 floor keeps a zero-delta frame from freezing progress.
		float smoothing = 1f - (float) Math.pow(retention, Math.max(0.05f, deltaTicks));
		float next = Mth.lerp(smoothing, progress, target);
		// Only the fall toward zero snaps, so an unhovered value settles at exactly 0. A hovered
		// value approaches 1 without ever being set to it.
		return next < 0.001f ? 0f : next;
	}

	private boolean isStudioTitleImageHovered(int mouseX, int mouseY) {
		return studioTitleImageWidth > 0
				&& studioTitleImageHeight > 0
				&& isInside(mouseX, mouseY, studioTitleImageX, studioTitleImageY, studioTitleImageWidth, studioTitleImageHeight);
	}

	private boolean isStudioLogoHovered(int mouseX, int mouseY) {
		// The hit area extends 4 px past each side of the logo.
		return studioLogoSize > 0
				&& isInside(mouseX, mouseY, studioLogoX - 4, studioLogoY - 4, studioLogoSize + 8, studioLogoSize + 8);
	}

	private void spawnLogoParticles(int amount, float power, boolean burst) {
		if (studioTitleImageWidth <= 0 || studioTitleImageHeight <= 0) return;
		spawnIconParticles(studioTitleImageX, studioTitleImageY, studioTitleImageWidth, studioTitleImageHeight, LOGO_PARTICLE_TEXTURE, 33, amount, power, burst, burst ? 8.0f : 6.0f, burst ? 8.0f : 5.0f);
	}

	private void spawnStudioLogoParticles(int amount, float power, boolean burst) {
		if (studioLogoSize <= 0) return;
		spawnIconParticles(studioLogoX, studioLogoY, studioLogoSize, studioLogoSize, LOGO_PARTICLE_TEXTURE, 33, amount, power, burst, burst ? 6.0f : 4.5f, burst ? 7.0f : 4.0f);
	}

	private void spawnIconParticles(float iconX, float iconY, float iconWidth, float iconHeight, Identifier texture, int size, int amount, float power, boolean burst, float baseSize, float sizeRange) {
		if (iconWidth <= 0.0f || iconHeight <= 0.0f) return;
		float centerX = iconX + iconWidth * 0.5f;
		float centerY = iconY + iconHeight * 0.5f;
		for (int i = 0; i < amount; i++) {
			// Particles start within the middle 84% of the width and the middle 64% of the height.
			float startX = iconX + iconWidth * (0.08f + logoRandom.nextFloat() * 0.84f);
			float startY = iconY + iconHeight * (0.18f + logoRandom.nextFloat() * 0.64f);
			float awayX = startX - centerX;
			float awayY = startY - centerY;
			// If the start lands near the centre, atan2 has no useful direction, so a random unit
			// vector is used instead.
			if (Mth.abs(awayX) + Mth.abs(awayY) < 0.1f) {
				float randomAngle = logoRandom.nextFloat() * (float) (Math.PI * 2.0);
				awayX = Mth.cos(randomAngle);
				awayY = Mth.sin(randomAngle);
			}
			float angle = (float) Math.atan2(awayY, awayX) + (logoRandom.nextFloat() - 0.5f) * (burst ? 0.85f : 1.25f);
			float velocity = power * (0.62f + logoRandom.nextFloat() * (burst ? 1.0f : 0.72f));
			float dx = Mth.cos(angle) * velocity;
			// Negative dy moves up the screen, so every particle gets an upward kick on top of its
			// outward velocity.
			float dy = Mth.sin(angle) * velocity - (burst ? 1.15f : 0.55f) - logoRandom.nextFloat() * (burst ? 1.0f : 0.45f);
			float dripSize = baseSize + logoRandom.nextFloat() * sizeRange;
			float life = (burst ? 36.0f : 24.0f) + logoRandom.nextFloat() * (burst ? 24.0f : 14.0f);
			float rotation = logoRandom.nextFloat() * (float) (Math.PI * 2.0);
			float angularVelocity = (logoRandom.nextFloat() - 0.5f) * (burst ? 0.35f : 0.22f);
			logoParticles.add(new LogoParticle(texture, size, startX, startY, dx, dy, rotation, angularVelocity, dripSize, life));
		}
		// The list is capped at 132 particles. The oldest entries at the front are dropped first.
		if (logoParticles.size() > 132) {
			logoParticles.subList(0, logoParticles.size() - 132).clear();
		}
	}

	private void playStudioTitleClickSounds() {
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.15f));
		// Stopping the previous level-up sound keeps rapid clicks from stacking it.
		if (logoLevelUpSound != null) {
			minecraft.getSoundManager().stop(logoLevelUpSound);
		}
		float pitch = 0.92f + logoRandom.nextFloat() * 0.26f;
		logoLevelUpSound = SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, pitch, 0.42f);
		minecraft.getSoundManager().play(logoLevelUpSound);
	}

	private void playStudioLogoDing() {
		Minecraft minecraft = Minecraft.getInstance();
		if (logoLevelUpSound != null) {
			minecraft.getSoundManager().stop(logoLevelUpSound);
		}
		float pitch = 1.06f + logoRandom.nextFloat() * 0.18f;
		logoLevelUpSound = SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, pitch, 0.36f);
		minecraft.getSoundManager().play(logoLevelUpSound);
	}

	private void tickLogoParticles(float deltaTicks) {
		// The click pulse decays by 0.08 per tick, so a full pulse of 1 fades out in 12.5 ticks.
		logoClickPulse = Math.max(0.0f, logoClickPulse - deltaTicks * 0.08f);
		// Iterating backwards keeps indices valid while expired particles are removed.
		for (int i = logoParticles.size() - 1; i >= 0; i--) {
			if (logoParticles.get(i).tick(deltaTicks)) {
				logoParticles.remove(i);
			}
		}
	}

	private void renderLogoParticles(GuiGraphicsExtractor guiGraphics) {
		for (LogoParticle particle : logoParticles) {
			particle.render(guiGraphics);
		}
	}

	private void renderStudioPresetCard(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		drawPanel(guiGraphics, presetX, presetY, presetX + presetWidth, presetY + presetHeight, false, 1f);
		int pad = 12;
		// Both list rectangles are recomputed on every render, so input handling sees the layout
		// from the last frame.
		presetAvailableX = presetX + 10;
		presetAvailableY = presetY + 10;
		presetAvailableWidth = (presetWidth - pad - 20) / 2;
		presetAvailableHeight = presetHeight - 20;
		presetAppliedX = presetAvailableX + presetAvailableWidth + pad;
		presetAppliedY = presetAvailableY;
		// The applied list takes the remainder, so no pixel is lost to rounding. With presetWidth
		// 301, available is 134 and applied is 135.
		presetAppliedWidth = presetWidth - 20 - presetAvailableWidth - pad;
		presetAppliedHeight = presetAvailableHeight;
		ensurePresetTagFilterValid();
		updatePresetDescriptionHover(mouseX, mouseY);
		String availableSubtitle = hasInvalidPresetEntries()
				? "Broken packs are shown but cannot be applied"
				: "Drag a preset into the stack";
		renderPresetListPanel(guiGraphics, "Available Presets", availableSubtitle, availablePresetEntries(), PresetDragOrigin.AVAILABLE, presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight, mouseX, mouseY);
		renderPresetListPanel(guiGraphics, "Applied Stack", "Top layer wins", presetStack, PresetDragOrigin.APPLIED, presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight, mouseX, mouseY);
		renderPresetDragTargets(guiGraphics, mouseX, mouseY);
		renderDraggedPreset(guiGraphics, mouseX, mouseY);
	}

	private void renderPresetStudioPage(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		float entrance = presetEntranceProgress();
		renderVignette(guiGraphics);
		renderBackgroundSpecks(guiGraphics);

		guiGraphics.fill(0, 0, width, 68, alphaColor(0xC006101A, entrance));
		guiGraphics.fill(0, 67, width, 68, alphaColor(0x5573D7FF, entrance));

		drawPanel(guiGraphics, presetAvailableX - 2, presetAvailableY - 2, presetAvailableX + presetAvailableWidth + 2, presetAvailableY + presetAvailableHeight + 2, false, entrance);
		drawPanel(guiGraphics, presetAppliedX - 2, presetAppliedY - 2, presetAppliedX + presetAppliedWidth + 2, presetAppliedY + presetAppliedHeight + 2, false, entrance);
		drawPanel(guiGraphics, studioPreviewX, studioPreviewY, studioPreviewX + studioPreviewWidth, studioPreviewY + studioPreviewHeight, false, entrance);

		ensurePresetTagFilterValid();
		updatePresetDescriptionHover(mouseX, mouseY);
		String availableSubtitle = hasInvalidPresetEntries()
				? "Broken packs are visible but locked"
				: "Click to preview, then drag into the stack";
		renderPresetListPanel(guiGraphics, "Preset Library", availableSubtitle, availablePresetEntries(), PresetDragOrigin.AVAILABLE, presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight, mouseX, mouseY);
		renderPresetListPanel(guiGraphics, "Applied Stack", "Top layer wins", presetStack, PresetDragOrigin.APPLIED, presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight, mouseX, mouseY);
		renderPresetStudioPreview(guiGraphics);
		renderPresetDragTargets(guiGraphics, mouseX, mouseY);
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		renderImportExportIcons(guiGraphics);

		int titleX = 18;
		int pageTitleY = 20;
		guiGraphics.pose().pushMatrix();
		guiGraphics.pose().translate(titleX, pageTitleY);
		guiGraphics.pose().scale(1.62f);
		// Mouse coordinates are moved into the scaled text space so the hover effects line up.
		drawFancyText(guiGraphics, "Select Presets", 0, 0, Math.round((mouseX - titleX) / 1.62f), Math.round((mouseY - pageTitleY) / 1.62f), alphaColor(0xFFFFFFFF, entrance));
		// 0.61728394 is 1/1.62, which returns to unit scale while keeping the title translation.
		guiGraphics.pose().scale(0.61728394f);
		drawFancyText(guiGraphics, "Drag presets into the stack.", 0, 21, mouseX - titleX, mouseY - pageTitleY, alphaColor(0xFFBDBDBD, entrance));
		guiGraphics.pose().popMatrix();

		if (applyMessageTicks > 0) {
			int msgWidth = font.width(applyMessage) + 16;
			int msgX = width - 18 - 86 - 18 - msgWidth;
			int msgY = 23;
			guiGraphics.fill(msgX, msgY, msgX + msgWidth, msgY + 17, 0xAA10251E);
			guiGraphics.fill(msgX, msgY, msgX + 3, msgY + 17, 0xFF9FF2B5);
			guiGraphics.text(font, applyMessage, msgX + 9, msgY + 5, 0xFFCAFFDA, false);
		}

		renderDraggedPreset(guiGraphics, mouseX, mouseY);
		renderImportExportTooltip(guiGraphics, mouseX, mouseY);
	}

	private void renderPresetStudioPreview(GuiGraphicsExtractor guiGraphics) {
		int x = studioPreviewX + 10;
		int y = studioPreviewY + 10;
		// Inside this method, width is the preview's inner width, not the screen width.
		int width = studioPreviewWidth - 20;
		int bottom = studioPreviewY + studioPreviewHeight - 10;
		ShinePresetLibrary.Entry selected = selectedPresetEntry();

		// With no selection, only the header and a placeholder are shown.
		if (selected == null) {
			guiGraphics.text(font, "Selected Preset", x, y, 0xFFFFFFFF, false);
			guiGraphics.centeredText(font, "No presets available", x + width / 2, y + 82, 0xFF9FAAB5);
			return;
		}

		guiGraphics.text(font, "Selected Preset", x, y, 0xFFFFFFFF, false);
		String badge = presetSourceBadge(selected);
		if (!badge.isBlank()) {
			// The badge width is clamped to 42..74.
			int badgeWidth = Math.min(74, Math.max(42, font.width(badge) + 12));
			int rightEdge = renameEditLayerButton != null && renameEditLayerButton.visible
					? renameEditLayerButton.getX() - 6
					: x + width;
			int badgeX = rightEdge - badgeWidth;
			// The badge is skipped when it would overlap the "Selected Preset" label.
			if (badgeX >= x + font.width("Selected Preset") + 8) {
				renderPresetSourceBadge(guiGraphics, badge, badgeX, y - 2, badgeWidth, selected);
			}
		}

		int artY = y + 20;
		// The art height follows the panel height but is clamped to 180..230.
		int artHeight = Math.min(230, Math.max(180, studioPreviewHeight - 164));
		ShinePresetLibrary.Entry preview = presetPreviewSource(selected);
		if (selected.valid()) {
			renderPresetCinematicPreview(guiGraphics, preview, x, artY, width, artHeight);
		} else {
			renderInvalidPresetThumbnail(guiGraphics, x, artY, width, artHeight);
		}

		int textY = artY + artHeight + 10;
		guiGraphics.text(font, trimToWidth(selected.name(), width), x, textY, selected.valid() ? 0xFFFFF3C4 : 0xFFFFB3B3, false);

		String author = presetAuthorLine(selected);
		if (!author.isBlank()) {
			guiGraphics.text(font, trimToWidth(author, width), x, textY + 14, 0xFF9FAAB5, false);
		}

		String detail = presetDetailText(selected);
		List<FormattedCharSequence> detailLines = font.split(Component.literal(detail), width);
		int detailY = textY + (author.isBlank() ? 15 : 27);
		// At most two detail lines are drawn, and the rest are dropped.
		for (int i = 0; i < Math.min(2, detailLines.size()); i++) {
			guiGraphics.text(font, detailLines.get(i), x, detailY + i * 10, selected.valid() ? 0xFFBDBDBD : 0xFFFF8F8F, false);
		}

		// The chips are capped at bottom - 64 so they stay above the stack line at bottom - 43.
		int chipY = Math.min(bottom - 64, detailY + Math.min(2, detailLines.size()) * 10 + 7);
		renderPresetChangeTags(guiGraphics, selected, x, chipY, width);

		String stackLine = presetStack.isEmpty() ? "Stack is empty" : presetStack.size() + (presetStack.size() == 1 ? " applied layer" : " applied layers");
		guiGraphics.text(font, stackLine, x, bottom - 43, 0xFF9BE8D8, false);
		guiGraphics.text(font, "Drag to reorder", x + width - font.width("Drag to reorder"), bottom - 43, 0xFF8E98A5, false);
	}
}
