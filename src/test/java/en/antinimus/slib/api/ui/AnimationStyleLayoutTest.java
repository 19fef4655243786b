/*
 * Tests animations, styles and layout the way screen code uses them, in a client-side game.
 * AnimationRunner keeps named animations that game.frame() and tick() advance by wall-clock time,
 * and keeps answering values after they stop. Stylesheet resolves a Style from ordered rules over
 * a base style, and Theme, Layout, SafeArea and Metrics turn window sizes into pixel rectangles.
 * Runner state is static, so a test calls AnimationRunner.clear when stray entries would skew its
 * timing.
 */
package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import en.antinimus.slib.api.ui.Layout.Section;
import en.antinimus.slib.api.ui.Stylesheet.Rule;
import en.antinimus.slib.api.ui.Stylesheet.Selector;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Jobs 17 to 19: animations, styles and layout, as a consumer's screen code uses them. */
class AnimationStyleLayoutTest {

    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.start(Dist.CLIENT);
    }

    @Test
    void renderFramesRunARegisteredAnimationToItsTarget() throws Exception {
        List<Double> updates = new ArrayList<>();
        // An array, so the lambda can increment it.
        int[] completions = {0};
        // This first frame sets the runner's last-frame time, so the next frame measures only the
        // 50 ms sleep.
        game.frame();
        // A frame moves animations by the time since the last one, at most 100 ms.
        AnimationRunner.register("test:fade", Animation.of(0, 10, 150, Easing.LINEAR)
                .onUpdate(updates::add).onComplete(() -> completions[0]++));
        Thread.sleep(50);
        game.frame();
        double mid = AnimationRunner.valueOr("test:fade", -1);
        // 50 of 150 ms at linear easing gives about 3.3; the upper bound of 7 allows the sleep to
        // run long.
        assertTrue(mid >= 3 && mid < 7, "mid-way value " + mid);
        assertTrue(AnimationRunner.isActive("test:fade"));

        Thread.sleep(100);
        game.frame();
        // After 150 ms or more, the last update is exactly the target, and onComplete has run
        // once.
        assertEquals(10.0, updates.get(updates.size() - 1));
        assertEquals(1, completions[0]);
        assertFalse(AnimationRunner.isActive("test:fade"));
        assertEquals(10.0, AnimationRunner.valueOr("test:fade", -1));
    }

    @Test
    void framesShorterThanAMillisecondStillAddUp() {
        // Cleared so animations left by other tests do not slow the ticks.
        AnimationRunner.clear();
        AnimationRunner.register("test:fast", Animation.of(0, 1000, 1000, Easing.LINEAR));
        long start = System.nanoTime();
        AnimationRunner.tick();
        long afterFirst = System.nanoTime();
        long lastTick, afterLast;
        do {
            lastTick = System.nanoTime();
            AnimationRunner.tick();
            afterLast = System.nanoTime();
        } while (lastTick - start < 60_000_000L);
        // The runner reads its clock inside the first and last ticks, so it counts the whole ms of
        // a time between these two; a pause around a tick cannot make the test fail.
        double least = (lastTick - afterFirst) / 1e6;
        double most = (afterLast - start) / 1e6;
        double value = AnimationRunner.valueOr("test:fast", -1);
        // Going from 0 to 1000 over 1000 ms linearly, the value equals the elapsed milliseconds;
        // the minus 1 allows for a partial millisecond.
        assertTrue(value > least - 1 && value <= most, value + " after " + least + " to " + most + " ms");
    }

    @Test
    void easingDurationsAndTheRunnersLastValues() {
        // 1 - (1 - 0.5)³ = 1 - 0.125 = 0.875.
        assertEquals(0.875, Easing.EASE_OUT_CUBIC.apply(0.5), 1e-9);
        // Animation.of without an easing eases out; a null easing is linear.
        assertEquals(7.5, tickedBy(Animation.of(0, 10, 100), 50), 1e-9);
        assertEquals(5.0, tickedBy(Animation.of(0, 10, 100, null), 50), 1e-9);

        int[] completions = {0};
        Animation zero = Animation.of(3, 8, 0).onComplete(() -> completions[0]++);
        // With zero duration, tick(0) still reports not done, and the first positive tick finishes
        // it.
        assertFalse(zero.tick(0));
        assertTrue(zero.tick(1));
        assertTrue(zero.tick(1));
        // A second finished tick does not run onComplete again; only reset re-arms it.
        assertEquals(1, completions[0]);
        zero.reset();
        zero.tick(5);
        assertEquals(2, completions[0]);
        Animation cancelled = Animation.of(0, 4, 100).onComplete(() -> completions[0]++);
        cancelled.cancel();
        // Cancelling the Animation itself jumps to its target, 4.0, and does not run onComplete.
        assertEquals(4.0, cancelled.value());
        assertEquals(2, completions[0]);

        // A cancelled animation keeps answering where it stopped; forget drops it.
        AnimationRunner.register("test:stop", Animation.of(2, 9, 1000));
        AnimationRunner.cancel("test:stop");
        assertFalse(AnimationRunner.isActive("test:stop"));
        assertEquals(2.0, AnimationRunner.valueOr("test:stop", -1));
        AnimationRunner.forget("test:stop");
        assertEquals(-1.0, AnimationRunner.valueOr("test:stop", -1));
        // A failing animation is dropped and the others go on.
        AnimationRunner.register("test:bad", Animation.of(0, 1, 1000).onUpdate(v -> {
            throw new IllegalStateException("boom");
        }));
        AnimationRunner.register("test:good", Animation.of(0, 1, 1000));
        AnimationRunner.tick();
        // One tick drops the animation whose onUpdate threw, while the other stays active.
        assertNull(AnimationRunner.get("test:bad"));
        assertTrue(AnimationRunner.isActive("test:good"));
    }

    @Test
    void stylesheetResolvesAWidgetStyleOverItsBase() {
        Stylesheet sheet = Stylesheet.defaults()
                .rule(new Rule(Selector.id("save")).cornerRadius(3).borderColor(0xFF00FF00));
        // Corner radius and border come from the id rule; the accent 0xFFB8443A and the unchanged
        // hover border come from the defaults sheet or the MODERN base.
        Style style = sheet.resolve("Button", "save", new String[] {"danger", "wide"}, Style.MODERN);
        assertEquals(3, style.cornerRadius());
        assertEquals(150, style.animationMs());
        assertEquals(0xFFB8443A, style.accentColor());
        assertEquals(0xFF00FF00, style.borderColor());
        assertEquals(0x55E5A39B, style.hoverBorderColor());
        assertSame(Easing.EASE_OUT_CUBIC, style.easing());
        // A progress of 0.5 uses GOLD.
        assertEquals(Theme.GOLD, Theme.progressFillColor(0.5));
    }

    @Test
    void selectorsRuleOrderValueTypesAndStyleDerivation() {
        // Tag matching ignores case, but id matching does not; a class selector needs all its
        // classes, in any order.
        assertTrue(Selector.tag("Slider").matches("SLIDER", null, null));
        assertFalse(Selector.id("Save").matches(null, "save", null));
        assertTrue(Selector.clazz("a", "b").matches(null, null, new String[] {"b", "c", "a"}));
        assertFalse(Selector.clazz("a", "b").matches(null, null, new String[] {"a"}));

        // Re-adding a selector keeps its first place, so the later class rule still wins.
        Stylesheet sheet = new Stylesheet()
                .rule(new Rule(Selector.tag("button")).cornerRadius(1))
                .rule(new Rule(Selector.clazz("x")).cornerRadius(2))
                .rule(new Rule(Selector.tag("button")).cornerRadius(5).set("borderWidth", 4L)
                        .set("animationMs", 90).set("thumbDiameter", 2).set("nope", 1));
        // The third rule reuses the first tag rule's place, leaving two rules.
        assertEquals(2, sheet.ruleCount());
        Style s = sheet.resolve("button", new String[] {"x"}, null);
        assertEquals(2, s.cornerRadius());
        // The test expects borderWidth 1 and thumbDiameter 4 rather than the 4L and 2 that were
        // set, while the int 90 for animationMs is taken.
        assertEquals(1, s.borderWidth());
        assertEquals(90, s.animationMs());
        assertEquals(4, s.thumbDiameter());

        // Hover follows the border while they were equal, and after hoverBorderColor(-1).
        assertEquals(0xFF123456, Style.GOLD.withBorderColor(0xFF123456).hoverBorderColor());
        // GOLD's hover matched its border, so it follows the new one; MODERN's did not, so it
        // stays.
        assertEquals(0x55E5A39B, Style.MODERN.withBorderColor(0xFF123456).hoverBorderColor());
        assertEquals(0xFF654321, Style.MODERN.toBuilder().borderColor(0xFF654321).hoverBorderColor(-1)
                .build().hoverBorderColor());

        assertEquals(Theme.PROGRESS_FILL_CRITICAL, Theme.progressFillColor(0.05));
        // NaN and infinity count as critical, like the low value 0.05.
        assertEquals(Theme.PROGRESS_FILL_CRITICAL, Theme.progressFillColor(Double.NaN));
        assertEquals(Theme.PROGRESS_FILL_CRITICAL, Theme.progressFillColor(Double.POSITIVE_INFINITY));
    }

    @Test
    void layoutPlacesAPanelInTheClientWindow() {
        // The launcher's window is 854x480 at GUI scale 2: 427x240 GUI pixels.
        Window window = game.minecraft.m_91268_();
        int w = Theme.goldenPanelWidth(window.m_85445_());
        int h = Theme.adaptivePanelHeight(100, 20, 20);
        SafeArea panel = SafeArea.centered(window.m_85445_(), window.m_85446_(), w, h);
        // Working the numbers: x is (427 - 399) / 2 = 14 and y is (240 - 220) / 2 = 10.
        assertEquals("14,10,399,220", rect(panel));
        SafeArea content = panel.inset(Theme.PANEL_PADDING);
        Layout.StackResult stack = Layout.stack(new Section[] {new Section(20), new Section(30, 5, 5), new Section(40)},
                8, content.height, 0);
        // 20 + 8 = 28; the middle section spans 30 + 5 + 5 = 40, so the third starts at 28 + 40 +
        // 8 = 76.
        assertArrayEquals(new int[] {0, 28, 76}, stack.yOffsets);
        assertEquals(24, Layout.distributeGutter(stack.totalUsed, content.height, 3));
        SafeArea[] columns = content.splitHorizontal(3, 5);
        // Padding 28 gives content at 42, 38, sized 343 × 164; (343 - 2 × 5) / 3 = 111, and 42 + 2
        // × 116 = 274.
        assertEquals("274,38,111,164", rect(columns[2]));

        assertEquals(2, Metrics.pixelScale());
        // At scale 2, edges snap to half pixels: 1.4 to 1.5, 2.1 to 2, 3.1 to 3 and 0.9 to 1.
        assertEquals(new Metrics.Rect(1.5f, 2f, 3f, 1f), Metrics.snapRect(1.4f, 2.1f, 3.1f, 0.9f));
    }

    @Test
    void stackingAndAreaRulesAtTheirEdges() {
        // An overflowing stack shrinks its gaps, never below 0, and keeps the section heights.
        Section[] three = {new Section(10), new Section(10), new Section(10)};
        // Three 10-high sections plus two gaps of 8 need 46, more than 41, so the gaps shrink to
        // 5.
        assertEquals(5, Layout.stack(three, 8, 41, 0).finalGap);
        Layout.StackResult squeezed = Layout.stack(three, 8, 20, 4, 0);
        // The 30 of section height already exceeds 20, so the gap drops to 0 and the sections
        // start at 4 with their heights kept.
        assertArrayEquals(new int[] {4, 14, 24}, squeezed.yOffsets);
        // A negative gap comes out as 4 here.
        assertEquals(4, Layout.stack(new Section[] {new Section(8), new Section(40)}, -1, 100, 0).finalGap);

        int[] widths = {10, 10, 10};
        // 5 px spread over two gaps rounds to 3 then 2, giving 0, 13 and 25.
        assertArrayEquals(new int[] {0, 13, 25}, Layout.horizontalStack(0, 35, widths, 2, Layout.HJustify.DISTRIBUTE).xOffsets);
        // The content spans 30 + 2 × 2 = 34, leaving 16 of 50; CENTER starts at 8 and END at 16.
        assertArrayEquals(new int[] {8, 20, 32}, Layout.horizontalStack(0, 50, widths, 2, Layout.HJustify.CENTER).xOffsets);
        assertArrayEquals(new int[] {16, 28, 40}, Layout.horizontalStack(0, 50, widths, 2, Layout.HJustify.END).xOffsets);
        assertEquals(494, Layout.goldenWidth(800, 600, 300));

        SafeArea area = SafeArea.of(10, 10, 20, 20);
        // Edges are inclusive at x and y and exclusive at x + width: 29 is inside, 30 is not.
        assertTrue(area.contains(10, 29));
        assertFalse(area.contains(30, 10));
        // Areas that do not overlap intersect to an empty area at 30, 30; an inset larger than
        // half the size collapses to the centre.
        assertEquals("30,30,0,0", rect(area.intersect(SafeArea.of(30, 30, 5, 5))));
        assertEquals("25,25,0,0", rect(area.inset(15)));
        // 30 + 4 exceeds the height of 20, so the rest is empty and starts at 34.
        assertEquals("10,34,20,0", rect(area.splitTopReturnRest(30, 4)));

        // Metrics rounds a fractional scale and falls back to 1 without a window.
        Window window = game.minecraft.m_91268_();
        // The finally block puts the window and scale 2 back for later tests.
        try {
            window.setGuiScale(2.5);
            assertEquals(3, Metrics.pixelScale());
            game.minecraft.setWindow(null);
            assertEquals(1, Metrics.pixelScale());
            // With no window the scale is 1, so snap rounds to whole pixels: 3.4 gives 3.
            assertEquals(3f, Metrics.snap(3.4f));
        } finally {
            game.minecraft.setWindow(window);
            window.setGuiScale(2.0);
        }
    }

    private static double tickedBy(Animation animation, long ms) {
        animation.tick(ms);
        return animation.value();
    }

    private static String rect(SafeArea a) {
        return a.x + "," + a.y + "," + a.width + "," + a.height;
    }
}
