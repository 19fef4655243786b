/*
 * Exercises the state helpers a consumer builds on: Binding values with observers and two-way
 * binding, EventBus type dispatch, StateMachine transitions and handlers, the static
 * KeyboardShortcut table, and FocusManager's focus chain. Each is checked for its ordering rules
 * and for carrying on after a handler throws, with failures read from the captured TestLog.
 * KeyboardShortcut keeps its bindings statically, so tests using it call clearAll first.
 */
package en.antinimus.slib.api.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.TestLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class UxStateTest {

    /**
     * GLFW key codes for Tab and Enter.
     */
    private static final int TAB = 258;
    private static final int ENTER = 257;
    private static final int PRESS = KeyboardShortcut.ACTION_PRESS;

    /** A consumer's field in a focus chain; notes focus changes and the keys it gets. */
    private record Field(String focusId, List<String> log) implements FocusManager.Focusable {
        @Override
        public void onFocus(boolean focused) {
            log.add(focusId + (focused ? "+" : "-"));
        }

        @Override
        public boolean onKey(int key, int scanCode, int action, int modifiers) {
            // Logs the key and returns true, so any key reaching a field counts as handled.
            log.add(focusId + ":" + key);
            return true;
        }
    }

    interface Marker {}

    static class Base implements Marker {}

    /**
     * Saved names Marker directly and also inherits it through Base, so Marker is reachable twice
     * from Saved.
     */
    static class Saved extends Base implements Marker {}

    @BeforeAll
    static void loadClient() throws Exception {
        Launcher.start(Dist.CLIENT);
    }

    @Test
    void uxStateServesAConsumersValuesEventsStatesKeysAndFocus() {
        // observe reports the current 1 at once, bind takes slider's 5, and slider.set(7) reaches
        // volume, giving 1, 5, 7.
        Binding<Integer> volume = Binding.of(1);
        List<Integer> seen = new ArrayList<>();
        volume.observe(seen::add);
        Binding<Integer> slider = Binding.of(5);
        volume.bind(slider);
        slider.set(7);
        assertEquals(7, volume.get());
        assertEquals(List.of(1, 5, 7), seen);

        EventBus bus = new EventBus();
        List<Object> events = new ArrayList<>();
        EventBus.Subscription sub = bus.on(CharSequence.class, events::add);
        bus.emit("saved");
        assertTrue(sub.cancel());
        bus.emit("ignored");
        assertEquals(List.of("saved"), events);

        StateMachine<String, String> door = new StateMachine<>("closed");
        List<String> entered = new ArrayList<>();
        // Only closed → opened is defined, so a second "open" from opened is refused and the enter
        // handler has run once.
        door.transition("closed", "open", "opened").onEnter("opened", entered::add);
        assertTrue(door.fire("open"));
        assertFalse(door.fire("open"));
        assertEquals("opened", door.current());
        assertEquals(List.of("opened"), entered);

        KeyboardShortcut.clearAll();
        List<String> pressed = new ArrayList<>();
        KeyboardShortcut.bind(KeyboardShortcut.MOD_CTRL, KeyboardShortcut.fromGlfwKey("s"),
                press -> pressed.add(press.binding.toString()));
        // 0x10 is Caps Lock, which must not block Ctrl+S.
        assertTrue(KeyboardShortcut.handle(83, PRESS, KeyboardShortcut.MOD_CTRL | 0x10));
        assertFalse(KeyboardShortcut.handle(83, PRESS, KeyboardShortcut.MOD_NONE));
        assertEquals(List.of("Ctrl+S"), pressed);

        List<String> log = new ArrayList<>();
        FocusManager focus = new FocusManager();
        // Registering the first field focuses it, so name+ is logged before any key. Tab then
        // moves to email, and Enter goes to email.
        focus.register(new Field("name", log)).register(new Field("email", log));
        assertTrue(focus.handleKey(TAB, 0, PRESS, 0));
        assertTrue(focus.handleKey(ENTER, 0, PRESS, 0));
        assertEquals(List.of("name+", "name-", "email+", "email:257"), log);
    }

    @Test
    void bindingAppliesNestedSetsAfterTheRoundAndSurvivesAFailingListener() {
        TestLog.capture();
        Binding<Integer> value = Binding.of(0);
        List<Integer> seen = new ArrayList<>();
        List<Integer> once = new ArrayList<>();
        // This sets 2 during the round for 1. The nested set runs only after every listener has
        // seen 1, so seen gets 1 and then 2, and observeOnce only 1.
        value.observeSilent(v -> {
            if (v == 1) value.set(2);
        });
        value.observeSilent(v -> {
            throw new IllegalStateException("listener broke");
        });
        value.observeSilent(seen::add);
        value.observeOnce(once::add);
        value.set(1);
        assertEquals(2, value.get());
        assertEquals(List.of(1, 2), seen);
        assertEquals(List.of(1), once);
        // The throwing listener is logged, and the listeners after it still run.
        assertTrue(TestLog.text().contains("Slib Binding listener failed"));

        value.setSilent(3);
        assertEquals(List.of(1, 2), seen);

        Binding<Integer> peer = Binding.of(3);
        // unbind returns true and severs both directions: peer's 9 does not reach value, and
        // value's 4 does not reach peer.
        value.bind(peer);
        assertTrue(value.unbind(peer));
        peer.set(9);
        value.set(4);
        assertEquals(9, peer.get());
        assertEquals(List.of(1, 2, 4), seen);
    }

    @Test
    void eventBusRunsTheClassChainThenEachInterfaceOnceAndOutlivesAFailingHandler() {
        TestLog.capture();
        EventBus bus = new EventBus();
        List<String> order = new ArrayList<>();
        // Handlers are registered out of order. Dispatch follows Saved's class chain, Saved, Base,
        // Object, then its interfaces.
        bus.on(Marker.class, e -> order.add("Marker"));
        bus.on(Object.class, e -> order.add("Object"));
        bus.on(Base.class, e -> {
            throw new IllegalStateException("handler broke");
        });
        bus.on(Saved.class, e -> order.add("Saved"));
        bus.emit(new Saved());
        assertEquals(List.of("Saved", "Object", "Marker"), order);
        // Base's handler throws. The failure is logged under its class name, and Object and Marker
        // still run.
        assertTrue(TestLog.text().contains("Slib EventBus handler failed for " + Base.class.getName()));
    }

    @Test
    void stateMachineQueuesEventsFromHandlersAndKeepsItsStateWhenExitFails() {
        StateMachine<String, String> job = new StateMachine<>("idle");
        List<String> log = new ArrayList<>();
        // The loading handler fires "done" mid-transition. The event is queued until the handler
        // returns, so "loading entered" is logged before "ready".
        job.transition("idle", "start", "loading")
                .transition("loading", "done", "ready")
                .transition("ready", "stop", "idle")
                .onEnter("loading", s -> {
                    job.fire("done");
                    log.add("loading entered");
                })
                .onEnter("ready", log::add)
                .onEnter("idle", s -> {
                    throw new IllegalStateException("enter broke");
                });
        assertTrue(job.fire("start"));
        assertEquals(List.of("loading entered", "ready"), log);
        assertFalse(job.fire("unknown"));

        // A throwing exit handler propagates out of fire, and the state stays ready.
        job.onExit("ready", s -> {
            throw new IllegalStateException("exit broke");
        });
        assertThrows(IllegalStateException.class, () -> job.fire("stop"));
        assertEquals("ready", job.current());
        // The next fire no longer throws, so this second onExit for ready replaces the throwing
        // one. It logs "ready" on leaving.
        job.onExit("ready", log::add);
        // The enter handler's failure is swallowed: the state has already changed.
        assertTrue(job.fire("stop"));
        assertEquals("idle", job.current());

        // This goes back through loading to ready. reset then runs ready's exit and idle's new
        // enter handler, logging "ready" and "idle".
        job.fire("start");
        job.onEnter("idle", log::add);
        job.reset();
        assertEquals("idle", job.current());
        assertEquals(List.of("loading entered", "ready", "ready", "loading entered", "ready", "ready", "idle"), log);
    }

    @Test
    void shortcutsFireOnPressOnlyAndARebindReplacesTheHandler() {
        KeyboardShortcut.clearAll();
        List<String> log = new ArrayList<>();
        int ctrlShift = KeyboardShortcut.MOD_CTRL | KeyboardShortcut.MOD_SHIFT;
        // The second bind of Ctrl+Shift+Z replaces the first handler. Repeat and release actions
        // do not fire and return false.
        KeyboardShortcut.Binding undo = KeyboardShortcut.bind(ctrlShift, 'Z', p -> log.add("first"));
        KeyboardShortcut.bind(ctrlShift, 'Z', p -> log.add("second"));
        assertFalse(KeyboardShortcut.handle('Z', KeyboardShortcut.ACTION_REPEAT, ctrlShift));
        assertFalse(KeyboardShortcut.handle('Z', KeyboardShortcut.ACTION_RELEASE, ctrlShift));
        assertTrue(KeyboardShortcut.handle('Z', PRESS, ctrlShift));
        assertEquals(List.of("second"), log);
        assertEquals("Ctrl+Shift+Z", undo.toString());

        // undo, returned by the first bind, still removes the combination now held by the second
        // handler. A second unbind finds nothing.
        assertTrue(KeyboardShortcut.unbind(undo));
        assertFalse(KeyboardShortcut.unbind(undo));
        assertFalse(KeyboardShortcut.handle('Z', PRESS, ctrlShift));
    }

    @Test
    void focusChainWrapsOrStopsAndMovesOnWhenTheActiveOneLeaves() {
        List<String> log = new ArrayList<>();
        Field a = new Field("a", log);
        Field b = new Field("b", log);
        Field c = new Field("c", log);
        FocusManager focus = new FocusManager();
        // Registering a twice keeps one entry: the chain is a, b, c, with a focused.
        focus.register(a).register(b).register(c).register(a);
        assertEquals(3, focus.size());
        // Modifier 1 is Shift, so Shift+Tab from a wraps back to c.
        assertTrue(focus.handleKey(TAB, 0, PRESS, 1));
        assertSame(c, focus.active());
        assertFalse(focus.handleKey(TAB, 0, KeyboardShortcut.ACTION_RELEASE, 0));

        // Removing the focused c moves focus back to b.
        assertTrue(focus.unregister(c));
        assertSame(b, focus.active());
        // Without wrap-around, Tab from b, now last, is not handled.
        focus.setWrapAround(false);
        assertFalse(focus.handleKey(TAB, 0, PRESS, 0));
        assertTrue(focus.focusById("a"));
        // Removing the unfocused b leaves a focused and logs nothing.
        assertTrue(focus.unregister(b));
        assertSame(a, focus.active());

        // With nothing focused, Enter is unhandled, and next() focuses the first entry again.
        focus.blur();
        assertNull(focus.active());
        assertFalse(focus.handleKey(ENTER, 0, PRESS, 0));
        assertTrue(focus.next());
        assertEquals(List.of("a+", "a-", "c+", "c-", "b+", "b-", "a+", "a-", "a+"), log);
    }
}
