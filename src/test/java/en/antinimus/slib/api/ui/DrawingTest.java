/*
 * Checks that the UI drawing helpers emit the expected quads, scissor rectangles, shader uniforms
 * and text records, and that they restore the render state they change. Each test builds an
 * anonymous screen through `paint`, renders one frame, and reads back two things: the uploads that
 * `BufferUploader.draws()` gained during that frame, and the texts and items held by the
 * `GuiGraphics` the frame returns. The checks cover rounded rectangles on the shader path and on
 * the flat fallback, nested scissor clips, state snapshots, and font choice by role and language.
 * They also cover the static pieces (tabs, sidebar, cards, rows, bars, icons), including the
 * hit-testing of tabs and sidebar rows.
 */
package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.BufferUploader.Draw;

import en.antinimus.slib.api.render.RenderStateSnapshot;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Jobs 20 to 22: drawing primitives, text and the static pieces, painted by a consumer screen. */
class DrawingTest {

    /**
     * Shared client, started once for the class and reused by every test, so screens and render
     * state carry over from one test to the next unless a test puts them back.
     */
    private static Launcher game;
    /**
     * The `GuiGraphics` of the most recent frame rendered by `paint`; `text` searches its recorded
     * texts.
     */
    private static GuiGraphics painted;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.start(Dist.CLIENT);
    }

    @Test
    void roundedTakesTheShaderPathInsideNestedClipsAndPutsTheStateBack() {
        // Non-default state is set before drawing so the asserts at the end can tell whether the
        // drawing code put each value back.
        RenderSystem.setShaderColor(0.5f, 0.5f, 0.5f, 1f);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        List<Draw> draws = paint(gfx -> {
            // Outer clip at (10, 10), 100 by 100 in GUI units; the first rounded rectangle is
            // drawn inside it before the inner clip is pushed.
            ScissorClip.push(gfx, 10, 10, 100, 100);
            Rounded.draw(gfx.m_280168_(), 0, 0, 4, 4, 1, 0xFFFFFFFF);
            ScissorClip.push(gfx, 50, 50, 200, 200);
            // Radius 50 is larger than half of the 40 by 30 rectangle, so the uniform asserts
            // below see the capped value.
            Rounded.draw(gfx.m_280168_(), 10, 20, 40, 30, 50, 0x80FF0000);
            ScissorClip.pop(gfx);
            ScissorClip.pop(gfx);
        });
        ShaderInstance sdf = Rounded.getShader();
        assertEquals("slib:rounded", sdf.getName());
        // Index 1 is the second rounded rectangle, the one drawn under both clips.
        Draw rect = draws.get(1);
        assertSame(sdf, rect.shader());
        assertTrue(rect.blend());
        // Framebuffer pixels, origin bottom-left, the inner clip cut to the outer one.
        assertArrayEquals(new int[] {20, 260, 200, 200}, draws.get(0).scissor());
        // At GUI scale 2 on a 480 px tall framebuffer, the outer clip becomes x 20, y 480 - (10 +
        // 100) * 2 = 260, size 200 by 200. The inner clip (50, 50, 200, 200) intersected with the
        // outer one is 50..110 on both axes, which gives 60 by 60 GUI units, or x 100, y 260, 120
        // by 120 pixels.
        assertArrayEquals(new int[] {100, 260, 120, 120}, rect.scissor());
        // Once both clips are popped, no scissor is left set.
        assertNull(RenderSystem.getScissor());
        // The quad is padded past the rectangle; the uniforms give the rectangle, radius capped.
        Vertex v = rect.vertices().get(0);
        // The first vertex sits 1.5 units left of the rectangle's x of 10, and the alpha channel
        // carries the 0x80 from the colour argument.
        assertEquals(8.5f, v.x());
        assertEquals(128 / 255f, v.a(), 1e-6);
        assertArrayEquals(new float[] {10, 20}, sdf.m_173348_("RectPos").values());
        assertArrayEquals(new float[] {40, 30}, sdf.m_173348_("RectSize").values());
        // Radius 50 is capped to 15, half of the shorter side (30).
        assertEquals(15f, sdf.m_173348_("Radius").values()[0]);

        // Every value set at the start of the test reads back unchanged after the frame, including
        // the shader, which is compared by identity.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f, 1f}, RenderSystem.getShaderColor());
        assertFalse(RenderSystem.isBlendEnabled());
        assertTrue(RenderSystem.isCullEnabled());
        assertTrue(RenderSystem.isDepthTestEnabled());
        assertSame(GameRenderer.m_172811_(), RenderSystem.getShader());
    }

    @Test
    void flatPathOutlinesClipEdgesAndStateOnFailure() {
        ShaderInstance sdf = Rounded.getShader();
        try {
            // With the shader cleared, `Rounded` takes its flat path; the `finally` block restores
            // the shader so later tests and the check after this block see it again.
            Rounded.setShader(null);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            List<Draw> draws = paint(gfx -> {
                Rounded.draw(gfx.m_280168_(), 10, 20, 40, 30, 8, 0xFF00FF00);
                Rounded.drawOutline(gfx.m_280168_(), 0, 0, 40, 20, 4, 2, 0xFFFFFFFF);
                Rounded.draw(gfx.m_280168_(), 0, 0, 0, 5, 1, 0xFFFFFFFF);
                Rounded.drawOutline(gfx.m_280168_(), 0, 0, 5, 5, 1, 0, 0xFFFFFFFF);
            });
            // Five uploads: one for the filled rectangle and four for the outline's bars. The
            // rectangle with zero width and the outline with zero thickness add none.
            assertEquals(5, draws.size());
            assertSame(GameRenderer.m_172811_(), draws.get(0).shader());
            // On the flat path the quad is not padded: the second vertex is at 10 + 40 = 50.
            assertEquals(50f, draws.get(0).vertices().get(1).x());
            // The outline's sides fill only the space between the top and bottom bars.
            assertEquals(18f, draws.get(3).vertices().get(0).y());
            // For an outline 20 tall with thickness 2, the side bars span y 2 to 18, between the
            // top and bottom bars.
            assertEquals(2f, draws.get(3).vertices().get(2).y());
            // Blend is on for the draw itself but off again afterwards, matching the state set
            // before painting.
            assertTrue(draws.get(0).blend());
            assertFalse(RenderSystem.isBlendEnabled());
            assertTrue(RenderSystem.isDepthTestEnabled());
        } finally {
            Rounded.setShader(sdf);
        }
        // With the shader restored, an outline goes through the shader, and its thickness arrives
        // as a uniform.
        paint(gfx -> Rounded.drawOutline(gfx.m_280168_(), 0, 0, 40, 20, 4, 3, 0xFFFFFFFF));
        assertEquals(3f, sdf.m_173348_("OutlineThickness").values()[0]);

        // Empty clips still take a slot, and an empty parent empties its children.
        ScissorClip.push(5, 5, 0, 10);
        // A clip with zero width gives an all-zero scissor rather than no scissor.
        assertArrayEquals(new int[] {0, 0, 0, 0}, RenderSystem.getScissor());
        ScissorClip.push(0, 0, 100, 100);
        assertArrayEquals(new int[] {0, 0, 0, 0}, RenderSystem.getScissor());
        ScissorClip.pop();
        ScissorClip.pop();
        // Two pushes matched by two pops leave the clip stack empty.
        assertFalse(ScissorClip.isActive());

        RenderSystem.blendFuncSeparate(1, 0, 1, 0);
        RenderSystem.setShaderColor(0.2f, 0.3f, 0.4f, 0.5f);
        // The snapshot is closed by try-with-resources while the exception propagates, so the
        // blend function and shader colour changed inside the block are put back before
        // `assertThrows` sees the exception.
        assertThrows(IllegalStateException.class, () -> {
            try (RenderStateSnapshot ignored = RenderStateSnapshot.capture()) {
                RenderSystem.defaultBlendFunc();
                RenderSystem.getShaderColor()[0] = 1f;
                throw new IllegalStateException("draw failed");
            }
        });
        assertArrayEquals(new int[] {1, 0, 1, 0}, RenderSystem.getBlendFunc());
        assertEquals(0.2f, RenderSystem.getShaderColor()[0]);

        // The fallback background produces six uploads for a 427 by 240 screen. Only the count and
        // the first quad's alpha are checked.
        List<Draw> dim = paint(gfx -> BlurBackground.renderBlurFake(gfx, 427, 240, 9, 96));
        assertEquals(6, dim.size());
        assertEquals(19 / 255f, dim.get(0).vertices().get(0).a(), 1e-6);
    }

    @Test
    void fontsFollowTheRoleAndTheLanguagePack() {
        // A button made by `FontWidgets` is added as a screen widget, so its label is drawn by the
        // screen's own render pass.
        Button button = FontWidgets.create(10, 10, 80, 20, "Apply", b -> { });
        Consumer<GuiGraphics> painter = gfx -> {
            Fonts.draw(gfx, Fonts.ellipsize("Statistics", 40, Fonts.Role.BODY), 10, 40, 0xFFFFFFFF, Fonts.Role.BODY);
            Fonts.drawCentered(gfx, lit("Menu"), 100, 60, 0xFFFFFFFF, Fonts.Role.TITLE);
        };
        // The button is passed as a widget, so its "Apply" label is recorded together with the
        // painter's texts.
        paint(painter, button);
        assertEquals(Fonts.EN_TITLE, text("Apply").font());
        // "Statistics" cut to 40 px of body text becomes "Stati" plus an ellipsis.
        assertEquals(Fonts.EN_BODY, text("Stati…").font());
        // Centred at x 100, "Menu" starts at 88, so its title-font width is 24.
        assertEquals(88, text("Menu").x());
        // Switching the language option to Russian makes `activePack` return the RU pack. The
        // `finally` block switches back so the following tests draw with the English fonts.
        game.minecraft.f_91066_.f_92075_ = "ru_ru";
        try {
            assertSame(Fonts.Pack.RU, Fonts.activePack());
            paint(painter);
        } finally {
            game.minecraft.f_91066_.f_92075_ = "en_us";
        }
        // The recorded texts are from the Russian frame: the same strings, now in the RU fonts.
        assertEquals(Fonts.RU_BODY, text("Stati…").font());
        assertEquals(Fonts.RU_TITLE, text("Menu").font());
        // At 24 px of body text, "one two" is split into two lines.
        assertEquals(2, Fonts.split(lit("one two"), 24, Fonts.Role.BODY).size());
    }

    @Test
    void forcedFontsKeepProtectedSpansAndEllipsisEdges() {
        ResourceLocation icons = new ResourceLocation("othermod", "icons");
        Component label = lit("Go ")
                .m_130948_(Style.f_131099_.m_131150_(new ResourceLocation("minecraft", "default")))
                .m_7220_(lit("*").m_130948_(Style.f_131099_.m_131150_(icons)));
        // Forcing a role restyles the root but keeps the child's font from another namespace: the
        // root reports `EN_BOLD` and the child still reports `icons`.
        Component forced = Fonts.force(label, Fonts.Role.BOLD);
        assertEquals(Fonts.EN_BOLD, forced.m_7383_().m_131192_());
        assertEquals(icons, forced.m_7360_().get(0).m_7383_().m_131192_());

        // A protected font or an icon character keeps a stock button's own label.
        Button plain = Button.m_253074_(lit("Done"), b -> { }).m_253136_();
        Button icon = Button.m_253074_(lit("\u2699 Settings"), b -> { }).m_253136_();
        Button mod = Button.m_253074_(label, b -> { }).m_253136_();
        FontWidgets.restyleButton(plain);
        FontWidgets.restyleButton(icon);
        FontWidgets.restyleButton(mod);
        // A plain label gets the title font. A label starting with an icon character keeps no font
        // at all. A label carrying the protected font is returned as the same instance.
        assertEquals(Fonts.EN_TITLE, plain.m_6035_().m_7383_().m_131192_());
        assertNull(icon.m_6035_().m_7383_().m_131192_());
        assertSame(label, mod.m_6035_());

        // In 5 px not even the ellipsis fits, so the result is empty.
        assertEquals("", Fonts.ellipsize("abcdef", 5, Fonts.Role.BODY));
        // Cutting stops after the surrogate pair, so the emoji is kept whole and never split.
        assertEquals("a\uD83D\uDE00…", Fonts.ellipsize("a\uD83D\uDE00bc", 18, Fonts.Role.BODY));
    }

    @Test
    void staticPiecesDrawAndTabsAndSidebarRowsTakeClicks() {
        Component[] tabs = {lit("One"), lit("Two"), lit("Three"), lit("Four")};
        Sidebar.Item[] items = {new Sidebar.Item(lit("Home"), Sidebar.ItemGlyph.DOT),
            new Sidebar.Item(lit("Mods"), Sidebar.ItemGlyph.PLUS), new Sidebar.Item(lit("Logs"))};
        SafeArea bar = SafeArea.of(100, 10, 301, 30);
        // The last tab takes the remainder; clicks in the gaps between tabs or rows hit nothing.
        assertEquals(3, TabBar.indexAt(bar, tabs, 0, TabBar.Justify.START, 400, 20));
        assertEquals(-1, TabBar.indexAt(bar, tabs, 0, TabBar.Justify.START, 173, 20));
        // With rows 20 tall and 4 apart starting at y 50, the third row begins at 50 + 2 * 24 =
        // 98, so y 103 hits index 2. y 72 lies in the gap between rows 70 and 74, so it hits
        // nothing.
        assertEquals(2, Sidebar.indexAt(0, 50, 90, items, 0, 20, 4, 10, 50 + 48 + 5));
        assertEquals(-1, Sidebar.indexAt(0, 50, 90, items, 0, 20, 4, 10, 50 + 20 + 2));

        List<Draw> draws = paint(gfx -> {
            TabBar.draw(gfx, bar, tabs, 3, TabBar.Justify.START);
            // Tab 3 and sidebar item 2 are passed as selected; the colour asserts below check
            // "Four" and "Logs".
            Sidebar.draw(gfx, null, 0, 50, 90, items, 2, 20, 4, null);
            Card.draw(gfx, 10, 130, 150, 80, lit("Stats"), lit("Today"), null);
            StatRow.draw(gfx, 26, 180, 120, lit("Speed"), lit("12"), false);
            Divider.draw(gfx, 10, 220, 100);
            SectionHeader.draw(gfx, 200, 50, 80, lit("Performance stats"), lit("last hour"));
            ProgressBar.draw(gfx, 200, 200, 100, 25, 100, lit("Load"), lit("25%"), true);
            ItemIcon.renderCountInto(gfx, 400, 200, 24, ItemIcon.placeholder(), 150);
        });
        assertEquals(Theme.TAB_ACTIVE_TEXT, text("Four").color());
        assertEquals(Theme.GOLD, text("Logs").color());
        // The card title is drawn 16 below the card's top of 130.
        assertEquals(146, text("Stats").y());
        GuiGraphics.Text value = text("12");
        assertEquals(134, value.x());
        // Reading the framebuffer scissor back at scale 2: x 196 / 2 = 98, width 96 / 2 = 48,
        // bottom 480 - 84 = 396, i.e. 198 in GUI units, height 36 / 2 = 18. The value is clipped
        // to (98, 180, 48, 18), inside the row from x 26 to 146.
        assertArrayEquals(new int[] {196, 84, 96, 36}, value.scissor());
        // The section title is ellipsized to fit and starts 14 right of the header's x of 200; the
        // progress label likewise sits 14 below the bar's y of 200.
        assertEquals(214, text("Performanc…").x());
        assertEquals(214, text("Load").y());
        assertEquals(24, painted.items().get(0).size());
        // A count of 150 on the icon is shown as "99+", at x 405.
        assertEquals(405, text("99+").x());
        // The progress fill is the only clipped quad: a quarter of the bar.
        List<Draw> clipped = draws.stream().filter(d -> d.scissor() != null).toList();
        assertEquals(1, clipped.size());
        // The fill clip is x 200, 25 wide and 12 tall in GUI units: a value of 25 out of 100 fills
        // a quarter of the 100-wide bar.
        assertArrayEquals(new int[] {400, 56, 50, 24}, clipped.get(0).scissor());
    }

    private static MutableComponent lit(String text) {
        return Component.m_237113_(text);
    }

    /** Opens a consumer screen that paints with the painter over its widgets, renders a frame and
     *  gives the quads drawn; the texts and items are in {@link #painted}. */
    private static List<Draw> paint(Consumer<GuiGraphics> painter, AbstractWidget... widgets) {
        // Each call installs a fresh screen. Its init adds the given widgets, and its render draws
        // the widgets first and then runs the painter on top.
        game.minecraft.m_91152_(new Screen(lit("paint")) {
            @Override
            protected void m_7856_() {
                for (AbstractWidget widget : widgets) {
                    m_142416_(widget);
                }
            }

            @Override
            public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
                super.m_88315_(gfx, mouseX, mouseY, partialTick);
                painter.accept(gfx);
            }
        });
        // The upload count is taken before the frame, so only this frame's draws are returned; the
        // list is copied so later frames cannot change it.
        int before = BufferUploader.draws().size();
        painted = game.frame();
        return List.copyOf(BufferUploader.draws().subList(before, BufferUploader.draws().size()));
    }

    private static GuiGraphics.Text text(String text) {
        // Returns the first recorded text that equals the string exactly. If none matches, it
        // fails with every recorded text listed in the message.
        return painted.texts().stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow(() ->
                new AssertionError("no text '" + text + "' in " + painted.texts()));
    }
}
