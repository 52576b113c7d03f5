/*
 * Shows an editor for the global compatibility rules. It reads the manager's config file into
 * mutable RuleDraft objects and lets the user edit them through text boxes, toggle buttons and a
 * searchable, clickable list of feature descriptors, then writes them back as JSON. The left panel
 * lists the drafts and selects one by index, and the right panel binds its widgets to the selected
 * draft. Typed text stays in the widgets until updateSelectedFromFields copies it into the draft,
 * so the actions that change the selection, add, duplicate, save or rebuild widgets call it first.
 * Saving starts from a deep copy of the loaded root, replaces the rules array, writes the file and
 * asks the manager to reload.
 */
package com.quavolin.client.config;

import com.quavolin.api.v2.ShineFeatureDescriptor;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.api.v2.ShineRuleMode;
import com.quavolin.client.compat.ShineCompatibilityManager;
import com.quavolin.client.compat.ShineCompatibilityRuleTargets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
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

public final class ShineCompatibilityRulesScreen extends FixedScaleScreen {
    /**
     * Pretty printing puts the saved config file one key per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MARGIN = 22;
    private static final int TOP = 52;
    private static final int BOTTOM_PAD = 40;
    private static final int LIST_WIDTH = 260;
    private static final int GAP = 12;
    /**
     * Row heights drive both drawing and click hit testing, which computes index = (mouseY - top +
     * scroll) / height, so changing a constant changes both together.
     */
    private static final int RULE_ROW_HEIGHT = 38;
    private static final int TARGET_ROW_HEIGHT = 30;
    private static final int PANEL_COLOR = -1442115301;
    private static final int PANEL_BORDER = 1435478460;

    private final Screen parent;
    private final List<RuleDraft> rules = new ArrayList<>();
    /**
     * Fixed at construction; filteredTargets is rebuilt from it by filterTargets and keeps the
     * same order.
     */
    private final List<ShineFeatureDescriptor> allTargets = ShineInteropApi.features();
    private final List<ShineFeatureDescriptor> filteredTargets = new ArrayList<>();
    /**
     * Filled in the constructor and used only by targetDepth to walk parent chains.
     */
    private final Map<ShineFeatureKey, ShineFeatureDescriptor> descriptorByKey = new HashMap<>();
    /**
     * Holds the whole JSON document last loaded or saved; saving works on a deep copy, so
     * top-level keys this screen does not manage are written back unchanged.
     */
    private JsonObject root = new JsonObject();
    /**
     * -1 means nothing is selected; reads go through selectedRule, which returns null for any
     * out-of-range index.
     */
    private int selectedIndex = -1;
    /**
     * Scroll offsets are in pixels; the max values are recomputed while rendering, so a scroll
     * event is clamped against the previous frame's limits.
     */
    private int ruleScroll;
    private int ruleMaxScroll;
    private int targetScroll;
    private int targetMaxScroll;
    /**
     * Counted down once per rendered frame in extractRenderState, not per game tick, so how long a
     * message stays depends on frame rate.
     */
    private int statusTicks;
    private String status = "";
    /**
     * Makes sure only the first init reads the file; later inits keep the in-memory drafts.
     */
    private boolean rulesLoaded;

    private EditBox idBox;
    private EditBox modBox;
    private EditBox reasonBox;
    private EditBox targetSearchBox;
    private Button enabledButton;
    private Button modeButton;
    private Button deleteButton;
    private Button duplicateButton;

    /**
     * Private so instances are built through create.
     */
    private ShineCompatibilityRulesScreen(Screen parent) {
        super(Component.literal("Compatibility Rules"));
        this.parent = parent;
        // If two descriptors share a key, the later one wins the map entry.
        for (ShineFeatureDescriptor descriptor : allTargets) descriptorByKey.put(descriptor.key(), descriptor);
    }

    public static Screen create(Screen parent) { return new ShineCompatibilityRulesScreen(parent); }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // Rules are loaded from disk on the first init only; later inits (resize, scale change)
        // keep the drafts and commit typed text before the widgets are rebuilt.
        updateSelectedFromFields();
        if (!rulesLoaded) { loadRules(); rulesLoaded = true; }
        buildWidgets();
    }

    private void buildWidgets() {
        // clearWidgets drops every widget, so all widget fields are reassigned below and
        // refreshEditor then refills their text from the selected draft.
        clearWidgets();
        int editorX = editorX();
        int editorWidth = editorWidth();
        // Widget rows land at TOP+52, +90, +128, +164 and +207, and the labels drawn in
        // renderEditor at TOP+42, +80, +118 and +193 are hard-coded to sit just above them;
        // targetListTop (TOP+239) starts 12 px under the search box.
        int y = TOP + 52;
        idBox = addRenderableWidget(new EditBox(font, editorX + 12, y, editorWidth - 24, 20, Component.literal("Rule ID")));
        idBox.setMaxLength(96);
        y += RULE_ROW_HEIGHT;
        modBox = addRenderableWidget(new EditBox(font, editorX + 12, y, editorWidth - 24, 20, Component.literal("Required mod ID(s)")));
        modBox.setMaxLength(256);
        y += RULE_ROW_HEIGHT;
        reasonBox = addRenderableWidget(new EditBox(font, editorX + 12, y, editorWidth - 24, 20, Component.literal("Reason")));
        reasonBox.setMaxLength(220);
        y += 36;
        enabledButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            RuleDraft selected = selectedRule();
            // Fields are committed before the toggle because refreshEditor rewrites every box from
            // the draft and would otherwise discard typed text.
            if (selected != null) { updateSelectedFromFields(); selected.enabled = !selected.enabled; refreshEditor(); }
        }).bounds(editorX + 12, y, 116, 20).build());
        modeButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            RuleDraft selected = selectedRule();
            // Flips CLAIM to SUPPRESS; any other mode value becomes CLAIM.
            if (selected != null) { updateSelectedFromFields(); selected.mode = selected.mode == ShineRuleMode.CLAIM ? ShineRuleMode.SUPPRESS : ShineRuleMode.CLAIM; refreshEditor(); }
        }).bounds(editorX + 136, y, 116, 20).build());
        // The four editor buttons sit on one row at fixed x offsets of 12, 136, 260 and 360 from
        // the editor's left edge.
        duplicateButton = addRenderableWidget(Button.builder(Component.literal("Duplicate"), button -> duplicateRule()).bounds(editorX + 260, y, 92, 20).build());
        deleteButton = addRenderableWidget(Button.builder(Component.literal("Delete"), button -> deleteRule()).bounds(editorX + 360, y, 82, 20).build());
        y += 43;
        targetSearchBox = addRenderableWidget(new EditBox(font, editorX + 12, y, editorWidth - 24, 20, Component.literal("Search canonical feature targets")));
        targetSearchBox.setMaxLength(160);
        // Each keystroke refilters the target list and resets its scroll to the top.
        targetSearchBox.setResponder(ignored -> filterTargets());

        int buttonY = height - 28;
        int buttonWidth = 102;
        int gap = 8;
        // The five bottom buttons are centred: 5*102 + 4*8 = 542 px, so startX = width/2 - 271.
        int startX = width / 2 - (buttonWidth * 5 + gap * 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("Add Rule"), button -> addRule()).bounds(startX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> saveRules()).bounds(startX + buttonWidth + gap, buttonY, buttonWidth, 20).build());
        // Reload clears the drafts without committing the boxes, so unsaved edits are dropped, and
        // loadRules clamps the old selection into the new list.
        addRenderableWidget(Button.builder(Component.literal("Reload"), button -> { loadRules(); refreshEditor(); status = "Rules reloaded from disk"; statusTicks = 80; }).bounds(startX + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).build());
        // Diagnostics and Done both return to the parent screen without saving.
        addRenderableWidget(Button.builder(Component.literal("Diagnostics"), button -> Minecraft.getInstance().gui.setScreen(parent)).bounds(startX + (buttonWidth + gap) * 3, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).bounds(startX + (buttonWidth + gap) * 4, buttonY, buttonWidth, 20).build());
        // The search box was just recreated empty, so this shows every target again and resets its
        // scroll.
        filterTargets();
        refreshEditor();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, -872085749);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        graphics.centeredText(font, "Global V2 suppression and ownership rules; user settings are never changed.", width / 2, 29, -4342339);
        // Both panels span from TOP down to BOTTOM_PAD above the bottom edge; the list panel has a
        // fixed width and the editor takes the rest.
        drawPanel(graphics, MARGIN, TOP, LIST_WIDTH, height - TOP - BOTTOM_PAD);
        drawPanel(graphics, editorX(), TOP, editorWidth(), height - TOP - BOTTOM_PAD);
        renderRuleList(graphics);
        renderEditor(graphics);
        // The message only shows while ticks remain and the text is not blank.
        if (statusTicks > 0 && !status.isBlank()) {
            statusTicks--;
            // The error colour is chosen by the "Failed" prefix, which in this class only
            // saveRules' error message has.
            graphics.centeredText(font, status, width / 2, height - 51, status.startsWith("Failed") ? -29042 : -5570646);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Raw event coordinates are mapped into the fixed-scale space that the layout and hit
        // tests below use.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Left clicks on the rule list or target list are handled here before widgets see them;
        // other buttons go straight to the superclass.
        if (event.button() == 0 && clickRuleList(mouseX, mouseY)) return true;
        if (event.button() == 0 && clickTargetList(mouseX, mouseY)) return true;
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedX = fixedMouseX(mouseX);
        double fixedY = fixedMouseY(mouseY);
        // The region matches renderRuleList's listTop and listBottom, so the wheel scrolls the
        // rules only over their visible rows.
        if (fixedX >= MARGIN && fixedX <= MARGIN + LIST_WIDTH && fixedY >= TOP + 42 && fixedY <= height - BOTTOM_PAD - 10) {
            // A positive wheel amount scrolls up: an amount of -1 adds 28 px, then the result is
            // clamped to [0, ruleMaxScroll].
            ruleScroll = Mth.clamp(ruleScroll - (int) Math.round(verticalAmount * 28.0), 0, ruleMaxScroll);
            return true;
        }
        // The target region spans the full editor width, a little wider than the drawn list.
        if (fixedX >= editorX() && fixedX <= editorX() + editorWidth() && fixedY >= targetListTop() && fixedY <= targetListBottom()) {
            targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 25.0), 0, targetMaxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }

    private void renderRuleList(GuiGraphicsExtractor graphics) {
        // The local height shadows the screen field and means the panel height.
        int x = MARGIN; int height = this.height - TOP - BOTTOM_PAD;
        graphics.text(font, "Rules", x + 12, TOP + 10, 0xffffffff, false);
        graphics.text(font, rules.size() + " local rule(s)", x + 12, TOP + 24, -6313291, false);
        int listTop = TOP + 42; int listBottom = TOP + height - 10; int contentHeight = rules.size() * RULE_ROW_HEIGHT;
        // The limit is content minus viewport: 10 rules give 380 px, and in a 300 px list the max
        // scroll is 80; content that fits gives 0, and Math.max(1, ...) keeps a tiny window from
        // producing a negative viewport.
        ruleMaxScroll = Math.max(0, contentHeight - Math.max(1, listBottom - listTop));
        ruleScroll = Mth.clamp(ruleScroll, 0, ruleMaxScroll);
        // The scissor clips rows that are partly or fully scrolled out of the list.
        graphics.enableScissor(x + 1, listTop, x + LIST_WIDTH - 1, listBottom);
        int rowY = listTop - ruleScroll;
        for (int i = 0; i < rules.size(); i++) { renderRuleRow(graphics, rules.get(i), i, x + 10, rowY, LIST_WIDTH - 20); rowY += RULE_ROW_HEIGHT; }
        graphics.disableScissor();
        if (rules.isEmpty()) graphics.text(font, "No rules yet.", x + 12, listTop + 8, -4342339, false);
        if (ruleMaxScroll > 0) renderScrollbar(graphics, x + LIST_WIDTH - 7, listTop, listBottom - listTop, contentHeight, ruleScroll, ruleMaxScroll);
    }

    private void renderRuleRow(GuiGraphicsExtractor graphics, RuleDraft rule, int index, int x, int y, int width) {
        boolean selected = index == selectedIndex;
        // Rows are drawn 4 px shorter than the stride, which leaves a visible gap between them.
        graphics.fill(x, y, x + width, y + RULE_ROW_HEIGHT - 4, selected ? 1148442623 : 0x22000000);
        // The left strip's colour encodes enabled state and, when enabled, the mode.
        graphics.fill(x, y, x + 3, y + RULE_ROW_HEIGHT - 4, rule.enabled ? (rule.mode == ShineRuleMode.CLAIM ? -2515969 : -10561114) : -8681579);
        graphics.text(font, trim(rule.id.isBlank() ? "Unnamed rule" : rule.id, width - 14), x + 9, y + 6, -3132, false);
        String details = (rule.enabled ? rule.mode.name() : "DISABLED") + " | " + rule.features.size() + " target(s)";
        // The count shows that unparsed target tokens are kept on the draft, and toJson writes
        // them back.
        if (!rule.invalidTargets.isEmpty()) details += " | " + rule.invalidTargets.size() + " invalid retained";
        graphics.text(font, trim(details, width - 14), x + 9, y + 21, -4342339, false);
    }

    private void renderEditor(GuiGraphicsExtractor graphics) {
        int x = editorX(); RuleDraft selected = selectedRule();
        graphics.text(font, "Rule Editor", x + 12, TOP + 10, 0xffffffff, false);
        // The heading shows the draft's stored id, which only changes once the id box is
        // committed.
        graphics.text(font, selected == null ? "Add a rule or select one." : "Editing " + selected.id, x + 12, TOP + 24, -6313291, false);
        graphics.text(font, "Rule ID", x + 12, TOP + 42, -4342339, false);
        graphics.text(font, "Required mod ID(s), comma separated; blank means always", x + 12, TOP + 80, -4342339, false);
        graphics.text(font, "Reason", x + 12, TOP + 118, -4342339, false);
        graphics.text(font, "Canonical feature targets", x + 12, TOP + 193, 0xffffffff, false);
        // The count is right-aligned by subtracting its rendered text width from the editor's
        // right edge.
        graphics.text(font, selected == null ? "0 selected" : selected.features.size() + " selected", x + editorWidth() - 12 - font.width(selected == null ? "0 selected" : selected.features.size() + " selected"), TOP + 193, -6313291, false);
        renderTargetList(graphics);
    }

    private void renderTargetList(GuiGraphicsExtractor graphics) {
        int x = editorX() + 12; int width = editorWidth() - 24; int top = targetListTop(); int bottom = targetListBottom();
        // Same max-scroll formula as the rule list, applied to the filtered targets.
        int contentHeight = filteredTargets.size() * TARGET_ROW_HEIGHT; targetMaxScroll = Math.max(0, contentHeight - Math.max(1, bottom - top));
        targetScroll = Mth.clamp(targetScroll, 0, targetMaxScroll);
        graphics.fill(x, top, x + width, bottom, 0x22000000);
        graphics.enableScissor(x, top, x + width, bottom);
        int rowY = top - targetScroll; RuleDraft selected = selectedRule();
        for (ShineFeatureDescriptor descriptor : filteredTargets) {
            // Drafts store feature ids as strings, so the check compares id strings rather than
            // keys.
            boolean checked = selected != null && selected.features.contains(descriptor.key().id());
            int depth = targetDepth(descriptor); int rowHeight = TARGET_ROW_HEIGHT - 2;
            graphics.fill(x + 2, rowY, x + width - 2, rowY + rowHeight, checked ? 861854118 : 404235056);
            graphics.fill(x + 2, rowY, x + 5, rowY + rowHeight, checked ? -10561114 : -11115918);
            // Indent is 8 px per ancestor, capped at 30, so depth 4 and deeper all indent 30 px.
            int indent = Math.min(30, depth * 8);
            String marker = checked ? "[x] " : "[ ] ";
            String group = descriptor.group() ? "▸ " : "";
            // The name column leaves 190 px on the right for the id, which is trimmed to 170 px.
            graphics.text(font, trim(marker + group + descriptor.displayName(), width - indent - 190), x + 10 + indent, rowY + 6, checked ? -5570646 : -3132, false);
            String id = descriptor.key().id();
            // The id is right-aligned against the row's inner edge using the width of its trimmed
            // text.
            graphics.text(font, trim(id, 170), x + width - 8 - font.width(trim(id, 170)), rowY + 6, -7362116, false);
            graphics.text(font, descriptor.category().name().toLowerCase(Locale.ROOT), x + 10 + indent, rowY + 18, -9338733, false);
            rowY += TARGET_ROW_HEIGHT;
        }
        graphics.disableScissor();
        if (filteredTargets.isEmpty()) graphics.text(font, "No canonical target matches this search.", x + 8, top + 8, -4342339, false);
        if (targetMaxScroll > 0) renderScrollbar(graphics, x + width - 4, top, bottom - top, contentHeight, targetScroll, targetMaxScroll);
    }

    private boolean clickRuleList(double mouseX, double mouseY) {
        int x = MARGIN + 10; int top = TOP + 42; int bottom = height - BOTTOM_PAD - 10;
        // The horizontal bounds match the drawn rows, from x+10 to x+LIST_WIDTH-10.
        if (mouseX < x || mouseX > x + LIST_WIDTH - 20 || mouseY < top || mouseY > bottom) return false;
        // With top = TOP+42 = 94, a click at y 150 with scroll 40 gives (56 + 40) / 38 = 2, the
        // third rule; clicks in the 4 px gap map to the row above.
        int index = (((int) mouseY - top) + ruleScroll) / RULE_ROW_HEIGHT;
        if (index < 0 || index >= rules.size()) return false;
        // Typed text is committed into the old draft before the selection moves, and refreshEditor
        // then loads the new one.
        updateSelectedFromFields(); selectedIndex = index; refreshEditor(); return true;
    }

    private boolean clickTargetList(double mouseX, double mouseY) {
        int x = editorX() + 12; int width = editorWidth() - 24; int top = targetListTop(); int bottom = targetListBottom();
        if (mouseX < x || mouseX > x + width || mouseY < top || mouseY > bottom) return false;
        int index = (((int) mouseY - top) + targetScroll) / TARGET_ROW_HEIGHT;
        if (index < 0 || index >= filteredTargets.size()) return false;
        // The click is still consumed without a selection, so it does not pass through to the
        // widgets underneath.
        RuleDraft selected = selectedRule(); if (selected == null) return true;
        ShineFeatureKey feature = filteredTargets.get(index).key();
        // Toggles membership: remove returns false when the id is absent, and then it is added at
        // the end of the ordered set.
        if (!selected.features.remove(feature.id())) selected.features.add(feature.id());
        return true;
    }

    private void filterTargets() {
        // A missing box counts as an empty query, which matches every descriptor.
        String query = targetSearchBox == null ? "" : targetSearchBox.getValue().trim().toLowerCase(Locale.ROOT);
        filteredTargets.clear();
        for (ShineFeatureDescriptor descriptor : allTargets) {
            // The query is lowercased and matched against the lowercased display name and category
            // name, and against the id as it is.
            if (query.isBlank() || descriptor.displayName().toLowerCase(Locale.ROOT).contains(query)
                    || descriptor.key().id().contains(query)
                    || descriptor.category().name().toLowerCase(Locale.ROOT).contains(query)) {
                filteredTargets.add(descriptor);
            }
        }
        // Scroll resets so a shorter result list is never shown scrolled past its end.
        targetScroll = 0;
    }

    private int targetDepth(ShineFeatureDescriptor descriptor) {
        // Depth counts ancestors by following parent keys and stops at 8 levels, at a key seen
        // before (a cycle), or at a parent key with no descriptor.
        int depth = 0; Set<ShineFeatureKey> seen = new LinkedHashSet<>(); ShineFeatureDescriptor cursor = descriptor;
        while (cursor.parent().isPresent() && depth < 8) {
            ShineFeatureKey parent = cursor.parent().get(); if (!seen.add(parent)) break;
            cursor = descriptorByKey.get(parent); if (cursor == null) break;
            depth++;
        }
        return depth;
    }

    private void addRule() {
        updateSelectedFromFields();
        // The id comes from the list size, so with 3 rules it is new_rule_4; the new rule starts
        // disabled, in SUPPRESS mode, with placeholder mod and reason text.
        RuleDraft rule = new RuleDraft(new JsonObject(), "new_rule_" + (rules.size() + 1), false, ShineRuleMode.SUPPRESS, "example_renderer", "Example renderer owns this feature while loaded");
        // One default target is added so the new rule is not saved with an empty feature list.
        rule.features.add(ShineFeatures.POST_PROCESSING.id());
        rules.add(rule); selectedIndex = rules.size() - 1; refreshEditor(); status = "Added disabled V2 example rule"; statusTicks = 80;
    }

    private void duplicateRule() {
        updateSelectedFromFields(); RuleDraft selected = selectedRule(); if (selected == null) return;
        // The copy's id gets "_copy" and is made unique, so "fog" becomes "fog_copy", or
        // "fog_copy_2" if that exists; the copy always starts disabled.
        RuleDraft copy = selected.copy(); copy.id = uniqueId(copy.id + "_copy"); copy.enabled = false; rules.add(copy); selectedIndex = rules.size() - 1; refreshEditor(); status = "Duplicated rule as disabled"; statusTicks = 80;
    }

    private void deleteRule() {
        // Deleting keeps the same index where possible: removing index 2 of 3 selects index 1, and
        // removing the last rule leaves -1.
        if (selectedIndex < 0 || selectedIndex >= rules.size()) return;
        rules.remove(selectedIndex); selectedIndex = Math.min(selectedIndex, rules.size() - 1); refreshEditor(); status = "Rule deleted"; statusTicks = 80;
    }

    private void saveRules() {
        updateSelectedFromFields();
        // Working on a copy leaves root untouched if the write fails.
        JsonObject saveRoot = root == null ? new JsonObject() : root.deepCopy();
        saveRoot.addProperty("schema", "shine-compatibility-v2");
        saveRoot.addProperty("help", "Global compatibility rules. Canonical targets use stable shine:<feature> IDs; legacy V1 system fields remain readable.");
        JsonObject featureIds = new JsonObject();
        // featureIds is rebuilt on every save from all known descriptors, mapping each id to its
        // display name.
        for (ShineFeatureDescriptor descriptor : allTargets) featureIds.addProperty(descriptor.key().id(), descriptor.displayName());
        saveRoot.add("featureIds", featureIds);
        // Rules are written in list order, each through RuleDraft.toJson.
        JsonArray rulesArray = new JsonArray(); for (RuleDraft rule : rules) rulesArray.add(rule.toJson()); saveRoot.add("rules", rulesArray);
        try {
            Path path = ShineCompatibilityManager.configPath();
            ShineAtomicFiles.writeUtf8(path, writer -> GSON.toJson(saveRoot, writer));
            // root is replaced only after the write returns, and only then is the manager asked to
            // reload.
            root = saveRoot; ShineCompatibilityManager.reloadConfigRules(); status = "V2 rules saved and reloaded"; statusTicks = 90;
        } catch (Exception exception) { status = "Failed to save rules"; statusTicks = 120; }
    }

    private void loadRules() {
        // Drafts are cleared before reading, so a failed read leaves an empty list and an empty
        // root.
        ShineCompatibilityManager.reloadConfigRules(); rules.clear();
        try {
            JsonElement element = ShineAtomicFiles.readUtf8WithBackup(ShineCompatibilityManager.configPath(), JsonParser::parseReader);
            // A file whose top level is not a JSON object is treated as an empty document.
            root = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            JsonElement rulesElement = root.get("rules");
            // Entries that are not objects are skipped; the fallback index is the count of
            // accepted drafts plus one, so drafts without an id become rule_1, rule_2 and so on.
            if (rulesElement != null && rulesElement.isJsonArray()) for (JsonElement item : rulesElement.getAsJsonArray()) if (item != null && item.isJsonObject()) rules.add(RuleDraft.fromJson(item.getAsJsonObject(), rules.size() + 1));
        } catch (Exception ignored) { root = new JsonObject(); }
        // The previous selection position is kept within range; on the first load -1 clamps to 0,
        // so the first rule is selected when any exist.
        selectedIndex = rules.isEmpty() ? -1 : Mth.clamp(selectedIndex, 0, rules.size() - 1);
    }

    private void refreshEditor() {
        RuleDraft selected = selectedRule(); boolean active = selected != null;
        // Requires the widgets to exist; with no selection every editor widget, the search box
        // included, is deactivated.
        idBox.active = active; modBox.active = active; reasonBox.active = active; enabledButton.active = active; modeButton.active = active; deleteButton.active = active; duplicateButton.active = active; targetSearchBox.active = active;
        // setValue overwrites whatever is typed, which is why callers commit the boxes before
        // calling this.
        idBox.setValue(active ? selected.id : ""); modBox.setValue(active ? selected.modIds : ""); reasonBox.setValue(active ? selected.reason : "");
        enabledButton.setMessage(Component.literal(active && selected.enabled ? "Enabled: ON" : "Enabled: OFF"));
        modeButton.setMessage(Component.literal(active ? "Mode: " + selected.mode.name() : "Mode: -"));
    }

    /**
     * The id is sanitised, mod ids normalised and the reason trimmed as they are committed; before
     * the boxes exist this returns without changes.
     */
    private void updateSelectedFromFields() { RuleDraft selected = selectedRule(); if (selected == null || idBox == null || modBox == null || reasonBox == null) return; selected.id = sanitizeId(idBox.getValue()); selected.modIds = normalizeModIdsText(modBox.getValue()); selected.reason = reasonBox.getValue().trim(); }
    private RuleDraft selectedRule() { return selectedIndex >= 0 && selectedIndex < rules.size() ? rules.get(selectedIndex) : null; }
    private int editorX() { return MARGIN + LIST_WIDTH + GAP; }
    /**
     * The editor fills the width left of the right margin after the list panel and gap.
     */
    private int editorWidth() { return width - editorX() - MARGIN; }
    private int targetListTop() { return TOP + 239; }
    private int targetListBottom() { return height - BOTTOM_PAD - 10; }
    /**
     * Fills the panel, then draws a 1 px border with its top edge in a separate colour.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) { graphics.fill(x, y, x + width, y + height, PANEL_COLOR); graphics.fill(x, y, x + width, y + 1, PANEL_BORDER); graphics.fill(x, y + height - 1, x + width, y + height, 865053116); graphics.fill(x, y, x + 1, y + height, 865053116); graphics.fill(x + width - 1, y, x + width, y + height, 865053116); }
    /**
     * Thumb height is viewport² / content, at least 18: a 300 px track with 600 px content gives
     * 150, and scroll 150 of max 300 puts the thumb 75 px down.
     */
    private void renderScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height, int contentHeight, int scroll, int maxScroll) { graphics.fill(x, y, x + 3, y + height, 0x33000000); int thumbHeight = Math.max(18, height * height / Math.max(height, contentHeight)); int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / Math.max(1, maxScroll))); graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, -1435248641); }
    /**
     * The base is sanitised, a blank result becomes "compat_rule", and numeric suffixes start at 2
     * until no draft has the candidate id.
     */
    private String uniqueId(String base) { String clean = sanitizeId(base); if (clean.isBlank()) clean = "compat_rule"; String candidate = clean; int suffix = 2; while (hasRuleId(candidate)) candidate = clean + "_" + suffix++; return candidate; }
    private boolean hasRuleId(String id) { for (RuleDraft rule : rules) if (rule.id.equals(id)) return true; return false; }
    /**
     * Drops characters from the end until the text plus "..." fits the width; if nothing fits,
     * only "..." is returned.
     */
    private String trim(String text, int width) { if (text == null) return ""; String value = text.trim(); if (font.width(value) <= width) return value; String ellipsis = "..."; int limit = Math.max(0, width - font.width(ellipsis)); while (!value.isEmpty() && font.width(value) > limit) value = value.substring(0, value.length() - 1); return value.isEmpty() ? ellipsis : value + ellipsis; }
    /**
     * Runs of characters outside a-z, 0-9, _, ., : and - become one underscore, then double
     * underscores collapse: " My Rule!! " becomes "my_rule_".
     */
    private static String sanitizeId(String value) { String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]+", "_"); while (clean.contains("__")) clean = clean.replace("__", "_"); return clean; }
    private static String normalizeModIdsText(String value) { return String.join(", ", splitModIds(value)); }
    /**
     * Splits on commas, trims, and drops blanks and repeats while keeping first-seen order: "a,
     * b,,a" gives [a, b].
     */
    private static List<String> splitModIds(String value) { LinkedHashSet<String> ids = new LinkedHashSet<>(); if (value != null) for (String token : value.split(",")) if (!token.trim().isBlank()) ids.add(token.trim()); return List.copyOf(ids); }

    private static final class RuleDraft {
        /**
         * source keeps the rule's original JSON object so per-rule keys this editor does not
         * manage are written back by toJson.
         */
        private final JsonObject source; private String id; private boolean enabled; private ShineRuleMode mode; private String modIds; private String reason; private final LinkedHashSet<String> features = new LinkedHashSet<>(); private final LinkedHashSet<String> invalidTargets = new LinkedHashSet<>();
        /**
         * Every constructor path normalises: the id is sanitised, a null mode becomes SUPPRESS,
         * mod ids are normalised, a null reason becomes empty, and the source is deep-copied.
         */
        private RuleDraft(JsonObject source, String id, boolean enabled, ShineRuleMode mode, String modIds, String reason) { this.source = source == null ? new JsonObject() : source.deepCopy(); this.id = sanitizeId(id); this.enabled = enabled; this.mode = mode == null ? ShineRuleMode.SUPPRESS : mode; this.modIds = normalizeModIdsText(modIds); this.reason = reason == null ? "" : reason.trim(); }
        /**
         * The target sets are copied into the new draft's own sets, so later edits to the copy do
         * not touch the original.
         */
        private RuleDraft copy() { RuleDraft copy = new RuleDraft(source, id, enabled, mode, modIds, reason); copy.features.addAll(features); copy.invalidTargets.addAll(invalidTargets); return copy; }
        // Legacy target and mod keys are dropped so only the canonical fields are written back.
        private JsonObject toJson() { JsonObject object = source.deepCopy(); for (String key : List.of("system", "systems", "block", "blocks", "target", "targets", "feature")) object.remove(key); for (String key : List.of("mod", "mods", "mod_id", "mod_ids", "modId", "modIds")) object.remove(key); object.addProperty("id", id.isBlank() ? "compat_rule" : id); object.addProperty("enabled", enabled); object.addProperty("mode", mode.name().toLowerCase(Locale.ROOT)); List<String> ids = splitModIds(modIds); if (ids.size() == 1) object.addProperty("modId", ids.getFirst()); else if (!ids.isEmpty()) { JsonArray modIdsArray = new JsonArray(); for (String modId : ids) modIdsArray.add(modId); object.add("modIds", modIdsArray); } JsonArray featureArray = ShineCompatibilityRuleTargets.toJson(features); for (String invalid : invalidTargets) featureArray.add(invalid); object.add("features", featureArray); object.addProperty("reason", reason); return object; }
        /**
         * "claim" or "ownership" (any case) means CLAIM and anything else SUPPRESS; enabled
         * defaults to true, and a rule with no recognised targets gets the post-processing target
         * even when invalid tokens were kept.
         */
        private static RuleDraft fromJson(JsonObject object, int fallbackIndex) { String modeValue = stringValue(object, "mode", "suppress").toLowerCase(Locale.ROOT); ShineRuleMode mode = modeValue.equals("claim") || modeValue.equals("ownership") ? ShineRuleMode.CLAIM : ShineRuleMode.SUPPRESS; RuleDraft draft = new RuleDraft(object, stringValue(object, "id", "rule_" + fallbackIndex), booleanValue(object, "enabled", true), mode, modIdsText(object), stringValue(object, "reason", "")); ShineCompatibilityRuleTargets.ParseResult targets = ShineCompatibilityRuleTargets.parse(object); for (ShineFeatureKey feature : targets.features()) draft.features.add(feature.id()); draft.invalidTargets.addAll(targets.invalidTokens()); if (draft.features.isEmpty()) draft.features.add(ShineFeatures.POST_PROCESSING.id()); return draft; }
        /**
         * Mod ids from the single-value keys and the array keys are merged in that key order, with
         * duplicates removed and comma-separated values split.
         */
        private static String modIdsText(JsonObject object) { LinkedHashSet<String> ids = new LinkedHashSet<>(); for (String key : List.of("modId", "mod", "mod_id")) ids.addAll(splitModIds(stringValue(object, key, ""))); for (String key : List.of("modIds", "mods", "mod_ids")) { JsonElement element = object.get(key); if (element != null && element.isJsonArray()) for (JsonElement item : element.getAsJsonArray()) if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) ids.addAll(splitModIds(item.getAsString())); } return String.join(", ", ids); }
        /**
         * Missing, non-string and blank values all return the fallback; other values come back
         * trimmed.
         */
        private static String stringValue(JsonObject object, String key, String fallback) { JsonElement element = object.get(key); if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) return fallback; String value = element.getAsString().trim(); return value.isBlank() ? fallback : value; }
        /**
         * Only a real JSON boolean is read, so the string "true" falls back to the default.
         */
        private static boolean booleanValue(JsonObject object, String key, boolean fallback) { JsonElement element = object.get(key); return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : fallback; }
    }
}
