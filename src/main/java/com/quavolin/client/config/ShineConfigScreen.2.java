package com.quavolin.client.config;
import com.quavolin.client.menu.ShineMenuPanorama;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public final class ShineConfigScreen extends FixedScaleScreen {
    private final Screen parent;
    private final boolean presetStudioMode;
    private final List<Button> studioContentButtons = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetEntries = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();

    private float ticks;
    private float presetPreviewTicks;
    private float lastFrameDeltaTicks;
    private float entranceTicks;
    private float logoClickPulse;
    private boolean selectedPresetInitialized;
    private boolean presetPreviewClockStarted;
    private int selectedPreset;
    private int previousPreset;
    private int presetTransitionTicks;
    private int presetSelectionPulseTicks;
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
    private ShinePresetLibrary.Entry presetDraggedEntry;
    private PresetDragOrigin presetDragOrigin;
    private int presetDragIndex = -1;
    private int presetDragMouseX;
    private int presetDragMouseY;
    private int applyMessageTicks;
    private Button applyPresetButton;
    private Button undoPresetApplyButton;
    private Button clearPresetStackButton;
    private Button presetExclusionsButton;
    private Button renameEditLayerButton;
    private Button deleteEditLayerButton;
    private Button importPresetButton;
    private Button exportPresetButton;
    private EditBox studioSearchBox;
    private String studioSearchQuery = "";
    private int studioSearchScroll;
    private boolean fastStudioRebuild;
    private StudioPage selectedStudioPage = StudioPage.HOME;

    private int studioContentX;
    private int studioContentY;
    private int studioContentWidth;

    private int studioPreviewX;
    private int studioPreviewY;
    private int studioPreviewWidth;
    private int studioPreviewHeight;

    private void initPresetStudio() {
        // Buttons from the last init are dropped, and any drag in progress is cancelled, before
        // the widgets are added again.
        studioContentButtons.clear();
        presetDraggedEntry = null;
        presetDragOrigin = null;
        presetDragIndex = -1;
        applyPresetButton = null;
        undoPresetApplyButton = null;
        clearPresetStackButton = null;
        presetExclusionsButton = null;
        renameEditLayerButton = null;
        deleteEditLayerButton = null;
        importPresetButton = null;
        exportPresetButton = null;
        reloadPresetEntries();
        // The starting selection is chosen only once per screen instance, so a later re-init, such
        // as on resize, keeps the user's choice; a non-empty stack then moves the selection to its
        // first entry.
        if (!selectedPresetInitialized) {
            selectedPreset = initialPresetSelection();
            selectedPresetInitialized = true;
            if (!presetStack.isEmpty()) {
                setSelectedPreset(presetStack.get(0));
            }
        }
        // This pulls the index back to 0 if the entry list got shorter since the last init. With
        // no entries at all the index is still 0.
        if (selectedPreset >= presetEntries.size()) {
            selectedPreset = 0;
        }
        // Setting the previous preset equal to the selected one means init starts with no pending
        // transition between two presets.
        previousPreset = selectedPreset;

        int margin = 18;
        int gap = 12;
        int top = 78;
        int bottom = height - margin;
        int previewWidth = 276;
        // Worked example for width 854: the list area is 854 - 36 - 12 - 276 = 530, the stack is
        // round(530 * 0.42) = 223, clamped to 220, and the available list is 530 - 12 - 220 = 298.
        int listAreaWidth = width - margin * 2 - gap - previewWidth;
        int stackWidth = Math.min(220, Math.max(184, Math.round(listAreaWidth * 0.42F)));
        int availableWidth = listAreaWidth - gap - stackWidth;
        int actionAreaHeight = 28;
        // The list is never shorter than 220, so on short windows the footer can be pushed below
        // the bottom margin. For height 480 the list is 462 - 78 - 28 = 356, which puts the footer
        // at y 442.
        int listHeight = Math.max(220, bottom - top - actionAreaHeight);
        presetAvailableX = margin;
        presetAvailableY = top;
        presetAvailableWidth = availableWidth;
        presetAvailableHeight = listHeight;
        presetAppliedX = presetAvailableX + availableWidth + gap;
        presetAppliedY = top;
        presetAppliedWidth = stackWidth;
        presetAppliedHeight = listHeight;
        presetX = presetAvailableX;
        presetY = top;
        presetWidth = availableWidth + gap + stackWidth;
        presetHeight = listHeight;
        studioPreviewX = presetAppliedX + stackWidth + gap;
        studioPreviewY = top;
        studioPreviewWidth = previewWidth;
        studioPreviewHeight = bottom - top;
        int footerY = top + listHeight + 8;
        int footerGap = 8;
        int openFolderWidth = 112;
        addRenderableWidget(new StudioPresetActionButton(presetX, footerY, openFolderWidth, 20,
                net.minecraft.network.chat.Component.literal("Open Pack Folder"), -7362116, button -> openPresetFolder()));
        applyPresetButton = addRenderableWidget(new StudioPresetActionButton(presetX + openFolderWidth + footerGap, footerY,
                presetWidth - openFolderWidth - footerGap, 20,
                net.minecraft.network.chat.Component.literal("Apply Stack"), -6294859, button -> applySelectedPreset()));
        int headerButtonY = presetAvailableY + 4;
        int iconButtonWidth = 24;
        int headerGap = 4;
        // The export button sits 8 pixels in from the right edge of the available panel, and the
        // import button sits just to its left.
        int exportX = presetAvailableX + presetAvailableWidth - 8 - iconButtonWidth;
        int importX = exportX - headerGap - iconButtonWidth;
        importPresetButton = addRenderableWidget(new StudioPresetActionButton(importX, headerButtonY, iconButtonWidth, 18,
                net.minecraft.network.chat.Component.empty(), -9185281, button -> openImportPresetDialog()));
        exportPresetButton = addRenderableWidget(new StudioPresetActionButton(exportX, headerButtonY, iconButtonWidth, 18,
                net.minecraft.network.chat.Component.empty(), -19605, button -> Minecraft.getInstance().gui.setScreen(new ExportPresetScreen(this))));

        int clearWidth = 44;
        int undoWidth = 42;
        // Clear and Undo are right-aligned inside the applied-stack panel in the same way, with
        // Clear on the outside.
        int clearX = presetAppliedX + presetAppliedWidth - 8 - clearWidth;
        int undoX = clearX - headerGap - undoWidth;
        undoPresetApplyButton = addRenderableWidget(new StudioPresetActionButton(undoX, presetAppliedY + 4, undoWidth, 18,
                net.minecraft.network.chat.Component.literal("Undo"), -7362116, true, button -> undoLastPresetApply()));
        clearPresetStackButton = addRenderableWidget(new StudioPresetActionButton(clearX, presetAppliedY + 4, clearWidth, 18,
                net.minecraft.network.chat.Component.literal("Clear"), -7362116, -28785, true, button -> clearPresetStack()));
        int previewActionsRight = studioPreviewX + studioPreviewWidth - 10;
        int deleteWidth = 48;
        int renameWidth = 52;
        int deleteX = previewActionsRight - deleteWidth;
        renameEditLayerButton = addRenderableWidget(new StudioPresetActionButton(deleteX - headerGap - renameWidth, studioPreviewY + 4,
                renameWidth, 18, net.minecraft.network.chat.Component.literal("Rename"), -7362116, true, button -> openRenameEditLayerScreen()));
        deleteEditLayerButton = addRenderableWidget(new StudioPresetActionButton(deleteX, studioPreviewY + 4,
                deleteWidth, 18, net.minecraft.network.chat.Component.literal("Delete"), -7362116, -28785, true, button -> openDeleteEditLayerScreen()));
        presetExclusionsButton = addRenderableWidget(new StudioPresetActionButton(studioPreviewX + 10,
                bottom - 28, studioPreviewWidth - 20, 20,
                net.minecraft.network.chat.Component.literal("Imported Features: All"), -6559528, button -> openPresetFeatureExclusions()));
        addRenderableWidget(new StudioPresetActionButton(width - margin - 92, 25, 92, 20,
                net.minecraft.network.chat.Component.literal("Back"), -7362116, button -> onClose()));
        refreshLandingControls();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // With no world loaded, the animated panorama is drawn instead of the default background.
        if (Minecraft.getInstance().level == null) {
            ShineMenuPanorama.updateMouse(mouseX, mouseY, width, height);
            extractPanorama(guiGraphics, partialTick);
            extractBlurredBackground(guiGraphics);
            Minecraft.getInstance().gui.hud.extractDeferredSubtitles();
            return;
        }
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        float deltaTicks =  Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
        lastFrameDeltaTicks = deltaTicks;
        ticks += deltaTicks;
        // The first frame after opening only starts the clock, so a large delta gathered before
        // the screen appeared is not added to the preview time.
        if (presetPreviewClockStarted) {
            // Each frame adds at most 5 ticks, so after a stall the preview moves on by 5 ticks
            // instead of jumping; a negative delta adds nothing.
            presetPreviewTicks += Mth.clamp(deltaTicks, 0.0F, 5.0F);
        } else {
            presetPreviewClockStarted = true;
        }
        // The entrance animation clock stops at 72 ticks and then stays there.
        entranceTicks = Math.min(72.0F, entranceTicks + deltaTicks);
        // These counters count down by one per rendered frame, not per game tick, so how long they
        // last depends on the frame rate.
        if (presetTransitionTicks > 0) {
            presetTransitionTicks--;
        }
        if (presetSelectionPulseTicks > 0) {
            presetSelectionPulseTicks--;
        }
        if (applyMessageTicks > 0) {
            applyMessageTicks--;
        }

        // Preset studio mode returns here, before the particles, animated buttons and landing
        // extras below are updated or drawn.
        if (presetStudioMode) {
            refreshLandingControls();
            renderPresetStudioPage(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        tickLogoParticles(deltaTicks);
        updateAnimatedButtons();
        refreshLandingControls();
        refreshStudioSearchVisibility();

        renderVignette(guiGraphics);
        renderBackgroundSpecks(guiGraphics);
        renderStudioPanels(guiGraphics, mouseX, mouseY);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        renderStudioText(guiGraphics, mouseX, mouseY);
        renderLogoParticles(guiGraphics);
        renderKofiSupport(guiGraphics, mouseX, mouseY);
        renderCredit(guiGraphics, mouseX, mouseY);
        renderDiscordInvite(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        if (presetStudioMode) {
            // Only the left button is handled here. Mouse positions are first converted into the
            // fixed-scale coordinate space that the layout uses.
            if (event.button() == 0) {
                int mouseX = (int) fixedMouseX(event.x());
                int mouseY = (int) fixedMouseY(event.y());

                // The tag filters are tested before a drag can start, so a click on a tag never
                // picks up an entry.
                if (clickPresetTagFilter(mouseX, mouseY)) {
                    return true;
                }
                if (beginPresetDrag(mouseX, mouseY)) {
                    return true;
                }
            }
            return super.mouseClicked(event, playSound);
        }
        if (event.button() == 0) {
            int mouseX = (int) fixedMouseX(event.x());
            int mouseY = (int) fixedMouseY(event.y());

            // These hit tests are checked in order, and the first one that matches consumes the
            // click.
            if (isKofiHovered(mouseX, mouseY)) {
                spawnKofiParticles(16, 1.55F, true);
                Util.getPlatform().openUri("https://ko-fi.com/example-creator");
                return true;
            }

            if (isCreditHovered(mouseX, mouseY)) {
                spawnCreditParticles(14, 1.55F, true);
                Util.getPlatform().openUri("https://creator.example/");
                return true;
            }

            if (isDiscordHovered(mouseX, mouseY)) {
                spawnDiscordParticles(16, 1.55F, true);
                Util.getPlatform().openUri("https://discord.com/invite/exampleinvite");
                return true;
            }

            if (isStudioLogoHovered(mouseX, mouseY)) {
                spawnStudioLogoParticles(28, 2.25F, true);
                playStudioLogoDing();
                return true;
            }

            if (isStudioTitleImageHovered(mouseX, mouseY)) {
                logoClickPulse = 1.0F;
                spawnLogoParticles(34, 2.8F, true);
                playStudioTitleClickSounds();
                return true;
            }

            if (isStudioSearchActive() && clickStudioSearchResult(mouseX, mouseY)) {
                return true;
            }

            if (selectedStudioPage == StudioPage.PRESETS && clickPresetTagFilter(mouseX, mouseY)) {
                return true;
            }
            if (selectedStudioPage == StudioPage.PRESETS && beginPresetDrag(mouseX, mouseY)) {
                return true;
            }
        }

        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag and release are taken only while an entry is being dragged. Otherwise they go to
        // the normal widgets.
        if (presetWorkspaceActive() && presetDraggedEntry != null) {
            presetDragMouseX = (int) fixedMouseX(event.x());
            presetDragMouseY = (int) fixedMouseY(event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (presetWorkspaceActive() && presetDraggedEntry != null) {
            finishPresetDrag((int) fixedMouseX(event.x()), (int) fixedMouseY(event.y()));
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);

        // Scroll targets are tried in order, and the first one that consumes the scroll wins.
        if (presetStudioMode && scrollPresetList((int) fixedMouseX, (int) fixedMouseY, verticalAmount)) {
            return true;
        }
        if (isStudioSearchActive() && scrollStudioSearchResults((int) fixedMouseX, (int) fixedMouseY, verticalAmount)) {
            return true;
        }
        if (selectedStudioPage == StudioPage.PRESETS && scrollPresetList((int) fixedMouseX, (int) fixedMouseY, verticalAmount)) {
            return true;
        }

        // The scroll area reaches 24 pixels below the preset panel. Scrolling down, which gives a
        // negative amount, moves to the next preset.
        if (selectedStudioPage != StudioPage.PRESETS && fixedMouseX >= presetX
                && fixedMouseX <= presetX + presetWidth
                && fixedMouseY >= presetY
                && fixedMouseY <= presetY + presetHeight + 24) {
            cyclePreset(verticalAmount < 0.0 ? 1 : -1);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Studio mode cancels any drag and leaves without saving the toggle drafts. Only the
        // normal screen saves them.
        if (presetStudioMode) {
            clearPresetDrag();
            Minecraft.getInstance().gui.setScreen(parent);
            return;
        }
        saveToggleDrafts();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void saveAndClose() {
        saveToggleDrafts();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * The flag is raised only for the duration of this init() call, and the finally block lowers
     * it even if init() throws, so a later plain init() never runs in fast mode by mistake.
     */
    private void rebuildStudio() {
        fastStudioRebuild = true;
        try {
            init();
        } finally {
            fastStudioRebuild = false;
        }
    }

    private boolean presetWorkspaceActive() {
        return presetStudioMode || selectedStudioPage == StudioPage.PRESETS;
    }

    private void addStudioSearchBox() {
        int searchX = studioContentX + 16;
        int searchY = studioContentY + 68;
        int searchWidth = Math.max(80, studioContentWidth - 32);
        studioSearchBox = addRenderableWidget(new EditBox(font, searchX, searchY, searchWidth, 18,
                net.minecraft.network.chat.Component.literal("Search settings")));
        studioSearchBox.setValue(studioSearchQuery);
        // A null value is stored as an empty query, and the result list goes back to the top on
        // every edit.
        studioSearchBox.setResponder(value -> {
            studioSearchQuery = value == null ? "" : value;
            studioSearchScroll = 0;
            rebuildStudioSearchResults();
            refreshStudioSearchVisibility();
            // A drag is cancelled once a search starts, because the search results take the place
            // of the preset content.
            if (isStudioSearchActive()) {
                clearPresetDrag();
            }
        });
    }

    private boolean isStudioSearchActive() {
        // A query made only of whitespace counts as no search.
        return studioSearchQuery != null && !studioSearchQuery.trim().isEmpty();
    }

    /**
     * Content buttons are hidden while search results are shown and come back once the query is
     * cleared.
     */
    private void refreshStudioSearchVisibility() {
        boolean showContent = !isStudioSearchActive();
        for (Button button : studioContentButtons) {
            button.visible = showContent;
        }
    }
}
