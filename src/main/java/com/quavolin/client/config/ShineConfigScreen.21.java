package com.quavolin.client.config;
import com.quavolin.client.menu.ShineMenuPanorama;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    private final Screen parent;

    private float lastFrameDeltaTicks;

    private static final class FeatureTogglesScreen extends FixedScaleScreen {
        private static final String TOGGLE_SEARCH_PLACEHOLDER = "Search toggles";
        private final ShineConfigScreen parent;
        private final List<TogglePageCard> cards = new ArrayList<>();
        private Button toggleAllButton;
        private EditBox searchBox;
        private String searchQuery = "";
        private String hoveredToggleDescriptionKey = "";
        private float hoveredToggleDescriptionTicks;
        private float lastFrameDeltaTicks;
        private int panelX;
        private int panelY;
        private int panelWidth;
        private int panelHeight;
        private int listX;
        private int listTop;
        private int listWidth;
        private int listBottom;
        private int matchingCount;
        private boolean fuzzyFallback;
        private int scroll;
        private int maxScroll;

        private FeatureTogglesScreen(ShineConfigScreen parent) {
            super(Component.literal("Feature Toggles"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            clearWidgets();
            cards.clear();
            parent.ensureToggleDrafts();

            // Panel width is the screen width minus 48, kept between 300 and 940; for example,
            // width 1000 gives 940 and width 400 gives 352.
            panelWidth = Math.min(940, Math.max(300, width - 48));
            // With a screen height of 300 this gives max(220, 232) = 232, but never more than
            // height - 44, so at height 250 it is 206.
            panelHeight = Math.min(height - 44, Math.max(220, height - 68));
            panelX = (width - panelWidth) / 2;
            panelY = Math.max(26, (height - panelHeight) / 2);
            listX = panelX + 18;
            listWidth = panelWidth - 36;
            listTop = panelY + 100;
            int bottomButtonY = panelY + panelHeight - 30;
            listBottom = bottomButtonY - 12;

            int searchX = panelX + 20;
            int searchY = panelY + 50;
            int toggleAllWidth = 136;
            int controlGap = 10;
            int searchWidth = Math.max(130, panelWidth - 40 - toggleAllWidth - controlGap);
            searchBox = addRenderableWidget(new EditBox(font, searchX, searchY, searchWidth, 20, Component.literal(TOGGLE_SEARCH_PLACEHOLDER)));
            searchBox.setValue(searchQuery);
            // The responder is attached after setValue, so restoring the saved query during a
            // rebuild does not call back into init() and recurse.
            searchBox.setResponder(value -> {
                searchQuery = value == null ? "" : value;
                // Any change to the query jumps back to the top, because the old offset may lie
                // past the end of the shorter result list.
                scroll = 0;
                // init() discards every widget, including this box, so focus has to be given back
                // to the freshly built box or typing would stop after one character.
                init();
                if (searchBox != null) {
                    setFocused(searchBox);
                    searchBox.setFocused(true);
                }
            });
            toggleAllButton = addRenderableWidget(new TransparentButton(searchX + searchWidth + controlGap, searchY, toggleAllWidth, 20, button -> {
                // One button does both jobs: if anything was switched off, it only relabels;
                // otherwise, with nothing enabled, it asks before enabling all.
                if (parent.disableAllFeatureToggles()) {
                    updateToggleAllMessage();
                    return;
                }
                parent.openBulkFeatureEnableDialog(this);
            }));
            updateToggleAllMessage();

            // Three columns only fit from a list width of 760; a 940 panel gives a list of 904 and
            // cards of (904 - 20) / 3 = 294.
            int columns = listWidth >= 760 ? 3 : 2;
            int gap = 10;
            int cardWidth = Math.max(170, (listWidth - gap * (columns - 1)) / columns);
            int cardHeight = 44;
            int rowHeight = cardHeight + 6;
            List<ToggleKind> toggles = filteredToggles();
            matchingCount = toggles.size();
            // Rows are rounded up, so 28 toggles in 3 columns take 10 rows (500 units of content).
            int rows = (toggles.size() + columns - 1) / columns;
            int contentHeight = rows * rowHeight;
            int viewportHeight = Math.max(1, listBottom - listTop);
            maxScroll = Math.max(0, contentHeight - viewportHeight);
            // The saved offset is clamped again because a rebuild may shrink the content or the
            // viewport.
            scroll = Mth.clamp(scroll, 0, maxScroll);
            int startY = listTop - scroll;

            for (int i = 0; i < toggles.size(); i++) {
                ToggleKind kind = toggles.get(i);
                int column = i % columns;
                int row = i / columns;
                int x = listX + column * (cardWidth + gap);
                int y = startY + row * rowHeight;
                Button button = addRenderableWidget(new TransparentButton(x, y, cardWidth, cardHeight, ignored -> requestToggle(kind)));
                // Visible means the card overlaps the viewport at all; clickable (next line) means
                // it lies wholly inside it.
                boolean visibleInViewport = y + cardHeight >= listTop && y <= listBottom;
                // A card only partly inside the list is still drawn, clipped by the scissor, but
                // stays inactive so a click on its hidden part cannot toggle it.
                boolean clickableInViewport = y >= listTop && y + cardHeight <= listBottom;
                button.visible = visibleInViewport;
                button.active = clickableInViewport && featureToggleAvailable(kind);
                cards.add(new TogglePageCard(button, kind));
            }

            int doneWidth = 170;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndReturn())
                    .bounds(panelX + (panelWidth - doneWidth) / 2, bottomButtonY, doneWidth, 20)
                    .build());
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Inside a world the standard in-game background is used; the panorama and blur are
            // only for the title-menu context.
            if (Minecraft.getInstance().level != null) {
                super.extractBackground(graphics, mouseX, mouseY, partialTick);
                return;
            }
            ShineMenuPanorama.updateMouse(mouseX, mouseY, width, height);
            extractPanorama(graphics, partialTick);
            extractBlurredBackground(graphics);
            Minecraft.getInstance().gui.hud.extractDeferredSubtitles();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            float frameTicks = Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
            lastFrameDeltaTicks = frameTicks;
            // The parent's animation clocks are advanced here because the parent is not rendered
            // while this page is open; the entrance time stops at 72 ticks.
            parent.ticks += frameTicks;
            parent.entranceTicks = Math.min(72.0F, parent.entranceTicks + frameTicks);
            parent.renderVignette(graphics);
            parent.renderBackgroundSpecks(graphics);
            renderPanel(graphics);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            renderText(graphics, mouseX, mouseY);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Mouse coordinates are converted to the fixed-scale space that the layout fields use
            // before hit-testing.
            int logicalMouseX = (int) fixedMouseX(mouseX);
            int logicalMouseY = (int) fixedMouseY(mouseY);
            if (!inside(logicalMouseX, logicalMouseY, listX, listTop, listWidth, Math.max(1, listBottom - listTop))) {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            if (maxScroll <= 0) {
                // Inside the list the wheel is consumed even with nothing to scroll, so it never
                // reaches the parent handling.
                return true;
            }
            // A negative scrollY (wheel down) raises the offset; each notch moves 48 units, about
            // one row of 50.
            int direction = scrollY < 0.0D ? 1 : -1;
            scroll = Mth.clamp(scroll + direction * 48, 0, maxScroll);
            // Card positions are baked in when widgets are built, so scrolling rebuilds the page
            // rather than moving the buttons.
            init();
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Ctrl+A in the search box selects the whole query: the cursor goes to the end and the
            // selection anchor to 0.
            if (searchBox != null && searchBox.isFocused() && isToggleSearchSelectAll(event)) {
                searchBox.moveCursorToEnd(false);
                searchBox.setHighlightPos(0);
                return true;
            }
            return super.keyPressed(event);
        }

        // Ctrl+A: key code 65 with the control modifier bit set
        private static boolean isToggleSearchSelectAll(KeyEvent event) {
            // Key 65 is A, and modifier bit 2 is Control.
            return event.key() == 65 && (event.modifiers() & 2) != 0;
        }

        @Override
        public void onClose() {
            // Closing with Escape also saves, so the drafts are kept whichever way the page is
            // left.
            saveAndReturn();
        }

        private void saveAndReturn() {
            parent.saveToggleDrafts();
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private void updateToggleAllMessage() {
            if (toggleAllButton != null) {
                toggleAllButton.setMessage(Component.literal(parent.bulkToggleButtonLabel()));
            }
        }

        private void requestToggle(ToggleKind kind) {
            boolean enabled = parent.featureEnabled(kind);
            // Only turning a feature on can need the experimental warning; turning one off always
            // happens at once.
            if (!enabled && featureToggleNeedsExperimentalWarning(kind)) {
                Minecraft.getInstance().gui.setScreen(new ExperimentalFeatureEnableWarningScreen(parent, this, kind));
                return;
            }
            parent.setFeatureEnabled(kind, !enabled);
            updateToggleAllMessage();
        }

        private void renderPanel(GuiGraphicsExtractor graphics) {
            int left = panelX;
            int top = panelY;
            int right = left + panelWidth;
            int bottom = top + panelHeight;
            graphics.fill(left + 3, top + 3, right + 3, bottom + 3, 1711605515);
            graphics.fill(left, top, right, bottom, -586082270);
            graphics.fill(left, top, right, top + 1, -2003048232);
            graphics.fill(left, bottom - 1, right, bottom, 1715291732);
            graphics.fill(left, top, left + 1, bottom, -2003048232);
            graphics.fill(right - 1, top, right, bottom, 1430079060);
            graphics.fill(left, top, left + 5, bottom, alphaColor(-6559528, 0.42F));
            graphics.fill(left + 5, top, left + 6, bottom, alphaColor(-6559528, 0.16F));
            graphics.fill(listX - 5, listTop - 6, listX + listWidth + 5, listBottom + 6, 1427446823);
        }

        private void renderText(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            int accent = -6559528;
            parent.drawFancyText(graphics, "Feature Toggles", panelX + 20, panelY + 15, mouseX, mouseY, -1);
            graphics.text(font, "Enable or disable Shine systems from one page.", panelX + 20, panelY + 34, -4342339, false);
            int availableCount = parent.availableFeatureCount();
            // Unavailable is counted as all toggle kinds minus the available ones, and is only
            // shown when it is above zero.
            int unavailableCount = ToggleKind.values().length - availableCount;
            String countText = parent.enabledFeatureCount() + "/" + availableCount + " enabled"
                    + (unavailableCount > 0 ? " | " + unavailableCount + " unavailable" : "");
            graphics.text(font, countText, panelX + 20, panelY + 75, accent, false);
            String matchesText = searchActive()
                    ? (fuzzyFallback ? "Close matches: " : "") + matchingCount + "/" + ToggleKind.values().length
                    : matchingCount + " toggles";
            graphics.text(font, matchesText, panelX + panelWidth - 168, panelY + 75, fuzzyFallback ? -10645 : (searchActive() ? -6559528 : -6313291), false);
            if (parent.toggleDraftDirty) {
                graphics.text(font, "Unsaved changes", panelX + 132, panelY + 75, -10645, false);
            }
            renderToggleAllButton(graphics, mouseX, mouseY);
            updateToggleDescriptionHover(mouseX, mouseY);

            // The clip is 4 units wider than the list on each side so card edges at the viewport
            // border are not cut off.
            graphics.enableScissor(listX - 4, listTop - 4, listX + listWidth + 4, listBottom + 4);
            if (cards.isEmpty()) {
                // With no cards there is nothing to hover, so any leftover description timer is
                // cleared.
                hoveredToggleDescriptionKey = "";
                hoveredToggleDescriptionTicks = 0.0F;
                graphics.centeredText(font, "No toggles found", panelX + panelWidth / 2, listTop + 26, -1);
                graphics.centeredText(font, "Try bloom, sky, leaves, rain, fog, water, or camera.", panelX + panelWidth / 2, listTop + 42, -7432027);
            }
            for (TogglePageCard card : cards) {
                if (card.button() == null || !card.button().visible) {
                    continue;
                }
                renderToggleCard(graphics, card, mouseX, mouseY);
            }
            graphics.disableScissor();
            renderScrollbar(graphics);
        }

        private void renderToggleAllButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            Button button = toggleAllButton;
            if (button == null || !button.visible) {
                return;
            }
            boolean hover = inside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            int accent = parent.anyFeatureTogglesEnabled() ? -28785 : -6294859;
            int x = button.getX();
            int y = button.getY();
            int right = x + button.getWidth();
            int bottom = y + button.getHeight();
            graphics.fillGradient(x, y, right, bottom, hover ? -14077636 : -14670286, hover ? -15065045 : -15262681);
            graphics.fill(x, y, x + 3, bottom, accent);
            graphics.fill(x, y, right, y + 1, hover ? -1773825 : -2005170283);
            graphics.fill(x, bottom - 1, right, bottom, 1715291732);
            graphics.centeredText(font, button.getMessage(), x + button.getWidth() / 2, y + 6, hover ? -1 : -1511947);
        }

        private void renderToggleCard(GuiGraphicsExtractor graphics, TogglePageCard card, int mouseX, int mouseY) {
            Button button = card.button();
            ToggleKind kind = card.kind();
            boolean available = featureToggleAvailable(kind);
            // An unavailable feature is always drawn as off and never as hovered, whatever its
            // stored state.
            boolean enabled = available && parent.featureEnabled(kind);
            boolean hover = button.active && available && inside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            int x = button.getX();
            int y = button.getY();
            int right = x + button.getWidth();
            int bottom = y + button.getHeight();
            int base = enabled ? -14405310 : -15130838;
            int baseBottom = enabled ? -15064014 : -15460061;
            graphics.fillGradient(x, y, right, bottom, hover ? -13945532 : base, baseBottom);
            int accent = available ? kind.accentColor : -8419438;
            graphics.fill(x, y, x + 4, bottom, alphaColor(accent, enabled ? 0.92F : 0.36F));
            graphics.fill(x, y, right, y + 1, alphaColor(hover ? -1773825 : -8681579, hover ? 0.78F : 0.42F));
            graphics.fill(x, bottom - 1, right, bottom, alphaColor(-12761516, enabled ? 0.58F : 0.32F));

            IconKind studioIcon = studioIcon(kind);
            parent.renderFeatureIcon(graphics, studioIcon, x + 18, y + 22, accent, enabled ? 0.95F : 0.58F);
            int textX = x + 38;
            int switchWidth = 39;
            int textWidth = Math.max(28, button.getWidth() - 86);
            graphics.text(font, ShineConfigScreen.trimToWidth(font, kind.title, textWidth), textX, y + 7, enabled ? -1 : -4342339, false);
            renderToggleDescription(graphics, kind, textX, y + 20, textWidth, enabled ? accent : -8418154);
            graphics.text(font, kind.category, textX, y + 32, -6313291, false);

            int switchX = right - switchWidth - 10;
            int switchY = y + 14;
            graphics.fill(switchX, switchY, switchX + switchWidth, switchY + 16, enabled ? accent : -13353912);
            graphics.fill(switchX + 2, switchY + 2, switchX + switchWidth - 2, switchY + 14, enabled ? -2012211168 : -2012145886);
            // Unavailable switches have no knob and are labelled N/A in place of ON/OFF.
            if (available) {
                int knobX = enabled ? switchX + switchWidth - 13 : switchX + 4;
                graphics.fill(knobX, switchY + 4, knobX + 9, switchY + 13, -1511947);
            }
            graphics.centeredText(font, available ? (enabled ? "ON" : "OFF") : "N/A", switchX + switchWidth / 2, switchY + 4, enabled ? -1 : -4342339);
        }

        private static IconKind studioIcon(ToggleKind kind) {
            return switch (kind) {
                case BLOOM -> IconKind.BLOOM;
                case RIM -> IconKind.RIM_LIGHT;
                case SHADING -> IconKind.SHADING;
                case COLOR -> IconKind.COLOR;
                case WATER_REFLECTIONS -> IconKind.WATER_REFLECTIONS;
                case BIOME_COLORS -> IconKind.BIOME_COLORS;
                case FOLIAGE_PIXEL_WIND -> IconKind.FOLIAGE_WIND;
                case GRASS_BLADES -> IconKind.GRASS_BLADES;
                case SHORE_FOAM -> IconKind.SHORE_FOAM;
                case WATER_CAUSTICS -> IconKind.WATER_CAUSTICS;
                case LAVA_PARTICLES -> IconKind.LAVA_PARTICLES;
                case WIND_GUSTS -> IconKind.WIND_GUSTS;
                case BLOCK_SIDE_RAIN -> IconKind.BLOCK_SIDE_RAIN;
                case LIGHT_RAIN -> IconKind.LIGHT_RAIN;
                case CLEARING_RAIN -> IconKind.CLEARING_RAIN;
                case RAIN_PUDDLES -> IconKind.RAIN_PUDDLES;
                case WEATHER_PARTICLES -> IconKind.WEATHER_PARTICLES;
                case GOD_RAYS -> IconKind.GOD_RAYS;
                case RAINBOW_AURORA -> IconKind.RAINBOW_AURORA;
                case HEAT_DISTORTION -> IconKind.HEAT;
                case DEPTH_OF_FIELD -> IconKind.DEPTH_OF_FIELD;
                case VIGNETTE -> IconKind.VIGNETTE;
                case CAMERA_NOISE -> IconKind.CAMERA_NOISE;
                case LOW_LIGHT_DESATURATION -> IconKind.LOW_LIGHT_DESATURATION;
                case ADAPTIVE_PALETTE -> IconKind.ADAPTIVE_PALETTE;
                case MOTION_BLUR -> IconKind.MOTION_BLUR;
                case COLOR_GRADING -> IconKind.COLOR_GRADING;
                // Kinds without an explicit mapping use their own icon.
                default -> kind.icon;
            };
        }

        private void renderScrollbar(GuiGraphicsExtractor graphics) {
            if (maxScroll <= 0) {
                return;
            }
            int height = Math.max(1, listBottom - listTop);
            int x = listX + listWidth - 5;
            graphics.fill(x, listTop, x + 2, listBottom, 861629565);
            // The thumb size is proportional to the viewport with a minimum of 18; for a 300
            // viewport and maxScroll 200, it is 300*300/500 = 180.
            int thumbHeight = Math.max(18, height * height / Math.max(1, height + maxScroll));
            int thumbTravel = Math.max(1, height - thumbHeight);
            // With that thumb the travel is 120, so scroll 100 of 200 puts the thumb 60 below
            // listTop.
            int thumbY = listTop + Math.round(thumbTravel * (scroll / (float) maxScroll));
            graphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, -1432622888);
        }

        /**
         * The bounds are half-open: the right and bottom edges fall outside.
         */
        private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        // Exact matches first; fuzzy matching only when nothing matched exactly
        private List<ToggleKind> filteredToggles() {
            String query = normalizedSearch(searchQuery);
            fuzzyFallback = false;
            List<ToggleKind> results = new ArrayList<>();
            // An empty normalised query lists every toggle in enum order, with fuzzyFallback left
            // false.
            if (query.isEmpty()) {
                for (ToggleKind kind : ToggleKind.values()) {
                    results.add(kind);
                }
                return results;
            }
            for (ToggleKind kind : ToggleKind.values()) {
                if (matchesToggleSearch(kind, query, false)) {
                    results.add(kind);
                }
            }
            if (!results.isEmpty()) {
                return results;
            }
            for (ToggleKind kind : ToggleKind.values()) {
                if (matchesToggleSearch(kind, query, true)) {
                    results.add(kind);
                }
            }
            // The flag is set only when the fuzzy pass found something, so an empty result is not
            // labelled as close matches.
            fuzzyFallback = !results.isEmpty();
            return results;
        }

        private boolean searchActive() {
            return searchQuery != null && !searchQuery.trim().isEmpty();
        }

        private void updateToggleDescriptionHover(int mouseX, int mouseY) {
            String hoveredKey = "";
            for (TogglePageCard card : cards) {
                Button button = card.button();
                // Inactive cards, including those only partly scrolled into view, never start the
                // description hover timer.
                if (button == null || !button.visible || !button.active) {
                    continue;
                }
                if (inside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight())) {
                    hoveredKey = toggleDescriptionKey(card.kind(), ShineConfigScreen.featureToggleDescription(card.kind()));
                    break;
                }
            }
            if (hoveredKey.isEmpty()) {
                hoveredToggleDescriptionKey = "";
                hoveredToggleDescriptionTicks = 0.0F;
                return;
            }
            // The timer keeps running only while the same description stays hovered; moving to
            // another card starts it again from 0.
            if (hoveredKey.equals(hoveredToggleDescriptionKey)) {
                // Negative frame deltas are ignored so the hover time never goes down.
                hoveredToggleDescriptionTicks += Math.max(0.0F, lastFrameDeltaTicks);
                return;
            }
            hoveredToggleDescriptionKey = hoveredKey;
            hoveredToggleDescriptionTicks = 0.0F;
        }

        /**
         * This button draws nothing itself; the visuals come from renderToggleCard and
         * renderToggleAllButton, and the button only supplies hit area, focus and narration.
         */
        private static final class TransparentButton extends Button {
            private TransparentButton(int x, int y, int width, int height, Button.OnPress onPress) {
                super(x, y, width, height, Component.empty(), onPress, Button.DEFAULT_NARRATION);
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            }
        }
    }

    private record TogglePageCard(Button button, ToggleKind kind) {
    }
}
