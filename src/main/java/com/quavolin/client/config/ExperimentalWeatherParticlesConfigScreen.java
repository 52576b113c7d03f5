/*
 * Builds a scrollable settings screen whose toggles, sliders and buttons read and write
 * weather-particle fields directly on the shared `editing` config object. `init` lays the controls
 * out in two columns by section in content coordinates, shifts them by the current scroll offset,
 * and leaves out any control that does not fit fully inside the visible band. Because of that,
 * every change in scroll re-runs `init`. Each edit pushes the whole config to
 * `ExperimentalConfigManager.preview` and starts a status message and sparkle burst, both counted
 * down in `tickUi` once per rendered frame. Rendering draws the panel shell, section labels,
 * summary meters computed live from `editing`, a hint taken from the hovered widget or the active
 * section, and a scrollbar. The linked lab screens receive this screen and the same `editing` and
 * `defaults` objects.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ExperimentalWeatherParticlesConfigScreen extends FixedScaleScreen
{
/**
 * Layout metrics in GUI pixels; `init` derives the navigation, content and summary panel
 * rectangles from these and from the current screen size.
 */
private static final int PANEL_MARGIN = 18;
private static final int MAIN_TOP = 54;
private static final int BOTTOM_PAD = 38;
/**
 * Vertical content-space step between control rows; each section ends with a 36 step instead,
 * leaving 8 extra pixels before the next header.
 */
private static final int ROW_GAP = 28;
private static final int NAV_WIDTH = 154;
private static final int SUMMARY_WIDTH = 184;
private static final int PANEL_GAP = 10;
/**
 * Shared height of toggles, sliders and in-content action buttons; `isVisibleY` also uses it to
 * decide whether a control fits in the band.
 */
private static final int CONTROL_HEIGHT = 22;

private final Screen parent;
/**
 * Every control reads and writes this object in place, and the linked lab screens get the same
 * reference, so their edits show up here too.
 */
private final ExperimentalConfig editing;
/**
 * Only read, by `resetDefaults`.
 */
private final ExperimentalConfig defaults;
/**
 * Section header and description texts with resolved screen positions, rebuilt on each `init` and
 * drawn after the widgets.
 */
private final List<Label> labels = new ArrayList<>();
/**
 * Content-space y of every section header, recorded even when the header itself is scrolled out of
 * view, so navigation and `activeSection` always see all five sections.
 */
private final List<SectionAnchor> sectionAnchors = new ArrayList<>();
/**
 * Each widget added through `addDescribedWidget`, paired with its hint text, in insertion order
 * for hover lookup.
 */
private final List<DescribedWidget> describedWidgets = new ArrayList<>();
/**
 * Offset in pixels actually used to place controls; changing it only takes effect after `init`
 * rebuilds the widgets.
 */
private int scroll;
/**
 * Offset that `scroll` eases toward; set by the mouse wheel and the section buttons.
 */
private int targetScroll;
/**
 * Total content-space height measured at the end of `init`, used by `maxScroll`.
 */
private int contentHeight;
/**
 * Visible band for scrolled content, in screen pixels; controls must lie entirely between
 * `contentTop` and `contentBottom`.
 */
private int contentTop;
private int contentBottom;
private int contentX;
private int contentWidth;
private int navX;
private int navY;
private int navHeight;
private int summaryX;
private int summaryY;
private int summaryHeight;
/**
 * Accumulated real-time ticks; only drives the rotation of the sparkle burst.
 */
private float ticks;
private String status = "";
/**
 * Frames left to show `status`; `tickUi` decrements it once per render call, so it counts frames,
 * not game ticks.
 */
private int statusTicks;
/**
 * Frames left in the sparkle burst, started at 24 so that `sparkleTicks / 24` runs from 1 down to
 * 0.
 */
private int sparkleTicks;
private int sparkleAccent = 0xFF73D7FF;

private ExperimentalWeatherParticlesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults)
{
super(Component.literal("Weather Particles"));
this.parent = parent;
this.editing = editing;
this.defaults = defaults;
}

/**
 * Factory used by callers; the constructor stays private.
 */
public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults)
{
return new ExperimentalWeatherParticlesConfigScreen(parent, editing, defaults);
}

@Override
protected void init()
{
// Runs before any layout math, because everything below reads `width` and `height`.
applyFixedScaleDimensions();
// `init` runs again on every scroll step, so all widgets, labels, anchors and hint pairs are
// rebuilt from scratch; without these clears each pass would stack duplicates.
clearWidgets();
labels.clear();
sectionAnchors.clear();
describedWidgets.clear();

navX = PANEL_MARGIN;
navY = MAIN_TOP;
// Navigation and summary panels both span from `MAIN_TOP` down to `BOTTOM_PAD` above the bottom
// edge.
navHeight = height - MAIN_TOP - BOTTOM_PAD;
summaryY = MAIN_TOP;
summaryHeight = navHeight;
summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
contentX = navX + NAV_WIDTH + PANEL_GAP;
// Content panel fills the space between navigation and summary, but never narrower than 344. For
// example, width 854 gives summaryX 652, contentX 182 and contentWidth max(344, 460) = 460.
contentWidth = Math.max(344, summaryX - PANEL_GAP - contentX);
contentTop = MAIN_TOP + 12;
contentBottom = height - BOTTOM_PAD - 10;

// `y` is a content-space coordinate that starts at 0 for the first header; `screenY` converts it
// to screen space for the current scroll.
int y = 0;
int gap = 10;
// Two columns share the panel width after 14 px of padding on each side and a 10 px gap, with a
// floor of 142. For a 460-wide panel: (460 - 38) / 2 = 211, so leftX = 196 and rightX = 417.
int columnWidth = Math.max(142, (contentWidth - 28 - gap) / 2);
int leftX = contentX + 14;
int rightX = leftX + columnWidth + gap;

// `section` records the anchor, adds the header labels and returns `y` advanced 30 past the
// header.
y = section(y, Section.OVERVIEW);
addToggle(leftX, screenY(y), columnWidth, "Weather Particles", () -> editing.weatherParticlesEnabled, () -> editing.weatherParticlesEnabled = !editing.weatherParticlesEnabled, 0xFF73D7FF);
addToggle(rightX, screenY(y), columnWidth, "Desert Wind Sound", () -> editing.weatherDesertWindSoundEnabled, () -> editing.weatherDesertWindSoundEnabled = !editing.weatherDesertWindSoundEnabled, 0xFFE2D2AA);
y += ROW_GAP;
addToggle(leftX, screenY(y), columnWidth, "Snow Particles", () -> editing.weatherSnowParticlesEnabled, () -> editing.weatherSnowParticlesEnabled = !editing.weatherSnowParticlesEnabled, 0xFFDCEEFF);
addToggle(rightX, screenY(y), columnWidth, "Desert Dust Motes", () -> editing.weatherDustParticlesEnabled, () -> editing.weatherDustParticlesEnabled = !editing.weatherDustParticlesEnabled, 0xFFE2D2AA);
y += ROW_GAP;
addToggle(leftX, screenY(y), columnWidth, "Vanilla Snow", () -> editing.weatherVanillaSnowEnabled, () -> editing.weatherVanillaSnowEnabled = !editing.weatherVanillaSnowEnabled, 0xFF8FA9BC);
// The cap is stored as an int, so the setter rounds; the 25 step already lands on whole numbers.
addSlider(rightX, screenY(y), columnWidth, "Particle Cap", 0D, 6000D, 25D, () -> editing.weatherParticleCap, value -> editing.weatherParticleCap = (int)Math.round(value), "%.0f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Wind Direction", 0D, 360D, 1D, () -> editing.weatherParticleWindDirection, value -> editing.weatherParticleWindDirection = value, "%.0f");
addSlider(rightX, screenY(y), columnWidth, "Desert Wind Vol", 0D, 4D, 0.01D, () -> editing.weatherDesertWindSoundVolume, value -> editing.weatherDesertWindSoundVolume = value, "%.2f");
y += 36;

// Anchors land at content y 0, 150, 412, 618 and 796 for the five sections, given the row counts
// below.
y = section(y, Section.SNOW);
addSlider(leftX, screenY(y), columnWidth, "Snow Density", 0D, 40D, 0.05D, () -> editing.weatherSnowDensity, value -> editing.weatherSnowDensity = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Snow Opacity", 0D, 2D, 0.01D, () -> editing.weatherSnowOpacity, value -> editing.weatherSnowOpacity = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Snow Size", 0.01D, 1.5D, 0.005D, () -> editing.weatherSnowSize, value -> editing.weatherSnowSize = value, "%.3f");
addSlider(rightX, screenY(y), columnWidth, "Snow Speed", 0D, 6D, 0.05D, () -> editing.weatherSnowSpeed, value -> editing.weatherSnowSpeed = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Snow Wind", 0D, 8D, 0.05D, () -> editing.weatherSnowWindStrength, value -> editing.weatherSnowWindStrength = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Snow Range", 4D, 96D, 1D, () -> editing.weatherSnowSpawnRange, value -> editing.weatherSnowSpawnRange = value, "%.0f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Snow Height", 2D, 64D, 1D, () -> editing.weatherSnowSpawnHeight, value -> editing.weatherSnowSpawnHeight = value, "%.0f");
addSlider(rightX, screenY(y), columnWidth, "Fall Angle", 0D, 45D, 1D, () -> editing.weatherSnowFallAngle, value -> editing.weatherSnowFallAngle = value, "%.0f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Snow Sway", 0D, 4D, 0.05D, () -> editing.weatherSnowSwayStrength, value -> editing.weatherSnowSwayStrength = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Sway Speed", 0D, 3D, 0.05D, () -> editing.weatherSnowSwaySpeed, value -> editing.weatherSnowSwaySpeed = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Random Drift", 0D, 4D, 0.05D, () -> editing.weatherSnowRandomDrift, value -> editing.weatherSnowRandomDrift = value, "%.2f");
addToggle(rightX, screenY(y), columnWidth, "Snow Rotation", () -> editing.weatherSnowRotationEnabled, () -> editing.weatherSnowRotationEnabled = !editing.weatherSnowRotationEnabled, 0xFFDCEEFF);
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Rotate Chance", 0D, 1D, 0.01D, () -> editing.weatherSnowRotationChance, value -> editing.weatherSnowRotationChance = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Rotate Speed", 0D, 3D, 0.05D, () -> editing.weatherSnowRotationSpeed, value -> editing.weatherSnowRotationSpeed = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Rotate Variation", 0D, 2D, 0.05D, () -> editing.weatherSnowRotationVariation, value -> editing.weatherSnowRotationVariation = value, "%.2f");
addAction(rightX, screenY(y), columnWidth, "Passive Snow Lab", 0xFFDCEEFF, button -> openPassiveSnow());
y += 36;

y = section(y, Section.DESERT);
addSlider(leftX, screenY(y), columnWidth, "Dust Density", 0D, 40D, 0.05D, () -> editing.weatherDustDensity, value -> editing.weatherDustDensity = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Night Density", 0D, 40D, 0.05D, () -> editing.weatherDustNightDensity, value -> editing.weatherDustNightDensity = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Dust Opacity", 0D, 2D, 0.01D, () -> editing.weatherDustOpacity, value -> editing.weatherDustOpacity = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Night Opacity", 0D, 2D, 0.01D, () -> editing.weatherDustNightOpacity, value -> editing.weatherDustNightOpacity = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Dust Size", 0.01D, 1.5D, 0.005D, () -> editing.weatherDustSize, value -> editing.weatherDustSize = value, "%.3f");
addSlider(rightX, screenY(y), columnWidth, "Night Size", 0.01D, 1.5D, 0.005D, () -> editing.weatherDustNightSize, value -> editing.weatherDustNightSize = value, "%.3f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Dust Speed", 0D, 6D, 0.05D, () -> editing.weatherDustSpeed, value -> editing.weatherDustSpeed = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Night Speed", 0D, 6D, 0.05D, () -> editing.weatherDustNightSpeed, value -> editing.weatherDustNightSpeed = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Dust Wind", 0D, 8D, 0.05D, () -> editing.weatherDustWindStrength, value -> editing.weatherDustWindStrength = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Night Wind", 0D, 8D, 0.05D, () -> editing.weatherDustNightWindStrength, value -> editing.weatherDustNightWindStrength = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Dust Range", 4D, 96D, 1D, () -> editing.weatherDustSpawnRange, value -> editing.weatherDustSpawnRange = value, "%.0f");
y += 36;

y = section(y, Section.STORM);
// In this section "Rain" controls write the `weatherDust…Weather…Boost` fields and "Thunder"
// controls write the `weatherDust…Storm…Boost` fields.
addSlider(leftX, screenY(y), columnWidth, "Rain Density", 0D, 120D, 0.25D, () -> editing.weatherDustWeatherDensityBoost, value -> editing.weatherDustWeatherDensityBoost = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Thunder Density", 0D, 120D, 0.25D, () -> editing.weatherDustStormDensityBoost, value -> editing.weatherDustStormDensityBoost = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Rain Opacity", 0D, 1D, 0.01D, () -> editing.weatherDustWeatherOpacityBoost, value -> editing.weatherDustWeatherOpacityBoost = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Thunder Opacity", 0D, 1D, 0.01D, () -> editing.weatherDustStormOpacityBoost, value -> editing.weatherDustStormOpacityBoost = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Rain Size", 0D, 3D, 0.01D, () -> editing.weatherDustWeatherSizeBoost, value -> editing.weatherDustWeatherSizeBoost = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Thunder Size", 0D, 3D, 0.01D, () -> editing.weatherDustStormSizeBoost, value -> editing.weatherDustStormSizeBoost = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Rain Speed", 0D, 20D, 0.05D, () -> editing.weatherDustWeatherSpeedBoost, value -> editing.weatherDustWeatherSpeedBoost = value, "%.2f");
addSlider(rightX, screenY(y), columnWidth, "Thunder Speed", 0D, 20D, 0.05D, () -> editing.weatherDustStormSpeedBoost, value -> editing.weatherDustStormSpeedBoost = value, "%.2f");
y += ROW_GAP;
addSlider(leftX, screenY(y), columnWidth, "Rain Wind", 0D, 8D, 0.05D, () -> editing.weatherDustWeatherWindBoost, value -> editing.weatherDustWeatherWindBoost = value, "%.2f");
y += 36;

y = section(y, Section.LINKS);
addAction(leftX, screenY(y), columnWidth, "Dust Particle Lab", 0xFFE2D2AA, button -> openDustDetails());
addAction(rightX, screenY(y), columnWidth, "Nether Storm Lab", 0xFFAA8FFF, button -> openNetherStorm());
y += 36;

// Final `y` is the content height, 862 with the current rows. With a band of height − 114 (480
// gives 366), the maximum scroll is 862 − 366 = 496.
contentHeight = Math.max(0, y);
// `maxScroll` depends on the `contentHeight` just computed, so a stored offset, for example one
// from before a resize, is checked only after this pass has placed every control.
int clampedScroll = Mth.clamp(scroll, 0, maxScroll());
targetScroll = Mth.clamp(targetScroll, 0, maxScroll());
if (clampedScroll != scroll)
{
// Controls above were placed for the old offset, so lay them out again at the clamped one.
scroll = clampedScroll;
// The second pass computes the same `contentHeight`, so its clamp matches `scroll` and the
// recursion stops after one extra pass.
init();
return;
}
// Navigation and footer buttons do not scroll; they are added only on the pass that completes.
addSectionButtons();
addFooterButtons();
}

@Override
public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick)
{
// The panel shell is drawn after the default background and before any widget, so widgets sit on
// top of the panels.
super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
renderShell(guiGraphics);
}

@Override
public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick)
{
// Runs before the widgets are drawn. If it advances the scroll it calls `init`, which rebuilds the
// widgets, so this frame already shows the new positions.
tickUi(partialTick);
super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
guiGraphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
guiGraphics.centeredText(this.font, "Snow, dust, storms, and the next weather layer", this.width / 2, 29, 0xFFBDBDBD);
for (Label label : labels)
{
guiGraphics.text(this.font, label.text, label.x, label.y, label.color, false);
}
renderSummary(guiGraphics, mouseX, mouseY);
renderSparkles(guiGraphics);
renderScrollbar(guiGraphics);
// The message shows only while text is set and its frame counter has not run out.
if (!status.isBlank() && statusTicks > 0)
{
guiGraphics.text(this.font, status, navX, height - 50, 0xFFAAFFAA);
}
}

@Override
public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount)
{
// When all content fits, wheel events fall through to the default handling.
if (maxScroll() <= 0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
// Each wheel notch moves the target by 52 px, and scrolling up (positive amount) lowers it. For
// example, target 100 with amount 1 becomes 48; `tickUi` then eases `scroll` toward it.
targetScroll = Mth.clamp(targetScroll - (int)Math.round(verticalAmount * 52D), 0, maxScroll());
return true;
}

@Override
public void onClose()
{
// Just switches back to the parent screen; edits are already in `editing` and have been previewed,
// and nothing is written elsewhere here.
Minecraft.getInstance().gui.setScreen(parent);
}

private void tickUi(float partialTick)
{
// Real-time delta is floored at 0.1 so `ticks` keeps advancing even on very fast frames.
float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
ticks += delta;
if (statusTicks > 0) statusTicks--;
if (sparkleTicks > 0) sparkleTicks--;
if (scroll != targetScroll)
{
// Each frame covers 35% of the remaining distance. From 0 toward 100: 35, 58, 73, … At 99 the next
// value is 99.35, which is within 0.75 of the target, so it snaps to 100 instead of creeping
// forever.
float next = Mth.lerp(0.35F, scroll, targetScroll);
int resolved = Math.abs(next - targetScroll) < 0.75F ? targetScroll : Math.round(next);
// The full layout is rebuilt only when the integer offset actually changes.
if (resolved != scroll)
{
scroll = Mth.clamp(resolved, 0, maxScroll());
init();
}
}
}

/**
 * One card per `Section` value, in enum order, stacked 25 px apart below the "Sections" caption
 * drawn by `renderShell`.
 */
private void addSectionButtons()
{
int x = navX + 10;
int y = navY + 54;
int width = NAV_WIDTH - 20;
for (Section section : Section.values())
{
addDescribedWidget(new SectionNavButton(x, y, width, 22, section), section.description);
y += 25;
}
}

/**
 * Footer sits 29 px above the bottom edge. Three buttons run left to right from the content
 * panel's left edge, and Back is right-aligned to the summary panel's right edge.
 */
private void addFooterButtons()
{
int footerY = height - 29;
int buttonGap = 8;
int buttonWidth = 124;
int x = contentX;
addDescribedWidget(new ActionButton(x, footerY, buttonWidth, 20, Component.literal("Reset"), 0xFFFFD66B, button -> resetDefaults()), "Restore the Weather Particles page to the default Shine values.");
x += buttonWidth + buttonGap;
addDescribedWidget(new ActionButton(x, footerY, buttonWidth, 20, Component.literal("Dust Lab"), 0xFFE2D2AA, button -> openDustDetails()), "Open the focused tan desert dust particle editor.");
x += buttonWidth + buttonGap;
addDescribedWidget(new ActionButton(x, footerY, buttonWidth, 20, Component.literal("Nether Storm"), 0xFFAA8FFF, button -> openNetherStorm()), "Open Nether storm particle, sound, and timing controls.");
int backX = summaryX + SUMMARY_WIDTH - buttonWidth;
addDescribedWidget(new ActionButton(backX, footerY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> onClose()), "Return to the previous Shine menu.");
}

/**
 * The anchor is stored in content space and is added even when the header is off-screen; only the
 * labels go through the visibility check.
 */
private int section(int y, Section section)
{
int screenY = screenY(y);
sectionAnchors.add(new SectionAnchor(section, y));
addLabel(section.title, contentX + 16, screenY + 8, section.accent);
addLabel(section.description, contentX + 104, screenY + 9, 0xFF9FAAB5);
return y + 30;
}

/**
 * A control that would not fit fully inside the band is never created, so it has no widget and no
 * hover hint until a later `init` finds it visible.
 */
private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent)
{
if (!isVisibleY(y)) return;
// The press handler applies the toggle first, then previews the updated config, then flashes the
// status in the control's accent.
addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
toggle.run();
applyPreview();
flashStatus(label + " updated", accent);
}, accent), descriptionFor(label));
}

/**
 * The `changed` callback runs from `LabeledSlider.applyValue`, so every drag step previews the
 * config and restarts the status flash.
 */
private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format)
{
if (!isVisibleY(y)) return;
addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format, () -> {
applyPreview();
flashStatus("Weather mix updated", 0xFF73D7FF);
}), descriptionFor(label));
}

private void addAction(int x, int y, int width, String label, int accent, Button.OnPress onPress)
{
if (!isVisibleY(y)) return;
addDescribedWidget(new ActionButton(x, y, width, CONTROL_HEIGHT, Component.literal(label), accent, onPress), descriptionFor(label));
}

/**
 * Labels use the font's line height instead of `CONTROL_HEIGHT` when deciding whether they fit.
 */
private void addLabel(String text, int x, int y, int color)
{
if (!isLabelVisibleY(y)) return;
labels.add(new Label(text, x, y, color));
}

/**
 * Maps content space to the screen. For example, contentTop 66, configY 150 and scroll 100 give
 * 116.
 */
private int screenY(int configY)
{
return contentTop + configY - scroll;
}

/**
 * Requires the whole control inside the band; partly visible controls are left out rather than
 * clipped.
 */
private boolean isVisibleY(int y)
{
return y >= contentTop && y + CONTROL_HEIGHT <= contentBottom;
}

private boolean isLabelVisibleY(int y)
{
return y >= contentTop && y + font.lineHeight <= contentBottom;
}

/**
 * Only the target moves, and `tickUi` eases toward it. The header's content y is used so the
 * header lands at the top of the band, limited by `maxScroll`.
 */
private void scrollToSection(Section section)
{
for (SectionAnchor anchor : sectionAnchors)
{
if (anchor.section == section)
{
targetScroll = Mth.clamp(anchor.contentY, 0, maxScroll());
return;
}
}
}

/**
 * Anchors are recorded in ascending y, so the last one at or above `scroll + 8` wins. For example,
 * scroll 145 gives 153 ≥ 150, which selects SNOW. With scroll 0 the result is OVERVIEW.
 */
private Section activeSection()
{
Section active = Section.OVERVIEW;
for (SectionAnchor anchor : sectionAnchors)
{
if (scroll + 8 >= anchor.contentY) active = anchor.section;
}
return active;
}

/**
 * Scrollable distance is the content height minus the band height, never negative; for 862 − 366
 * it is 496.
 */
private int maxScroll()
{
return Math.max(0, contentHeight - (contentBottom - contentTop));
}

/**
 * Each lab is opened with this screen and the same `editing` and `defaults` objects, so edits made
 * there land on the config shown here.
 */
private void openDustDetails()
{
Minecraft.getInstance().gui.setScreen(ExperimentalDesertDustParticlesConfigScreen.create(this, editing, defaults));
}

private void openNetherStorm()
{
Minecraft.getInstance().gui.setScreen(ExperimentalNetherStormConfigScreen.create(this, editing, defaults));
}

private void openPassiveSnow()
{
Minecraft.getInstance().gui.setScreen(ExperimentalPassiveSnowConfigScreen.create(this, editing, defaults));
}

/**
 * Copies back every field this page edits and also the passive snow fields, which only the Passive
 * Snow Lab exposes.
 */
private void resetDefaults()
{
editing.weatherParticlesEnabled = defaults.weatherParticlesEnabled;
editing.weatherSnowParticlesEnabled = defaults.weatherSnowParticlesEnabled;
editing.weatherDustParticlesEnabled = defaults.weatherDustParticlesEnabled;
editing.weatherVanillaSnowEnabled = defaults.weatherVanillaSnowEnabled;
editing.weatherParticleCap = defaults.weatherParticleCap;
editing.weatherParticleWindDirection = defaults.weatherParticleWindDirection;
editing.weatherSnowDensity = defaults.weatherSnowDensity;
editing.weatherSnowOpacity = defaults.weatherSnowOpacity;
editing.weatherSnowSize = defaults.weatherSnowSize;
editing.weatherSnowSpeed = defaults.weatherSnowSpeed;
editing.weatherSnowWindStrength = defaults.weatherSnowWindStrength;
editing.weatherSnowSpawnRange = defaults.weatherSnowSpawnRange;
editing.weatherSnowSpawnHeight = defaults.weatherSnowSpawnHeight;
editing.weatherSnowRotationEnabled = defaults.weatherSnowRotationEnabled;
editing.weatherSnowRotationChance = defaults.weatherSnowRotationChance;
editing.weatherSnowRotationSpeed = defaults.weatherSnowRotationSpeed;
editing.weatherSnowRotationVariation = defaults.weatherSnowRotationVariation;
editing.weatherSnowSwayStrength = defaults.weatherSnowSwayStrength;
editing.weatherSnowSwaySpeed = defaults.weatherSnowSwaySpeed;
editing.weatherSnowRandomDrift = defaults.weatherSnowRandomDrift;
editing.weatherSnowFallAngle = defaults.weatherSnowFallAngle;
editing.weatherPassiveSnowEnabled = defaults.weatherPassiveSnowEnabled;
// The biome list is copied into a new list, so later edits to `editing` cannot change `defaults`;
// a null default becomes an empty list.
editing.weatherPassiveSnowBiomeIds = defaults.weatherPassiveSnowBiomeIds == null ? new ArrayList<>() : new ArrayList<>(defaults.weatherPassiveSnowBiomeIds);
editing.weatherPassiveSnowDensity = defaults.weatherPassiveSnowDensity;
editing.weatherPassiveSnowParticleCap = defaults.weatherPassiveSnowParticleCap;
editing.weatherPassiveSnowOpacity = defaults.weatherPassiveSnowOpacity;
editing.weatherPassiveSnowSize = defaults.weatherPassiveSnowSize;
editing.weatherPassiveSnowSpeed = defaults.weatherPassiveSnowSpeed;
editing.weatherPassiveSnowWindStrength = defaults.weatherPassiveSnowWindStrength;
editing.weatherPassiveSnowDirection = defaults.weatherPassiveSnowDirection;
editing.weatherPassiveSnowSpawnRange = defaults.weatherPassiveSnowSpawnRange;
editing.weatherPassiveSnowSpawnHeight = defaults.weatherPassiveSnowSpawnHeight;
editing.weatherPassiveSnowSwayStrength = defaults.weatherPassiveSnowSwayStrength;
editing.weatherPassiveSnowSwaySpeed = defaults.weatherPassiveSnowSwaySpeed;
editing.weatherPassiveSnowRandomDrift = defaults.weatherPassiveSnowRandomDrift;
editing.weatherPassiveSnowRotationSpeed = defaults.weatherPassiveSnowRotationSpeed;
editing.weatherPassiveSnowMinLifetimeSeconds = defaults.weatherPassiveSnowMinLifetimeSeconds;
editing.weatherPassiveSnowMaxLifetimeSeconds = defaults.weatherPassiveSnowMaxLifetimeSeconds;
editing.weatherDustDensity = defaults.weatherDustDensity;
editing.weatherDustWeatherDensityBoost = defaults.weatherDustWeatherDensityBoost;
editing.weatherDustStormDensityBoost = defaults.weatherDustStormDensityBoost;
editing.weatherDustOpacity = defaults.weatherDustOpacity;
editing.weatherDustNightOpacity = defaults.weatherDustNightOpacity;
editing.weatherDustSize = defaults.weatherDustSize;
editing.weatherDustNightSize = defaults.weatherDustNightSize;
editing.weatherDustWeatherOpacityBoost = defaults.weatherDustWeatherOpacityBoost;
editing.weatherDustStormOpacityBoost = defaults.weatherDustStormOpacityBoost;
editing.weatherDustWeatherSizeBoost = defaults.weatherDustWeatherSizeBoost;
editing.weatherDustStormSizeBoost = defaults.weatherDustStormSizeBoost;
editing.weatherDustSpeed = defaults.weatherDustSpeed;
editing.weatherDustNightSpeed = defaults.weatherDustNightSpeed;
editing.weatherDustWeatherSpeedBoost = defaults.weatherDustWeatherSpeedBoost;
editing.weatherDustStormSpeedBoost = defaults.weatherDustStormSpeedBoost;
editing.weatherDustWindStrength = defaults.weatherDustWindStrength;
editing.weatherDustNightWindStrength = defaults.weatherDustNightWindStrength;
editing.weatherDustWeatherWindBoost = defaults.weatherDustWeatherWindBoost;
editing.weatherDustNightDensity = defaults.weatherDustNightDensity;
editing.weatherDustSpawnRange = defaults.weatherDustSpawnRange;
editing.weatherDesertWindSoundEnabled = defaults.weatherDesertWindSoundEnabled;
editing.weatherDesertWindSoundVolume = defaults.weatherDesertWindSoundVolume;
// A single preview is sent after all fields are restored, so it always sees the complete reset
// state.
applyPreview();
flashStatus("Weather particles reset", 0xFFFFD66B);
}

/**
 * Sends the whole `editing` object on every change rather than only the changed field.
 */
private void applyPreview()
{
ExperimentalConfigManager.preview(editing);
}

/**
 * Starts a 90-frame status message and a 24-frame sparkle burst in the given colour; calling it
 * again restarts both.
 */
private void flashStatus(String status, int accent)
{
this.status = status;
this.statusTicks = 90;
this.sparkleTicks = 24;
this.sparkleAccent = accent;
}

/**
 * Top header band 46 px tall, the three bordered panels, and faint one-pixel rules just above and
 * below the scrolled band.
 */
private void renderShell(GuiGraphicsExtractor guiGraphics)
{
guiGraphics.fill(0, 0, width, 46, 0xAA06101A);
drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE0B111A, 0x668FA9BC);
drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE80B111A, 0x668FA9BC);
drawPanel(guiGraphics, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE0B111A, 0x668FA9BC);
guiGraphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x3373D7FF);
guiGraphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x2273D7FF);
guiGraphics.text(this.font, "Weather Lab", navX + 12, navY + 14, 0xFFFFFFFF, false);
guiGraphics.text(this.font, "Particle layers", navX + 12, navY + 28, 0xFF9FAAB5, false);
guiGraphics.text(this.font, "Sections", navX + 12, navY + 42, 0xFFFFF3C4, false);
guiGraphics.text(this.font, "Weather summary", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
guiGraphics.text(this.font, "Current settings and status", summaryX + 12, summaryY + 28, 0xFF9FAAB5, false);
}

/**
 * Four meters 35 px apart, a gap, the on/off chip, then the hint text wrapped to at most four
 * lines.
 */
private void renderSummary(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY)
{
int x = summaryX + 12;
int y = summaryY + 50;
int width = SUMMARY_WIDTH - 24;
renderMeter(guiGraphics, x, y, width, "Snow", snowIntensity(), 0xFFDCEEFF);
y += 35;
renderMeter(guiGraphics, x, y, width, "Dust", dustIntensity(), 0xFFE2D2AA);
y += 35;
renderMeter(guiGraphics, x, y, width, "Storm", stormIntensity(), 0xFFFFB36B);
y += 35;
renderMeter(guiGraphics, x, y, width, "Capacity", capacityIntensity(), 0xFF73D7FF);
y += 43;

renderStateChip(guiGraphics, x, y, width);
y += 31;

// The hovered widget's hint wins; with nothing hovered, the active section's description is shown.
String help = hoverDescription(mouseX, mouseY);
if (help.isBlank()) help = activeSection().description;
guiGraphics.text(this.font, "Hint", x, y, 0xFF9FAAB5, false);
y += 13;
for (String line : wrap(help, width, 4))
{
guiGraphics.text(this.font, line, x, y, 0xFFBDBDBD, false);
y += 11;
}
}

private void renderStateChip(GuiGraphicsExtractor guiGraphics, int x, int y, int width)
{
int accent = editing.weatherParticlesEnabled ? 0xFF73D7FF : 0xFFFF8A80;
guiGraphics.fill(x, y, x + width, y + 18, 0x66111722);
guiGraphics.fill(x, y, x + 3, y + 18, accent);
String text = editing.weatherParticlesEnabled ? "Weather layers armed" : "Weather layers paused";
guiGraphics.text(this.font, text, x + 8, y + 5, 0xFFE8EDF5, false);
}

/**
 * Value is clamped to 0..1 before use. The level word is right-aligned, and the bar fill is
 * proportional: width 160 at 0.5 fills 80 px.
 */
private void renderMeter(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, float value, int accent)
{
value = Mth.clamp(value, 0F, 1F);
String level = intensityLabel(value);
guiGraphics.text(this.font, label, x, y, 0xFFE8EDF5, false);
guiGraphics.text(this.font, level, x + width - font.width(level), y, intensityColor(value), false);
int barY = y + 13;
guiGraphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
guiGraphics.fill(x, barY, x + Math.round(width * value), barY + 7, accent);
guiGraphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
}

/**
 * Fourteen 2-px dots spread outward as `life` falls from 1 to 0, each up to 18–34 px away
 * depending on i % 5. The vertical distance is squashed to 0.55 for an ellipse, angles sit 0.79
 * rad apart and turn with `ticks`, every third dot is white, and alpha fades with life × 0.72.
 */
private void renderSparkles(GuiGraphicsExtractor guiGraphics)
{
if (sparkleTicks <= 0) return;
float life = sparkleTicks / 24F;
int cx = navX + NAV_WIDTH / 2;
int cy = navY + 26;
for (int i = 0; i < 14; i++)
{
float angle = i * 0.79F + ticks * 0.08F;
int distance = Math.round((1F - life) * (18 + (i % 5) * 4));
int x = cx + Math.round(Mth.cos(angle) * distance);
int y = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
int color = alphaColor(i % 3 == 0 ? 0xFFFFFFFF : sparkleAccent, life * 0.72F);
guiGraphics.fill(x, y, x + 2, y + 2, color);
}
}

/**
 * Thumb height is proportional to the visible share of the content, floored at 22. For a 366 band
 * and max 496: round(366 × 366 / 862) = 155. At scroll 248 the thumb is round(211 × 0.5) = 106 px
 * below the top.
 */
private void renderScrollbar(GuiGraphicsExtractor guiGraphics)
{
int maxScroll = maxScroll();
if (maxScroll <= 0) return;
int x = contentX + contentWidth - 7;
int y = contentTop;
int height = contentBottom - contentTop;
guiGraphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
int thumbHeight = Math.max(22, Math.round(height * (height / (float)(height + maxScroll))));
int thumbY = y + Math.round((height - thumbHeight) * (scroll / (float)maxScroll));
guiGraphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCC73D7FF);
}

/**
 * Fill first, then one-pixel borders on the top, bottom, left and right edges.
 */
private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border)
{
guiGraphics.fill(left, top, right, bottom, fill);
guiGraphics.fill(left, top, right, top + 1, border);
guiGraphics.fill(left, bottom - 1, right, bottom, border);
guiGraphics.fill(left, top, left + 1, bottom, border);
guiGraphics.fill(right - 1, top, right, bottom, border);
}

/**
 * Shared card look for every button type. Selected or hovered cards get two translucent halo
 * rings, 4 px and 2 px out, that stack where they overlap. Then come the fill, a 3-px accent
 * stripe whose strength depends on state, a top border and darker bottom and right edges.
 */
private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered)
{
int right = x + width;
int bottom = y + height;
int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;
if (selected || hovered)
{
// Drawn from the outer ring inward so the inner ring's alpha adds on top of the outer one.
for (int layer = 2; layer >= 1; layer--)
{
guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2, alphaColor(accent, selected ? 0.08F : 0.045F));
}
}
guiGraphics.fill(x, y, right, bottom, fill);
guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.7F : 0.4F));
guiGraphics.fill(x, y, right, y + 1, border);
guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.9F : 0.48F));
guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
}

/**
 * Weights sum to 1 over ranges matching the sliders. Density 20, opacity 1 and size 0.755 each
 * normalize to 0.5, giving 0.5, which reads as "Dense". With snow disabled the result is scaled to
 * 8%.
 */
private float snowIntensity()
{
double density = normalize(editing.weatherSnowDensity, 0D, 40D);
double opacity = normalize(editing.weatherSnowOpacity, 0D, 2D);
double size = normalize(editing.weatherSnowSize, 0.01D, 1.5D);
return (float)Mth.clamp((density * 0.48D + opacity * 0.28D + size * 0.24D) * (editing.weatherSnowParticlesEnabled ? 1D : 0.08D), 0D, 1D);
}

/**
 * Uses the larger of each day and night pair, so the meter shows the busier of the two.
 */
private float dustIntensity()
{
double density = normalize(Math.max(editing.weatherDustDensity, editing.weatherDustNightDensity), 0D, 40D);
double opacity = normalize(Math.max(editing.weatherDustOpacity, editing.weatherDustNightOpacity), 0D, 2D);
double size = normalize(Math.max(editing.weatherDustSize, editing.weatherDustNightSize), 0.01D, 1.5D);
return (float)Mth.clamp((density * 0.50D + opacity * 0.24D + size * 0.26D) * (editing.weatherDustParticlesEnabled ? 1D : 0.08D), 0D, 1D);
}

/**
 * Rain and thunder boosts are summed and normalized against twice the single-slider maxima (240,
 * 2, 40). Unlike snow and dust, this meter is not scaled by any enable flag.
 */
private float stormIntensity()
{
double density = normalize(editing.weatherDustWeatherDensityBoost + editing.weatherDustStormDensityBoost, 0D, 240D);
double opacity = normalize(editing.weatherDustWeatherOpacityBoost + editing.weatherDustStormOpacityBoost, 0D, 2D);
double speed = normalize(editing.weatherDustWeatherSpeedBoost + editing.weatherDustStormSpeedBoost, 0D, 40D);
double wind = normalize(editing.weatherDustWeatherWindBoost, 0D, 8D);
return (float)Mth.clamp(density * 0.44D + opacity * 0.18D + speed * 0.18D + wind * 0.20D, 0D, 1D);
}

/**
 * Cap carries 68% of the meter; range uses the larger of the snow and dust spawn radii.
 */
private float capacityIntensity()
{
double cap = normalize(editing.weatherParticleCap, 0D, 6000D);
double range = normalize(Math.max(editing.weatherSnowSpawnRange, editing.weatherDustSpawnRange), 4D, 96D);
return (float)Mth.clamp(cap * 0.68D + range * 0.32D, 0D, 1D);
}

/**
 * A degenerate range gives 0 instead of dividing by zero or a negative span.
 */
private static double normalize(double value, double min, double max)
{
if (max <= min) return 0D;
return Mth.clamp((value - min) / (max - min), 0D, 1D);
}

/**
 * The same thresholds pick the words for the summary meters and the sliders; `intensityColor`
 * mirrors them.
 */
private static String intensityLabel(float value)
{
if (value < 0.18F) return "Soft";
if (value < 0.46F) return "Active";
if (value < 0.74F) return "Dense";
return "Wild";
}

private static int intensityColor(float value)
{
if (value < 0.18F) return 0xFFAAFFAA;
if (value < 0.46F) return 0xFF73D7FF;
if (value < 0.74F) return 0xFFFFD66B;
return 0xFFFF8A80;
}

/**
 * Replaces only the alpha byte. For example, 0xFF73D7FF at 0.5 becomes 0x8073D7FF, since
 * round(127.5) = 128.
 */
private static int alphaColor(int color, float alpha)
{
alpha = Mth.clamp(alpha, 0F, 1F);
return (color & 0x00FFFFFF) | (Math.round(alpha * 255F) << 24);
}

/**
 * When text is too wide, the width of "..." is reserved first, so text plus ellipsis fits the
 * given width.
 */
private String trimToWidth(String text, int width)
{
if (font.width(text) <= width) return text;
return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
}

/**
 * Returns the first visible registered widget whose half-open rectangle contains the mouse, or an
 * empty string, which makes `renderSummary` fall back to the section description.
 */
private String hoverDescription(int mouseX, int mouseY)
{
for (DescribedWidget described : describedWidgets)
{
AbstractWidget widget = described.widget;
if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth() && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight())
{
return described.description;
}
}
return "";
}

/**
 * Registers the hint before adding the widget for rendering and input, and returns the widget so
 * calls can be chained.
 */
private <T extends AbstractWidget> T addDescribedWidget(T widget, String description)
{
describedWidgets.add(new DescribedWidget(widget, description));
return addRenderableWidget(widget);
}

/**
 * Takes as much text as fits the width. If that cuts the text mid-way and a space exists past
 * index 8, it backs up to that space; otherwise it breaks hard. Text beyond `maxLines` lines is
 * dropped.
 */
private List<String> wrap(String text, int width, int maxLines)
{
List<String> lines = new ArrayList<>();
String remaining = text == null ? "" : text;
while (!remaining.isBlank() && lines.size() < maxLines)
{
String line = font.plainSubstrByWidth(remaining, width);
if (line.length() < remaining.length())
{
int split = line.lastIndexOf(' ');
if (split > 8) line = line.substring(0, split);
}
lines.add(line.trim());
// The cut uses the untrimmed `line` length, so the consumed text matches exactly what was taken
// before trimming.
remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
}
return lines;
}

/**
 * Keys must match control labels exactly; an unmatched label gets the generic sentence at the end.
 */
private static String descriptionFor(String label)
{
return switch (label)
{
case "Weather Particles" -> "Master toggle for Shine snowfall, passive snow, desert dust motes, and Nether storm particles.";
case "Desert Wind Sound" -> "Plays the desert wind loop while world weather is active in desert and badlands biomes.";
case "Snow Particles" -> "Enables Shine's texture-sheet snow particles in snowy biomes while weather is active.";
case "Desert Dust Motes" -> "Enables the small tan dust mote layer in desert and badlands biomes.";
case "Vanilla Snow" -> "Turns Minecraft's normal snow weather pass on or off so Shine particle snow can replace it.";
case "Particle Cap" -> "Maximum active Shine weather particles shared by snow, desert dust, and Nether storm particles.";
case "Wind Direction" -> "Shared horizontal wind direction for snow sheets and desert dust motes.";
case "Desert Wind Vol" -> "Volume for the non-positional desert weather wind loop.";
case "Snow Density" -> "How many Shine snow sheets spawn in snowy biomes during weather.";
case "Snow Opacity" -> "Alpha multiplier for the Shine snow sheet texture.";
case "Snow Size" -> "Base size of the Shine snow sheet; the texture contains many flakes on one particle.";
case "Snow Speed" -> "How quickly Shine snow sheets fall toward and through the ground.";
case "Snow Wind" -> "Horizontal wind drift applied to Shine snow sheets.";
case "Snow Range" -> "Radius around the player where Shine snow sheets can spawn.";
case "Snow Height" -> "Vertical height above the player and surface where Shine snow sheets begin falling.";
case "Fall Angle" -> "Makes Shine snow fall diagonally along the shared wind direction instead of straight down.";
case "Snow Sway" -> "Side-to-side drifting strength for Shine snow sheets as they fall.";
case "Sway Speed" -> "How quickly Shine snow sheets ease back and forth while falling.";
case "Random Drift" -> "Per-sheet random movement so different snow sheets travel in slightly different directions.";
case "Snow Rotation" -> "Allows some Shine snow sheets to slowly rotate while falling.";
case "Rotate Chance" -> "Fraction of Shine snow sheets that get a visible falling rotation.";
case "Rotate Speed" -> "Base slow rotation speed for the snow sheets that rotate.";
case "Rotate Variation" -> "How different each snow sheet's rotation speed can be from the base speed.";
case "Passive Snow Lab" -> "Open biome-selectable ambient snowflake controls that work without active weather.";
case "Dust Density" -> "Clear-weather desert dust amount in desert and badlands biomes.";
case "Night Density" -> "Desert dust density blended in at night.";
case "Dust Opacity" -> "Alpha multiplier for desert dust motes during the day.";
case "Night Opacity" -> "Alpha multiplier for desert dust motes at night.";
case "Dust Size" -> "Base size of desert dust motes during the day.";
case "Night Size" -> "Base size of desert dust motes at night.";
case "Dust Speed" -> "Base movement speed for desert dust motes during the day.";
case "Night Speed" -> "Base movement speed for desert dust motes at night.";
case "Dust Wind" -> "Clear-weather horizontal wind drift for desert dust.";
case "Night Wind" -> "Nighttime horizontal wind drift for desert dust.";
case "Dust Range" -> "Radius around the player where desert dust can spawn.";
case "Rain Density" -> "Extra desert dust density when world weather is raining.";
case "Thunder Density" -> "Extra desert dust density from thunder strength.";
case "Rain Opacity" -> "Extra desert dust opacity while the world weather is raining.";
case "Thunder Opacity" -> "Extra desert dust opacity from thunder strength.";
case "Rain Size" -> "Extra desert dust size while the world weather is raining.";
case "Thunder Size" -> "Extra desert dust size from thunder strength.";
case "Rain Speed" -> "Extra desert dust movement speed while the world weather is raining.";
case "Thunder Speed" -> "Extra desert dust movement speed from thunder strength.";
case "Rain Wind" -> "Extra desert dust wind while world weather is active.";
case "Dust Particle Lab" -> "Open the focused tan desert dust particle controls.";
case "Nether Storm Lab" -> "Open Nether storm timing, particles, sound, and blend controls.";
default -> "Adjusts " + label + " for the Weather Particles system.";
};
}

/**
 * Enum order sets both the navigation button order and the order anchors are recorded in during
 * `init`.
 */
private enum Section
{
OVERVIEW("Overview", "Master switches and shared wind", 0xFF73D7FF),
SNOW("Snow", "Snow biome density, shape, and drift", 0xFFDCEEFF),
DESERT("Desert Dust", "Clear-night motes for dry biomes", 0xFFE2D2AA),
STORM("Storm Boosts", "Rain, thunder, and heavy dust motion", 0xFFFFB36B),
LINKS("Linked Labs", "Focused editors for deeper tuning", 0xFFAA8FFF);

private final String title;
private final String description;
private final int accent;

Section(String title, String description, int accent)
{
this.title = title;
this.description = description;
this.accent = accent;
}
}

private record Label(String text, int x, int y, int color)
{
}

/**
 * `contentY` is the header's position before scrolling, not a screen coordinate.
 */
private record SectionAnchor(Section section, int contentY)
{
}

private record DescribedWidget(AbstractWidget widget, String description)
{
}

/**
 * Pressing sets the scroll target for its section. The selected look is recomputed from
 * `activeSection` on every draw, so it follows manual scrolling too.
 */
private final class SectionNavButton extends Button
{
private final Section section;

private SectionNavButton(int x, int y, int width, int height, Section section)
{
super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
this.section = section;
}

@Override
protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick)
{
boolean selected = activeSection() == section;
boolean hovered = isHoveredOrFocused();
renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
guiGraphics.text(ExperimentalWeatherParticlesConfigScreen.this.font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
}
}

/**
 * State is read through `getter` at draw time, so the ON/OFF text follows `editing` even after a
 * reset.
 */
private final class ToggleButton extends Button
{
private final String label;
private final BooleanSupplier getter;
private final int accent;

private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter, Runnable onPress, int accent)
{
super(x, y, width, height, Component.literal(label), button -> onPress.run(), DEFAULT_NARRATION);
this.label = label;
this.getter = getter;
this.accent = accent;
}

@Override
protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick)
{
boolean on = getter.getAsBoolean();
boolean hovered = isHoveredOrFocused();
renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, hovered);
String text = label + ": " + (on ? "ON" : "OFF");
int textColor = on ? 0xFFFFFFFF : 0xFFBDBDBD;
guiGraphics.centeredText(ExperimentalWeatherParticlesConfigScreen.this.font, ExperimentalWeatherParticlesConfigScreen.this.trimToWidth(text, getWidth() - 12), getX() + getWidth() / 2, getY() + 7, textColor);
}
}

private final class ActionButton extends Button
{
private final int accent;

private ActionButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress)
{
super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
this.accent = accent;
}

@Override
protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick)
{
boolean hovered = isHoveredOrFocused();
renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
guiGraphics.centeredText(ExperimentalWeatherParticlesConfigScreen.this.font, ExperimentalWeatherParticlesConfigScreen.this.trimToWidth(getMessage().getString(), getWidth() - 10), getX() + getWidth() / 2, getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
}
}

/**
 * Maps the inherited 0..1 `value` onto [min, max] in `step` increments and writes through
 * `setter`. The text always shows the stored value rather than the raw position.
 */
private final class LabeledSlider extends AbstractSliderButton
{
private final String label;
private final double min;
private final double max;
private final double step;
private final DoubleSupplier getter;
private final DoubleConsumer setter;
private final String format;
private final Runnable changed;

private LabeledSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed)
{
// The starting position comes from the config's current value, clamped into range.
super(x, y, width, CONTROL_HEIGHT, Component.empty(), normalized(getter.getAsDouble(), min, max));
this.label = label;
this.min = min;
this.max = max;
this.step = step;
this.getter = getter;
this.setter = setter;
this.format = format;
this.changed = changed;
updateMessage();
}

@Override
public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick)
{
// Re-reading the config each frame moves the knob after outside changes such as Reset, and snaps
// it onto the stored step after a drag.
this.value = normalized(getter.getAsDouble(), min, max);
updateMessage();
boolean hovered = isHoveredOrFocused();
// Accent colour depends on how far along its range the slider sits, using the same bands as the
// level word.
int accent = intensityColor((float)value);
renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
int barX = getX() + 8;
int barY = getY() + getHeight() - 6;
int barWidth = getWidth() - 16;
guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
guiGraphics.fill(barX, barY, barX + Math.round((float)barWidth * (float)value), barY + 3, accent);
// The knob is a 3-px-wide, 9-px-tall marker centred on the fill's end.
guiGraphics.fill(barX + Math.round((float)barWidth * (float)value) - 1, barY - 3, barX + Math.round((float)barWidth * (float)value) + 2, barY + 6, 0xFFE8EDF5);
guiGraphics.text(ExperimentalWeatherParticlesConfigScreen.this.font, getMessage(), getX() + 8, getY() + 5, 0xFFE8EDF5, false);
String level = intensityLabel((float)value);
guiGraphics.text(ExperimentalWeatherParticlesConfigScreen.this.font, level, getX() + getWidth() - 8 - ExperimentalWeatherParticlesConfigScreen.this.font.width(level), getY() + 5, intensityColor((float)value), false);
}

@Override
public boolean keyPressed(KeyEvent event)
{
double before = getter.getAsDouble();
boolean handled = super.keyPressed(event);
// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before)
{
setValue(value + (event.isLeft() ? -step : step) / (max - min));
}
return handled;
}

@Override
protected void updateMessage()
{
// `Locale.ROOT` keeps the decimal separator a dot whatever the system locale.
setMessage(Component.literal(label + ": " + String.format(Locale.ROOT, format, getter.getAsDouble())));
}

@Override
protected void applyValue()
{
// Denormalize, snap to a multiple of `step` counted from zero, then clamp. For example, Particle
// Cap at 0.3337 gives 2002.2, then 80.088 steps, rounded to 80, which is 2000.
double normalizedValue = min + (max - min) * value;
if (step > 0D)
{
normalizedValue = Math.round(normalizedValue / step) * step;
}
// Clamping after snapping keeps a rounded value from stepping past either end of the range.
normalizedValue = Mth.clamp(normalizedValue, min, max);
setter.accept(normalizedValue);
if (changed != null) changed.run();
updateMessage();
}

/**
 * Same mapping as the screen's `normalize`, used here for the constructor's initial position and
 * for the per-frame re-sync.
 */
private static double normalized(double value, double min, double max)
{
if (max <= min) return 0D;
return Mth.clamp((value - min) / (max - min), 0D, 1D);
}
}
}
