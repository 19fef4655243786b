/*
 * Checks ScrollContainer's offset arithmetic under wheel, drag and fling input, the translation
 * and clip it wraps around content, and the scrollbar quads it uploads. Content positions are read
 * from the GuiGraphics fills, and quads from BufferUploader.draws(), whose list keeps growing, so
 * each check saves its start index first.
 */
package en.antinimus.slib.api.ux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;

import en.antinimus.slib.api.ui.SafeArea;
import en.antinimus.slib.api.ui.ScissorClip;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class ScrollContainerTest {

    private static Launcher game;

    @BeforeAll
    static void loadClient() throws Exception {
        game = new Launcher(Dist.CLIENT);
        game.loadMod();
        // No shader registration: Rounded draws flat quads exactly on each rectangle.
        game.startServer();
    }

    private static GuiGraphics gfx() {
        return new GuiGraphics(game.minecraft, game.minecraft.m_91269_().m_110104_());
    }

    /** x, y, right and bottom of the flat quad recorded at the given index. */
    private static float[] rect(int draw) {
        // For these flat quads, vertex 3 holds the left-top corner and vertex 1 the right-bottom
        // one.
        List<BufferBuilder.Vertex> v = BufferUploader.draws().get(draw).vertices();
        return new float[] {v.get(3).x(), v.get(3).y(), v.get(1).x(), v.get(1).y()};
    }

    @Test
    void scrollsByWheelAndDragWithinBoundsClipsItsContentAndDrawsItsBar() {
        // A 100 by 50 viewport at (10, 20) over 200 px of content gives offsets from 0 to 150. The
        // cursor (50, 40) is inside, so one notch scrolls 30 px.
        ScrollContainer list = new ScrollContainer(ScrollContainer.Direction.VERTICAL, null, SafeArea.of(10, 20, 100, 50), 200);
        assertTrue(list.handleScrollWheel(-1, 50, 40));
        assertEquals(30, list.scrollOffset());
        // Dragging the pointer from 100 up to 40 scrolls by the 60 px moved, to 90. A further 100
        // would reach 190 and is clamped to 150.
        list.beginDrag(100);
        list.updateDrag(40);
        list.endDrag(40);
        assertEquals(90, list.scrollOffset());
        list.beginDrag(100);
        list.endDrag(0);
        assertEquals(150, list.scrollOffset());
        list.scrollWheel(10);
        assertEquals(0, list.scrollOffset());

        list.scrollOffset(40);
        GuiGraphics g = gfx();
        // A fill at content y 80 lands at 80 − 40 = 40. The scissor is 10 × 2, 480 − (20 + 50) ×
        // 2, 100 × 2 and 50 × 2.
        list.renderContent(g, () -> g.m_280509_(10, 80, 110, 90, 0xFFFFFFFF));
        assertEquals(40, g.fills().get(0).y1());
        // The viewport in framebuffer pixels (scale 2, origin at the bottom).
        assertArrayEquals(new int[] {20, 340, 200, 100}, g.fills().get(0).scissor());

        int first = BufferUploader.draws().size();
        list.drawScrollbar(g);
        assertEquals(first + 2, BufferUploader.draws().size());
        // The track sits 2 px inside the viewport's right, top and bottom edges and is 4 px wide.
        // The thumb's run is 46 − 20 = 26 px, and 26 × 40 / 150 ≈ 6.9 puts its top 6 px down, at
        // 28.
        assertArrayEquals(new float[] {104, 22, 108, 68}, rect(first));
        // A 20 px thumb, 40 of 150 down a 26 px run.
        assertArrayEquals(new float[] {104, 28, 108, 48}, rect(first + 1));
    }

    @Test
    void flingCarriesOnUntilTheWheelStopsItAndShrinkingContentReclampsTheOffset() {
        ScrollContainer list = new ScrollContainer(ScrollContainer.Direction.VERTICAL, null, SafeArea.of(0, 0, 100, 100), 250);
        // x 150 is outside the viewport, and at offset 0 there is nothing above, so neither wheel
        // call is handled.
        assertFalse(list.handleScrollWheel(-1, 150, 50));
        assertFalse(list.handleScrollWheel(1, 50, 50));
        // The 10 px drag leaves a fling that carries the offset on to 30 within 32 ms.
        list.beginDrag(100);
        list.updateDrag(90);
        list.endDrag(90);
        list.tickKinetic(32);
        assertEquals(30, list.scrollOffset());
        // The notch stops the fling: 30 + 30 = 60, and the next 16 ms add nothing.
        list.scrollWheel(-1);
        list.tickKinetic(16);
        assertEquals(60, list.scrollOffset());

        // Content of 120 cuts maxScroll to 20 and drags the offset down with it. At 50 the content
        // fits, so the wheel is ignored and no bar is drawn.
        list.contentSize(120);
        assertEquals(20, list.scrollOffset());
        list.contentSize(50);
        assertEquals(0, list.maxScroll());
        assertFalse(list.handleScrollWheel(-1, 50, 50));
        int before = BufferUploader.draws().size();
        list.drawScrollbar(gfx());
        assertEquals(before, BufferUploader.draws().size());
    }

    @Test
    void horizontalContainerShiftsOnlyXAndUndoesItsPoseAndClipWhenContentThrows() {
        ScrollContainer row = new ScrollContainer(ScrollContainer.Direction.HORIZONTAL, null, SafeArea.of(0, 0, 100, 40), 300);
        row.scrollOffset(50);
        assertEquals(150, row.toContentX(100));
        GuiGraphics g = gfx();
        // The content throws after one fill. renderContent still has to pop its pose and scissor
        // before the exception leaves.
        assertThrows(IllegalStateException.class, () -> row.renderContent(g, () -> {
            g.m_280509_(100, 10, 110, 20, 0xFFFFFFFF);
            throw new IllegalStateException("content broke");
        }));
        assertEquals(50, g.fills().get(0).x1());
        assertEquals(10, g.fills().get(0).y1());
        assertEquals(0, g.m_280168_().depth());
        assertEquals(0, ScissorClip.depth());
        assertNull(RenderSystem.getScissor());

        int first = BufferUploader.draws().size();
        row.drawScrollbar(g);
        // The run is 96 − 32 = 64 px and maxScroll is 300 − 100 = 200, so offset 50 moves the
        // thumb 16 px past the track's start at 2.
        assertArrayEquals(new float[] {2, 34, 98, 38}, rect(first));
        // A 32 px thumb, a quarter of the way along a 64 px run.
        assertArrayEquals(new float[] {18, 34, 50, 38}, rect(first + 1));
    }
}
