/*
 * Interpolates a double from a start value to an end value over a duration, shaped by an Easing
 * curve, and passes each new value to an optional handler. Configuration is immutable, and the
 * builder-style methods return fresh instances. Elapsed time and the finished flag are the only
 * mutable state; tick advances them and value reads them. A caller builds with of, attaches
 * handlers, then calls tick with frame deltas until it returns true.
 */
package en.antinimus.slib.api.ui;

import java.util.function.Consumer;

public final class Animation {

    private final double from;
    private final double to;
    private final long durationMs;
    private final Easing easing;

    private long elapsedMs;
    private boolean finished;

    private final Consumer<Double> onUpdate;
    private final Runnable onComplete;

    private Animation(double from, double to, long durationMs, Easing easing,
                      Consumer<Double> onUpdate, Runnable onComplete) {
        this.from = from;
        this.to = to;
        // Clamped to at least 1 so the division in tick and value never divides by zero; a
        // duration of 0 finishes on the first tick.
        this.durationMs = Math.max(1L, durationMs);
        this.easing = easing == null ? Easing.LINEAR : easing;
        this.onUpdate = onUpdate;
        this.onComplete = onComplete;
        this.elapsedMs = 0L;
        this.finished = false;
    }

    public static Animation of(double from, double to, long durationMs, Easing ease) {
        return new Animation(from, to, durationMs, ease, null, null);
    }

    public static Animation of(double from, double to, long durationMs) {
        return new Animation(from, to, durationMs, Easing.EASE_OUT, null, null);
    }

    /**
     * Returns a copy rather than mutating this one, so progress restarts at zero and not finished;
     * attach handlers before ticking.
     */
    public Animation onUpdate(Consumer<Double> handler) {
        return new Animation(from, to, durationMs, easing, handler, onComplete);
    }

    public Animation onComplete(Runnable handler) {
        return new Animation(from, to, durationMs, easing, onUpdate, handler);
    }

    public Animation withEasing(Easing newEasing) {
        return new Animation(from, to, durationMs, newEasing, onUpdate, onComplete);
    }

    /**
     * Advances time and applies the easing curve. Fires {@code onUpdate}
     * once per tick; fires {@code onComplete} exactly once when finishing.
     *
     * @return {@code true} if the animation is finished
     */
    public boolean tick(long deltaMs) {
        if (finished) return true;
        elapsedMs += deltaMs;
        // Example: from 0 to 10 over 200 ms, linear, tick(50) gives t 0.25 and value 2.5. Once
        // elapsed reaches 200, the exact end value is emitted and onComplete runs, and the guard
        // above stops it running again.
        if (elapsedMs >= durationMs) {
            finished = true;
            if (onUpdate != null) onUpdate.accept(to);
            if (onComplete != null) onComplete.run();
            return true;
        }
        double t = (double) elapsedMs / durationMs;
        double eased = easing.apply(t);
        double value = from + (to - from) * eased;
        if (onUpdate != null) onUpdate.accept(value);
        return false;
    }

    public double value() {
        if (finished) return to;
        double t = (double) elapsedMs / durationMs;
        double eased = easing.apply(t);
        return from + (to - from) * eased;
    }

    public boolean isFinished() { return finished; }

    /**
     * Marks finished without calling either handler; value then reports the end value.
     */
    public void cancel() { this.finished = true; }

    public void reset() {
        this.elapsedMs = 0L;
        this.finished = false;
    }

    public double from() { return from; }
    public double to() { return to; }
    public long durationMs() { return durationMs; }
    public Easing easing() { return easing; }
}
