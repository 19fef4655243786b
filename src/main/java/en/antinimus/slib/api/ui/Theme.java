/*
 * Holds the shared palette and size constants for the UI package, plus a few helpers that turn
 * viewport or value inputs into a panel size or a colour. Colours are packed ARGB ints with alpha
 * in the top byte, the same layout Toggle's withAlpha and blend work on. Many entries alias the
 * base colours, so changing GOLD or TEXT changes every role that refers to them. Width and height
 * are worked out by Layout from this package, with the min and max bounds defined here passed in
 * or applied.
 */
package en.antinimus.slib.api.ui;

public final class Theme {

    private Theme() {}

    /**
     * GOLD_SOFT has GOLD's colour channels with alpha 0x40, for translucent gold.
     */
    public static final int GOLD             = 0xFFE4B95B;
    public static final int GOLD_DARK        = 0xFF5C4A1E;
    public static final int GOLD_DIM         = 0xFF8E6F2B;
    public static final int GOLD_SOFT        = 0x40E4B95B;

    public static final int TEXT             = 0xFFE8E6E0;
    public static final int TEXT_MUTED       = 0xFFA09A8E;
    public static final int TEXT_DARK_ON_GOLD = 0xFF1A1815;

    public static final int PANEL_BG         = 0xF01A1815;
    public static final int PANEL_OUTLINE    = 0xAAE4B95B;

    /**
     * The primary button states are aliases of the gold shades, so they follow any change to GOLD,
     * GOLD_DIM or GOLD_DARK.
     */
    public static final int BUTTON_BASE              = GOLD_DIM;
    public static final int BUTTON_HOVER             = GOLD;
    public static final int BUTTON_PRESSED           = GOLD_DARK;
    public static final int BUTTON_OUTLINE           = 0xFFE4B95B;
    public static final int BUTTON_OUTLINE_HOVER     = 0xFFFFF1C8;
    public static final int BUTTON_TEXT              = 0xFFFFFFFF;
    public static final int BUTTON_SECONDARY_BASE    = 0xFF302A1F;
    public static final int BUTTON_SECONDARY_HOVER   = 0xFF4A3C28;
    public static final int BUTTON_SECONDARY_OUTLINE = 0xFFE4B95B;
    public static final int BUTTON_SECONDARY_TEXT    = 0xFFE4B95B;

    /**
     * TabBar reads TAB_BASE, TAB_ACTIVE_BG, the two text colours, TAB_OUTLINE, TAB_RADIUS,
     * TAB_HEIGHT and TAB_GAP. TabBar draws its outline only when TAB_OUTLINE is non-zero.
     */
    public static final int TAB_BASE            = 0xFF302A1F;
    public static final int TAB_HOVER           = 0xFF4A3C28;
    public static final int TAB_ACTIVE_BG       = 0xFFE4B95B;
    public static final int TAB_ACTIVE_TEXT     = TEXT_DARK_ON_GOLD;
    public static final int TAB_INACTIVE_TEXT   = GOLD;
    public static final int TAB_OUTLINE         = 0xCCE4B95B;
    /**
     * TAB_RADIUS is used as given for the fill, and the outline radius is TAB_RADIUS + 2 capped at
     * half the tab's shorter side.
     */
    public static final int TAB_RADIUS          = 10;
    public static final int TAB_HEIGHT          = 30;
    public static final int TAB_GAP             = 8;

    public static final int PROGRESS_TRACK         = 0x55302A1F;
    public static final int PROGRESS_TRACK_OUTLINE = 0xCCE4B95B;
    public static final int PROGRESS_FILL_HIGH     = 0xFF8FCB7B;
    public static final int PROGRESS_FILL_MID      = GOLD;
    public static final int PROGRESS_FILL_LOW      = 0xFFD46A4A;
    public static final int PROGRESS_FILL_CRITICAL = 0xFFB8443A;
    public static final int PROGRESS_VALUE_COLOR   = TEXT;
    public static final int PROGRESS_VALUE_MUTED   = TEXT_MUTED;
    public static final int PROGRESS_RADIUS        = 6;
    public static final int PROGRESS_HEIGHT        = 12;
    /**
     * progressFillColor uses these as exclusive upper bounds: a ratio equal to 0.3 is already past
     * LOW.
     */
    public static final double PROGRESS_LOW_THRESHOLD      = 0.3;
    public static final double PROGRESS_CRITICAL_THRESHOLD = 0.1;

    public static final int SECTION_HEADER_HEIGHT      = 22;
    public static final int SECTION_HEADER_BAR_WIDTH   = 4;
    public static final int SECTION_HEADER_BAR_GAP     = 10;
    public static final int SECTION_HEADER_GAP_BELOW   = 8;
    public static final int SECTION_TITLE_COLOR        = GOLD;
    public static final int SECTION_SUBTITLE_COLOR     = TEXT_MUTED;

    public static final int STAT_ROW_HEIGHT        = 18;
    public static final int STAT_ROW_LABEL_COLOR   = TEXT;
    public static final int STAT_ROW_VALUE_COLOR   = GOLD;
    public static final int STAT_ROW_LABEL_MUTED   = TEXT_MUTED;
    public static final int STAT_ROW_GAP           = 4;

    public static final int DIVIDER_COLOR      = 0x33E4B95B;
    public static final int DIVIDER_THICKNESS  = 1;
    public static final int DIVIDER_GAP_TOP    = 6;
    public static final int DIVIDER_GAP_BOTTOM = 6;

    public static final int RADIUS_PANEL        = 14;
    public static final int RADIUS_PANEL_OUTSET = 20;
    public static final int RADIUS_BUTTON       = 10;

    /**
     * Bounds passed to Layout when sizing panels, in GUI pixels.
     */
    public static final int PANEL_MIN_WIDTH  = 420;
    public static final int PANEL_MAX_WIDTH  = 720;
    public static final int PANEL_MIN_HEIGHT = 220;
    public static final int PANEL_MAX_HEIGHT = 480;
    public static final int PANEL_PADDING    = 28;
    public static final int PANEL_OUTSET     = 6;

    public static final int TITLE_HEIGHT      = 22;
    public static final int TITLE_GAP         = 8;
    public static final int BODY_LINE_HEIGHT  = 14;
    public static final int BODY_GAP          = 10;
    public static final int MODULE_LINE_HEIGHT = 13;
    public static final int DESC_LINE_HEIGHT   = 12;
    public static final int SECTION_GAP        = 18;
    public static final int DISCORD_LINE_HEIGHT = 12;
    public static final int DISCORD_BUTTON_GAP  = 18;

    public static final int BUTTON_WIDTH  = 240;
    public static final int BUTTON_HEIGHT = 38;

    public static final int BUTTON_BOTTOM_MARGIN = 24;

    /**
     * The result is the smaller of Layout's preferred width and the viewport minus PANEL_PADDING,
     * floored at zero. A 400-wide viewport caps the panel at 372, and a viewport under 28 gives 0.
     */
    public static int goldenPanelWidth(int viewportWidth) {
        int preferred = Layout.goldenWidth(viewportWidth, PANEL_MIN_WIDTH, PANEL_MAX_WIDTH);
        int available = Math.max(0, viewportWidth - PANEL_PADDING);
        return Math.min(preferred, available);
    }

    /**
     * The min and max come from PANEL_MIN_HEIGHT and PANEL_MAX_HEIGHT, so callers pass only
     * content height and reserved space.
     */
    public static int adaptivePanelHeight(int intrinsicContentHeight, int topReserve, int bottomReserve) {
        return Layout.adaptivePanelHeight(intrinsicContentHeight, topReserve, bottomReserve,
            PANEL_MIN_HEIGHT, PANEL_MAX_HEIGHT);
    }

    public static int progressFillColor(double ratio) {
        // NaN and infinities get the critical colour; positive infinity counts too, since the
        // non-finite check comes first.
        if (!Double.isFinite(ratio)) return PROGRESS_FILL_CRITICAL;
        if (ratio < PROGRESS_CRITICAL_THRESHOLD) return PROGRESS_FILL_CRITICAL;
        if (ratio < PROGRESS_LOW_THRESHOLD)      return PROGRESS_FILL_LOW;
        // Example picks: 0.05 is critical, 0.2 is low, 0.5 is mid (GOLD), and 0.7 or above,
        // including values over 1, is high.
        if (ratio < 0.7)                         return PROGRESS_FILL_MID;
        return PROGRESS_FILL_HIGH;
    }
}
