/*
 * Drives the toast, tooltip, modal, drawer and ripple overlays on one shared client and checks
 * what they record: text on a GuiGraphics and quad uploads in BufferUploader. Time moves in one of
 * two ways. play runs real frames so animations advance, while each overlay's tick advances its
 * clock by an exact number of milliseconds. The overlay registries are static, so clearOverlays
 * empties them before each test. Framebuffer numbers assume a 427 by 240 GUI at scale 2, with the
 * scissor origin at the bottom.
 */
package en.antinimus.slib.api.ux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.ScissorClip;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class OverlayTest {

    /**
     * GLFW's key code for Escape.
     */
    private static final int ESCAPE = 256;
    private static Launcher game;

    @BeforeAll
    static void loadClient() throws Exception {
        game = Launcher.start(Dist.CLIENT);
    }

    @BeforeEach
    void clearOverlays() {
        Toast.clear();
        Tooltip.clear();
        RippleEffect.clear();
        Modal.closeAll();
        AnimationRunner.clear();
    }

    /** Runs frames for at least the given time, as the game would. */
    private static void play(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            game.frame();
            Thread.sleep(10);
        } while (System.nanoTime() < end);
        // One more frame after the deadline. The loop's last frame can run just before end, so
        // this frame is the first one sure to see the whole time elapsed.
        game.frame();
    }

    private static GuiGraphics gfx() {
        // Each call makes a new GuiGraphics whose recorded texts start empty.
        // BufferUploader.draws() keeps growing across calls, so tests compare it against a saved
        // count.
        return new GuiGraphics(game.minecraft, game.minecraft.m_91269_().m_110104_());
    }

    private static GuiGraphics render(Consumer<GuiGraphics> overlay) {
        GuiGraphics g = gfx();
        overlay.accept(g);
        return g;
    }

    private static List<String> texts(GuiGraphics g) {
        List<String> out = new ArrayList<>();
        g.texts().forEach(t -> out.add(t.text()));
        return out;
    }

    private static int draws() {
        return BufferUploader.draws().size();
    }

    @Test
    void overlaysShowAgeWithTheRenderTickRenderAndDismiss() throws Exception {
        // Opens one of each overlay, then plays half a second so the tooltip's delay and the
        // opening animations have passed before rendering.
        Toast.Entry toast = Toast.success("Saved", "World saved");
        Tooltip.Entry tip = Tooltip.show(100, 100, 20, 10, Component.m_237113_("Tip"), Tooltip.Position.BELOW, null);
        Modal.open(Component.m_237113_("Quit?"), Component.m_237113_("Unsaved work"), 200, 100);
        Drawer.open(Drawer.Side.LEFT, "menu", null, 100);
        play(500);

        GuiGraphics g = gfx();
        Toast.renderAll(g);
        Tooltip.renderAll(g);
        int before = draws();
        Modal.renderBackdrop(g);
        // A full dim is alpha 150.
        assertEquals(150 / 255f, BufferUploader.draws().get(before).vertices().get(0).a(), 1e-3);
        Modal.renderTop(g);
        // Texts follow the render calls: toast title and body, the tooltip, then the modal's title
        // and body.
        assertEquals(List.of("Saved", "World saved", "Tip", "Quit?", "Unsaved work"), texts(g));
        List<Drawer.Bounds> drawn = new ArrayList<>();
        // A 100 px left drawer on a 427 by 240 screen hands the callback one full-height strip at
        // x 0.
        Drawer.render(g, Drawer.Side.LEFT, "menu", 100, 0, 427, 240, null, drawn::add);
        assertEquals(List.of(new Drawer.Bounds(0, 0, 100, 240)), drawn);
        // The border, at its own alpha, is drawn over the surface.
        assertEquals(0xAA / 255f, BufferUploader.draws().get(draws() - 1).vertices().get(0).a(), 1e-6);
        RippleEffect.trigger(10, 10, 40, 20, null);
        before = draws();
        RippleEffect.renderAll(g, 0, 0, 0, 0);
        assertEquals(before + 1, draws());

        // Dismissing starts each fade-out, and play(800) lets the fades end so each overlay
        // removes itself.
        toast.dismiss();
        tip.dismiss();
        Modal.close();
        Drawer.close(Drawer.Side.LEFT, "menu", null, 100);
        play(800);
        assertEquals(0, Toast.size());
        assertEquals(0, Tooltip.size());
        assertEquals(0, RippleEffect.activeCount());
        assertFalse(Modal.isOpen());
        assertFalse(Drawer.isOpen(Drawer.Side.LEFT, "menu"));
    }

    @Test
    void modalClosedBeforeAnyTickOrWithNothingOpenLeavesNoDim() throws Exception {
        Modal.closeAll();
        assertFalse(Modal.isOpen());

        // The modal is opened and closed before any frame runs. The close must still finish and
        // clear it.
        Modal.open();
        Modal.close();
        play(300);
        assertFalse(Modal.isOpen());

        AnimationRunner.clear();
        Modal.open();
        Modal.closeAll();
        play(300);
        assertFalse(Modal.isOpen());
        int before = draws();
        Modal.renderBackdrop(gfx());
        assertEquals(before, draws());
    }

    @Test
    void modalStackTrapsKeysClosesOnEscapeAndPaintsTheClosingDialogWhileItFades() throws Exception {
        Modal.open(Component.m_237113_("First"), null, 200, 100);
        Modal.open(Component.m_237113_("Second"), null, 200, 100);
        play(300);
        assertTrue(Modal.handleKey('A', 1, 0));
        // Escape with 0 in the second argument, rather than 1, is not consumed and closes nothing.
        assertFalse(Modal.handleKey(ESCAPE, 0, 0));
        assertEquals(2, Modal.depth());
        assertTrue(Modal.handleKey(ESCAPE, 1, 0));
        assertEquals(1, Modal.depth());
        assertTrue(Modal.blocksInput());

        // Closing the last modal stops input blocking at once. It stays open and keeps painting
        // its title until the fade ends.
        Modal.close();
        assertFalse(Modal.blocksInput());
        assertFalse(Modal.handleKey('A', 1, 0));
        assertTrue(Modal.isOpen());
        assertEquals(List.of("First"), texts(render(Modal::renderTop)));
        play(300);
        assertFalse(Modal.isOpen());
        assertEquals(List.of(), texts(render(Modal::renderTop)));
    }

    @Test
    void toastsQueueBeyondTheVisibleSlotsAndAWaitingToastGetsItsFullTime() throws Exception {
        // 240 GUI pixels high fit three 64 px slots.
        for (int i = 1; i <= 4; i++) {
            Toast.info("T" + i, null);
        }
        // The three visible toasts expire within these two ticks, leaving only T4.
        Toast.tick(1);
        Toast.tick(Toast.DEFAULT_DURATION_MS);
        assertEquals(1, Toast.size());
        // T4 gets its whole duration from here: 1 + (D − 2) = D − 1 ms keeps it, and one more
        // millisecond removes it, so its time spent waiting is not counted.
        Toast.tick(1);
        Toast.tick(Toast.DEFAULT_DURATION_MS - 2);
        assertEquals(1, Toast.size());
        Toast.tick(1);
        assertEquals(0, Toast.size());

        // A toast dismissed before it was ever shown leaves at the next tick.
        Toast.info("never shown", null).dismiss();
        Toast.tick(0);
        assertEquals(0, Toast.size());

        // This queues MAX_QUEUED + 1 toasts, T0 onward. The size stays at the cap and the slots
        // show T1 to T3, so T0, the oldest, was dropped.
        for (int i = 0; i <= Toast.MAX_QUEUED; i++) {
            Toast.info("T" + i, null);
        }
        assertEquals(Toast.MAX_QUEUED, Toast.size());
        play(300);
        assertEquals(List.of("T1", "T2", "T3"), texts(render(Toast::renderAll)));
    }

    @Test
    void tooltipWaitsItsDelayFlipsOrFollowsTheCursorAtTheEdgesAndExpires() {
        // Above an anchor at the top edge there is no room: it flips below.
        Tooltip.Entry top = Tooltip.show(100, 10, 20, 10, Component.m_237113_("Top"), Tooltip.Position.ABOVE, null);
        Tooltip.tick(Tooltip.DEFAULT_DELAY_MS - 1);
        assertEquals(List.of(), texts(render(Tooltip::renderAll)));
        Tooltip.tick(1);
        // Right of an anchor at the right edge there is no room: it flips left.
        Tooltip.show(400, 100, 20, 10, Component.m_237113_("Edge"), Tooltip.Position.RIGHT, null).delay(0);
        // Framebuffer (200, 100) is GUI (100, 50) at scale 2; the cursor is read again at render.
        game.minecraft.f_91067_.setPosition(200, 100);
        Tooltip.showFollowCursor(Component.m_237113_("Cursor"), null).delay(0);
        game.minecraft.f_91067_.setPosition(400, 300);
        List<GuiGraphics.Text> drawn = render(Tooltip::renderAll).texts();
        // "Top" flipped below its anchor: the bottom at 10 + 10 = 20, plus a 6 px gap and 8 px
        // padding, gives 34.
        assertEquals(34, drawn.get(0).y());
        // "Edge" is 24 px wide, the box 40: it ends 6 px left of the anchor.
        assertEquals(362, drawn.get(1).x());
        // Cursor (200, 150) + offset (12, 16) + padding 8.
        assertEquals(220, drawn.get(2).x());
        assertEquals(174, drawn.get(2).y());

        // With a 100 ms lifetime, 99 ms of ticks keep all three tooltips and the next millisecond
        // removes "Top" alone.
        top.duration(100);
        Tooltip.tick(99);
        assertEquals(3, Tooltip.size());
        Tooltip.tick(1);
        assertEquals(2, Tooltip.size());
    }

    @Test
    void drawerGrowsFromItsSideTrapsOnlyItsOwnClicksAndClipsItsContent() throws Exception {
        Drawer.toggle(Drawer.Side.RIGHT, null, null, 1);
        play(20);
        assertEquals(new Drawer.Bounds(327, 0, 100, 240), Drawer.computeBounds(Drawer.Side.RIGHT, "default", 100, 0, 427, 240));
        assertTrue(Drawer.trapsClick(Drawer.Side.RIGHT, null, 400, 10, 100, 0, 427, 240));
        assertFalse(Drawer.trapsClick(Drawer.Side.RIGHT, null, 10, 10, 100, 0, 427, 240));

        List<int[]> scissors = new ArrayList<>();
        // The callback records the scissor active during content: 327 × 2 = 654, width 100 × 2 =
        // 200, and the full 240 px height is 480 from y 0. The 327 is 427 − 100.
        Drawer.render(gfx(), Drawer.Side.RIGHT, null, 100, 0, 427, 240, null,
                () -> scissors.add(RenderSystem.getScissor()));
        // In framebuffer pixels at scale 2.
        assertArrayEquals(new int[] {654, 0, 200, 480}, scissors.get(0));
        assertEquals(0, ScissorClip.depth());

        // Escape is consumed while the drawer is open. Once it has closed, the same key is not.
        assertTrue(Drawer.handleKey(Drawer.Side.RIGHT, null, ESCAPE, 1, 0, null, 1));
        play(20);
        assertFalse(Drawer.isOpen(Drawer.Side.RIGHT, null));
        assertFalse(Drawer.handleKey(Drawer.Side.RIGHT, null, ESCAPE, 1, 0, null, 1));
    }

    @Test
    void ripplesEvictTheOldestPastTheCapEndOnTimeAndDrawInsideTheirClip() {
        // One ripple more than MAX_ACTIVE keeps the count at the cap, and AnimationRunner holds
        // the same number, so the displaced ripple's animation went too.
        for (int i = 0; i <= RippleEffect.MAX_ACTIVE; i++) {
            RippleEffect.trigger(10, 10, 40, 20, null);
        }
        assertEquals(RippleEffect.MAX_ACTIVE, RippleEffect.activeCount());
        assertEquals(RippleEffect.MAX_ACTIVE, AnimationRunner.activeCount());

        int before = draws();
        // The trailing 0, 0, 20, 20 is a GUI clip. In framebuffer pixels it is x 0, y 480 − 20 × 2
        // = 440, and 40 by 40, as the first upload's scissor shows.
        RippleEffect.renderAll(gfx(), 0, 0, 20, 20);
        assertEquals(before + RippleEffect.MAX_ACTIVE, draws());
        assertArrayEquals(new int[] {0, 440, 40, 40}, BufferUploader.draws().get(before).scissor());
        assertEquals(0, ScissorClip.depth());

        // All ripples started together, so one millisecond short of DEFAULT_DURATION_MS keeps them
        // all and the next removes them and their animations.
        RippleEffect.tick(RippleEffect.DEFAULT_DURATION_MS - 1);
        assertEquals(RippleEffect.MAX_ACTIVE, RippleEffect.activeCount());
        RippleEffect.tick(1);
        assertEquals(0, RippleEffect.activeCount());
        assertEquals(0, AnimationRunner.activeCount());
    }
}
