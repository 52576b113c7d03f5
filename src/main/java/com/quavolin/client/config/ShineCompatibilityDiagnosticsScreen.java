/*
 * Shows a live, read-only view of the interop API's feature tree, rules, contributions and
 * diagnostics, with actions to copy a text report and to reload or edit rules. refreshSnapshot
 * pulls every list from ShineInteropApi, indexes descriptors and states by key and builds one
 * FeatureRow per described feature that also has a state. rebuildVisibleRows then filters those
 * rows by the search text or the filter toggle. Rendering draws the filtered tree on the left and
 * the selected feature's state, contributions, rules and diagnostics on the right. tick repeats
 * the snapshot every REFRESH_TICKS ticks, so the view follows changes without reopening.
 */
package com.quavolin.client.config;

import com.quavolin.api.v2.ShineColoredLightContribution;
import com.quavolin.api.v2.ShineDynamicLightSample;
import com.quavolin.api.v2.ShineFeatureDescriptor;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatureState;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.api.v2.ShineInteropDiagnostic;
import com.quavolin.api.v2.ShinePostPass;
import com.quavolin.api.v2.ShineRenderChannel;
import com.quavolin.api.v2.ShineRenderSourceContribution;
import com.quavolin.api.v2.ShineRuleStatus;
import com.quavolin.api.v2.ShineSelector;
import com.quavolin.api.v2.ShineTerrainVisibilityContribution;
import com.quavolin.api.v2.ShineWeatherContribution;
import com.quavolin.client.compat.ShineCompatibilityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Diagnostics view for Shine Compatibility/Interop V2.
 */
public final class ShineCompatibilityDiagnosticsScreen extends FixedScaleScreen {
    /**
     * Layout constants shared by rendering, hit testing and scroll handling: the horizontal inset,
     * the y where both panels start, and the space kept free above the bottom button row.
     */
    private static final int MARGIN = 22;
    private static final int TOP = 74;
    private static final int BOTTOM_PAD = 38;
    private static final int PANEL_COLOR = 0xAA0B111B;
    private static final int PANEL_SOFT = 0x66182330;
    private static final int PANEL_BORDER = 0x558FA9BC;
    /**
     * Pitch of one feature row in pixels; each row fills ROW_HEIGHT - 3, which leaves a 3 px gap,
     * and click and scroll math divide by this same value.
     */
    private static final int ROW_HEIGHT = 36;
    /**
     * Number of client ticks between automatic snapshot refreshes; 20 ticks is about one second at
     * the normal tick rate.
     */
    private static final int REFRESH_TICKS = 20;

    /**
     * One entry of the feature tree, pairing a descriptor with its current state and its
     * primary-parent depth; depth is computed once per snapshot and only drives indentation.
     */
    private record FeatureRow(ShineFeatureDescriptor descriptor, ShineFeatureState state, int depth) {
    }

    private final Screen parent;
    /**
     * Both maps are cleared and refilled by every refreshSnapshot, so lookups always reflect the
     * latest pull; stateByKey may hold states whose key has no descriptor.
     */
    private final Map<ShineFeatureKey, ShineFeatureDescriptor> descriptorByKey = new HashMap<>();
    private final Map<ShineFeatureKey, ShineFeatureState> stateByKey = new HashMap<>();

    /**
     * rows holds every row in API descriptor order; visibleRows is the filtered subset, kept in
     * that same order, which is what gets drawn and clicked.
     */
    private List<FeatureRow> rows = List.of();
    private List<FeatureRow> visibleRows = List.of();
    private List<ShineRuleStatus> rules = List.of();
    private List<ShineInteropDiagnostic> diagnostics = List.of();
    private List<ShineTerrainVisibilityContribution> terrainContributions = List.of();
    private List<ShineRenderSourceContribution> renderSourceContributions = List.of();
    private List<ShineColoredLightContribution> coloredLightDefinitions = List.of();
    private List<ShineDynamicLightSample> dynamicLights = List.of();
    private List<ShineWeatherContribution> weatherStates = List.of();
    private List<ShinePostPass> postPasses = List.of();

    /**
     * Key whose details fill the right panel; it falls back to ShineFeatures.ALL whenever a
     * refresh no longer finds a descriptor for it.
     */
    private ShineFeatureKey selectedFeature = ShineFeatures.ALL;
    private EditBox searchBox;
    private Button filterButton;
    private boolean showAllFeatures;
    private int scroll;
    /**
     * maxScroll is computed during rendering from the list viewport height, and mouse scrolling
     * clamps against whatever value the last frame left.
     */
    private int maxScroll;
    private int refreshTicks;
    /**
     * statusTicks counts down once per extractRenderState call, so the status message lasts a
     * number of rendered frames, not game ticks.
     */
    private int statusTicks;
    private String status = "";

    private ShineCompatibilityDiagnosticsScreen(Screen parent) {
        super(Component.literal("Compatibility Diagnostics"));
        this.parent = parent;
    }

    public static Screen create(Screen parent) {
        return new ShineCompatibilityDiagnosticsScreen(parent);
    }

    @Override
    protected void init() {
        // Runs first, ahead of every layout computation below that reads width and height.
        applyFixedScaleDimensions();
        // init can run more than once on the same screen, so old widgets are removed before the
        // full set is added again.
        clearWidgets();
        int filterWidth = 154;
        // The search box spans the width left over after the 154 px filter button and an 8 px gap.
        searchBox = addRenderableWidget(new EditBox(font,
                MARGIN,
                45,
                width - MARGIN * 2 - filterWidth - 8,
                20,
                Component.literal("Search features, IDs, owners, or reasons")));
        searchBox.setMaxLength(160);
        // Each edit re-filters the current snapshot straight away; no API data is pulled again.
        searchBox.setResponder(ignored -> rebuildVisibleRows());
        // Toggling the filter flips between every feature and only rows that are controlled or
        // directly ruled, then relabels the button and re-filters.
        filterButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            showAllFeatures = !showAllFeatures;
            refreshFilterButton();
            rebuildVisibleRows();
        }).bounds(width - MARGIN - filterWidth, 45, filterWidth, 20).build());

        int buttonY = height - 28;
        int buttonGap = 8;
        int buttonWidth = 112;
        // Centers four 112 px buttons with three 8 px gaps (472 px in total); for a width of 854
        // the first button starts at 427 - 236 = 191.
        int startX = width / 2 - (buttonWidth * 4 + buttonGap * 3) / 2;
        addRenderableWidget(Button.builder(Component.literal("Copy Report"), button -> copyReport())
                .bounds(startX, buttonY, buttonWidth, 20)
                .build());
        // Opens the rules editor with this screen as its parent.
        addRenderableWidget(Button.builder(Component.literal("Edit Rules"), button ->
                        Minecraft.getInstance().gui.setScreen(ShineCompatibilityRulesScreen.create(this)))
                .bounds(startX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Reload Rules"), button -> reloadRules())
                .bounds(startX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(startX + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20)
                .build());
        // The button is labelled before the first snapshot because it was built with an empty
        // message.
        refreshFilterButton();
        refreshSnapshot();
    }

    @Override
    public void tick() {
        super.tick();
        refreshTicks++;
        // Once 20 ticks pass, the counter resets and a fresh snapshot replaces all cached lists,
        // so the row filter and selection are checked again.
        if (refreshTicks >= REFRESH_TICKS) {
            refreshTicks = 0;
            refreshSnapshot();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(0, 0, width, height, 0xCC05070B);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        int blocked = 0;
        int active = 0;
        // Counts over every known state, including states with no descriptor. A feature is
        // "controlled" if it is suppressed or claimed, and it can count as both controlled and
        // active.
        for (ShineFeatureState state : stateByKey.values()) {
            if (state.suppressed() || state.claimed()) {
                blocked++;
            }
            if (state.active()) {
                active++;
            }
        }
        long errors = diagnostics.stream()
                .filter(diagnostic -> diagnostic.severity() == ShineInteropDiagnostic.Severity.ERROR)
                .count();

        guiGraphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        int contributions = contributionCount();
        String subtitle = active + " active | "
                + blocked + " controlled | "
                + contributions + " contribution(s) | "
                + errors + " error(s)";
        // The subtitle turns red if any ERROR diagnostic exists, yellow if something is controlled
        // without errors, and green otherwise.
        guiGraphics.centeredText(font, subtitle, width / 2, 27,
                errors > 0L ? 0xFFFF8E8E : blocked > 0 ? 0xFFFFD66B : 0xFFAAFFAA);

        int leftX = MARGIN;
        // The left panel takes 56% of the usable width but never less than 330 px; for a width of
        // 854 that is (854 - 54) * 56 / 100 = 448. mouseScrolled and clickFeatureList repeat this
        // formula, so any change here has to be made in all three places.
        int leftWidth = Math.max(330, (width - MARGIN * 2 - 10) * 56 / 100);
        int rightX = leftX + leftWidth + 10;
        int rightWidth = width - MARGIN - rightX;
        // Both panels end 8 px above the reserved bottom strip. renderFeatureRows derives
        // listBottom from this value, and clickFeatureList hard-codes the same result as height -
        // BOTTOM_PAD - 18.
        int panelBottom = height - BOTTOM_PAD - 8;
        drawPanel(guiGraphics, leftX, TOP, leftWidth, panelBottom - TOP);
        drawPanel(guiGraphics, rightX, TOP, rightWidth, panelBottom - TOP);
        renderFeatureRows(guiGraphics, leftX, TOP, leftWidth, panelBottom);
        renderDetails(guiGraphics, rightX, TOP, rightWidth, panelBottom);

        // The status line shows only while frames remain and text is set, and it decrements on
        // each frame it is drawn.
        if (statusTicks > 0 && !status.isBlank()) {
            statusTicks--;
            guiGraphics.centeredText(font, status, width / 2, height - BOTTOM_PAD - 13, 0xFFAAFFAA);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Raw event coordinates are converted with fixedMouseX and fixedMouseY before the hit
        // test, so they are compared in the same space as the layout values.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Only a left click inside the row area is taken by the list; every other click goes to
        // the widgets through super.
        if (event.button() == 0 && clickFeatureList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedX = fixedMouseX(mouseX);
        double fixedY = fixedMouseY(mouseY);
        int leftWidth = Math.max(330, (width - MARGIN * 2 - 10) * 56 / 100);
        // Only scrolling over the left panel moves the list. Each unit of wheel travel moves 28
        // px, and positive verticalAmount scrolls up, toward 0.
        if (fixedX >= MARGIN && fixedX <= MARGIN + leftWidth && fixedY >= TOP && fixedY <= height - BOTTOM_PAD - 8) {
            scroll = Mth.clamp(scroll - (int) Math.round(verticalAmount * 28.0), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void refreshSnapshot() {
        // Every list is replaced as a whole, so rendering never mixes data from two different
        // pulls.
        List<ShineFeatureDescriptor> descriptors = ShineInteropApi.features();
        List<ShineFeatureState> states = ShineInteropApi.featureStates();
        rules = ShineInteropApi.rules();
        diagnostics = ShineInteropApi.diagnostics();
        terrainContributions = ShineInteropApi.terrainVisibilityContributions();
        renderSourceContributions = ShineInteropApi.renderSourceContributions();
        coloredLightDefinitions = ShineInteropApi.coloredLightDefinitions();
        dynamicLights = ShineInteropApi.dynamicLights();
        weatherStates = ShineInteropApi.weatherStates();
        postPasses = ShineInteropApi.postPasses();

        descriptorByKey.clear();
        stateByKey.clear();
        for (ShineFeatureDescriptor descriptor : descriptors) {
            descriptorByKey.put(descriptor.key(), descriptor);
        }
        for (ShineFeatureState state : states) {
            stateByKey.put(state.feature(), state);
        }

        // A descriptor with no matching state gets no row, and a state with no descriptor also
        // gets no row.
        List<FeatureRow> updated = new ArrayList<>(descriptors.size());
        for (ShineFeatureDescriptor descriptor : descriptors) {
            ShineFeatureState state = stateByKey.get(descriptor.key());
            if (state != null) {
                updated.add(new FeatureRow(descriptor, state, depth(descriptor)));
            }
        }
        rows = List.copyOf(updated);
        // Drops a selection whose feature disappeared, so the details panel never looks up a
        // missing descriptor.
        if (!descriptorByKey.containsKey(selectedFeature)) {
            selectedFeature = ShineFeatures.ALL;
        }
        rebuildVisibleRows();
    }

    private void rebuildVisibleRows() {
        if (rows.isEmpty()) {
            visibleRows = List.of();
            return;
        }

        // The searchBox null check covers calls made before init has created the widget; the query
        // is trimmed and lower-cased once here for matches.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        Set<ShineFeatureKey> included = new LinkedHashSet<>();
        for (FeatureRow row : rows) {
            // With no query, a row shows if the toggle is on, or if it is suppressed, claimed or
            // the direct target of a rule. With a query, only text matches count.
            boolean visible = query.isBlank()
                    ? showAllFeatures || row.state.suppressed() || row.state.claimed() || hasDirectRule(row.descriptor.key())
                    : matches(row, query);
            if (visible) {
                included.add(row.descriptor.key());
                // The primary-parent chain of every shown row is also included, so a match deep in
                // the tree still appears under its parents.
                addPrimaryAncestors(row.descriptor, included);
            }
        }

        // Rows are taken in snapshot order instead of set order, which keeps parents before their
        // children exactly as the API listed them.
        List<FeatureRow> filtered = new ArrayList<>();
        for (FeatureRow row : rows) {
            if (included.contains(row.descriptor.key())) {
                filtered.add(row);
            }
        }
        visibleRows = List.copyOf(filtered);
        // This is only a loose bound (row count times ROW_HEIGHT); the exact clamp against the
        // viewport happens in renderFeatureRows on the next frame.
        scroll = Mth.clamp(scroll, 0, Math.max(0, visibleRows.size() * ROW_HEIGHT));
    }

    /**
     * Checks, in order, the display name, the key id and the category name, then the state's
     * reasons, then the owner, source or reason of any rule aimed directly at this key, and
     * finally the text of its contribution lines. The first hit returns true.
     */
    private boolean matches(FeatureRow row, String query) {
        if (row.descriptor.displayName().toLowerCase(Locale.ROOT).contains(query)
                || row.descriptor.key().id().contains(query)
                || row.descriptor.category().name().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (String reason : row.state.reasons()) {
            if (reason.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        for (ShineRuleStatus rule : rules) {
            if (rule.feature().equals(row.descriptor.key())
                    && (rule.ownerId().toLowerCase(Locale.ROOT).contains(query)
                    || rule.source().toLowerCase(Locale.ROOT).contains(query)
                    || rule.reason().toLowerCase(Locale.ROOT).contains(query))) {
                return true;
            }
        }
        for (String contribution : contributionLinesFor(row.descriptor.key())) {
            if (contribution.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the single parent() chain upward, adding each parent key. seen stops the walk on a
     * cycle, and a parent with no descriptor is still added but ends the walk.
     */
    private void addPrimaryAncestors(ShineFeatureDescriptor descriptor, Set<ShineFeatureKey> included) {
        ShineFeatureDescriptor cursor = descriptor;
        Set<ShineFeatureKey> seen = new LinkedHashSet<>();
        while (cursor.parent().isPresent()) {
            ShineFeatureKey parent = cursor.parent().get();
            if (!seen.add(parent)) {
                return;
            }
            included.add(parent);
            cursor = descriptorByKey.get(parent);
            if (cursor == null) {
                return;
            }
        }
    }

    /**
     * Counts how many primary parents resolve to known descriptors, stopping on a cycle, on an
     * unknown parent, or at 8 levels. For example, A -> B -> C with all three described gives
     * depth 2 for A.
     */
    private int depth(ShineFeatureDescriptor descriptor) {
        int depth = 0;
        ShineFeatureDescriptor cursor = descriptor;
        Set<ShineFeatureKey> seen = new LinkedHashSet<>();
        while (cursor.parent().isPresent() && depth < 8) {
            ShineFeatureKey parent = cursor.parent().get();
            if (!seen.add(parent)) {
                break;
            }
            cursor = descriptorByKey.get(parent);
            if (cursor == null) {
                break;
            }
            depth++;
        }
        return depth;
    }

    private void renderFeatureRows(GuiGraphicsExtractor graphics, int x, int y, int width, int bottom) {
        graphics.text(font, "Feature Tree", x + 12, y + 10, 0xFFFFFFFF, false);
        graphics.text(font, visibleRows.size() + " of " + rows.size() + " canonical targets",
                x + 12, y + 24, 0xFF9FAAB5, false);
        // The list starts 42 px below the panel top, under the title and count, and ends 10 px
        // above the panel bottom.
        int listTop = y + 42;
        int listBottom = bottom - 10;
        int contentHeight = visibleRows.size() * ROW_HEIGHT;
        // For example, 10 visible rows give 360 px of content; with a 200 px viewport maxScroll is
        // 160. Math.max(1, ...) keeps the viewport height positive on tiny screens.
        maxScroll = Math.max(0, contentHeight - Math.max(1, listBottom - listTop));
        scroll = Mth.clamp(scroll, 0, maxScroll);
        // Rows are drawn at full height starting from listTop - scroll, so the scissor rectangle
        // clips rows that are partly scrolled out.
        graphics.enableScissor(x + 1, listTop, x + width - 1, listBottom);
        int rowY = listTop - scroll;
        for (FeatureRow row : visibleRows) {
            renderFeatureRow(graphics, row, x + 10, rowY, width - 20);
            rowY += ROW_HEIGHT;
        }
        graphics.disableScissor();
        if (visibleRows.isEmpty()) {
            graphics.text(font, "No feature matches this filter.", x + 12, listTop + 8, 0xFFBDBDBD, false);
        }
        if (maxScroll > 0) {
            renderScrollbar(graphics, x + width - 7, listTop, listBottom - listTop, contentHeight);
        }
    }

    private void renderFeatureRow(GuiGraphicsExtractor graphics, FeatureRow row, int x, int y, int width) {
        boolean selected = row.descriptor.key().equals(selectedFeature);
        // Background priority is selected, then claimed, then suppressed, then active, then idle;
        // the 3 px left stripe always shows the state color, even on the selected row.
        int fill = selected
                ? 0x4473D7FF
                : row.state.claimed()
                ? 0x33D99BFF
                : row.state.suppressed()
                ? 0x33FFD66B
                : row.state.active()
                ? 0x2238D88F
                : 0x182E3948;
        graphics.fill(x, y, x + width, y + ROW_HEIGHT - 3, fill);
        graphics.fill(x, y, x + 3, y + ROW_HEIGHT - 3, stateColor(row.state));

        // Each level indents 9 px up to a 32 px cap, so depth 3 gives 27 px and depth 4 or deeper
        // all give 32 px.
        int indent = Math.min(32, row.depth * 9);
        String prefix = row.descriptor.group() ? "▸ " : "";
        // The name width leaves 104 px for the state label drawn right-aligned on the same line.
        graphics.text(font, trim(prefix + row.descriptor.displayName(), width - indent - 104),
                x + 9 + indent, y + 5, 0xFFFFF3C4, false);
        String state = stateLabel(row.state);
        graphics.text(font, state, x + width - 8 - font.width(state), y + 5, stateColor(row.state), false);
        graphics.text(font, trim(row.descriptor.key().id(), width - indent - 18),
                x + 9 + indent, y + 20, 0xFF9FAAB5, false);
    }

    private void renderDetails(GuiGraphicsExtractor graphics, int x, int y, int width, int bottom) {
        // Both lookups can miss, for example right after a refresh, and then only the panel
        // heading is drawn.
        ShineFeatureDescriptor descriptor = descriptorByKey.get(selectedFeature);
        ShineFeatureState state = stateByKey.get(selectedFeature);
        graphics.text(font, "Effective State", x + 12, y + 10, 0xFFFFFFFF, false);
        if (descriptor == null || state == null) {
            return;
        }

        graphics.text(font, trim(descriptor.displayName(), width - 24), x + 12, y + 28, 0xFFFFF3C4, false);
        graphics.text(font, trim(descriptor.key().id() + " | " + descriptor.category().name().toLowerCase(Locale.ROOT), width - 24),
                x + 12, y + 43, 0xFF9FAAB5, false);
        String flags = "configured=" + state.configuredEnabled()
                + "  suppressed=" + state.suppressed()
                + "  claimed=" + state.claimed()
                + "  active=" + state.active();
        graphics.text(font, trim(flags, width - 24), x + 12, y + 59, stateColor(state), false);

        List<String> contributions = contributionLinesFor(selectedFeature);
        graphics.text(font, contributions.size() + " contribution(s) related to this feature",
                x + 12, y + 72, 0xFF8FA9BC, false);

        // Collects rules aimed at the selected key or at any ancestor reached through all declared
        // parents, not only the primary chain shown in the tree.
        List<ShineRuleStatus> affecting = affectingRules(selectedFeature);
        int cursorY = y + 94;
        // At most three contribution lines are listed here; the rest are counted and pointed to
        // the copied report.
        int shownContributions = Math.min(3, contributions.size());
        for (int i = 0; i < shownContributions; i++) {
            graphics.text(font, trim(contributions.get(i), width - 28), x + 16, cursorY, 0xFF9BE8D8, false);
            cursorY += 14;
        }
        if (contributions.size() > shownContributions) {
            graphics.text(font, "+" + (contributions.size() - shownContributions) + " more in copied report",
                    x + 16, cursorY, 0xFF8FA9BC, false);
            cursorY += 15;
        }
        graphics.text(font, "Rules affecting this feature (" + affecting.size() + ")", x + 12, cursorY, 0xFFFFFFFF, false);
        cursorY += 15;
        // Each listed rule takes 55 px (45 + 10), with its selector line drawn 5 px above the
        // advanced cursor so it sits inside the shaded block.
        int maxRuleRows = Math.min(3, affecting.size());
        for (int i = 0; i < maxRuleRows; i++) {
            ShineRuleStatus rule = affecting.get(i);
            graphics.fill(x + 10, cursorY - 2, x + width - 10, cursorY + 40, 0x22000000);
            graphics.text(font, trim(rule.mode() + " | " + rule.ownerId(), width - 26),
                    x + 16, cursorY + 2, rule.mode().name().equals("CLAIM") ? 0xFFD99BFF : 0xFFFFD66B, false);
            graphics.text(font, trim(rule.source() + " | " + rule.ruleId(), width - 26),
                    x + 16, cursorY + 15, 0xFF9BE8D8, false);
            graphics.text(font, trim(rule.reason(), width - 26), x + 16, cursorY + 28, 0xFFBDBDBD, false);
            cursorY += 45;
            graphics.text(font, trim("selector: " + selectorLabel(rule.selector()), width - 26),
                    x + 16, cursorY - 5, 0xFF8FA9BC, false);
            cursorY += 10;
        }
        if (affecting.isEmpty()) {
            graphics.text(font, "No active rule targets this feature.", x + 12, cursorY, 0xFFAAFFAA, false);
            cursorY += 20;
        } else if (affecting.size() > maxRuleRows) {
            graphics.text(font, "+" + (affecting.size() - maxRuleRows) + " more in copied report",
                    x + 12, cursorY, 0xFF9FAAB5, false);
            cursorY += 18;
        }

        // Only non-INFO diagnostics are listed, and they are global rather than filtered to the
        // selected feature.
        List<ShineInteropDiagnostic> important = diagnostics.stream()
                .filter(diagnosticItem -> diagnosticItem.severity() != ShineInteropDiagnostic.Severity.INFO)
                .toList();
        graphics.text(font, "Warnings & Errors (" + important.size() + ")", x + 12, cursorY, 0xFFFFFFFF, false);
        cursorY += 16;
        if (important.isEmpty()) {
            graphics.text(font, "No integration failures or invalid declarations.", x + 12, cursorY, 0xFFAAFFAA, false);
            return;
        }
        for (ShineInteropDiagnostic diagnostic : important) {
            // Each diagnostic needs 32 px; once the next one would pass bottom - 8, a single
            // overflow note replaces the remaining entries.
            if (cursorY + 32 > bottom - 8) {
                graphics.text(font, "More diagnostics are included in the report.", x + 12, cursorY, 0xFF9FAAB5, false);
                break;
            }
            int color = diagnostic.severity() == ShineInteropDiagnostic.Severity.ERROR ? 0xFFFF8E8E : 0xFFFFD66B;
            graphics.text(font, trim(diagnostic.severity() + " | " + diagnostic.ownerId() + " | " + diagnostic.source(), width - 24),
                    x + 12, cursorY, color, false);
            graphics.text(font, trim(diagnostic.message(), width - 24), x + 12, cursorY + 14, 0xFFBDBDBD, false);
            cursorY += 32;
        }
    }

    /**
     * Hit-tests the same row area that renderFeatureRows draws: x inset by 10 px on both sides, y
     * from TOP + 42 to the list bottom.
     */
    private boolean clickFeatureList(double mouseX, double mouseY) {
        int leftWidth = Math.max(330, (width - MARGIN * 2 - 10) * 56 / 100);
        int listTop = TOP + 42;
        int listBottom = height - BOTTOM_PAD - 18;
        if (mouseX < MARGIN + 10 || mouseX > MARGIN + leftWidth - 10
                || mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        // Maps the click to a row by adding the scroll offset. For example, a click 50 px below
        // listTop with scroll 30 gives (50 + 30) / 36 = row 2.
        int index = ((int) mouseY - listTop + scroll) / ROW_HEIGHT;
        if (index >= 0 && index < visibleRows.size()) {
            selectedFeature = visibleRows.get(index).descriptor.key();
            return true;
        }
        return false;
    }

    private List<ShineRuleStatus> affectingRules(ShineFeatureKey feature) {
        Set<ShineFeatureKey> ancestors = allAncestors(feature);
        List<ShineRuleStatus> affecting = new ArrayList<>();
        for (ShineRuleStatus rule : rules) {
            if (ancestors.contains(rule.feature())) {
                affecting.add(rule);
            }
        }
        return List.copyOf(affecting);
    }

    /**
     * The result includes the feature itself, so a rule aimed straight at it also counts as
     * affecting.
     */
    private Set<ShineFeatureKey> allAncestors(ShineFeatureKey feature) {
        LinkedHashSet<ShineFeatureKey> result = new LinkedHashSet<>();
        collectAncestors(feature, result);
        return result;
    }

    /**
     * Depth-first walk over every declared parent. The add check makes shared ancestors and cycles
     * visit each key only once, and unknown keys are kept but not expanded.
     */
    private void collectAncestors(ShineFeatureKey feature, Set<ShineFeatureKey> result) {
        if (!result.add(feature)) {
            return;
        }
        ShineFeatureDescriptor descriptor = descriptorByKey.get(feature);
        if (descriptor != null) {
            for (ShineFeatureKey parent : descriptor.parents()) {
                collectAncestors(parent, result);
            }
        }
    }

    private boolean hasDirectRule(ShineFeatureKey feature) {
        for (ShineRuleStatus rule : rules) {
            if (rule.feature().equals(feature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one text line for each contribution whose target feature is related to the given key.
     * Terrain and render-source entries map their channel to a target feature; the other kinds all
     * map to one fixed feature.
     */
    private List<String> contributionLinesFor(ShineFeatureKey feature) {
        List<String> lines = new ArrayList<>();
        for (ShineTerrainVisibilityContribution contribution : terrainContributions) {
            // Terrain channels other than bloom-source and rim-mask visibility are shown under
            // WORLD.
            ShineFeatureKey target = switch (contribution.channel()) {
                case BLOOM_SOURCE_VISIBILITY -> ShineFeatures.BLOOM;
                case RIM_MASK_VISIBILITY -> ShineFeatures.RIM_LIGHT;
                default -> ShineFeatures.WORLD;
            };
            if (featuresRelated(feature, target)) {
                lines.add("terrain | " + contribution.ownerId() + ":" + contribution.contributionId()
                        + " | " + contribution.channel());
            }
        }
        for (ShineRenderSourceContribution contribution : renderSourceContributions) {
            // Render-source entries count as rim light only for the RIM_MASK channel; every other
            // channel counts as bloom.
            ShineFeatureKey target = contribution.channel() == ShineRenderChannel.RIM_MASK
                    ? ShineFeatures.RIM_LIGHT : ShineFeatures.BLOOM;
            if (featuresRelated(feature, target)) {
                lines.add("render source | " + contribution.ownerId() + ":" + contribution.contributionId());
            }
        }
        // Colored and dynamic light entries have no channel, so the whole group is included or
        // excluded by one relation check.
        if (featuresRelated(feature, ShineFeatures.COLORED_LIGHTING)) {
            for (ShineColoredLightContribution contribution : coloredLightDefinitions) {
                lines.add("colored light | " + contribution.ownerId() + ":" + contribution.contributionId());
            }
            for (ShineDynamicLightSample contribution : dynamicLights) {
                lines.add("dynamic light | " + contribution.ownerId() + ":" + contribution.providerId());
            }
        }
        if (featuresRelated(feature, ShineFeatures.WEATHER)) {
            for (ShineWeatherContribution contribution : weatherStates) {
                lines.add("weather | " + contribution.ownerId() + ":" + contribution.providerId());
            }
        }
        if (featuresRelated(feature, ShineFeatures.POST_PROCESSING)) {
            for (ShinePostPass contribution : postPasses) {
                lines.add("post pass | " + contribution.ownerId() + ":" + contribution.passId()
                        + " | " + contribution.phase());
            }
        }
        return List.copyOf(lines);
    }

    /**
     * Two keys are related when either one appears in the other's full ancestor set, which
     * includes itself. A key therefore sees contributions aimed at its ancestors and at its
     * descendants, but not at siblings.
     */
    private boolean featuresRelated(ShineFeatureKey left, ShineFeatureKey right) {
        return allAncestors(left).contains(right) || allAncestors(right).contains(left);
    }

    private void copyReport() {
        // The report covers the full snapshot (all rows, all contributions and all diagnostics,
        // INFO included), not only what the current filter shows.
        Minecraft.getInstance().keyboardHandler.setClipboard(buildReport());
        status = "Compatibility V2 report copied";
        // Shown for 80 rendered frames.
        statusTicks = 80;
    }

    private String buildReport() {
        StringBuilder report = new StringBuilder();
        report.append("Shine Compatibility/Interop V2 diagnostics\n");
        report.append("API: ").append(ShineInteropApi.apiVersionString()).append('\n');
        // The config path is printed absolute and normalized, so the report does not depend on the
        // working directory.
        report.append("Local config: ").append(ShineCompatibilityManager.configPath().toAbsolutePath().normalize()).append("\n\n");
        report.append("Features:\n");
        // Features appear in API descriptor order and include only those that had a state when the
        // last snapshot was taken.
        for (FeatureRow row : rows) {
            ShineFeatureState state = row.state;
            report.append("- ").append(row.descriptor.key().id())
                    .append(" | configured=").append(state.configuredEnabled())
                    .append(" suppressed=").append(state.suppressed())
                    .append(" claimed=").append(state.claimed())
                    .append(" active=").append(state.active())
                    .append('\n');
        }
        report.append("\nActive rules:\n");
        for (ShineRuleStatus rule : rules) {
            report.append("- ").append(rule.feature().id())
                    .append(" | ").append(rule.mode())
                    .append(" | owner=").append(rule.ownerId())
                    .append(" | source=").append(rule.source())
                    .append(" | id=").append(rule.ruleId())
                    .append(" | selector=").append(selectorLabel(rule.selector()))
                    .append(" | ").append(rule.reason())
                    .append('\n');
        }
        report.append("\nContributions:\n");
        for (ShineTerrainVisibilityContribution contribution : terrainContributions) {
            report.append("- terrain | owner=").append(contribution.ownerId())
                    .append(" | id=").append(contribution.contributionId())
                    .append(" | channel=").append(contribution.channel())
                    .append(" | binding=").append(contribution.glslSymbol())
                    .append('\n');
        }
        for (ShineRenderSourceContribution contribution : renderSourceContributions) {
            report.append("- render source | owner=").append(contribution.ownerId())
                    .append(" | id=").append(contribution.contributionId())
                    .append(" | channel=").append(contribution.channel())
                    .append(" | selector=").append(selectorLabel(contribution.selector()))
                    .append(" | strength=").append(contribution.strength())
                    .append('\n');
        }
        for (ShineColoredLightContribution contribution : coloredLightDefinitions) {
            report.append("- colored light | owner=").append(contribution.ownerId())
                    .append(" | id=").append(contribution.contributionId())
                    .append(" | selector=").append(selectorLabel(contribution.selector()))
                    .append('\n');
        }
        for (ShineDynamicLightSample contribution : dynamicLights) {
            report.append("- dynamic light | owner=").append(contribution.ownerId())
                    .append(" | provider=").append(contribution.providerId())
                    .append('\n');
        }
        for (ShineWeatherContribution contribution : weatherStates) {
            report.append("- weather | owner=").append(contribution.ownerId())
                    .append(" | provider=").append(contribution.providerId())
                    .append(" | priority=").append(contribution.priority())
                    .append('\n');
        }
        for (ShinePostPass contribution : postPasses) {
            report.append("- post pass | owner=").append(contribution.ownerId())
                    .append(" | id=").append(contribution.passId())
                    .append(" | phase=").append(contribution.phase())
                    .append(" | priority=").append(contribution.priority())
                    .append(" | channels=").append(contribution.affectedChannels())
                    .append('\n');
        }
        report.append("\nDiagnostics:\n");
        for (ShineInteropDiagnostic diagnostic : diagnostics) {
            report.append("- ").append(diagnostic.severity())
                    .append(" | owner=").append(diagnostic.ownerId())
                    .append(" | source=").append(diagnostic.source())
                    .append(" | ").append(diagnostic.message())
                    .append('\n');
        }
        return report.toString();
    }

    /**
     * Snapshots right after the reload so the new rules show at once, instead of after up to 20
     * ticks.
     */
    private void reloadRules() {
        ShineCompatibilityManager.reloadConfigRules();
        refreshSnapshot();
        status = "Compatibility rules reloaded";
        statusTicks = 80;
    }

    private void refreshFilterButton() {
        // The null check allows a call before init has built the button.
        if (filterButton != null) {
            filterButton.setMessage(Component.literal(
                    showAllFeatures ? "Filter: All features" : "Filter: Active rules"));
        }
    }

    /**
     * Sums the cached contribution lists of all six kinds for the subtitle.
     */
    private int contributionCount() {
        return terrainContributions.size()
                + renderSourceContributions.size()
                + coloredLightDefinitions.size()
                + dynamicLights.size()
                + weatherStates.size()
                + postPasses.size();
    }

    /**
     * Precedence is claimed, then suppressed, then active. An inactive feature is told apart by
     * whether it is configured enabled or off.
     */
    private static String stateLabel(ShineFeatureState state) {
        if (state.claimed()) {
            return "CLAIMED";
        }
        if (state.suppressed()) {
            return "SUPPRESSED";
        }
        if (state.active()) {
            return "ACTIVE";
        }
        return state.configuredEnabled() ? "INACTIVE" : "CONFIG OFF";
    }

    private static int stateColor(ShineFeatureState state) {
        if (state.claimed()) {
            return 0xFFD99BFF;
        }
        if (state.suppressed()) {
            return 0xFFFFD66B;
        }
        if (state.active()) {
            return 0xFF5ED9A6;
        }
        return 0xFF8E98A5;
    }

    /**
     * A null or global selector reads "global". Otherwise each non-empty set becomes "label=a,b"
     * and the parts are joined with "; ", so a non-global selector with every set empty gives an
     * empty string.
     */
    private static String selectorLabel(ShineSelector selector) {
        if (selector == null || selector.global()) {
            return "global";
        }
        List<String> parts = new ArrayList<>();
        appendSelector(parts, "dimensions", selector.dimensions());
        appendSelector(parts, "biomes", selector.biomes());
        appendSelector(parts, "blocks", selector.blocks());
        appendSelector(parts, "fluids", selector.fluids());
        appendSelector(parts, "items", selector.items());
        appendSelector(parts, "entities", selector.entityTypes());
        appendSelector(parts, "particles", selector.particleTypes());
        appendSelector(parts, "textures", selector.textures());
        appendSelector(parts, "sounds", selector.sounds());
        appendSelector(parts, "phases", selector.renderPhases());
        return String.join("; ", parts);
    }

    private static void appendSelector(List<String> parts, String label, Set<String> values) {
        if (values != null && !values.isEmpty()) {
            parts.add(label + "=" + String.join(",", values));
        }
    }

    /**
     * Fills the panel, draws a brighter top border and faint side and bottom borders, and shades a
     * 26 px header band inset by 4 px.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL_COLOR);
        graphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x338FA9BC);
        graphics.fill(x, y, x + 1, y + height, 0x338FA9BC);
        graphics.fill(x + width - 1, y, x + width, y + height, 0x338FA9BC);
        graphics.fill(x + 4, y + 4, x + width - 4, y + 30, PANEL_SOFT);
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height, int contentHeight) {
        graphics.fill(x, y, x + 3, y + height, 0x33000000);
        // The thumb is scaled to the visible share with an 18 px minimum. For example, a 200 px
        // track over 400 px of content gives a 100 px thumb, which sits at y + 50 when scroll is
        // 100 of a 200 maxScroll.
        int thumbHeight = Math.max(18, height * height / Math.max(height, contentHeight));
        int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / Math.max(1, maxScroll)));
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xAA73D7FF);
    }

    /**
     * Returns null as an empty string and trimmed text unchanged when it fits. Otherwise
     * characters are dropped from the end until the rest fits in width minus the ellipsis width,
     * and "..." is appended; if nothing fits, only "..." is returned.
     */
    private String trim(String text, int width) {
        if (text == null) {
            return "";
        }
        String value = text.trim();
        if (font.width(value) <= width) {
            return value;
        }
        String ellipsis = "...";
        int limit = Math.max(0, width - font.width(ellipsis));
        while (!value.isEmpty() && font.width(value) > limit) {
            value = value.substring(0, value.length() - 1);
        }
        return value.isEmpty() ? ellipsis : value + ellipsis;
    }
}
