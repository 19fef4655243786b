/*
 * Holds one value of type T and pushes changes to listeners, one-shot listeners and bridged
 * bindings. set drives a loop around fire: while fire runs, the firing flag diverts nested set and
 * setSilent calls into the pending slot, and the loop applies that value and fires again until no
 * new value arrives. bind links two instances with a pair of silent listeners, and each side
 * records that pair in its bridges list so unbind and clearListeners can remove both listeners
 * later. All fields are per instance, and none of the code guards against calls from several
 * threads.
 */
package en.antinimus.slib.api.ux;

import en.antinimus.slib.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Observable value cell with two-way bind, loop-safe re-entrancy handling, one-shot listeners, and silent
 * assignment. Listener failures are logged and do not break the notify loop.
 *
 * <p>Notification dispatch is copy-on-fire to avoid mutation during iteration.
 */
public final class Binding<T> {

    private T value;
    private final List<Consumer<T>> listeners = new ArrayList<>();
    private final List<Consumer<T>> oneShotListeners = new ArrayList<>();
    private final List<Bridge<T>> bridges = new ArrayList<>();
    private boolean firing;
    private boolean dirty;
    /**
     * Latest value requested while firing; hasPending tells a queued null apart from no request at
     * all.
     */
    private T pending;
    private boolean hasPending;

    public Binding(T initial) {
        this.value = initial;
    }

    public static <T> Binding<T> of(T initial) {
        return new Binding<>(initial);
    }

    public T get() {
        return value;
    }

    /**
     * Set and notify. Re-entrant {@code set} calls from inside a listener schedule the most recent pending value;
     * the outer dispatch re-runs until it converges on it.
     */
    public void set(T newValue) {
        if (firing) {
            // A nested set that matches the current value with nothing queued is dropped, so in a
            // two-way bind the echo back to the source ends here.
            if (Objects.equals(value, newValue) && !hasPending) return;
            // If a different value is already queued, a new value overwrites it, so the last one
            // wins. If it matches the current value, the later equality check skips the re-fire,
            // which cancels the queued change.
            if (hasPending && Objects.equals(pending, newValue)) return;
            pending = newValue;
            hasPending = true;
            return;
        }
        if (Objects.equals(value, newValue)) return;
        value = newValue;
        // Example: value A, set(B) fires B; a listener calls set(C), which is queued; after fire,
        // value becomes C and dirty forces a second pass that fires C. The loop stops on a pass
        // with no queued value that differs.
        do {
            dirty = false;
            fire(value);
            if (hasPending) {
                T next = pending;
                hasPending = false;
                pending = null;
                if (!Objects.equals(value, next)) {
                    value = next;
                    dirty = true;
                }
            }
        } while (dirty);
    }

    /** Assign without notifying listeners; while a notify is in progress the value is queued as pending. */
    public void setSilent(T newValue) {
        if (firing) {
            // During a notify the value is not assigned here; the set loop applies it after fire
            // returns and then fires it like any other queued value.
            pending = newValue;
            hasPending = true;
            return;
        }
        value = newValue;
        hasPending = false;
        pending = null;
        dirty = false;
    }

    public Binding<T> observe(Consumer<T> listener) {
        if (listener != null) {
            try {
                // The listener gets the current value at once; if that call throws, the listener
                // is not registered.
                listener.accept(value);
            } catch (Throwable t) {
                Entry.logger().warn("Slib Binding observer failed during initial notification", t);
                return this;
            }
            listeners.add(listener);
        }
        return this;
    }

    /** Register a listener that is invoked once on the next notify cycle, then removed. */
    public Binding<T> observeOnce(Consumer<T> listener) {
        if (listener != null) {
            // Not fired now; fire takes it on the next notify cycle only.
            oneShotListeners.add(listener);
        }
        return this;
    }

    /** Register a listener without firing initial value or triggering a notify cycle. */
    public Binding<T> observeSilent(Consumer<T> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    /** Two-way bind. Subsequent sets on either side propagate without re-firing the source. */
    public Binding<T> bind(Binding<T> other) {
        // Self-binding and a second bridge to the same binding are ignored.
        if (other == null || other == this) return this;
        for (Bridge<T> b : bridges) {
            if (b.other == other) return this;
        }
        // toThis listens on other and pushes into this; toOther listens on this and pushes into
        // other. Both are silent so registration itself fires nothing.
        Consumer<T> toThis = v -> set(v);
        Consumer<T> toOther = v -> other.set(v);
        other.observeSilent(toThis);
        this.observeSilent(toOther);
        bridges.add(new Bridge<>(other, toThis, toOther));
        // The reverse bridge stores the same two listeners with the roles swapped, so unbind works
        // from either side.
        other.bridges.add(new Bridge<>(this, toOther, toThis));
        if (!Objects.equals(value, other.value)) {
            set(other.value);
        }
        return this;
    }

    public boolean unbind(Binding<T> other) {
        if (other == null) return false;
        boolean removed = false;
        // Walks backwards so removing by index does not skip entries.
        for (int i = bridges.size() - 1; i >= 0; i--) {
            Bridge<T> b = bridges.get(i);
            if (b.other == other) {
                this.removeListener(b.toOther);
                other.removeListener(b.toThis);
                bridges.remove(i);
                removed = true;
            }
        }
        for (int i = other.bridges.size() - 1; i >= 0; i--) {
            Bridge<T> b = other.bridges.get(i);
            if (b.other == this) other.bridges.remove(i);
        }
        return removed;
    }

    public boolean removeListener(Consumer<T> listener) {
        return listeners.remove(listener) || oneShotListeners.remove(listener);
    }

    public void clearListeners() {
        // Iterates a copy because unbind removes entries from bridges.
        for (Bridge<T> b : new ArrayList<>(bridges)) {
            this.unbind(b.other);
        }
        listeners.clear();
        oneShotListeners.clear();
        bridges.clear();
    }

    private void fire(T emit) {
        firing = true;
        try {
            // Copies let listeners subscribe or unsubscribe during dispatch without changing this
            // pass. One-shots are cleared before they run, so a one-shot that registers itself
            // again runs on the next cycle.
            List<Consumer<T>> snapshot = new ArrayList<>(listeners);
            List<Consumer<T>> once = new ArrayList<>(oneShotListeners);
            oneShotListeners.clear();
            for (int i = 0; i < snapshot.size(); i++) {
                Consumer<T> listener = snapshot.get(i);
                if (listener == null) continue;
                try {
                    listener.accept(emit);
                } catch (Throwable t) {
                    Entry.logger().warn("Slib Binding listener failed", t);
                }
            }
            for (int i = 0; i < once.size(); i++) {
                Consumer<T> listener = once.get(i);
                if (listener == null) continue;
                try {
                    listener.accept(emit);
                } catch (Throwable t) {
                    Entry.logger().warn("Slib Binding one-shot listener failed", t);
                }
            }
        } finally {
            // Reset in finally, so a failure here cannot leave later set calls stuck in queue
            // mode.
            firing = false;
        }
    }

    public boolean isFiring() {
        return firing;
    }

    private static final class Bridge<T> {
        final Binding<T> other;
        final Consumer<T> toThis;
        final Consumer<T> toOther;

        Bridge(Binding<T> other, Consumer<T> toThis, Consumer<T> toOther) {
            this.other = other;
            this.toThis = toThis;
            this.toOther = toOther;
        }
    }
}
