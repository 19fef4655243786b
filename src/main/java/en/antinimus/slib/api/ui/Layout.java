package en.antinimus.slib.api.ui;

/**
 * Pure layout math and screen-space allocation utilities.
 *
 * <p>All methods are stateless and side-effect free, and use no client or graphics classes.
 *
 * <h2>Golden section</h2>
 * {@code PHI = 1.618033988749895} is the golden ratio. The inverse {@code PHI_INV = 1 / PHI}
 * is the proportion panel widths are taken from the viewport width.
 *
 * <h2>Integer modular scale</h2>
 * Spacing steps come from a 4-px base unit modular scale, exposed via {@link #modular(int)}
 * for ad-hoc steps and via {@link #BASE_UNIT} / {@link #DEFAULT_MIN_GAP}.
 *
 * <h2>Dynamic gutter</h2>
 * The {@link #distributeGutter(int, int, int)} helper computes how much extra space exists so
 * callers can spread sections.
 */
public final class Layout {

    /** Golden ratio. */
    public static final double PHI = 1.618033988749895;

    /** 1 / PHI — the "multiply by this" proportion for golden-section panels. */
    public static final double PHI_INV = 0.6180339887498949;

    /** Base unit (px) for the integer modular scale. */
    public static final int BASE_UNIT = 4;

    /** Default minimum inter-element gap (px), modular step 1. */
    public static final int DEFAULT_MIN_GAP = BASE_UNIT;

    private Layout() {}

    /**
     * Modular-scale step: {@code BASE_UNIT * n}. {@code n<=0} clamps to 0.
     *
     * <p>modular(1)=4, modular(2)=8, modular(4)=16, modular(6)=24, modular(12)=48.
     */
    public static int modular(int n) {
        if (n <= 0) return 0;
        return BASE_UNIT * n;
    }

    /**
     * Golden-section panel width. {@code PHI_INV * viewportWidth}, rounded and clamped to
     * {@code [minWidth, maxWidth]}. Non-positive viewport widths return the lower bound.
     *
     * <p>Order of {@code minWidth}/{@code maxWidth} arguments is interchangeable; the bounds are
     * sorted internally and never negative.
     */
    public static int goldenWidth(int viewportWidth, int minWidth, int maxWidth) {
        // Example: viewport 800 gives round(494.43) = 494 before clamping. Bounds 600 and 300 in
        // either order clamp to [300, 600].
        int min = Math.max(0, Math.min(minWidth, maxWidth));
        int max = Math.max(0, Math.max(minWidth, maxWidth));
        if (viewportWidth <= 0) return min;
        int w = (int) Math.round(viewportWidth * PHI_INV);
        if (w < min) return min;
        if (w > max) return max;
        return w;
    }

    /**
     * Golden-ratio height for a panel of width {@code w}: {@code w / PHI}, rounded.
     */
    public static int goldenHeight(int width) {
        // Example: width 300 gives round(185.41) = 185.
        return (int) Math.round(width / PHI);
    }

    /**
     * Y offset of an element that should sit {@code margin} pixels above {@code panelBottom}:
     * {@code panelBottom - margin - elementHeight}. Without a positive element height it is
     * {@code panelBottom - max(0, margin)}.
     */
    public static int bottomAnchor(int panelBottom, int margin, int elementHeight) {
        if (elementHeight <= 0) return panelBottom - Math.max(0, margin);
        return panelBottom - margin - elementHeight;
    }

    /**
     * X offset that horizontally centres an element of {@code elementWidth} inside the container
     * starting at {@code containerX} with width {@code containerWidth}. Elements at least as wide
     * as the container start at {@code containerX}.
     */
    public static int centerX(int containerX, int containerWidth, int elementWidth) {
        if (elementWidth >= containerWidth) return containerX;
        // Odd leftover space goes to the right: container 10 and element 3 start at containerX +
        // 3.
        return containerX + (containerWidth - elementWidth) / 2;
    }

    /** Vertical analogue of {@link #centerX(int, int, int)}. */
    public static int centerY(int containerY, int containerHeight, int elementHeight) {
        if (elementHeight >= containerHeight) return containerY;
        return containerY + (containerHeight - elementHeight) / 2;
    }

    // ==================================================================
    //  Dynamic gutter — vertical stack allocation
    // ==================================================================

    /**
     * Describes one stacked section: minimum height plus optional top and bottom padding.
     */
    public static final class Section {
        public final int minHeight;
        public final int paddingTop;
        public final int paddingBottom;

        public Section(final int minHeight) {
            this(minHeight, 0, 0);
        }

        public Section(final int minHeight, final int paddingTop, final int paddingBottom) {
            // Negative inputs clamp to 0, so each part of totalHeight is non-negative.
            this.minHeight = Math.max(0, minHeight);
            this.paddingTop = Math.max(0, paddingTop);
            this.paddingBottom = Math.max(0, paddingBottom);
        }

        public int totalHeight() {
            return minHeight + paddingTop + paddingBottom;
        }
    }

    /**
     * Result of a vertical stack allocation.
     *
     * <ul>
     *   <li>{@link #yOffsets} -- top edge of each section, relative to the container origin.
     *   <li>{@link #heights} -- the height allocated to each section (= min height; gutter is in
     *       {@link #finalGap}).
     *   <li>{@link #finalGap} -- the actual inter-section gap (may be smaller than requested).
     *   <li>{@link #totalUsed} -- {@code sumHeights + (n-1) * finalGap}.
     * </ul>
     */
    public static final class StackResult {
        public final int[] yOffsets;
        public final int[] heights;
        public final int finalGap;
        public final int totalUsed;

        StackResult(final int[] yOffsets, final int[] heights, final int finalGap, final int totalUsed) {
            this.yOffsets = yOffsets;
            this.heights = heights;
            this.finalGap = finalGap;
            this.totalUsed = totalUsed;
        }

        public int endY(final int sectionIndex) {
            // Out-of-range indices return 0, which cannot be told apart from a section ending at
            // 0.
            if (sectionIndex < 0 || sectionIndex >= yOffsets.length) return 0;
            return yOffsets[sectionIndex] + heights[sectionIndex];
        }
    }

    /**
     * Allocates {@code sections} top-to-bottom inside {@code availableHeight}. If the stack fits
     * with the requested {@code gap} the gap is preserved. If it does NOT fit the gap is shrunk
     * uniformly across the (n-1) inter-section slots down to a floor of 0.
     * Use {@link #distributeGutter(int, int, int)} when you WANT to spread free space instead.
     *
     * <p>{@code gap < 0} means "use {@link #minGapFor(int[])}".
     *
     * <p>{@code topReserve}/{@code bottomReserve} subtract from {@code availableHeight} up front
     * (header/footer slots).
     *
     * <p>Edge cases:
     * <ul>
     *   <li>Empty {@code sections} -> empty result with {@code totalUsed=0}.
     *   <li>{@code availableHeight} less than sum of heights -> heights kept, gap clamped to 0,
     *       {@code yOffsets} cascade from the top.
     *   <li>Single section -> no gap is applied.
     * </ul>
     */
    public static StackResult stack(final Section[] sections,
                                    final int gap,
                                    final int availableHeight,
                                    final int topReserve,
                                    final int bottomReserve) {
        if (sections == null || sections.length == 0) {
            // The reported gap is the requested one clamped at 0, even when gap < 0 asks for
            // minGapFor.
            return new StackResult(new int[0], new int[0], Math.max(0, gap), 0);
        }
        final int n = sections.length;
        final int[] heights = new int[n];
        final int[] yOffsets = new int[n];
        for (int i = 0; i < n; i++) {
            final Section s = sections[i];
            // A null section counts as height 0 but still takes a slot and its gap.
            heights[i] = s == null ? 0 : Math.max(0, s.totalHeight());
        }
        int actualGap = gap < 0 ? minGapFor(heights) : Math.max(0, gap);

        // Only bottomReserve is clamped at 0 here. The cursor later starts at max(0, topReserve).
        final int contentAvail = Math.max(0, availableHeight - topReserve - Math.max(0, bottomReserve));
        int totalContent = 0;
        for (int h : heights) totalContent += h;
        final int totalGaps = (n - 1) * actualGap;
        final int used = totalContent + totalGaps;

        // Shrink the gap if we'd otherwise overflow. Never shrink below 0.
        int finalGap = actualGap;
        if (used > contentAvail && n > 1) {
            // Each of (n-1) gaps shrinks by the same delta.
            final int over = used - contentAvail;
            // Ceiling division spreads the overflow over the n - 1 gaps. Example: gap 8, n = 3,
            // over = 5 gives shrink = (5 + 1) / 2 = 3, so the gap becomes 5 and the stack fits. If
            // shrink exceeds the gap, the gap stops at 0 and totalUsed can still exceed the
            // available height.
            final int shrink = (over + (n - 2)) / (n - 1);
            finalGap = Math.max(0, actualGap - shrink);
        }

        // Offsets start below the top reserve. Sections keep their full heights even when the
        // stack overflows.
        int y = Math.max(0, topReserve);
        for (int i = 0; i < n; i++) {
            yOffsets[i] = y;
            y += heights[i];
            if (i < n - 1) y += finalGap;
        }
        // totalUsed counts sections and gaps only, not topReserve.
        return new StackResult(yOffsets, heights, finalGap, totalContent + (n - 1) * finalGap);
    }

    /**
     * Convenience — no bottom reserve.
     */
    public static StackResult stack(final Section[] sections,
                                    final int gap,
                                    final int availableHeight,
                                    final int topReserve) {
        return stack(sections, gap, availableHeight, topReserve, 0);
    }

    // ==================================================================
    //  HorizontalStack — left-to-right packing within a row
    // ==================================================================

    /** Justify mode for {@link #horizontalStack}. */
    public enum HJustify {
        START, CENTER, END, DISTRIBUTE
    }

    /**
     * Result of {@link #horizontalStack}.
     *
     * @see #xOffsets absolute x offsets of each slot
     * @see #finalGap resulting gap (DISTRIBUTE may change it)
     */
    public static final class HStackResult {
        public final int[] xOffsets;
        public final int finalGap;

        HStackResult(final int[] xOffsets, final int finalGap) {
            this.xOffsets = xOffsets;
            this.finalGap = finalGap;
        }
    }

    /**
     * Allocates items of the given {@code elementWidths} left-to-right inside the row starting
     * at {@code startX} and {@code availableWidth} wide. The row is justified via the
     * {@code justify} mode; a {@code null} mode packs like {@link HJustify#START}.
     *
     * <ul>
     *   <li>{@link HJustify#START} -- pack at the left edge with the requested gap.
     *   <li>{@link HJustify#CENTER} -- group as a unit and shift the whole row to the centre,
     *       gap preserved.
     *   <li>{@link HJustify#END} -- group right-aligned, gap preserved.
     *   <li>{@link HJustify#DISTRIBUTE} -- fit exactly between the edges; widen the gap
     *       between items so their outer edges align with {@code startX} and
     *       {@code startX+availableWidth}.
     * </ul>
     *
     * <p>Widths are non-negative; 0-width slots contribute 0 to total but still advance the
     * cursor by the gap.
     */
    public static HStackResult horizontalStack(final int startX,
                                               final int availableWidth,
                                               final int[] elementWidths,
                                               final int gap,
                                               final HJustify justify) {
        if (elementWidths == null || elementWidths.length == 0) {
            return new HStackResult(new int[0], 0);
        }
        final int n = elementWidths.length;
        // Negative gaps and negative widths count as 0 in the totals.
        int totalGaps = Math.max(0, (n - 1)) * Math.max(0, gap);
        int totalContent = 0;
        for (int w : elementWidths) totalContent += Math.max(0, w);
        int used = totalContent + totalGaps;
        int actualGap = Math.max(0, gap);

        int start = startX;
        int leftover = 0;
        if (justify == HJustify.CENTER) {
            // Content wider than the row starts at startX rather than left of it. The floor in the
            // halving puts odd leftover space on the right.
            start = startX + Math.max(0, (availableWidth - used) / 2);
        } else if (justify == HJustify.END) {
            start = startX + Math.max(0, availableWidth - used);
        } else if (justify == HJustify.DISTRIBUTE && n > 1) {
            // Example: widths 10, 10, 10 in 35 px from startX 0 give extra 5, gap 2, leftover 1,
            // and offsets 0, 13, 25, with the last edge at 35. Content wider than the row gets a
            // gap of 0.
            int extraSpace = Math.max(0, availableWidth - totalContent);
            actualGap = extraSpace / (n - 1);
            leftover = extraSpace - actualGap * (n - 1);
        }

        final int[] xOffsets = new int[n];
        int cx = start;
        for (int i = 0; i < n; i++) {
            xOffsets[i] = cx;
            final int w = Math.max(0, elementWidths[i]);
            final int gapAfter = i < n - 1
                    ? actualGap + (i < leftover ? 1 : 0) // DISTRIBUTE remainder spread left-to-right
                    : 0;
            cx += w + gapAfter;
        }
        // finalGap is the base gap. Under DISTRIBUTE, the first leftover gaps are 1 px wider.
        return new HStackResult(xOffsets, actualGap);
    }

    /**
     * Distributes leftover vertical space between sections evenly. Returns the gap (px) to insert
     * between every pair of sections. When the stack already fills {@code availableHeight}, the
     * method returns 0 (no gutter to allocate). Used in conjunction with {@link #stack}: compute
     * the natural allocation with the default gap, then call this with the resulting
     * {@code totalUsed} to obtain the wider distributed gap.
     *
     * <p>Returns {@code max(0, (availableHeight - totalUsed) / (sectionCount - 1))} for
     * {@code sectionCount > 1}, else 0.
     */
    public static int distributeGutter(final int usedHeight, final int availableHeight, final int sectionCount) {
        if (sectionCount <= 1) return 0;
        final int spare = availableHeight - usedHeight;
        if (spare <= 0) return 0;
        // Example: 11 px free over 3 sections gives 5 px gaps, and the remaining 1 px stays
        // unused.
        return spare / (sectionCount - 1);
    }

    /**
     * Returns the modular-scale default gap for the supplied sections — currently
     * {@code max(DEFAULT_MIN_GAP, min(heights) * 0.25)} but lifted into a method so callers
     * don't need to reimplement it.
     */
    public static int minGapFor(final int[] sectionHeights) {
        if (sectionHeights == null || sectionHeights.length == 0) return 0;
        int minH = Integer.MAX_VALUE;
        for (int h : sectionHeights) if (h < minH) minH = h;
        if (minH == Integer.MAX_VALUE) return 0;
        // Example: heights 20 and 40 give round(5) = 5. A smallest height of 8 gives round(2) = 2,
        // which is raised to the 4 px floor.
        return Math.max(DEFAULT_MIN_GAP, (int) Math.round(minH * 0.25));
    }

    // ==================================================================
    //  Clamping helpers
    // ==================================================================

    /** Clamps {@code value} into {@code [min,max]}. Sorts bounds defensively. */
    public static int clamp(final int value, final int min, final int max) {
        int lo = min;
        int hi = max;
        // Swapped bounds are allowed: clamp(5, 10, 0) returns 5.
        if (lo > hi) {
            final int t = lo;
            lo = hi;
            hi = t;
        }
        if (value < lo) return lo;
        if (value > hi) return hi;
        return value;
    }

    /**
     * Returns a panel-height between {@code minHeight} and {@code maxHeight} that fits
     * {@code intrinsicContentHeight} plus {@code topReserve}/{@code bottomReserve}. {@link #clamp}
     * guards the [minHeight..maxHeight] range.
     */
    public static int adaptivePanelHeight(final int intrinsicContentHeight,
                                          final int topReserve,
                                          final int bottomReserve,
                                          final int minHeight,
                                          final int maxHeight) {
        // The reserves are added as given, with no clamping at 0, and the bounds may come in
        // either order.
        final int needed = intrinsicContentHeight + topReserve + bottomReserve;
        return clamp(needed, minHeight, maxHeight);
    }
}
