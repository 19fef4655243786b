/*
 * Drives the interactive widgets through a real screen: it feeds mouse presses, drags, releases,
 * wheel scrolls, GLFW key codes and typed characters through the screen's handlers. Each widget
 * reports to a callback, and the tests append every callback to a list and compare the whole
 * sequence. Before frames are checked, `settle` renders twice with a gap so the zero-length
 * animations of `FAST` have finished. Visual checks then sort this frame's uploads by which
 * widget's box contains each quad's vertex centre, and check the colour or position of those
 * quads. The screen, mouse position, clipboard and modifier flags are shared client state, so
 * tests reset the ones they change.
 */
package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.BufferUploader.Draw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Job 23: the widgets in a consumer's screen, driven by the mouse and keys the screen routes. */
class WidgetsTest {

    /**
     * GLFW key codes for the arrow, Home and End keys, which the screen's key handler receives.
     */
    private static final int LEFT = 263, RIGHT = 262, UP = 265, DOWN = 264, HOME = 268, END = 269;
    private static final int ENTER = 257, ESCAPE = 256, BACKSPACE = 259, DELETE = 261;
    /** Animations finish on the first frame that is at least 1 ms later. */
    private static final Style FAST = Style.GOLD.withAnimationMs(0);

    /**
     * One client is shared by all tests in the class; each test opens its own screen on it.
     */
    private static Launcher game;
    /**
     * Set only by `frameDraws`, so it holds the texts and items of the last frame rendered that
     * way.
     */
    private static GuiGraphics painted;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.start(Dist.CLIENT);
    }

    @Test
    void widgetsTakeMouseAndKeysCallBackAndRender() throws Exception {
        List<Object> calls = new ArrayList<>();
        RoundedButton button = RoundedButton.primary(10, 10, 80, 20, lit("Save"), b -> calls.add("pressed"));
        Toggle toggle = new Toggle(FAST, 100, 10, false, calls::add);
        Slider slider = new Slider(FAST, 10, 40, 200, 20, 0, 0, 100, 10, null, false, calls::add);
        Stepper stepper = new Stepper(FAST, 10, 70, 80, 20, 5, 0, 10, 1, calls::add);
        Dropdown dropdown = new Dropdown(FAST, 10, 100, 100, 20, new Component[] {lit("Alpha"), lit("Beta"), lit("Gamma")},
                0, calls::add);
        SearchBar search = new SearchBar(FAST, 10, 200, 150, 20, "Search", calls::add);
        Screen screen = open(button, toggle, slider, stepper, dropdown, search);

        // Press and release in turn hit the button, the toggle and, below, the stepper's two ends.
        // The slider is pressed at x 110, dragged to 300 and released, which yields 50 then 100,
        // since a drag past the end clamps to max.
        click(screen, 15, 15);
        click(screen, 105, 15);
        screen.m_6375_(110, 45, 0);
        screen.m_7979_(300, 45, 0, 190, 0);
        screen.m_6348_(300, 45, 0);
        // Left steps the focused slider down by its step of 10, from 100 to 90.
        screen.m_7933_(LEFT, 0, 0);
        click(screen, 15, 75);
        click(screen, 85, 75);
        // The stepper's clicks at its left and right ends give 4 and 5, and Up then gives 6.
        screen.m_7933_(UP, 0, 0);
        click(screen, 15, 105);
        // This frame is taken while the dropdown list is open, so the unselected "Beta" row is
        // among its texts.
        GuiGraphics openList = settle();
        screen.m_7933_(DOWN, 0, 0);
        screen.m_7933_(DOWN, 0, 0);
        // Two Downs from index 0 and Enter pick index 2, "Gamma", which is reported as the int 2.
        screen.m_7933_(ENTER, 0, 0);
        click(screen, 20, 205);
        screen.m_5534_('a', 0);
        screen.m_5534_('b', 0);
        // One entry per callback, in order, with each widget's value type: a string, a boolean,
        // doubles for slider and stepper, an int index, and the query strings.
        assertEquals(List.of("pressed", true, 50.0, 100.0, 90.0, 4.0, 5.0, 6.0, 2, "a", "ab"), calls);
        assertTrue(text(openList, "Beta"));

        settle();
        List<Draw> draws = frameDraws();
        for (String shown : List.of("Save", "6", "-", "+", "Gamma", "ab")) {
            assertTrue(text(painted, shown), shown);
        }
        // Every widget on the screen draws at least one quad whose centre lies inside its own box.
        for (AbstractWidget widget : screen.m_6702_()) {
            assertFalse(within(draws, widget).isEmpty(), widget.getClass().getSimpleName());
        }
        // The toggle is on: its thumb sits in the right half of the pill.
        assertTrue(within(draws, toggle).stream().anyMatch(d -> centerX(d) > 100 + 37 / 2 + 4));
    }

    @Test
    void buttonsHoverUnderTheMouseAndDisabledOnesOutlineOnlyWithABorderColour() {
        RoundedButton primary = RoundedButton.primary(10, 10, 80, 20, lit("Go"), b -> { });
        RoundedButton secondary = RoundedButton.secondary(10, 40, 80, 20, lit("Back"), b -> { });
        RoundedButton hovered = RoundedButton.primary(10, 70, 80, 20, lit("Next"), b -> { });
        // Both buttons are made inactive; only "hovered" stays enabled, and the mouse is placed
        // over it.
        primary.f_93623_ = false;
        secondary.f_93623_ = false;
        open(primary, secondary, hovered);
        // Window pixels at GUI scale 2: (30, 150) is (15, 75) on the screen.
        game.minecraft.f_91067_.setPosition(30, 150);
        List<Draw> draws = frameDraws();
        // The mouse is moved back to the corner after the frame so later frames hover nothing.
        game.minecraft.f_91067_.setPosition(0, 0);
        // A disabled primary button draws a single quad; a disabled secondary one draws a second
        // quad, whose alpha is 0x55.
        assertEquals(1, within(draws, primary).size());
        assertEquals(0x55 / 255f, within(draws, secondary).get(1).vertices().get(0).a(), 1e-6);
        // The hovered primary button's first quad has a green channel of 0xB9.
        assertEquals(0xB9 / 255f, within(draws, hovered).get(0).vertices().get(0).g(), 1e-6);
    }

    @Test
    void slidersSnapClampAndStepWithKeys() {
        List<Double> values = new ArrayList<>();
        // The min and max arguments are given as 10 and 0.5, in reversed order; step 1 gives the
        // grid 0.5, 1.5, 2.5, …, so 2.2 snaps to 2.5.
        Slider slider = new Slider(FAST, 10, 10, 200, 20, 2.2, 10, 0.5, 1, lit("Vol %s"), true, values::add);
        Slider loose = new Slider(FAST, 10, 40, 200, 20, 0, 0, 50, 0, null, false, values::add);
        Screen screen = open(slider, loose);
        // Reversed bounds are swapped and the value sits on the grid from min.
        assertEquals(2.5, slider.value());
        click(screen, 10, 15);
        // End jumps to 10 even though 10 is off the grid. Right at the max changes nothing and is
        // not reported, Down gives 9.5 and Home gives 0.5.
        screen.m_7933_(END, 0, 0);
        screen.m_7933_(RIGHT, 0, 0);
        screen.m_7933_(DOWN, 0, 0);
        screen.m_7933_(HOME, 0, 0);
        click(screen, 18, 45);
        screen.m_7933_(UP, 0, 0);
        // max is reached even off the grid; the keys then stay within the bounds.
        assertEquals(List.of(0.5, 10.0, 9.5, 0.5, 0.5), values);
        assertEquals("Vol 0.50", slider.m_6035_().getString());
        // The bar leaves room for the widest value label, "Vol 0.50", and 8 px: 128 px from x 18.
        click(screen, 18 + 64, 15);
        assertEquals(5.5, slider.value());
    }

    @Test
    void steppersStepWithinBoundsAndRepeatWhileHeld() throws Exception {
        List<Double> values = new ArrayList<>();
        // Width 10 is asked for, but the stepper reports 64. It starts at 1.3 with bounds 0 to 3.
        Stepper stepper = new Stepper(FAST, 10, 10, 10, 20, 1.3, 0, 3, 0, values::add);
        Screen screen = open(stepper);
        assertEquals(64, stepper.m_5711_());
        click(screen, 40, 15);
        // 61 and 45 are the GLFW codes for '=' and '-'. The third '=' at the upper bound 3 adds
        // nothing to the list, and Home gives the lower bound 0.
        screen.m_7933_(61, 0, 0);
        screen.m_7933_(61, 0, 0);
        screen.m_7933_(61, 0, 0);
        screen.m_7933_(45, 0, 0);
        screen.m_7933_(HOME, 0, 0);
        assertEquals(List.of(2.0, 3.0, 2.0, 0.0), values);

        // Pressing at x 70 holds the right end of the 64-wide stepper (x 10 to 74). The frames
        // around the 420 ms sleep let the held step apply and repeat, which moves the value from 0
        // to 2.
        screen.m_6375_(70, 15, 0);
        game.frame();
        Thread.sleep(420);
        game.frame();
        assertEquals(2.0, stepper.value());
        screen.m_6348_(70, 15, 0);
        // Once released, another frame 70 ms later leaves the value at 2, so the repeat has
        // stopped.
        Thread.sleep(70);
        game.frame();
        assertEquals(2.0, stepper.value());
    }

    @Test
    void togglesAndDropdownsFollowKeysClicksAndTheWheel() throws Exception {
        List<Object> calls = new ArrayList<>();
        Toggle toggle = new Toggle(FAST, 10, 10, true, calls::add);
        Component[] options = new Component[12];
        for (int i = 0; i < options.length; i++) {
            options[i] = lit("Row " + i);
        }
        // The trailing 4 limits the open list to four visible rows; `low` uses the default count
        // and starts at index 1.
        Dropdown dropdown = new Dropdown(FAST, 100, 10, 100, 20, options, 0, calls::add, 4);
        Dropdown low = new Dropdown(FAST, 300, 200, 100, 20, options, 1, calls::add);
        Screen screen = open(toggle, dropdown, low);
        // Setting the toggle to the state it already has reports nothing, so the list holds only
        // the click's `false` and Space's `true`; 65 ('A') is ignored.
        toggle.setOn(true);
        click(screen, 15, 15);
        screen.m_7933_(32, 0, 0);
        screen.m_7933_(65, 0, 0);
        assertEquals(List.of(false, true), calls);

        click(screen, 150, 15);
        settle();
        // Four rows open below the header; the wheel scrolls them by one.
        assertTrue(screen.m_6050_(150, 40, -1));
        assertFalse(screen.m_6050_(150, 200, -1));
        // Rows start at 32, two below the header's bottom at 30, and are 20 tall. After scrolling
        // by one, y 57 is in the second visible row, index 2.
        click(screen, 150, 32 + 20 + 5);
        click(screen, 150, 15);
        // Twenty Downs clamp at the last index, 11, so Up and Enter pick 10.
        for (int i = 0; i < 20; i++) {
            screen.m_7933_(DOWN, 0, 0);
        }
        screen.m_7933_(UP, 0, 0);
        screen.m_7933_(ENTER, 0, 0);
        assertEquals(List.of(false, true, 2, 10), calls);
        // Escape closes an open list, and a click elsewhere closes it but is not taken.
        click(screen, 150, 15);
        // The key goes straight to the dropdown; Escape is consumed and closes the list.
        assertTrue(dropdown.m_7933_(ESCAPE, 0, 0));
        assertFalse(dropdown.isOpen());
        click(screen, 150, 15);
        assertFalse(screen.m_6375_(5, 150, 0));
        assertFalse(dropdown.isOpen());

        // Near the bottom the list opens upward, ending 2 px above the header.
        click(screen, 310, 205);
        settle();
        // The list opens above a header near the bottom of the screen; y 193 is 5 px above the
        // list's lower edge at 198, which selects index 7.
        click(screen, 310, 200 - 2 - 5);
        assertEquals(List.of(false, true, 2, 10, 7), calls);
    }

    @Test
    void searchBarEditsSelectsAndUsesTheClipboard() throws Exception {
        List<String> queries = new ArrayList<>();
        // The last argument, 12, is the query length limit that the paste below runs into.
        SearchBar search = new SearchBar(FAST, 10, 10, 200, 20, "Find", queries::add, 12);
        Screen screen = open(search);
        // The clicks below are measured from x 22, where this test expects the text to start.
        int textX = 10 + 12;
        click(screen, textX, 15);
        for (char c : "foo  bar".toCharArray()) {
            screen.m_5534_(c, 0);
        }
        // A newline is not accepted as typed input.
        assertFalse(screen.m_5534_('\n', 0));
        // A click goes to the nearest character boundary.
        click(screen, textX + 2, 15);
        screen.m_5534_('X', 0);
        click(screen, textX + 8, 15);
        screen.m_5534_('Y', 0);
        assertEquals("XYfoo  bar", search.query());
        screen.m_7933_(END, 0, 0);
        try {
            // Both modifier flags are on for the word-wise Left that selects "bar"; with only the
            // second flag on, 88 ('X') cuts the selection to the clipboard.
            Screen.setModifiers(true, true);
            screen.m_7933_(LEFT, 0, 0);
            Screen.setModifiers(false, true);
            screen.m_7933_(88, 0, 0);
            assertEquals("XYfoo  ", search.query());
            assertEquals("bar", game.minecraft.f_91068_.m_90876_());
            // Ctrl+Right jumps past the word and the spaces; the paste drops control characters
            // and stops at the 12 character limit.
            screen.m_7933_(HOME, 0, 0);
            screen.m_7933_(RIGHT, 0, 0);
            game.minecraft.f_91068_.m_90911_("a\tb\ncdefgh");
            // 86 ('V') pastes "a\tb\ncdefgh". The tab and newline are dropped, and only "abcde"
            // fits before the query reaches 12 characters.
            screen.m_7933_(86, 0, 0);
            assertEquals("XYfoo  abcde", search.query());
            // 65 ('A') then 67 ('C') select all and copy, which reports no new query.
            screen.m_7933_(65, 0, 0);
            screen.m_7933_(67, 0, 0);
            assertEquals("XYfoo  abcde", game.minecraft.f_91068_.m_90876_());
            Screen.setModifiers(false, false);
            // Delete with everything selected empties the query. Backspace on an empty query
            // reports nothing, as the five-entry check at the end shows.
            screen.m_7933_(DELETE, 0, 0);
            assertEquals("", search.query());
            screen.m_7933_(BACKSPACE, 0, 0);
        } finally {
            Screen.setModifiers(false, false);
        }
        screen.m_5534_('z', 0);
        assertTrue(text(settle(), "z"));
        // A click outside drops the focus, and typing then goes nowhere.
        assertFalse(screen.m_6375_(300, 100, 0));
        assertFalse(screen.m_5534_('w', 0));
        settle();
        // The border, at its own alpha, is drawn over the surface.
        assertEquals(0xAA / 255f, within(frameDraws(), search).get(1).vertices().get(0).a(), 1e-6);
        // Only the last five reports are compared. The earlier ones come from typing "foo  bar"
        // one character at a time and from inserting 'X'.
        assertEquals(List.of("XYfoo  bar", "XYfoo  ", "XYfoo  abcde", "", "z"),
                queries.subList(queries.size() - 5, queries.size()));
    }

    private static Component lit(String text) {
        return Component.m_237113_(text);
    }

    /**
     * Installs a screen whose init adds the widgets in order, so they form its children list and
     * are tried in that order.
     */
    private static Screen open(AbstractWidget... widgets) {
        Screen screen = new Screen(lit("widgets")) {
            @Override
            protected void m_7856_() {
                for (AbstractWidget widget : widgets) {
                    m_142416_(widget);
                }
            }
        };
        game.minecraft.m_91152_(screen);
        return screen;
    }

    /**
     * A full click: a press and a release at the same point with button 0.
     */
    private static void click(Screen screen, double x, double y) {
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }

    /** Two frames at least 1 ms apart, so the widgets' animations have finished. */
    private static GuiGraphics settle() throws InterruptedException {
        game.frame();
        Thread.sleep(2);
        return game.frame();
    }

    /**
     * Records the frame's `GuiGraphics` in `painted` and returns the uploads added during that
     * frame, as a sublist of the upload log.
     */
    private static List<Draw> frameDraws() {
        int before = BufferUploader.draws().size();
        painted = game.frame();
        return BufferUploader.draws().subList(before, BufferUploader.draws().size());
    }

    private static boolean text(GuiGraphics gfx, String text) {
        return gfx.texts().stream().anyMatch(t -> t.text().equals(text));
    }

    private static float centerX(Draw draw) {
        // Averages the x of a quad's vertices; a draw with no vertices gives -1, which lies left
        // of every widget used here.
        return (float) draw.vertices().stream().mapToDouble(Vertex::x).average().orElse(-1);
    }

    /**
     * Keeps the draws whose vertex centre lies in the widget's box. The box is half-open, so a
     * centre on the right or bottom edge belongs to the next widget.
     */
    private static List<Draw> within(List<Draw> draws, AbstractWidget w) {
        return draws.stream().filter(d -> {
            double cy = d.vertices().stream().mapToDouble(Vertex::y).average().orElse(-1);
            float cx = centerX(d);
            return cx >= w.m_252754_() && cx < w.m_252754_() + w.m_5711_()
                    && cy >= w.m_252907_() && cy < w.m_252907_() + w.m_93694_();
        }).toList();
    }
}
