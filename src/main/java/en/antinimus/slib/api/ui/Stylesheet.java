package en.antinimus.slib.api.ui;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * CSS-like stylesheet for {@link Style} — a set of selector → declaration
 * rules that flesh out a {@link Style} without hand-coding builder calls
 * everywhere. Selectors match by tag (widget type), id, or classes.
 *
 * <p>Usage:</p>
 * <pre>{@code
 * Stylesheet sheet = Stylesheet.defaults()
 *     .rule(new Rule(Selector.tag("button"))
 *         .set("cornerRadius", 6)
 *         .set("animationMs", 200L));
 * Style btnStyle = sheet.resolve("button", new String[]{"primary"}, Style.GOLD);
 * }</pre>
 *
 * <p>Matching rules are applied in registration order, so a later rule
 * overrides an earlier one. Properties not set in any matching rule fall
 * through to the fallback style. The Stylesheet is NOT applied
 * automatically — call {@link #resolve} explicitly per widget.</p>
 *
 * <p>Properties supported (mirror {@link Style} fields):<br>
 * {@code bgColor, surfaceColor, accentColor, accentTextColor, textColor,
 * mutedTextColor, borderColor, hoverBorderColor, cornerRadius,
 * surfaceRadius, borderWidth, animationMs, easing, hoverLift, trackHeight,
 * thumbDiameter, togglePillRatio}.</p>
 */
public final class Stylesheet {

    /** A single selector. */
    public static final class Selector {
        /** Lowercase widget tag, or {@code null} for "any". */
        public final String tag;
        /** Element id (without '#'), or {@code null} for "any". */
        public final String id;
        /** Class names — all must match (intersection). */
        public final String[] classes;

        public Selector(String tag, String id, String... classes) {
            // Lowercasing makes "Button" and "button" the same key. Matching ignores case anyway.
            this.tag = tag == null ? null : tag.toLowerCase(Locale.ROOT);
            this.id  = id;
            // No classes means any widget classes match.
            this.classes = classes == null ? new String[0] : classes;
        }

        public static Selector tag(String tag) { return new Selector(tag, null); }
        public static Selector id(String id)   { return new Selector(null, id); }
        public static Selector clazz(String... classes) { return new Selector(null, null, classes); }

        /** True if every non-null selector field matches the widget info. */
        public boolean matches(String widgetTag, String widgetId, String[] widgetClasses) {
            // When a tag is set, a null widget tag never matches. The id comparison below is
            // case-sensitive.
            if (tag != null && !tag.equalsIgnoreCase(widgetTag)) return false;
            if (id  != null && !id.equals(widgetId)) return false;
            if (classes.length > 0) {
                // Required classes cannot match a widget with no class array. Extra widget classes
                // are allowed.
                if (widgetClasses == null) return false;
                // Each required class must be present in the widget's set.
                for (String c : classes) {
                    boolean found = false;
                    for (String wc : widgetClasses) if (c.equals(wc)) { found = true; break; }
                    if (!found) return false;
                }
            }
            return true;
        }

        @Override public String toString() {
            // This string is the rule key: the tag, then each class in the given order, then #id.
            // Classes "a","b" and "b","a" give different keys and so two separate rules.
            StringBuilder sb = new StringBuilder();
            if (tag != null) sb.append(tag);
            for (String c : classes) sb.append('.').append(c);
            if (id != null) sb.append('#').append(id);
            return sb.toString();
        }
    }

    /** A rule pairs a {@link Selector} with a sparse declaration map. The
     *  builder API is fluent. Values are typed by Style field (Integer for
     *  colours/dims, any Number for animationMs, Easing for easing). */
    public static final class Rule {
        public final Selector selector;
        public final Map<String, Object> declarations;

        public Rule(Selector selector) {
            this.selector = selector;
            // Setting a key twice keeps the last value, and applyRule walks keys in first-set
            // order.
            this.declarations = new LinkedHashMap<>();
        }

        /**
         * Any key and value are stored. Ones that applyRule doesn't recognise or type-match have
         * no effect.
         */
        public Rule set(String key, Object value) { declarations.put(key, value); return this; }

        // Convenience typed setters — int + long + Easing.
        public Rule bgColor(int v)         { return set("bgColor", v); }
        public Rule surfaceColor(int v)    { return set("surfaceColor", v); }
        public Rule accentColor(int v)     { return set("accentColor", v); }
        public Rule accentTextColor(int v) { return set("accentTextColor", v); }
        public Rule textColor(int v)       { return set("textColor", v); }
        public Rule mutedTextColor(int v)  { return set("mutedTextColor", v); }
        public Rule borderColor(int v)     { return set("borderColor", v); }
        public Rule hoverBorderColor(int v){ return set("hoverBorderColor", v); }
        public Rule cornerRadius(int v)    { return set("cornerRadius", v); }
        public Rule surfaceRadius(int v)   { return set("surfaceRadius", v); }
        public Rule borderWidth(int v)     { return set("borderWidth", v); }
        public Rule animationMs(long v)    { return set("animationMs", v); }
        public Rule easing(Easing v)       { return set("easing", v); }
        public Rule hoverLift(int v)       { return set("hoverLift", v); }
        public Rule trackHeight(int v)     { return set("trackHeight", v); }
        public Rule thumbDiameter(int v)   { return set("thumbDiameter", v); }
        public Rule togglePillRatio(int v) { return set("togglePillRatio", v); }
    }

    /**
     * Rules are keyed by the selector's toString. Re-adding a selector replaces its rule but keeps
     * its original position, because LinkedHashMap keeps first-insertion order, so the new rule
     * does not move to the end.
     */
    private final Map<String, Rule> rules;

    public Stylesheet() { this.rules = new LinkedHashMap<>(); }

    /** Add a rule, replacing any rule with the same selector. Returns {@code this} for chaining. */
    public Stylesheet rule(Rule r) { if (r != null) rules.put(r.selector.toString(), r); return this; }

    /** Adds an empty rule for the given selector. */
    public Stylesheet rule(Selector sel) { return rule(new Rule(sel)); }

    /**
     * Resolve a Style for a widget by matching against all registered rules.
     * Matched rules are applied in registration order. Properties not
     * touched by any matching rule are inherited from {@code base}.
     */
    public Style resolve(String widgetTag, String widgetId, String[] widgetClasses, Style base) {
        // A null base falls back to GOLD. Starting from toBuilder fixes the base's hover colour,
        // so a rule that sets only borderColor does not move hover.
        Style.Builder b = (base == null ? Style.GOLD : base).toBuilder();
        for (Rule r : rules.values()) {
            // There is no specificity. Every match applies in map order, so a tag rule registered
            // after an id rule overrides it.
            if (r.selector.matches(widgetTag, widgetId, widgetClasses)) applyRule(b, r);
        }
        // Builder floors apply to rule values too, so a cornerRadius of -3 becomes 0.
        return b.build();
    }

    /** Resolver without an id. */
    public Style resolve(String widgetTag, String[] widgetClasses, Style base) {
        return resolve(widgetTag, null, widgetClasses, base);
    }

    /** Tag-only resolver, no classes. */
    public Style resolve(String widgetTag, Style base) {
        return resolve(widgetTag, null, null, base);
    }

    public int ruleCount() { return rules.size(); }
    public void clear()    { rules.clear(); }

    // ── Internal: apply one rule onto a Style.Builder ─────────────────────

    private static void applyRule(Style.Builder b, Rule r) {
        for (Map.Entry<String, Object> e : r.declarations.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
                // Only Integer is accepted here; a Long such as 6L is skipped without error.
                // animationMs alone takes any Number.
                case "bgColor":          if (v instanceof Integer) b.bgColor((Integer) v); break;
                case "surfaceColor":     if (v instanceof Integer) b.surfaceColor((Integer) v); break;
                case "accentColor":      if (v instanceof Integer) b.accentColor((Integer) v); break;
                case "accentTextColor":  if (v instanceof Integer) b.accentTextColor((Integer) v); break;
                case "textColor":        if (v instanceof Integer) b.textColor((Integer) v); break;
                case "mutedTextColor":   if (v instanceof Integer) b.mutedTextColor((Integer) v); break;
                case "borderColor":      if (v instanceof Integer) b.borderColor((Integer) v); break;
                case "hoverBorderColor": if (v instanceof Integer) b.hoverBorderColor((Integer) v); break;
                case "cornerRadius":     if (v instanceof Integer) b.cornerRadius((Integer) v); break;
                case "surfaceRadius":    if (v instanceof Integer) b.surfaceRadius((Integer) v); break;
                case "borderWidth":      if (v instanceof Integer) b.borderWidth((Integer) v); break;
                case "animationMs":      if (v instanceof Number) b.animationMs(((Number) v).longValue()); break;
                case "easing":           if (v instanceof Easing) b.easing((Easing) v); break;
                case "hoverLift":        if (v instanceof Integer) b.hoverLift((Integer) v); break;
                case "trackHeight":      if (v instanceof Integer) b.trackHeight((Integer) v); break;
                case "thumbDiameter":    if (v instanceof Integer) b.thumbDiameter((Integer) v); break;
                case "togglePillRatio":  if (v instanceof Integer) b.togglePillRatio((Integer) v); break;
                // Unknown keys are ignored.
                default: break;
            }
        }
    }

    /** A pre-loaded Stylesheet with sensible defaults for default widget tags. */
    public static Stylesheet defaults() {
        Stylesheet s = new Stylesheet();
        // The primary rule repeats GOLD's accent colours, so it has no effect on GOLD itself. The
        // slider and toggle values equal the builder defaults.
        s.rule(new Rule(Selector.tag("button")).cornerRadius(8).animationMs(150));
        s.rule(new Rule(Selector.tag("slider")).trackHeight(6).thumbDiameter(16));
        s.rule(new Rule(Selector.tag("toggle")).togglePillRatio(22));
        s.rule(new Rule(Selector.clazz("primary"))
                .accentColor(0xFFE4B95B).accentTextColor(0xFF1A1815));
        s.rule(new Rule(Selector.clazz("danger"))
                .accentColor(0xFFB8443A).accentTextColor(0xFFFFFFFF));
        s.rule(new Rule(Selector.clazz("success"))
                .accentColor(0xFF8FCB7B).accentTextColor(0xFF1A1815));
        return s;
    }
}
