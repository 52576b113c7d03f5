/*
 * Builds a two-column settings page for the cold-air refraction effect and writes every change
 * straight into the shared editing config object; this screen has no separate save or cancel step.
 * init lays out an on/off button, a biome-picker button and twelve sliders, registering each
 * through addDescribedWidget so that hovering one shows its help line under the title. Each
 * LabeledSlider reads its field through a getter on every frame and writes snapped values through
 * a setter. Because of that, resetDefaults only has to copy fields from defaults and refresh the
 * two button captions. Back returns to the parent screen through onClose.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class ExperimentalColdRefractionConfigScreen extends FixedScaleScreen {
  /**
   * PANEL_MARGIN is the inset on both the left and right edges. ROW_GAP is the vertical step
   * between rows: a 20-pixel widget plus 4 pixels of space.
   */
  private static final int PANEL_MARGIN = 24;
  private static final int ROW_GAP = 24;

  private final Screen parent;
  private final ExperimentalConfig editing;
  private final ExperimentalConfig defaults;
  /**
   * Holds only the widgets that carry help text, in the order they were added; the Reset and Back
   * buttons are left out, so hovering them shows no description.
   */
  private final List<DescribedWidget> describedWidgets = new ArrayList<>();
  /**
   * Kept as fields so refreshLabels can rewrite their captions after a toggle, a biome pick or a
   * reset; both are null until init first runs.
   */
  private Button enabledButton;
  private Button biomeButton;

  private ExperimentalColdRefractionConfigScreen(
      Screen parent,
      ExperimentalConfig editing,
      ExperimentalConfig defaults) {
    super(Component.literal("Cold-Air Refraction"));
    this.parent = parent;
    this.editing = editing;
    this.defaults = defaults;
  }

  public static Screen create(
      Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
    // editing and defaults are dereferenced by button actions and by resetDefaults, so both must
    // be non-null.
    return new ExperimentalColdRefractionConfigScreen(parent, editing, defaults);
  }

  @Override
  protected void init() {
    applyFixedScaleDimensions();
    // init can run again when the window is resized. Old widgets and their descriptions are
    // dropped first so that hoverDescription never hit-tests stale positions.
    clearWidgets();
    describedWidgets.clear();
    int columnGap = 14;
    // Two equal columns split the width left after both margins and the gap. For example, a width
    // of 480 gives (480 - 48 - 14) / 2 = 209, a fullWidth of 432 and rightX = 24 + 209 + 14 = 247;
    // an odd remainder loses one pixel to integer division.
    int columnWidth = (this.width - PANEL_MARGIN * 2 - columnGap) / 2;
    int fullWidth = columnWidth * 2 + columnGap;
    int leftX = PANEL_MARGIN;
    int rightX = leftX + columnWidth + columnGap;
    int top = 48;

    // The caption starts empty and is filled in by the refreshLabels call at the end of init.
    enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
      editing.coldRefractionEnabled = !editing.coldRefractionEnabled;
      refreshLabels();
    }).bounds(leftX, top, fullWidth, 20).build(),
        "Enable tiny, slow, crystalline depth refraction in the selected biomes.");

    // Opens the biome selector with this screen as its parent and hands it the current list. The
    // callback replaces the whole list and refreshes the caption so the count stays current.
    biomeButton = addDescribedWidget(Button.builder(Component.empty(), button ->
        Minecraft.getInstance().gui.setScreen(CustomParticleSelectorScreen.biomes(
            this,
            Component.literal("Cold-Air Refraction Biomes"),
            editing.coldRefractionBiomeIds,
            values -> {
              editing.coldRefractionBiomeIds = values;
              refreshLabels();
            },
            "Empty disables cold-air refraction everywhere.")))
        .bounds(leftX, top + ROW_GAP, fullWidth, 20)
            .build(),
        "Choose the snowy, frozen, or modded biomes that receive cold-air refraction.");

    // Sliders start three rows down, so the rows at 48 and 72 hold the buttons, the row at 96
    // stays empty, and the first slider sits at 120.
    int sliderTop = top + ROW_GAP * 3;
    int leftY = sliderTop;
    addSlider(leftX, leftY, columnWidth, "Strength", 0.0, 2.0, 0.01,
        () -> editing.coldRefractionStrength,
        value -> editing.coldRefractionStrength = value,
        "%.2f", "Base pixel displacement before snowfall and nighttime multipliers.");
    // The left column takes six sliders, each one ROW_GAP below the previous; the right column
    // repeats this from the same sliderTop.
    leftY += ROW_GAP;
    addSlider(leftX, leftY, columnWidth, "Crystal Scale", 8.0, 240.0, 1.0,
        () -> editing.coldRefractionScale,
        value -> editing.coldRefractionScale = value,
        "%.0f", "Density of the angular crystalline facets. Higher values create smaller patterns.");
    leftY += ROW_GAP;
    addSlider(leftX, leftY, columnWidth, "Speed", 0.0, 4.0, 0.01,
        () -> editing.coldRefractionSpeed,
        value -> editing.coldRefractionSpeed = value,
        "%.2f", "Slow movement rate of the intersecting cold-air facets.");
    leftY += ROW_GAP;
    addSlider(leftX, leftY, columnWidth, "Start Distance", 0.0, 256.0, 1.0,
        () -> editing.coldRefractionStartDistance,
        value -> editing.coldRefractionStartDistance = value,
        "%.0f", "Distance where the crystalline distortion begins fading in.");
    leftY += ROW_GAP;
    addSlider(leftX, leftY, columnWidth, "Max Distance", 0.0, 256.0, 1.0,
        () -> editing.coldRefractionMaxDistance,
        value -> editing.coldRefractionMaxDistance = value,
        "%.0f", "Distance where cold-air refraction fades out.");
    leftY += ROW_GAP;
    addSlider(leftX, leftY, columnWidth, "Scene Blend", 0.0, 1.0, 0.01,
        () -> editing.coldRefractionBlend,
        value -> editing.coldRefractionBlend = value,
        "%.2f", "How strongly the refracted scene replaces the original image.");

    int rightY = sliderTop;
    addSlider(rightX, rightY, columnWidth, "Sharpness", 0.0, 1.0, 0.01,
        () -> editing.coldRefractionSharpness,
        value -> editing.coldRefractionSharpness = value,
        "%.2f", "Changes smooth waves into harder crystalline facets without pixelation.");
    rightY += ROW_GAP;
    addSlider(rightX, rightY, columnWidth, "Fine Detail", 0.0, 1.0, 0.01,
        () -> editing.coldRefractionDetail,
        value -> editing.coldRefractionDetail = value,
        "%.2f", "Amount of small intersecting facet detail.");
    rightY += ROW_GAP;
    addSlider(rightX, rightY, columnWidth, "Side Movement", 0.0, 1.0, 0.01,
        () -> editing.coldRefractionHorizontal,
        value -> editing.coldRefractionHorizontal = value,
        "%.2f", "Horizontal component of the otherwise mostly vertical refraction.");
    rightY += ROW_GAP;
    addSlider(rightX, rightY, columnWidth, "Snowfall Mult", 0.0, 4.0, 0.01,
        () -> editing.coldRefractionSnowMultiplier,
        value -> editing.coldRefractionSnowMultiplier = value,
        "%.2f", "Strength multiplier while precipitation is falling in a selected snowy biome.");
    rightY += ROW_GAP;
    addSlider(rightX, rightY, columnWidth, "Night Mult", 0.0, 4.0, 0.01,
        () -> editing.coldRefractionNightMultiplier,
        value -> editing.coldRefractionNightMultiplier = value,
        "%.2f", "Strength multiplier as daylight fades toward night.");
    rightY += ROW_GAP;
    addSlider(rightX, rightY, columnWidth, "Camera Anchor", 0.0, 1.5, 0.01,
        () -> editing.coldRefractionCameraAnchor,
        value -> editing.coldRefractionCameraAnchor = value,
        "%.2f", "Horizontal camera stabilization for the crystalline pattern.");

    // The two bottom buttons share fullWidth: with 432 it is (432 - 8) / 2 = 212 each, and the
    // second starts at 24 + 212 + 8 = 244. They sit 30 pixels above the bottom edge.
    int buttonGap = 8;
    int buttonWidth = (fullWidth - buttonGap) / 2;
    int buttonY = this.height - 30;
    addRenderableWidget(Button.builder(Component.literal("Reset Cold Air"), button -> resetDefaults())
        .bounds(leftX, buttonY, buttonWidth, 20)
        .build());
    addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
        .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
        .build());
    // Runs after both buttons exist so their captions match the editing values on the first frame.
    refreshLabels();
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    // The base pass runs first; the title and the hover help are added after it at fixed heights
    // of 20 and 34.
    super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    guiGraphics.centeredText(font, this.title, this.width / 2, 20, 0xFFFFFFFF);
    String description = hoverDescription(mouseX, mouseY);
    // hoverDescription returns an empty string when nothing described is under the mouse, so this
    // check skips the help line.
    if (!description.isBlank()) {
      guiGraphics.centeredText(font, trimToWidth(description, this.width - 40), this.width / 2, 34, 0xFFBDBDBD);
    }
  }

  @Override
  public void onClose() {
    Minecraft.getInstance().gui.setScreen(parent);
  }

  /**
   * The null checks cover calls made before init has assigned the buttons. A null biome list
   * counts as zero, so the caption reads "Biomes: None" rather than "Biomes: 0 Selected".
   */
  private void refreshLabels() {
    if (enabledButton != null) {
      enabledButton.setMessage(Component.literal("Cold-Air Refraction: "
          + (editing.coldRefractionEnabled ? "ON" : "OFF")));
    }
    if (biomeButton != null) {
      int count = editing.coldRefractionBiomeIds == null ? 0 : editing.coldRefractionBiomeIds.size();
      biomeButton.setMessage(Component.literal(count == 0 ? "Biomes: None" : "Biomes: " + count + " Selected"));
    }
  }

  private void resetDefaults() {
    editing.coldRefractionEnabled = defaults.coldRefractionEnabled;
    // The default list is copied into a new ArrayList so that later edits to the editing list
    // cannot change defaults; a null default becomes an empty list.
    editing.coldRefractionBiomeIds = defaults.coldRefractionBiomeIds == null
        ? new ArrayList<>()
        : new ArrayList<>(defaults.coldRefractionBiomeIds);
    editing.coldRefractionStrength = defaults.coldRefractionStrength;
    editing.coldRefractionScale = defaults.coldRefractionScale;
    editing.coldRefractionSpeed = defaults.coldRefractionSpeed;
    editing.coldRefractionStartDistance = defaults.coldRefractionStartDistance;
    editing.coldRefractionMaxDistance = defaults.coldRefractionMaxDistance;
    editing.coldRefractionHorizontal = defaults.coldRefractionHorizontal;
    editing.coldRefractionSharpness = defaults.coldRefractionSharpness;
    editing.coldRefractionDetail = defaults.coldRefractionDetail;
    editing.coldRefractionBlend = defaults.coldRefractionBlend;
    editing.coldRefractionSnowMultiplier = defaults.coldRefractionSnowMultiplier;
    editing.coldRefractionNightMultiplier = defaults.coldRefractionNightMultiplier;
    editing.coldRefractionCameraAnchor = defaults.coldRefractionCameraAnchor;
    // Sliders need no update here because each one re-reads its field on the next frame; only the
    // two button captions are rewritten.
    refreshLabels();
  }

  private void addSlider(int x, int y, int width, String label, double min, double max, double step,
      DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
    // Formatting uses Locale.ROOT so the decimal separator is always a dot whatever the system
    // locale; for example, "%.2f" turns 1.5 into "1.50".
    addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter,
        value -> String.format(Locale.ROOT, format, value)), description);
  }

  private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
    describedWidgets.add(new DescribedWidget(widget, description));
    return addRenderableWidget(widget);
  }

  /**
   * The test is half-open on the right and bottom edges, invisible widgets are skipped, and the
   * first match in insertion order wins.
   */
  private String hoverDescription(int mouseX, int mouseY) {
    for (DescribedWidget described : describedWidgets) {
      AbstractWidget widget = described.widget();
      if (widget.visible
          && mouseX >= widget.getX()
          && mouseX < widget.getX() + widget.getWidth()
          && mouseY >= widget.getY()
          && mouseY < widget.getY() + widget.getHeight()) {
        return described.description();
      }
    }
    return "";
  }

  private String trimToWidth(String text, int width) {
    // Text that fits is returned unchanged. Otherwise it is cut to the width left after the
    // ellipsis, and Math.max keeps that width from going negative when the space is narrower than
    // "...".
    if (font.width(text) <= width) {
      return text;
    }
    return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
  }

  /**
   * Maps the base slider's normalized position (0 to 1) onto min to max and snaps the result to a
   * multiple of step. max must be greater than min because both directions divide by max - min.
   */
  private static final class LabeledSlider extends AbstractSliderButton {
    private final Component label;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleSupplier getter;
    private final DoubleConsumer setter;
    private final DoubleFunction<String> formatter;

    private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
        DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
      // The base slider starts at position 0.0 with an empty message; syncFromValue then sets the
      // real position and caption before the first frame.
      super(x, y, width, 20, Component.empty(), 0.0);
      this.label = label;
      this.min = min;
      this.max = max;
      this.step = step;
      this.getter = getter;
      this.setter = setter;
      this.formatter = formatter;
      syncFromValue();
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
        float partialTick) {
      // Re-reading the field every frame makes changes made elsewhere, such as resetDefaults, show
      // without rebuilding the widget.
      syncFromValue();
      super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void syncFromValue() {
      // For example, Strength (0 to 2) holding 1.5 gives a position of 0.75. A stored 3.0 is shown
      // at the 1.0 end, but the field itself is left unchanged until the slider is moved.
      double current = clamp(getter.getAsDouble());
      this.value = (current - min) / (max - min);
      updateMessage();
    }

    private double clamp(double value) {
      return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
      // The stored value is captured before the base handler runs so an arrow nudge that snapped
      // back to the same step can be detected.
      double before = getter.getAsDouble();
      boolean handled = super.keyPressed(event);
      // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
      if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
        // One step is turned into a fraction of the range; for Strength this is 0.01 / 2 = 0.005
        // of the track.
        setValue(value + (event.isLeft() ? -step : step) / (max - min));
      }
      return handled;
    }

    @Override
    protected void updateMessage() {
      // For example, for Strength a position of 0.503 gives 1.006, then 100.6 steps, which rounds
      // to 101, so the caption shows "1.01". Snapping counts from zero, not from min, so min
      // should be a multiple of step; every min here is.
      double resolved = min + this.value * (max - min);
      resolved = Math.round(resolved / step) * step;
      setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
    }

    @Override
    protected void applyValue() {
      // Uses the same snapping as updateMessage so the caption and the stored value always agree.
      // The clamp runs after rounding so the snapped value stays inside the range.
      double resolved = min + this.value * (max - min);
      resolved = Math.round(resolved / step) * step;
      setter.accept(clamp(resolved));
    }
  }

  /**
   * Pairs a widget with the help text that hoverDescription returns for it.
   */
  private record DescribedWidget(AbstractWidget widget, String description) {
  }
}
