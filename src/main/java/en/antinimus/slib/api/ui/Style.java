/*
 * Holds an immutable set of widget colours, sizes, timing and easing, all fixed when build is
 * called. A Builder carries defaults and lower-bound clamps. The private constructor copies its
 * fields and resolves two cases: a hover border of -1 falls back to the border colour, and a null
 * easing becomes LINEAR. toBuilder copies every field back into a fresh Builder, which is how each
 * withX method derives a new Style and leaves the original untouched.
 */
package en.antinimus.slib.api.ui;

/**
 * Visual configuration for SLib widgets.
 *
 * <p>{@link Style} is <em>immutable</em> and constructed via a builder. Every
 * colour is in {@code 0xAARRGGBB} ARGB format.
 *
 * <p>Two presets ship with the library:
 * <ul>
 *   <li>{@link #GOLD} — warm gold/dark theme</li>
 *   <li>{@link #MODERN} — neutral dark theme with a warm accent</li>
 * </ul>
 */
public final class Style {

    /** Hard-coded gold preset. */
    public static final Style GOLD = builder()
            .bgColor(0xF01A1815)
            .surfaceColor(0xFF2A2520)
            .accentColor(0xFFE4B95B)
            .accentTextColor(0xFF1A1815)
            .textColor(0xFFE8E6E0)
            .mutedTextColor(0xFFA09A8E)
            .borderColor(0xAAE4B95B)
            .hoverBorderColor(0xAAE4B95B)
            .cornerRadius(10)
            .surfaceRadius(12)
            .borderWidth(1)
            .animationMs(180)
            .hoverLift(2)
            .easing(Easing.EASE_OUT)
            .build();

    /** Neutral dark preset with a warm accent. */
    public static final Style MODERN = builder()
            .bgColor(0xE6111111)
            .surfaceColor(0xFF1C1A1A)
            .accentColor(0xFFE5A39B)
            .accentTextColor(0xFF1A1717)
            .textColor(0xFFE8E2DC)
            .mutedTextColor(0xFF9A8E84)
            .borderColor(0x33E5A39B)
            .hoverBorderColor(0x55E5A39B)
            .cornerRadius(14)
            .surfaceRadius(16)
            .borderWidth(1)
            .animationMs(200)
            .hoverLift(2)
            .easing(Easing.EASE_OUT_CUBIC)
            .build();

    // ── Fields ──────────────────────────────────────────────────────────────

    private final int bgColor;
    private final int surfaceColor;
    private final int accentColor;
    private final int accentTextColor;
    private final int textColor;
    private final int mutedTextColor;
    private final int borderColor;
    /**
     * After construction this holds a real colour rather than the -1 marker, unless borderColor
     * itself is -1.
     */
    private final int hoverBorderColor;
    private final int cornerRadius;
    private final int surfaceRadius;
    private final int borderWidth;
    private final long animationMs;
    private final int hoverLift;
    private final Easing easing;
    /**
     * Neither preset sets trackHeight, thumbDiameter or togglePillRatio, so both presets get 6, 16
     * and 22 from the Builder defaults.
     */
    private final int trackHeight;
    private final int thumbDiameter;
    private final int togglePillRatio;

    private Style(Builder b) {
        this.bgColor = b.bgColor;
        this.surfaceColor = b.surfaceColor;
        this.accentColor = b.accentColor;
        this.accentTextColor = b.accentTextColor;
        this.textColor = b.textColor;
        this.mutedTextColor = b.mutedTextColor;
        this.borderColor = b.borderColor;
        // -1 is the "unset" marker: the hover border then follows the border colour.
        this.hoverBorderColor = b.hoverBorderColor != -1 ? b.hoverBorderColor : b.borderColor;
        this.cornerRadius = b.cornerRadius;
        this.surfaceRadius = b.surfaceRadius;
        this.borderWidth = b.borderWidth;
        this.animationMs = b.animationMs;
        this.hoverLift = b.hoverLift;
        // Guarantees easing() never returns null.
        this.easing = b.easing == null ? Easing.LINEAR : b.easing;
        this.trackHeight = b.trackHeight;
        this.thumbDiameter = b.thumbDiameter;
        this.togglePillRatio = b.togglePillRatio;
    }

    /**
     * Starts from the Builder defaults, not from either preset.
     */
    public static Builder builder() { return new Builder(); }
    public Builder toBuilder() {
        // Copies the resolved hover colour, not the -1 marker, so on the returned Builder a later
        // borderColor call no longer moves the hover border; withBorderColor handles that case
        // itself.
        Builder b = new Builder();
        b.bgColor = bgColor; b.surfaceColor = surfaceColor;
        b.accentColor = accentColor; b.accentTextColor = accentTextColor;
        b.textColor = textColor; b.mutedTextColor = mutedTextColor;
        b.borderColor = borderColor; b.hoverBorderColor = hoverBorderColor;
        b.cornerRadius = cornerRadius; b.surfaceRadius = surfaceRadius;
        b.borderWidth = borderWidth; b.animationMs = animationMs;
        b.hoverLift = hoverLift; b.easing = easing;
        b.trackHeight = trackHeight; b.thumbDiameter = thumbDiameter;
        b.togglePillRatio = togglePillRatio;
        return b;
    }

    // ── Accessors ───────────────────────────────────────────────────────────

    public int bgColor()           { return bgColor; }
    public int surfaceColor()      { return surfaceColor; }
    public int accentColor()       { return accentColor; }
    public int accentTextColor()   { return accentTextColor; }
    public int textColor()         { return textColor; }
    public int mutedTextColor()    { return mutedTextColor; }
    public int borderColor()       { return borderColor; }
    public int hoverBorderColor()  { return hoverBorderColor; }
    public int cornerRadius()      { return cornerRadius; }
    public int surfaceRadius()     { return surfaceRadius; }
    public int borderWidth()       { return borderWidth; }
    public long animationMs()      { return animationMs; }
    public int hoverLift()         { return hoverLift; }
    public Easing easing()         { return easing; }
    public int trackHeight()       { return trackHeight; }
    public int thumbDiameter()     { return thumbDiameter; }
    public int togglePillRatio()   { return togglePillRatio; }

    // ── Mutators ────────────────────────────────────────────────────────────
    // Convenience: every "withX" returns a new Style derived from this one.

    public Style withBgColor(int v)          { Builder b = toBuilder(); b.bgColor = v; return b.build(); }
    public Style withAccentColor(int v)      { Builder b = toBuilder(); b.accentColor = v; return b.build(); }
    public Style withTextColor(int v)        { Builder b = toBuilder(); b.textColor = v; return b.build(); }
    public Style withMutedTextColor(int v)   { Builder b = toBuilder(); b.mutedTextColor = v; return b.build(); }
    /**
     * The hover border follows only if it equalled the old border: on GOLD both are 0xAAE4B95B, so
     * both take the new value, while on MODERN the hover 0x55E5A39B differs from the border
     * 0x33E5A39B and stays.
     */
    public Style withBorderColor(int v)      { Builder b = toBuilder(); boolean hoverTracked = hoverBorderColor == borderColor; b.borderColor = v; if (hoverTracked) b.hoverBorderColor = v; return b.build(); }
    /**
     * Passing -1 here restores tracking, because build then copies the border colour again.
     */
    public Style withHoverBorderColor(int v) { Builder b = toBuilder(); b.hoverBorderColor = v; return b.build(); }
    public Style withCornerRadius(int v)     { Builder b = toBuilder(); b.cornerRadius = v; return b.build(); }
    public Style withSurfaceRadius(int v)    { Builder b = toBuilder(); b.surfaceRadius = v; return b.build(); }
    public Style withBorderWidth(int v)      { Builder b = toBuilder(); b.borderWidth = v; return b.build(); }
    public Style withAnimationMs(long v)     { Builder b = toBuilder(); b.animationMs = v; return b.build(); }
    /**
     * A null easing becomes LINEAR, matching the Builder setter.
     */
    public Style withEasing(Easing v)        { Builder b = toBuilder(); b.easing = v == null ? Easing.LINEAR : v; return b.build(); }
    public Style withTrackHeight(int v)      { Builder b = toBuilder(); b.trackHeight = v; return b.build(); }
    public Style withThumbDiameter(int v)    { Builder b = toBuilder(); b.thumbDiameter = v; return b.build(); }
    public Style withHoverLift(int v)        { Builder b = toBuilder(); b.hoverLift = v; return b.build(); }

    // ── Builder ─────────────────────────────────────────────────────────────

    public static final class Builder {
        /**
         * These defaults match the GOLD preset except surfaceRadius (14 here, 12 in GOLD) and the
         * hover marker, which resolves to the same border colour, so builder().build() differs
         * from GOLD only in surfaceRadius.
         */
        private int bgColor          = 0xF01A1815;
        private int surfaceColor     = 0xFF2A2520;
        private int accentColor      = 0xFFE4B95B;
        private int accentTextColor  = 0xFF1A1815;
        private int textColor        = 0xFFE8E6E0;
        private int mutedTextColor   = 0xFFA09A8E;
        private int borderColor      = 0xAAE4B95B;
        /**
         * -1 marks the hover border as unset; the Style constructor swaps in borderColor.
         */
        private int hoverBorderColor = -1;
        private int cornerRadius     = 10;
        private int surfaceRadius    = 14;
        private int borderWidth      = 1;
        private long animationMs     = 180;
        private int hoverLift        = 2;
        private Easing easing        = Easing.EASE_OUT;
        private int trackHeight      = 6;
        private int thumbDiameter    = 16;
        private int togglePillRatio  = 22;

        /**
         * Colour setters store any int unchecked, read as 0xAARRGGBB; every setter returns the
         * same Builder for chaining.
         */
        public Builder bgColor(int v)          { this.bgColor = v; return this; }
        public Builder surfaceColor(int v)     { this.surfaceColor = v; return this; }
        public Builder accentColor(int v)      { this.accentColor = v; return this; }
        public Builder accentTextColor(int v)  { this.accentTextColor = v; return this; }
        public Builder textColor(int v)        { this.textColor = v; return this; }
        public Builder mutedTextColor(int v)   { this.mutedTextColor = v; return this; }
        public Builder borderColor(int v)      { this.borderColor = v; return this; }
        public Builder hoverBorderColor(int v) { this.hoverBorderColor = v; return this; }
        /**
         * Radii, border width, animation time and hover lift are floored at 0, so cornerRadius(-3)
         * stores 0.
         */
        public Builder cornerRadius(int v)     { this.cornerRadius = Math.max(0, v); return this; }
        public Builder surfaceRadius(int v)    { this.surfaceRadius = Math.max(0, v); return this; }
        public Builder borderWidth(int v)      { this.borderWidth = Math.max(0, v); return this; }
        public Builder animationMs(long v)     { this.animationMs = Math.max(0, v); return this; }
        public Builder hoverLift(int v)        { this.hoverLift = Math.max(0, v); return this; }
        public Builder easing(Easing v)        { this.easing = v == null ? Easing.LINEAR : v; return this; }
        /**
         * The remaining sizes have larger floors: trackHeight at 1, thumbDiameter at 4 and
         * togglePillRatio at 8, so thumbDiameter(2) stores 4.
         */
        public Builder trackHeight(int v)      { this.trackHeight = Math.max(1, v); return this; }
        public Builder thumbDiameter(int v)    { this.thumbDiameter = Math.max(4, v); return this; }
        public Builder togglePillRatio(int v)  { this.togglePillRatio = Math.max(8, v); return this; }

        /**
         * Each call makes a new Style from the current fields, so one Builder can be changed and
         * built again without affecting Styles already built.
         */
        public Style build() { return new Style(this); }
    }
}
