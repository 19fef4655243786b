/*
 * An immutable screen rectangle used to carve up layouts: every operation returns a new SafeArea
 * and leaves this one unchanged. The constructor clamps width and height to 0, so they are never
 * negative, while x and y may take any value. Where a size is requested it is clamped to fit this
 * area, and negative margins, widths or gaps are treated as 0.
 */
package en.antinimus.slib.api.ui;

public final class SafeArea {
    /**
     * intersect returns this shared instance when given null.
     */
    public static final SafeArea EMPTY = new SafeArea(0, 0, 0, 0);

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public SafeArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public static SafeArea of(int x, int y, int w, int h) {
        return new SafeArea(x, y, w, h);
    }

    public static SafeArea centered(int viewportW, int viewportH, int w, int h) {
        // The result can be negative when the requested size exceeds the viewport; for example, a
        // viewport of 100 with w=120 gives cx=-10.
        int cx = (viewportW - w) / 2;
        int cy = (viewportH - h) / 2;
        return new SafeArea(cx, cy, w, h);
    }

    public int right() { return x + width; }
    public int bottom() { return y + height; }
    public int centerX() { return x + width / 2; }
    public int centerY() { return y + height / 2; }

    public boolean isEmpty() {
        return width == 0 || height == 0;
    }

    /**
     * The argument order is top, bottom, left, right. Oversized margins leave a zero-size area.
     * For example, a 100x40 area with inset(5) moves by 5,5 and becomes 90x30.
     */
    public SafeArea inset(int top, int bottom, int left, int right) {
        int nx = x + Math.max(0, left);
        int ny = y + Math.max(0, top);
        int nw = width - Math.max(0, left) - Math.max(0, right);
        int nh = height - Math.max(0, top) - Math.max(0, bottom);
        if (nw < 0) nw = 0;
        if (nh < 0) nh = 0;
        return new SafeArea(nx, ny, nw, nh);
    }

    public SafeArea inset(int margin) {
        return inset(margin, margin, margin, margin);
    }

    public SafeArea insetBy(int top, int bottom) {
        return inset(top, bottom, 0, 0);
    }

    /**
     * Disjoint areas give a zero-size area placed at the larger x and y.
     */
    public SafeArea intersect(SafeArea other) {
        if (other == null) return EMPTY;
        int nx = Math.max(x, other.x);
        int ny = Math.max(y, other.y);
        int nr = Math.min(right(), other.right());
        int nb = Math.min(bottom(), other.bottom());
        int nw = Math.max(0, nr - nx);
        int nh = Math.max(0, nb - ny);
        return new SafeArea(nx, ny, nw, nh);
    }

    /**
     * The test is half-open: the left and top edges count as inside, but right() and bottom() do
     * not.
     */
    public boolean contains(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }

    public SafeArea splitTop(int elementHeight, int gap) {
        int h = Math.min(Math.max(0, elementHeight), height);
        return new SafeArea(x, y, width, h);
    }

    /**
     * The rest starts below the top slice plus the gap. For example, height 50, element 20, gap 4
     * gives a rest at y + 24 with height 26.
     */
    public SafeArea splitTopReturnRest(int elementHeight, int gap) {
        int h = Math.min(Math.max(0, elementHeight), height);
        int g = Math.max(0, gap);
        int remainderY = y + h + g;
        int remainderH = Math.max(0, height - h - g);
        return new SafeArea(x, remainderY, width, remainderH);
    }

    public SafeArea[] splitTopPair(int elementHeight, int gap) {
        SafeArea top = splitTop(elementHeight, gap);
        return new SafeArea[] { top, splitTopReturnRest(elementHeight, gap) };
    }

    /**
     * Gaps sit only between columns, and any rounding remainder goes to the last column. For
     * example, width 101, 3 columns, gap 5 gives usable 91 and columns of 30, 30 and 31. Zero or
     * negative columns give an empty array, and too little width gives zero-width columns.
     */
    public SafeArea[] splitHorizontal(int columns, int gap) {
        if (columns <= 0) return new SafeArea[0];
        int g = Math.max(0, gap);
        int totalGap = g * Math.max(0, columns - 1);
        int usable = Math.max(0, width - totalGap);
        int colW = usable / columns;
        int leftover = usable - colW * columns;
        SafeArea[] result = new SafeArea[columns];
        int cx = x;
        for (int i = 0; i < columns; i++) {
            int w = colW + (i == columns - 1 ? leftover : 0);
            result[i] = new SafeArea(cx, y, w, height);
            cx += w + g;
        }
        return result;
    }

    /**
     * Widths are clamped to 0..this.width. right keeps the right edge, left keeps the left edge,
     * and mid centers with integer division.
     */
    public SafeArea right(int width) {
        int w = Math.min(Math.max(0, width), this.width);
        return new SafeArea(right() - w, y, w, height);
    }

    public SafeArea left(int width) {
        int w = Math.min(Math.max(0, width), this.width);
        return new SafeArea(x, y, w, height);
    }

    public SafeArea mid(int width) {
        int w = Math.min(Math.max(0, width), this.width);
        int cx = x + (this.width - w) / 2;
        return new SafeArea(cx, y, w, height);
    }

    public int anchorX(int elementWidth) {
        // An element as wide as the area or wider is pinned to the left edge instead of centered;
        // anchorY does the same at the top.
        if (elementWidth >= width) return x;
        return x + (width - elementWidth) / 2;
    }

    public int anchorY(int elementHeight) {
        if (elementHeight >= height) return y;
        return y + (height - elementHeight) / 2;
    }

    public int anchorBottom(int elementHeight, int margin) {
        // Delegates to Layout.bottomAnchor with this area's bottom edge.
        return Layout.bottomAnchor(bottom(), margin, elementHeight);
    }

    public int anchorBottom(int elementHeight) {
        return anchorBottom(elementHeight, 0);
    }

    public SafeArea bottomStrip(int stripHeight) {
        // The strip is clamped to the area's height, so bottomStrip never starts above y.
        int h = Math.min(Math.max(0, stripHeight), height);
        return new SafeArea(x, bottom() - h, width, h);
    }

    public SafeArea topStrip(int stripHeight) {
        int h = Math.min(Math.max(0, stripHeight), height);
        return new SafeArea(x, y, width, h);
    }
}
