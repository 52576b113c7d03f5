/*
 * Screen for choosing a diagnostic recording mode and duration, starting or stopping a
 * ShineFpsDiagnostics recording, and browsing up to seven recent reports with their metrics,
 * likely causes and isolation results. init rebuilds every widget from scratch, and button
 * handlers call it again to show a new selection, mode or recording state; refreshReports keeps
 * the selected report by matching its path. The typed duration lives only in the text field until
 * captureDuration copies it into durationSeconds, so that happens before any re-init or start.
 * Status messages stay visible while statusTicks, counted down once per render call, is above
 * zero.
 */
package com.quavolin.client.config;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/// Screen for recording and reviewing FPS diagnostic reports.
public final class ShineFpsDiagnosticsScreen extends FixedScaleScreen {

    /**
     * Full timestamp format for the report header, shown in the system time zone.
     */
    private static final DateTimeFormatter DISPLAY_TIME =
            DateTimeFormatter.ofPattern("MMM d, yyyy  h:mm a", Locale.ROOT).withZone(ZoneId.systemDefault());
    /**
     * Layout values are in the fixed-scale screen's pixels, and colours are ARGB.
     */
    private static final int MARGIN = 22;
    private static final int TOP = 48;
    private static final int LEFT_WIDTH = 196;
    private static final int GAP = 10;
    private static final int PANEL_COLOR = 0xD20A1018;
    private static final int PANEL_SOFT = 0xB0142230;
    private static final int PANEL_BORDER = 0x668FA9BC;

    /**
     * Each mode carries its button label and a description that is wrapped under the mode button;
     * next() cycles Isolation, Bloom Architecture, Passive, then back to Isolation.
     */
    private enum RecordingMode {
        ISOLATION(
                "Isolation",
                "Temporarily tests enabled feature groups and restores every setting afterward. Minimum 30 seconds."),
        BLOOM_ARCHITECTURE(
                "Bloom Architecture",
                "Runs focused A-B-B-A Bloom source tests with coarse GPU timers. Minimum 60 seconds; brief missing block Bloom is expected."),
        PASSIVE(
                "Passive",
                "Passive recording measures frame pacing, Shine CPU/GPU sections, particles, and scene context.");

        private final String buttonLabel;
        private final String description;

        RecordingMode(String buttonLabel, String description) {
            this.buttonLabel = buttonLabel;
            this.description = description;
        }

        private RecordingMode next() {
            return switch (this) {
                case ISOLATION -> BLOOM_ARCHITECTURE;
                case BLOOM_ARCHITECTURE -> PASSIVE;
                case PASSIVE -> ISOLATION;
            };
        }
    }

    private final Screen parent;
    private final List<ShineFpsDiagnostics.ReportView> reports = new ArrayList<>();
    /**
     * Index into reports; refreshReports moves it to wherever the same report file ends up after a
     * reload.
     */
    private int selectedReport;
    /**
     * Changed only by the quick buttons and by captureDuration; startOrStop clamps it to the
     * mode's range.
     */
    private int durationSeconds = 30;
    private RecordingMode recordingMode = RecordingMode.ISOLATION;
    private EditBox durationField;
    private String status = "";
    /**
     * Counts render calls, not game ticks, since extractRenderState decrements it.
     */
    private int statusTicks;

    private ShineFpsDiagnosticsScreen(Screen parent) {
        super(Component.literal("Shine FPS Diagnostics"));
        this.parent = parent;
    }

    public static Screen create(Screen parent) {
        return new ShineFpsDiagnosticsScreen(parent);
    }

    @Override
    protected void init() {
        // Widgets are cleared first because handlers call init again, which would otherwise stack
        // duplicate widgets.
        applyFixedScaleDimensions();
        clearWidgets();
        // Reports are reloaded before the buttons are built so the buttons match the list.
        refreshReports();

        int leftX = MARGIN;
        int panelTop = TOP;
        int rightX = leftX + LEFT_WIDTH + GAP;
        int rightWidth = width - MARGIN - rightX;
        int reportY = panelTop + 38;
        // At most seven report buttons, 31 px apart (27 tall plus a 4 px gap); the first sits at
        // TOP + 38 = 86 and the seventh at 86 + 6 * 31 = 272.
        for (int index = 0; index < Math.min(7, reports.size()); index++) {
            final int reportIndex = index;
            ShineFpsDiagnostics.ReportView report = reports.get(index);
            Button reportButton = Button.builder(Component.literal(reportButtonLabel(report)),
                            ignored -> {
                                selectedReport = reportIndex;
                                // Re-running init disables the newly selected button and redraws
                                // the detail panel for it.
                                init();
                            })
                    .bounds(leftX + 10, reportY, LEFT_WIDTH - 20, 27)
                    .build();
            // The selected report's button is disabled, which marks the current choice.
            reportButton.active = index != selectedReport;
            addRenderableWidget(reportButton);
            reportY += 31;
        }

        int durationY = panelTop + 54;
        durationField = addRenderableWidget(new EditBox(
                font, rightX + 16, durationY, 82, 20, Component.literal("Duration in seconds")));
        // The field is refilled from durationSeconds on each init, so text that was never captured
        // is lost on rebuild.
        durationField.setValue(Integer.toString(durationSeconds));
        // Three characters allow up to 999, but startOrStop later clamps to 300.
        durationField.setMaxLength(3);
        durationField.setResponder(value -> {
            // Strips every non-digit; the cleaned text passes this check, so the replacement runs
            // only once.
            if (!value.chars().allMatch(Character::isDigit)) {
                durationField.setValue(value.replaceAll("\\D", ""));
            }
        });

        int quickX = rightX + 106;
        // Labels come out as "10s", "30s", "1m" and "2m", because 60 and above are shown in whole
        // minutes.
        for (int seconds : new int[]{10, 30, 60, 120}) {
            addRenderableWidget(Button.builder(Component.literal(seconds < 60 ? seconds + "s" : seconds / 60 + "m"),
                            ignored -> {
                                durationSeconds = seconds;
                                durationField.setValue(Integer.toString(seconds));
                            })
                    .bounds(quickX, durationY, 48, 20)
                    .build());
            // 53 px step = 48 px button width plus a 5 px gap.
            quickX += 53;
        }

        int actionY = panelTop + 104;
        addRenderableWidget(Button.builder(Component.literal("Mode: " + recordingMode.buttonLabel), ignored -> {
                    // The typed duration is captured before init refills the field from
                    // durationSeconds.
                    captureDuration();
                    recordingMode = recordingMode.next();
                    init();
                })
                .bounds(rightX + 16, actionY, 184, 20)
                .build());
        Button startButton = Button.builder(Component.literal(ShineFpsDiagnostics.isActive() ? "Stop Recording" : "Start Recording"),
                        ignored -> startOrStop())
                .bounds(rightX + 210, actionY, 138, 20)
                .build();
        // Stopping is always allowed while a recording runs; starting needs no active fix preview
        // and a loaded level and player.
        startButton.active = ShineFpsDiagnostics.isActive()
                || (!ShineFpsDiagnostics.hasFixPreview()
                && Minecraft.getInstance().level != null
                && Minecraft.getInstance().player != null);
        addRenderableWidget(startButton);

        int footerY = height - 29;
        int footerLeft = MARGIN;
        addRenderableWidget(Button.builder(Component.literal("Open Reports Folder"), ignored -> openReportsFolder())
                .bounds(footerLeft, footerY, 144, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Copy Summary"), ignored -> copySummary())
                .bounds(footerLeft + 152, footerY, 116, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Open Shine Settings"), ignored ->
                        Minecraft.getInstance().gui.setScreen(ShineConfigScreen.create(this)))
                .bounds(width - MARGIN - 250, footerY, 138, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(width - MARGIN - 104, footerY, 104, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, 0xE006090E);
        int panelBottom = height - 39;
        int leftX = MARGIN;
        int rightX = leftX + LEFT_WIDTH + GAP;
        int rightWidth = width - MARGIN - rightX;
        drawPanel(graphics, leftX, TOP, LEFT_WIDTH, panelBottom - TOP);
        drawPanel(graphics, rightX, TOP, rightWidth, panelBottom - TOP);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 13, 0xFFFFFFFF);
        graphics.centeredText(font,
                "Record the scene where FPS drops, then review measured causes.",
                width / 2, 28, 0xFF9FAAB5);

        int panelBottom = height - 39;
        int leftX = MARGIN;
        int rightX = leftX + LEFT_WIDTH + GAP;
        int rightWidth = width - MARGIN - rightX;
        graphics.text(font, "Recent Reports", leftX + 12, TOP + 11, 0xFFFFFFFF, false);
        graphics.text(font, "Recording Setup", rightX + 16, TOP + 11, 0xFFFFFFFF, false);
        graphics.text(font, "Seconds", rightX + 16, TOP + 41, 0xFFBDBDBD, false);
        // The description is wrapped to the panel width minus 32 px of padding, and only the first
        // two lines are drawn.
        List<FormattedCharSequence> descriptionLines = font.split(
                Component.literal(recordingMode.description), rightWidth - 32);
        for (int index = 0; index < Math.min(2, descriptionLines.size()); index++) {
            graphics.text(font, descriptionLines.get(index), rightX + 16, TOP + 79 + index * 10, 0xFF9FAAB5, false);
        }

        if (reports.isEmpty()) {
            graphics.text(font, "No reports yet.", leftX + 12, TOP + 43, 0xFF8E98A5, false);
        } else {
            // The index is clamped so a stale selectedReport cannot go past the list.
            renderReport(graphics, reports.get(Mth.clamp(selectedReport, 0, reports.size() - 1)),
                    rightX, TOP + 138, rightWidth, panelBottom);
        }

        if (ShineFpsDiagnostics.isActive()) {
            // progress() is multiplied by 100 and rounded, so 0.4 shows as "40%" next to the phase
            // label.
            String progress = String.format(Locale.ROOT,
                    "%s  %.0f%%", ShineFpsDiagnostics.currentPhaseLabel(), ShineFpsDiagnostics.progress() * 100.0D);
            graphics.text(font, progress, rightX + rightWidth - 16 - font.width(progress),
                    TOP + 12, 0xFF5ED9A6, false);
        }

        if (statusTicks > 0 && !status.isBlank()) {
            // Each frame uses up one tick, so a status of 80 lasts for 80 rendered frames.
            statusTicks--;
            graphics.centeredText(font, status, width / 2, height - 50, 0xFFAAFFAA);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void renderReport(GuiGraphicsExtractor graphics, ShineFpsDiagnostics.ReportView report,
                              int x, int y, int width, int bottom) {
        // The header box is 55 px tall and holds the time, the mode label and the frame metrics.
        graphics.fill(x + 10, y, x + width - 10, y + 55, PANEL_SOFT);
        graphics.text(font, displayTime(report.createdAt()), x + 18, y + 8, 0xFFFFF3C4, false);
        // Mode strings are mapped to readable labels; any value not listed falls back to "Passive
        // recording".
        String modeLabel = report.mode().equals("isolation")
                ? "Isolation scan"
                : report.mode().equals("bloom_architecture")
                ? "Bloom architecture scan"
                : report.mode().equals("validation")
                ? "Fix validation" : "Passive recording";
        graphics.text(font, modeLabel, x + 18, y + 23, 0xFF73D7FF, false);
        String metrics = String.format(Locale.ROOT,
                "Average %.1f FPS    1%% low %.1f FPS    P95 %.2f ms    worst %.2f ms",
                report.averageFps(), report.onePercentLowFps(), report.p95FrameMs(), report.worstFrameMs());
        graphics.text(font, trim(metrics, width - 36), x + 18, y + 39, 0xFFFFFFFF, false);

        int cursorY = y + 70;
        // The validation strip shows only for reports that carry one, and it moves the sections
        // below down by 36 px.
        if (report.validation() != null) {
            String validation = String.format(Locale.ROOT,
                    "Validation: average %+.1f FPS   1%% low %+.1f FPS   P95 %+.2f ms",
                    report.validation().averageFpsChange, report.validation().onePercentLowChange,
                    report.validation().p95FrameMsChange);
            graphics.fill(x + 12, cursorY, x + width - 12, cursorY + 28, 0x4438D88F);
            graphics.text(font, trim(validation, width - 42), x + 21, cursorY + 9, 0xFFAAFFAA, false);
            cursorY += 36;
        }

        graphics.text(font, "Likely Causes", x + 16, cursorY, 0xFFFFFFFF, false);
        cursorY += 17;
        // Up to five suspects, 45 px each; the loop stops early once a card would reach the panel
        // bottom.
        for (int index = 0; index < Math.min(5, report.suspects().size()); index++) {
            if (cursorY + 45 >= bottom) {
                break;
            }
            ShineFpsDiagnostics.Suspect suspect = report.suspects().get(index);
            // The first suspect gets an orange accent bar and the rest get blue.
            int accent = index == 0 ? 0xFFFFB36B : 0xFF73D7FF;
            graphics.fill(x + 12, cursorY, x + width - 12, cursorY + 40, 0x44111B26);
            graphics.fill(x + 12, cursorY, x + 15, cursorY + 40, accent);
            graphics.text(font, trim((index + 1) + ". " + suspect.label, width - 50),
                    x + 21, cursorY + 6, 0xFFFFF3C4, false);
            String confidence = suspect.confidence.toUpperCase(Locale.ROOT);
            graphics.text(font, confidence, x + width - 20 - font.width(confidence), cursorY + 6, 0xFF9BE8D8, false);
            graphics.text(font, trim(suspect.reason, width - 42), x + 21, cursorY + 20, 0xFFBDBDBD, false);
            graphics.text(font, trim("Settings: " + suspect.settingsPath, width - 42), x + 21, cursorY + 30, 0xFF8FA9BC, false);
            cursorY += 45;
        }

        // Isolation results are drawn only if at least 48 px remain, up to three 14 px lines, each
        // checked against the bottom.
        if (!report.isolationResults().isEmpty() && cursorY + 48 < bottom) {
            graphics.text(font, "Top Isolation Measurements", x + 16, cursorY + 2, 0xFFFFFFFF, false);
            cursorY += 18;
            for (int index = 0; index < Math.min(3, report.isolationResults().size()) && cursorY + 15 < bottom; index++) {
                ShineFpsDiagnostics.IsolationResult result = report.isolationResults().get(index);
                String line = String.format(Locale.ROOT,
                        "%s: %+.1f FPS  (%.1f%%)",
                        result.label, result.estimatedFpsGain, result.improvementPercent);
                graphics.text(font, trim(line, width - 34), x + 18, cursorY,
                        result.improvementPercent > 2.0D ? 0xFFAAFFAA : 0xFF9FAAB5, false);
                cursorY += 14;
            }
        }
    }

    private void startOrStop() {
        // After stopping, init runs again so the button switches back to "Start Recording".
        if (ShineFpsDiagnostics.isActive()) {
            ShineFpsDiagnostics.stop();
            status = "Recording stopped; report is finalizing";
            statusTicks = 80;
            init();
            return;
        }
        captureDuration();
        // Minimums are 60 s for Bloom Architecture, 30 s for Isolation and 10 s for Passive, with
        // 300 s as the maximum; e.g. 15 in Isolation becomes 30 and 999 becomes 300.
        int minimum = recordingMode == RecordingMode.BLOOM_ARCHITECTURE
                ? 60
                : recordingMode == RecordingMode.ISOLATION ? 30 : 10;
        durationSeconds = Mth.clamp(durationSeconds, minimum, 300);
        // Bloom Architecture has its own entry point; the other modes share start, with the
        // boolean set only for Isolation.
        boolean started = recordingMode == RecordingMode.BLOOM_ARCHITECTURE
                ? ShineFpsDiagnostics.startBloomArchitecture(durationSeconds)
                : ShineFpsDiagnostics.start(durationSeconds, recordingMode == RecordingMode.ISOLATION);
        if (started) {
            // Once recording starts, all screens close and play resumes.
            Minecraft.getInstance().gui.setScreen(null);
        } else {
            status = recordingMode == RecordingMode.BLOOM_ARCHITECTURE
                    ? "Join a world and enable Bloom before starting this scan"
                    : "Join a world before starting diagnostics";
            statusTicks = 100;
        }
    }

    private void captureDuration() {
        // A blank field leaves the previous duration in place, and unparseable text resets it to
        // 30.
        if (durationField != null && !durationField.getValue().isBlank()) {
            try {
                durationSeconds = Integer.parseInt(durationField.getValue());
            } catch (NumberFormatException ignored) {
                durationSeconds = 30;
            }
        }
    }

    private void refreshReports() {
        // The selected report's path is saved before the list is cleared, so the same report can
        // be found again after reloading.
        Path selectedPath = reports.isEmpty() || selectedReport >= reports.size()
                ? null : reports.get(selectedReport).path();
        reports.clear();
        reports.addAll(ShineFpsDiagnostics.recentReports(7));
        // Falls back to the first entry when nothing was selected or the saved path is no longer
        // listed.
        selectedReport = 0;
        if (selectedPath != null) {
            for (int index = 0; index < reports.size(); index++) {
                if (selectedPath.equals(reports.get(index).path())) {
                    selectedReport = index;
                    return;
                }
            }
        }
    }

    private void copySummary() {
        if (reports.isEmpty()) {
            status = "No diagnostic report available";
            statusTicks = 80;
            return;
        }
        ShineFpsDiagnostics.ReportView report = reports.get(Mth.clamp(selectedReport, 0, reports.size() - 1));
        StringBuilder summary = new StringBuilder("Shine FPS Diagnostics\n");
        summary.append(String.format(Locale.ROOT,
                "Average %.1f FPS | 1%% low %.1f FPS | P95 %.2f ms | Worst %.2f ms%n",
                report.averageFps(), report.onePercentLowFps(), report.p95FrameMs(), report.worstFrameMs()));
        // Every suspect is copied, unlike the on-screen list, which stops at five.
        for (ShineFpsDiagnostics.Suspect suspect : report.suspects()) {
            summary.append("- ").append(suspect.label).append(": ").append(suspect.reason).append('\n');
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(summary.toString());
        status = "Diagnostic summary copied";
        statusTicks = 80;
    }

    private void openReportsFolder() {
        try {
            // The folder is created first so that opening it does not fail when no report has been
            // written yet.
            Files.createDirectories(ShineFpsDiagnostics.reportDirectory());
            Util.getPlatform().openPath(ShineFpsDiagnostics.reportDirectory());
            status = "Opened diagnostics folder";
        } catch (Exception exception) {
            status = "Could not open diagnostics folder";
        }
        // The status is shown for 80 frames whether opening worked or not.
        statusTicks = 80;
    }

    /**
     * Fills the panel, draws a 1 px border on all four sides, then a 26 px header strip inset by 4
     * px.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL_COLOR);
        graphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        graphics.fill(x, y, x + 1, y + height, PANEL_BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, PANEL_BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, PANEL_BORDER);
        graphics.fill(x + 4, y + 4, x + width - 4, y + 30, PANEL_SOFT);
    }

    /**
     * Builds "MODE  N FPS  time" from a short mode tag, the average FPS rounded to a whole number,
     * and the short timestamp.
     */
    private String reportButtonLabel(ShineFpsDiagnostics.ReportView report) {
        String mode = report.mode().equals("isolation")
                ? "SCAN"
                : report.mode().equals("bloom_architecture")
                ? "BLOOM"
                : report.mode().equals("validation") ? "VERIFY" : "RECORD";
        return mode + "  " + String.format(Locale.ROOT, "%.0f FPS", report.averageFps())
                + "  " + shortTime(report.createdAt());
    }

    /**
     * A null or non-ISO-8601 timestamp makes Instant.parse throw, and "Unknown" is shown instead.
     */
    private String shortTime(String timestamp) {
        try {
            return DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.ROOT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(timestamp));
        } catch (Exception exception) {
            return "Unknown";
        }
    }

    private String displayTime(String timestamp) {
        try {
            return DISPLAY_TIME.format(Instant.parse(timestamp));
        } catch (Exception exception) {
            // An unparseable timestamp is shown as its raw text, and only null becomes "Unknown
            // recording".
            return timestamp == null ? "Unknown recording" : timestamp;
        }
    }

    private String trim(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        // Text that fits is returned unchanged; otherwise it is cut to leave room for "..." (the
        // cut width never drops below 1 px) and the ellipsis is appended.
        return font.width(text) <= maxWidth
                ? text
                : font.plainSubstrByWidth(text, Math.max(1, maxWidth - font.width("...")))
                + "...";
    }
}
