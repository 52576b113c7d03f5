/*
 * Shows a fixed-scale settings panel that edits a copy of ShineInterfaceConfig and saves each
 * change at once. Every button handler changes the editing copy, calls persist, and then reruns
 * init, which clears and rebuilds all widgets so their labels match the new values. Changing the
 * panorama source, resetting and importing also call ShineMenuPanorama.prepareSource so the menu
 * switches right away. Short status messages are set by flash and counted down once per render
 * pass. File imports go through a native dialog whose result is handled on the client thread
 * through Minecraft.execute.
 */
package com.quavolin.client.config;

import com.quavolin.client.menu.ShineMenuPanorama;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

public final class ShineInterfaceSettingsScreen extends FixedScaleScreen {
    private static final int PANEL_WIDTH = 600;
    private static final int PANEL_TOP = 62;
    private static final int ROW_HEIGHT = 54;
    private static final int CONTROL_WIDTH = 246;
    private static final int PANEL_FOOTER_HEIGHT = 148;

    private final Screen parent;
    /**
     * Working copy taken from ShineInterfaceConfig.get; since it is saved after every change,
     * closing the screen needs no extra save.
     */
    private ShineInterfaceConfig.Data editing;
    private String status = "";
    private int statusColor = 0xFFAAFFAA;
    /**
     * Counts down once per extractRenderState call, so a message's lifetime depends on frame rate.
     */
    private int statusTicks;
    private int panelX;
    private int panelBottom;

    private ShineInterfaceSettingsScreen(Screen parent) {
        super(Component.literal("Shine Interface Settings"));
        this.parent = parent;
        this.editing = ShineInterfaceConfig.get();
    }

    public static Screen create(Screen parent) {
        return new ShineInterfaceSettingsScreen(parent);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();

        clearWidgets();
        // Centers the 600-wide panel; on an 854-wide screen panelX is (854 - 600) / 2 = 127.
        panelX = (width - PANEL_WIDTH) / 2;
        // Fixed bottom edge: the action buttons sit at 426 - 80 = 346 and Done at 426 - 47 = 379.
        panelBottom = 426;
        // Right-aligns controls with an 18 px margin: panelX + 600 - 18 - 246 = panelX + 336.
        int controlX = panelX + PANEL_WIDTH - 18 - CONTROL_WIDTH;
        // Rows start at 62 + 38 = 100 and step by ROW_HEIGHT, giving controls at y 100, 154, 208
        // and 262.
        int rowY = PANEL_TOP + 38;

        addRenderableWidget(Button.builder(
                Component.literal("Panorama: " + panoramaLabel()),
                button -> {
                    editing.panoramaSource = editing.panoramaSource.next();
                    persist();
                    ShineMenuPanorama.prepareSource(editing.panoramaSource);
                    // When the imported source is chosen but faces are missing, the message says
                    // the Minecraft panorama is shown meanwhile instead of confirming the change.
                    flash(editing.panoramaSource == ShineInterfaceConfig.PanoramaSource.IMPORTED
                            && !ShineInterfaceConfig.importedPanoramaComplete()
                            ? "Imported panorama is missing; Minecraft panorama is shown for now."
                            : "Panorama changed to " + editing.panoramaSource.label() + ".", 0xFF73D7FF);
                    // Rebuilding relabels this button; because init clears widgets first, repeated
                    // clicks do not stack duplicate buttons.
                    init();
                })
                .bounds(controlX, rowY, CONTROL_WIDTH, 22)
                .build());
        rowY += ROW_HEIGHT;
        addRenderableWidget(toggleButton(controlX, rowY, "Panorama mouse movement",
                editing.panoramaMouseMovement, () -> editing.panoramaMouseMovement = !editing.panoramaMouseMovement));
        rowY += ROW_HEIGHT;
        addRenderableWidget(toggleButton(controlX, rowY, "Shine on the main menu",
                editing.showMainMenuButton, () -> editing.showMainMenuButton = !editing.showMainMenuButton));
        rowY += ROW_HEIGHT;
        addRenderableWidget(toggleButton(controlX, rowY, "Shine in Minecraft settings",
                editing.showOptionsMenuButton, () -> editing.showOptionsMenuButton = !editing.showOptionsMenuButton));

        // Three equal-width action buttons across the panel's inner width.
        int actionY = panelBottom - 80;
        int gap = 8;
        // Integer division: (600 - 36 - 16) / 3 = 182 px per button, with 18 px left margin and
        // two 8 px gaps.
        int actionWidth = (PANEL_WIDTH - 36 - gap * 2) / 3;
        int actionX = panelX + 18;
        addRenderableWidget(Button.builder(Component.literal("Import 6 Faces..."), button -> openImportDialog())
                .bounds(actionX, actionY, actionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Open Panorama Folder"), button -> openPanoramaFolder())
                .bounds(actionX + actionWidth + gap, actionY, actionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Reset Defaults"), button -> {
            // Replaces the working copy with fresh defaults, then saves them and switches the
            // panorama back to the default source.
            editing = ShineInterfaceConfig.Data.defaults();
            persist();
            ShineMenuPanorama.prepareSource(editing.panoramaSource);
            flash("Interface settings restored to defaults.", 0xFFFFD66B);
            init();
        }).bounds(actionX + (actionWidth + gap) * 2, actionY, actionWidth, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 70, panelBottom - 47, 140, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Dims the whole screen, then draws the panel body, a 1 px accent line on top and 1 px
        // borders on the sides and bottom.
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.fill(panelX, PANEL_TOP, panelX + PANEL_WIDTH, panelBottom, 0xE00A111A);
        graphics.fill(panelX, PANEL_TOP, panelX + PANEL_WIDTH, PANEL_TOP + 1, 0x8873D7FF);
        graphics.fill(panelX, PANEL_TOP, panelX + 1, panelBottom, 0x668FA9BC);
        graphics.fill(panelX + PANEL_WIDTH - 1, PANEL_TOP, panelX + PANEL_WIDTH, panelBottom, 0x668FA9BC);
        graphics.fill(panelX, panelBottom - 1, panelX + PANEL_WIDTH, panelBottom, 0x668FA9BC);
        for (int row = 0; row < 4; row++) {
            // Each row background starts 7 px above its control (93 versus 100) and is 54 - 11 =
            // 43 px tall, leaving an 11 px gap between rows.
            int y = PANEL_TOP + 31 + row * ROW_HEIGHT;
            graphics.fill(panelX + 12, y, panelX + PANEL_WIDTH - 12, y + ROW_HEIGHT - 11, 0x44182430);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (statusTicks > 0) {
            statusTicks--;
        }
        graphics.centeredText(font, title, width / 2, 17, 0xFFFFFFFF);
        graphics.centeredText(font, "Control the interface changes Shine normally applies automatically.",
                width / 2, 34, 0xFFBDBDBD);

        int textX = panelX + 24;
        // Description text fills the space up to the control column less a 14 px gap: 600 - 18 -
        // 246 - 24 - 14 = 298 px.
        int descriptionWidth = panelX + PANEL_WIDTH - 18 - CONTROL_WIDTH - textX - 14;
        // Titles sit 5 px below each control's top edge, and descriptions 15 px under the title.
        int rowY = PANEL_TOP + 43;
        drawSettingText(graphics, textX, rowY, descriptionWidth,
                "Menu panorama", "Choose Shine, Minecraft/resource-pack, or your imported six-face panorama.");
        rowY += ROW_HEIGHT;
        drawSettingText(graphics, textX, rowY, descriptionWidth,
                "Mouse-following panorama", "Let the menu panorama gently follow the cursor.");
        rowY += ROW_HEIGHT;
        drawSettingText(graphics, textX, rowY, descriptionWidth,
                "Main-menu entry", "Show the small Shine button on Minecraft's title screen.");
        rowY += ROW_HEIGHT;
        drawSettingText(graphics, textX, rowY, descriptionWidth,
                "Minecraft-settings entry", "Show the Shine Settings button inside Minecraft's Options screen.");

        // Divider at 426 - 126 = 300, above the action buttons at 346.
        int footerDividerY = panelBottom - 126;
        graphics.fill(panelX + 18, footerDividerY, panelX + PANEL_WIDTH - 18,
                footerDividerY + 1, 0x334B687C);
        int footerTextX = panelX + 24;
        graphics.text(font, "Imported panorama", footerTextX, footerDividerY + 9, 0xFFFFF3C4, false);
        List<FormattedCharSequence> importLines = font.split(Component.literal(
                "Select six square PNG faces ending in _0.png through _5.png. "
                        + "The files may share any prefix."), PANEL_WIDTH - 48);
        // At most two wrapped lines are drawn; any further text is dropped.
        for (int line = 0; line < Math.min(2, importLines.size()); line++) {
            graphics.text(font, importLines.get(line), footerTextX,
                    footerDividerY + 23 + line * 10, 0xFF8FA9BC, false);
        }

        // Drawn at y 409, below the Done button (379 to 399) and inside the panel's bottom edge.
        if (statusTicks > 0 && !status.isBlank()) {
            graphics.centeredText(font, status, width / 2, panelBottom - 17, statusColor);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Each toggle runs in the same order: flip the field, save, then rebuild so the label shows
     * the new ON or OFF.
     */
    private Button toggleButton(int x, int y, String label, boolean enabled, Runnable action) {
        return Button.builder(Component.literal(label + ": " + (enabled ? "ON" : "OFF")), button -> {
            action.run();
            persist();
            init();
        }).bounds(x, y, CONTROL_WIDTH, 22).build();
    }

    private void drawSettingText(GuiGraphicsExtractor graphics, int x, int y, int descriptionWidth,
                                 String title, String description) {
        graphics.text(font, title, x, y, 0xFFFFF3C4, false);
        List<FormattedCharSequence> lines = font.split(Component.literal(description), descriptionWidth);
        for (int line = 0; line < Math.min(2, lines.size()); line++) {
            graphics.text(font, lines.get(line), x, y + 15 + line * 10, 0xFF9FAAB5, false);
        }
    }

    private String panoramaLabel() {
        // Only the label reports the missing faces; the stored source stays IMPORTED.
        if (editing.panoramaSource == ShineInterfaceConfig.PanoramaSource.IMPORTED
                && !ShineInterfaceConfig.importedPanoramaComplete()) {
            return "Imported (missing)";
        }
        return editing.panoramaSource.label();
    }

    private void persist() {
        ShineInterfaceConfig.setAndSave(editing);
    }

    private void openPanoramaFolder() {
        ShineInterfaceConfig.ensureImportedPanoramaDirectory();
        // The folder is created first so the platform opener gets a path that exists.
        Util.getPlatform().openPath(ShineInterfaceConfig.importedPanoramaDirectory());
        flash("Opened the imported panorama folder.", 0xFF73D7FF);
    }

    private void openImportDialog() {
        // The handler is queued onto the client thread with execute before it touches the config,
        // the panorama or the widgets.
        selectPanoramaFiles().whenComplete((paths, throwable) -> Minecraft.getInstance().execute(() -> {
            if (throwable != null) {
                flash("The panorama file picker failed.", 0xFFFF8F8F);
                return;
            }
            // A null or empty selection ends silently, with no message and no change.
            if (paths == null || paths.isEmpty()) {
                return;
            }
            ShineMenuPanorama.ImportResult result = ShineMenuPanorama.importPanorama(paths);
            // Only a successful import switches the source to IMPORTED; a failure keeps the
            // previous source and shows the result message in red.
            if (result.success()) {
                editing.panoramaSource = ShineInterfaceConfig.PanoramaSource.IMPORTED;
                persist();
                ShineMenuPanorama.prepareSource(editing.panoramaSource);
            }
            flash(result.message(), result.success() ? 0xFFAAFFAA : 0xFFFF8F8F);
            // Rebuilds so the panorama button shows the new source or the missing marker.
            init();
        }));
    }

    private void flash(String message, int color) {
        status = message;
        statusColor = color;
        // The message stays visible for 140 render passes.
        statusTicks = 140;
    }

    private static CompletableFuture<List<Path>> selectPanoramaFiles() {
        Path origin = ShineInterfaceConfig.importedPanoramaDirectory();
        // Starts the dialog in the import folder when it exists, otherwise passes null as the
        // start location.
        return NativeFileDialogs.openFiles("Choose six panorama PNG faces",
                Files.exists(origin) ? origin : null, "PNG images (*.png)", "*.png");
    }
}
