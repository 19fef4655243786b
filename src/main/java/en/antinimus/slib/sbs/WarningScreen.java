/*
 * Shows a modal warning panel over a blurred backdrop for an optional CrashReport and returns to
 * the parent screen when dismissed. At setup, measureAndLayout wraps every text block to the
 * panel's content width, sizes the panel and stacks four sections, caching lines, offsets and
 * total height; setup then adds the dismiss button and a scroll container sized to that height.
 * Rendering reuses those caches, so setup must run before content can be drawn. Leaving by button
 * or escape, or on removal, releases blur resources once through a shared flag.
 */
package en.antinimus.slib.sbs;

import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.api.ui.BlurBackground;
import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Layout;
import en.antinimus.slib.api.ui.Metrics;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.RoundedButton;
import en.antinimus.slib.api.ui.SafeArea;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Style;
import en.antinimus.slib.api.ui.Theme;
import en.antinimus.slib.api.ux.ScrollContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class WarningScreen extends Screen {

    private final Screen parent;
    /**
     * May be null, in which case the module and description blocks are empty and take no height.
     */
    private final CrashReport report;

    /**
     * All cached fields below are written by measureAndLayout on each setup and only read while
     * rendering.
     */
    private int cachedPanelWidth;
    private int cachedPanelHeight;
    private int[] cachedSectionY;
    private String[] cachedBodyLines;
    private String[] cachedDiscordLines;
    private String[] cachedDescLines;
    private String[] cachedModuleLines;
    private int cachedContentHeight;

    /**
     * Stays null until setup runs; rendering and wheel handling check for that.
     */
    private ScrollContainer scroll;
    /**
     * Set on first disposal so the blur release runs once, even though both close and m_7861_ call
     * disposeOnce.
     */
    private boolean disposed;

    /**
     * Indexes shared by the sections array and cachedSectionY; the module slot holds both the
     * module line and the description lines.
     */
    private static final int SECTION_TITLE = 0;
    private static final int SECTION_BODY = 1;
    private static final int SECTION_MODULE = 2;
    private static final int SECTION_DISCORD = 3;
    private static final int SECTION_COUNT = 4;

    public WarningScreen(Screen parent, CrashReport report) {
        super(WarningCopy.TITLE);
        this.parent = parent;
        this.report = report;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        BlurBackground.resetState();

        int panelW = Theme.goldenPanelWidth(this.f_96543_);
        // Must run before the scroll container is built, since it sets cachedContentHeight, which
        // becomes the scroll extent.
        int panelH = measureAndLayout(panelW);

        SafeArea panel = SafeArea.centered(this.f_96543_, this.f_96544_, panelW, panelH);
        SafeArea content = panel.inset(Theme.PANEL_PADDING);

        // The button height and margin here must stay in step with bottomReserve in
        // measureAndLayout, or the panel height will not leave room for the button.
        int buttonY = content.anchorBottom(Theme.BUTTON_HEIGHT, Theme.BUTTON_BOTTOM_MARGIN);
        // Clamped so the button never spans wider than the content area on narrow screens.
        int buttonWidth = Math.min(Theme.BUTTON_WIDTH, content.width);
        int buttonX = content.anchorX(buttonWidth);
        RoundedButton dismiss = RoundedButton.primaryWithHoverOutline(
            buttonX, buttonY, buttonWidth, Theme.BUTTON_HEIGHT, WarningCopy.DISMISS, b -> this.close()
        );
        this.m_142416_(dismiss);

        // The gap above the button is also counted in bottomReserve. The height is clamped at
        // 0 in case the button sits above the content top.
        int viewportBottom = buttonY - Theme.DISCORD_BUTTON_GAP;
        // The viewport runs from the content top down to the gap above the button, so the text
        // scrolls without running under it.
        SafeArea viewport = SafeArea.of(
            content.x, content.y, content.width, Math.max(0, viewportBottom - content.y)
        );
        this.scroll = new ScrollContainer(
            ScrollContainer.Direction.VERTICAL, Style.GOLD, viewport, this.cachedContentHeight
        );
    }

    private int measureAndLayout(int panelW) {
        // The two side insets used by init and render.
        int contentW = panelW - 2 * Theme.PANEL_PADDING;

        this.cachedBodyLines = wrapText(WarningCopy.BODY.getString(), contentW);
        this.cachedDiscordLines = wrapText(WarningCopy.DISCORD.getString(), contentW);
        if (this.report != null) {
            // The module name is kept as one unwrapped line.
            this.cachedModuleLines = new String[]{WarningCopy.module(this.report.module()).getString()};
            this.cachedDescLines = wrapText(this.report.shortDescription(), contentW);
        } else {
            this.cachedModuleLines = new String[0];
            this.cachedDescLines = new String[0];
        }

        // The per-line heights must match the y steps in drawContent, or the scroll extent will be
        // wrong.
        int bodyH = this.cachedBodyLines.length * Theme.BODY_LINE_HEIGHT;
        int moduleH = this.cachedModuleLines.length * Theme.MODULE_LINE_HEIGHT;
        int descH = this.cachedDescLines.length * Theme.DESC_LINE_HEIGHT;
        int discordH = this.cachedDiscordLines.length * Theme.DISCORD_LINE_HEIGHT;

        // Half of the larger gap; with BODY_GAP 8 and SECTION_GAP 12 this is 6, used for each of
        // the three gaps between the four sections.
        int nominalGap = Math.max(Theme.BODY_GAP, Theme.SECTION_GAP) / 2;
        int intrinsicContent = Theme.TITLE_HEIGHT + bodyH + moduleH + descH + discordH + nominalGap * 3;
        int topReserve = Theme.PANEL_PADDING;
        int bottomReserve = Theme.PANEL_PADDING + Theme.BUTTON_HEIGHT + Theme.BUTTON_BOTTOM_MARGIN
            + Theme.DISCORD_BUTTON_GAP;

        int preferredPanelH = Theme.adaptivePanelHeight(intrinsicContent, topReserve, bottomReserve);
        // Caps the panel at the screen height less padding, never below 1; with a 200 px screen,
        // padding 10 and a preferred 260, the panel is 190 and the rest is reached by scrolling.
        int panelH = Math.min(preferredPanelH, Math.max(1, this.f_96544_ - Theme.PANEL_PADDING));

        this.cachedPanelWidth = panelW;
        this.cachedPanelHeight = panelH;

        Layout.Section[] sections = new Layout.Section[SECTION_COUNT];
        sections[SECTION_TITLE] = new Layout.Section(Theme.TITLE_HEIGHT);
        sections[SECTION_BODY] = new Layout.Section(bodyH);
        // Module and description share a section, so drawContent draws the description directly
        // under the module line with no gap.
        sections[SECTION_MODULE] = new Layout.Section(moduleH + descH);
        sections[SECTION_DISCORD] = new Layout.Section(discordH);

        // The returned offsets become cachedSectionY, and totalUsed becomes the scroll content
        // height.
        Layout.StackResult stack = Layout.stack(sections, nominalGap,
            intrinsicContent, 0, 0);
        this.cachedSectionY = stack.yOffsets;
        this.cachedContentHeight = stack.totalUsed;
        return panelH;
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        PoseStack matrices = gfx.m_280168_();
        matrices.m_85836_();
        BlurBackground.renderBlurFake(gfx, this.f_96543_, this.f_96544_, 6, 120);
        matrices.m_85849_();

        // Rebuilt from the cached size the same way as in setup, so the panel lines up with the
        // button placed there.
        SafeArea panel = SafeArea.centered(this.f_96543_, this.f_96544_, this.cachedPanelWidth, this.cachedPanelHeight);
        SafeArea content = panel.inset(Theme.PANEL_PADDING);

        // The panel rectangle passes through snapRect and is then rounded to whole pixels before
        // drawing.
        Metrics.Rect snapped = Metrics.snapRect(panel.x, panel.y, panel.width, panel.height);
        int px = Math.round(snapped.x());
        int py = Math.round(snapped.y());
        int pw = Math.round(snapped.w());
        int ph = Math.round(snapped.h());

        // The clip is the outline rectangle grown 2 px on every side; the finally block pops it
        // even if drawing throws, so it cannot clip the rest of the frame.
        ScissorClip.push(gfx, px - Theme.PANEL_OUTSET - 2, py - Theme.PANEL_OUTSET - 2,
            pw + 2 * (Theme.PANEL_OUTSET + 2), ph + 2 * (Theme.PANEL_OUTSET + 2));
        try {
            Rounded.draw(gfx.m_280168_(), px - Theme.PANEL_OUTSET, py - Theme.PANEL_OUTSET,
                pw + 2 * Theme.PANEL_OUTSET, ph + 2 * Theme.PANEL_OUTSET, Theme.RADIUS_PANEL_OUTSET,
                Theme.PANEL_OUTLINE);
        } finally {
            ScissorClip.pop(gfx);
        }

        // Drawn over the outline, so only the PANEL_OUTSET margin of the outline stays visible.
        Rounded.draw(gfx.m_280168_(), px, py, pw, ph, Theme.RADIUS_PANEL, Theme.PANEL_BG);

        if (this.scroll != null) {
            // Content is handed to the scroll container as a callback using the unscrolled content
            // origin, and the scrollbar is drawn after it.
            this.scroll.renderContent(gfx, () -> drawContent(gfx, content.x, content.y));
            this.scroll.drawScrollbar(gfx);
        }
        // Called after the panel so that whatever it draws lands on top of it.
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    /**
     * The per-line y steps here must match the line heights used in measureAndLayout, or text
     * drifts out of its measured sections.
     */
    private void drawContent(GuiGraphics gfx, int contentX, int contentY) {
        int titleY = contentY + this.cachedSectionY[SECTION_TITLE];
        int bodyY = contentY + this.cachedSectionY[SECTION_BODY];
        int moduleY = contentY + this.cachedSectionY[SECTION_MODULE];
        int discordY = contentY + this.cachedSectionY[SECTION_DISCORD];

        int y = titleY;
        Fonts.draw(gfx, WarningCopy.TITLE, contentX, y, Theme.GOLD, Fonts.Role.TITLE, true);

        y = bodyY;
        for (String line : this.cachedBodyLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT, Fonts.Role.BODY);
            y += Theme.BODY_LINE_HEIGHT;
        }

        y = moduleY;
        for (String line : this.cachedModuleLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT_MUTED, Fonts.Role.LABEL);
            y += Theme.MODULE_LINE_HEIGHT;
        }
        // Description lines continue from where the module lines stopped rather than from a new
        // section offset.
        for (String line : this.cachedDescLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT_MUTED, Fonts.Role.MUTED);
            y += Theme.DESC_LINE_HEIGHT;
        }

        y = discordY;
        for (String line : this.cachedDiscordLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT_MUTED, Fonts.Role.BODY);
            y += Theme.DISCORD_LINE_HEIGHT;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Mouse coordinates are truncated to ints; the wheel goes to the scroll container first
        // and falls through only if it is not consumed.
        if (this.scroll != null && this.scroll.handleScrollWheel(delta, (int) mouseX, (int) mouseY)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void disposeOnce() {
        if (this.disposed) {
            return;
        }
        this.disposed = true;
        BlurBackground.releaseAllocated();
    }

    private void close() {
        disposeOnce();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        } else {
            Minecraft.m_91087_().m_91152_(this.parent);
        }
    }

    @Override
    public boolean m_6913_() {
        return true;
    }

    /**
     * Routes escape through close so resources are released and the parent is restored just as
     * with the button.
     */
    @Override
    public void m_7379_() {
        this.close();
    }

    @Override
    public void m_7861_() {
        // Covers removal without close; if close already ran, the disposed flag turns this into a
        // no-op.
        disposeOnce();
        super.m_7861_();
    }

    /**
     * Greedy word wrap that measures with the BODY font role for every block; null or empty text
     * yields no lines, giving a zero-height section.
     */
    private String[] wrapText(String text, int maxWidthPx) {
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        List<String> lines = new ArrayList<>();
        // Each newline starts a new paragraph; empty paragraphs add no lines, so blank lines are
        // dropped.
        String[] paragraphs = text.split("\\n");
        for (String p : paragraphs) {
            String remaining = p;
            while (!remaining.isEmpty()) {
                int fit = 0;
                int n = remaining.length();
                // Measures each growing prefix and keeps the longest one within maxWidthPx, which
                // costs one width call per character.
                for (int i = 1; i <= n; i++) {
                    if (Fonts.width(remaining.substring(0, i), Fonts.Role.BODY) > maxWidthPx) {
                        break;
                    }
                    fit = i;
                }
                // When even one character is too wide, one is taken anyway so the loop always
                // advances.
                if (fit <= 0) {
                    fit = Math.min(1, n);
                }
                if (fit < remaining.length()) {
                    // Breaks at the last space at or before fit; with "hello world" and fit 8, the
                    // space at 5 gives "hello" and leaves "world". A space at index 0 is ignored.
                    int space = remaining.lastIndexOf(' ', fit);
                    if (space > 0) {
                        fit = space;
                    }
                }
                String line = remaining.substring(0, fit).trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
                // Trimming drops the leading space of the next line, and the loop ends once
                // nothing but spaces remains.
                remaining = remaining.substring(fit).trim();
            }
        }
        return lines.toArray(new String[0]);
    }
}
