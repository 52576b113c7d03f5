/*
 * Builds the depth-of-field settings page: three on/off buttons and six sliders that write
 * straight into the shared editing config as they change, with help text for the hovered control
 * drawn under the title. Each button flips a boolean and calls refreshLabels, which rebuilds the
 * captions from editing. Each slider re-reads its field every frame, so resetDefaults only copies
 * the nine depth-of-field fields from defaults and refreshes the captions. Back returns to the
 * parent screen through onClose; nothing is copied or saved here.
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

public final class ExperimentalDepthOfFieldConfigScreen extends FixedScaleScreen {
  /**
   * PANEL_MARGIN insets both sides by 26 pixels. ROW_GAP is a 20-pixel widget plus 4 pixels of
   * space.
   */
  private static final int PANEL_MARGIN = 26;
  private static final int ROW_GAP = 24;

  private final Screen parent;
  private final ExperimentalConfig editing;
  private final ExperimentalConfig defaults;
  /**
   * Only widgets with help text are listed, in insertion order; the Reset and Back buttons are
   * left out, so they show no description.
   */
  private final List<DescribedWidget> describedWidgets = new ArrayList<>();
  /**
   * These three buttons are kept so refreshLabels can rewrite their captions; each is null until
   * init runs.
   */
  private Button enabledButton;
  private Button autoFocusButton;
  private Button blurWithoutTargetButton;

  private ExperimentalDepthOfFieldConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
    super(Component.literal("Depth of Field"));
    this.parent = parent;
    this.editing = editing;
    this.defaults = defaults;
  }

  public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
    return new ExperimentalDepthOfFieldConfigScreen(parent, editing, defaults);
  }

  @Override
  protected void init() {
    applyFixedScaleDimensions();
    // init can run again after a resize, so the old widgets and descriptions are cleared before
    // rebuilding; otherwise hover tests would hit stale bounds.
    clearWidgets();
    describedWidgets.clear();
    int columnGap = 14;
    // For example, a width of 480 gives (480 - 52 - 14) / 2 = 207 per column and rightX = 26 + 207
    // + 14 = 247.
    int columnWidth = (this.width - PANEL_MARGIN * 2 - columnGap) / 2;
    int leftX = PANEL_MARGIN;
    int rightX = leftX + columnWidth + columnGap;
    int top = 54;

    // The enable and auto-focus toggles share the first row, one per column; their captions are
    // filled in by refreshLabels at the end of init.
    enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
      editing.depthOfFieldEnabled = !editing.depthOfFieldEnabled;
      refreshLabels();
    }).bounds(leftX, top, columnWidth, 20).build(), "Enable the depth-based camera focus blur. When off, the shader skips all DOF sampling.");

    autoFocusButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
      editing.depthOfFieldAutoFocus = !editing.depthOfFieldAutoFocus;
      refreshLabels();
    }).bounds(rightX, top, columnWidth, 20).build(),
        "Use the current crosshair hit distance as the focus distance.");

    // This toggle spans both columns on the second row, using the same combined width as
    // totalWidth below.
    blurWithoutTargetButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
      editing.depthOfFieldBlurWithoutTarget = !editing.depthOfFieldBlurWithoutTarget;
      refreshLabels();
    }).bounds(leftX, top + ROW_GAP, columnWidth * 2 + columnGap, 20).build(),
        "Allow center-screen fallback blur when auto focus has no crosshair target.");

    // Sliders begin three rows down (54 + 72 = 126), leaving the row at 102 empty; each column
    // holds three sliders.
    int leftY = top + ROW_GAP * 3;
    addDescribedWidget(new LabeledSlider(
        leftX, leftY, columnWidth, Component.literal("Intensity"), 0.0, 2.0, 0.01,
        () -> editing.depthOfFieldIntensity,
        value -> editing.depthOfFieldIntensity = value,
        value -> String.format(Locale.ROOT, "%.2f", value)), "Overall blur strength. Zero keeps the DOF pass visually inactive even if the toggle is on.");

    leftY += ROW_GAP;
    // The slider works in doubles, so the setter rounds to an int before storing; with step 1.0
    // the snapped value is already whole.
    addDescribedWidget(new LabeledSlider(
        leftX, leftY, columnWidth, Component.literal("Samples"), 1.0, 40.0, 1.0,
        () -> editing.depthOfFieldSamples,
        value -> editing.depthOfFieldSamples = (int) Math.round(value),
        value -> String.format(Locale.ROOT, "%.0f", value)), "Blur quality. Higher values look smoother but cost more only while depth of field is enabled.");

    leftY += ROW_GAP;
    // For example, a position of 0.5 gives 0.5 + 0.5 × 13.5 = 7.25, which is exactly 29 steps of
    // 0.25, so 7.25 is stored and "7.25 px" is shown.
    addDescribedWidget(new LabeledSlider(
        leftX, leftY, columnWidth, Component.literal("Max Blur"), 0.5, 14.0, 0.25,
        () -> editing.depthOfFieldMaxBlur,
        value -> editing.depthOfFieldMaxBlur = value,
        value -> String.format(Locale.ROOT, "%.2f px", value)), "Maximum blur radius in screen pixels.");

    int rightY = top + ROW_GAP * 3;
    addDescribedWidget(new LabeledSlider(
        rightX, rightY, columnWidth, Component.literal("Manual Focus"), 1.0, 96.0, 0.5,
        () -> editing.depthOfFieldFocusDistance,
        value -> editing.depthOfFieldFocusDistance = value,
        value -> String.format(Locale.ROOT, "%.1f m", value)), "Fixed focus distance when auto focus is off, and fallback distance when no target is hit.");

    rightY += ROW_GAP;
    addDescribedWidget(new LabeledSlider(
        rightX, rightY, columnWidth, Component.literal("Focus Range"), 0.25, 32.0, 0.25,
        () -> editing.depthOfFieldFocusRange,
        value -> editing.depthOfFieldFocusRange = value,
        value -> String.format(Locale.ROOT, "%.2f m", value)), "Distance around the focus point that stays sharp before blur ramps in.");

    rightY += ROW_GAP;
    addDescribedWidget(new LabeledSlider(
        rightX, rightY, columnWidth, Component.literal("Fade Time"), 0.0, 60.0, 1.0,
        () -> editing.depthOfFieldFadeTicks,
        value -> editing.depthOfFieldFadeTicks = value,
        value -> String.format(Locale.ROOT, "%.0f ticks", value)), "How long depth of field takes to fade in and out when focus appears or disappears.");

    int totalWidth = columnWidth * 2 + columnGap;
    int buttonGap = 8;
    // For example, with totalWidth 428 each bottom button is (428 - 8) / 2 = 210 wide, and Back
    // starts at 26 + 218 = 244.
    int buttonWidth = (totalWidth - buttonGap) / 2;
    int buttonY = this.height - 30;
    addRenderableWidget(Button.builder(Component.literal("Reset DOF"), button -> resetDefaults())
        .bounds(leftX, buttonY, buttonWidth, 20)
        .build());
    addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
        .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
        .build());
    // Runs last so every toggle caption reflects editing on the first frame.
    refreshLabels();
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    guiGraphics.centeredText(font, this.title, this.width / 2, 20, 0xFFFFFFFF);
    String description = hoverDescription(mouseX, mouseY);
    // An empty result means no described widget is under the mouse, so the help line is skipped.
    if (!description.isBlank()) {
      guiGraphics.centeredText(font, trimToWidth(description, this.width - 40), this.width / 2, 34, 0xFFBDBDBD);
    }
  }

  @Override
  public void onClose() {
    Minecraft.getInstance().gui.setScreen(parent);
  }

  private void refreshLabels() {
    // The null checks cover calls made before init has created the buttons.
    if (enabledButton != null) {
      enabledButton.setMessage(Component.literal(editing.depthOfFieldEnabled ? "Depth of Field: ON" : "Depth of Field: OFF"));
    }
    if (autoFocusButton != null) {
      autoFocusButton.setMessage(Component.literal(editing.depthOfFieldAutoFocus ? "Auto Focus: ON" : "Auto Focus: OFF"));
    }
    if (blurWithoutTargetButton != null) {
      blurWithoutTargetButton.setMessage(Component.literal(
          editing.depthOfFieldBlurWithoutTarget ? "Blur Without Target: ON" : "Blur Without Target: OFF"));
    }
  }

  private void resetDefaults() {
    editing.depthOfFieldEnabled = defaults.depthOfFieldEnabled;
    editing.depthOfFieldAutoFocus = defaults.depthOfFieldAutoFocus;
    editing.depthOfFieldBlurWithoutTarget = defaults.depthOfFieldBlurWithoutTarget;
    editing.depthOfFieldIntensity = defaults.depthOfFieldIntensity;
    editing.depthOfFieldSamples = defaults.depthOfFieldSamples;
    editing.depthOfFieldFocusDistance = defaults.depthOfFieldFocusDistance;
    editing.depthOfFieldFocusRange = defaults.depthOfFieldFocusRange;
    editing.depthOfFieldMaxBlur = defaults.depthOfFieldMaxBlur;
    editing.depthOfFieldFadeTicks = defaults.depthOfFieldFadeTicks;
    // The sliders are not touched here because each one re-reads its field on the next frame.
    refreshLabels();
  }

  private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
    describedWidgets.add(new DescribedWidget(widget, description));
    // The widget is recorded for hover lookup and then registered with the screen, which returns
    // it, so the caller can keep a typed reference.
    return addRenderableWidget(widget);
  }

  /**
   * The hit test is half-open on the right and bottom, invisible widgets are skipped, and the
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
    if (font.width(text) <= width) {
      return text;
    }
    // When the text is too wide it is cut to the width left after "..."; Math.max stops that width
    // from going negative on very narrow screens.
    return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
  }

  /**
   * Converts between the base slider's 0 to 1 position and the min to max range, snapping to
   * multiples of step from zero. Every min here is such a multiple, and max must be greater than
   * min because the range is a divisor.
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
      super(x, y, width, 20, Component.empty(), 0.0);
      this.label = label;
      this.min = min;
      this.max = max;
      this.step = step;
      this.getter = getter;
      this.setter = setter;
      this.formatter = formatter;
      // Sets the real position and caption from the field, since the base slider was created at
      // 0.0 with an empty message.
      syncFromValue();
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
        float partialTick) {
      // Resyncs every frame so a reset or another change to the field appears at once.
      syncFromValue();
      super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void syncFromValue() {
      // Out-of-range stored values are shown at the nearest end; for example, Samples holding 60
      // shows 40, but the field changes only when the slider is moved.
      double current = clamp(getter.getAsDouble());
      this.value = (current - min) / (max - min);
      updateMessage();
    }

    private double clamp(double value) {
      return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
      // The stored value before the base handler runs is compared with the value after it to
      // detect a nudge that snapped back to the same step.
      double before = getter.getAsDouble();
      boolean handled = super.keyPressed(event);
      // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
      if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
        // For Manual Focus, one step is 0.5 / 95 of the track, so each arrow press moves the
        // stored distance by exactly 0.5.
        setValue(value + (event.isLeft() ? -step : step) / (max - min));
      }
      return handled;
    }

    @Override
    protected void updateMessage() {
      // For example, Focus Range at a position of 0.3 gives 0.25 + 0.3 × 31.75 = 9.775, then 39.1
      // steps, which rounds to 39, so the caption shows "9.75 m".
      double resolved = min + this.value * (max - min);
      resolved = Math.round(resolved / step) * step;
      setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
    }

    @Override
    protected void applyValue() {
      // Uses the same rounding as updateMessage so the stored value always equals the one shown;
      // the clamp keeps the rounded result within min and max.
      double resolved = min + this.value * (max - min);
      resolved = Math.round(resolved / step) * step;
      setter.accept(clamp(resolved));
    }
  }

  private record DescribedWidget(AbstractWidget widget, String description) {
  }

}
