package en.antinimus.slib.sbs;

/**
 * Captured record of a single SBS-contained subsystem crash.
 *
 * <p>Built by the {@link Failover} when a fault is caught and recorded in
 * the {@link IsolationRegistry}. Carries enough metadata to display a useful
 * summary, while the chained {@link #throwable()} is preserved for full-stack
 * inspection.</p>
 *
 * <p>Plain immutable value class so it is safe to read from any thread.</p>
 */
public final class CrashReport {

    private final String module;
    private final Throwable throwable;
    private final long gameTime;
    private final long wallClockMillis;
    private final String levelId;
    private final String threadName;

    public CrashReport(String module, Throwable throwable, long gameTime, long wallClockMillis,
                       String levelId, String threadName) {
        // Null module becomes "unknown" and a null level id becomes empty. A null thread name
        // takes the constructing thread's name. Those getters never return null; only the
        // throwable may.
        this.module = module == null ? "unknown" : module;
        this.throwable = throwable;
        this.gameTime = gameTime;
        this.wallClockMillis = wallClockMillis;
        this.levelId = levelId == null ? "" : levelId;
        this.threadName = threadName == null ? Thread.currentThread().getName() : threadName;
    }

    /** Registry id of the subsystem that crashed (e.g. {@code slib.sync}). */
    public String module() { return this.module; }

    /** The throwable that caused the crash. May be {@code null}. */
    public Throwable throwable() { return this.throwable; }

    /** Game-time (in ticks) when the crash was caught. Used by the registry
     * isolation window. */
    public long gameTime() { return this.gameTime; }

    /** Wall-clock time of capture (millis since epoch) for diagnostics. */
    public long wallClockMillis() { return this.wallClockMillis; }

    /** Level id of the world the crash occurred in, if known. Empty for
     * pre-world crashes. */
    public String levelId() { return this.levelId; }

    /** Name of the thread the crash was caught on. */
    public String threadName() { return this.threadName; }

    /** Short human-friendly description suitable for log + UI lines. */
    public String shortDescription() {
        Throwable t = this.throwable;
        if (t == null) return this.module + ": null throwable";
        String type = t.getClass().getSimpleName();
        String msg = t.getMessage();
        // For example, "slib.sync: IllegalStateException - bad state". A null or empty message
        // drops the dash part.
        return this.module + ": " + type + (msg == null || msg.isEmpty() ? "" : " - " + msg);
    }

    /** Compact stack preview (top N frames) for log + UI rendering. */
    public String stackHead(int frames) {
        if (this.throwable == null || this.throwable.getStackTrace() == null) return "";
        // Zero or negative frames give an empty string. Asking for more frames than the trace
        // holds is capped at its length.
        int n = Math.min(frames, this.throwable.getStackTrace().length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each line follows the JVM stack-trace form: a tab, "at ", the frame, then a newline.
            sb.append("\tat ").append(this.throwable.getStackTrace()[i]).append('\n');
        }
        return sb.toString();
    }
}
