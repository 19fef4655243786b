/*
 * Tracks a scroll position along one axis for content larger than a rectangular viewport, draws
 * that content shifted and clipped, and draws a track-and-thumb scrollbar. Every path that changes
 * scrollOffset runs it through clamp, which keeps it in 0..maxScroll, where maxScroll is
 * contentSize minus the viewport's extent on the chosen axis. Input comes from the wheel, from
 * drags (beginDrag, then updateDrag, then endDrag) and from per-frame tickKinetic calls.
 * tickKinetic carries on the velocity left by the last drag update and decays it over time.
 * Drawing wraps the content in matching push and pop calls of the nested ScissorClipContext.
 */
package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.SafeArea;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Style;

import net.minecraft.client.gui.GuiGraphics;

public final class ScrollContainer {
   private final Direction direction;
   private final Style style;
   private final SafeArea viewport;
   private int contentSize;
   private int scrollOffset;
   private int dragStartMouse;
   private int dragStartOffset;
   private boolean dragging;
   /**
    * Scroll speed in pixels per 16 ms frame. updateDrag sets it, and tickKinetic uses it up. The
    * wheel, scrollBy and beginDrag set it to zero.
    */
   private float velocity;
   /**
    * Share of velocity kept per 16 ms frame. The setter keeps it in 0.01..0.99.
    */
   private float deceleration;

   public ScrollContainer(Direction direction, Style style, SafeArea viewport, int contentSize) {
      this.direction = direction == null ? ScrollContainer.Direction.VERTICAL : direction;
      this.style = style == null ? Style.GOLD : style;
      this.viewport = viewport;
      // contentSize is never below the viewport extent, so short content starts with maxScroll 0.
      // With a null viewport the extent is 0, so a negative size becomes 0.
      this.contentSize = Math.max(this.viewportDimension(), contentSize);
      this.deceleration = 0.85F;
   }

   public ScrollContainer contentSize(int size) {
      this.contentSize = Math.max(this.viewportDimension(), size);
      // Shrinking the content can leave the offset past the new maximum, so it is clamped again.
      // E.g. viewport 200 and offset 300, then size 400: max becomes 200 and the offset becomes
      // 200.
      this.scrollOffset = this.clamp(this.scrollOffset);
      return this;
   }

   public ScrollContainer deceleration(float value) {
      // The range 0.01..0.99 makes each decay step in tickKinetic shrink velocity without stopping
      // it in one frame.
      this.deceleration = Math.max(0.01F, Math.min(0.99F, value));
      return this;
   }

   public ScrollContainer scrollOffset(int offset) {
      this.scrollOffset = this.clamp(offset);
      return this;
   }

   public int scrollOffset() {
      return this.scrollOffset;
   }

   public int visibleSize() {
      return this.viewportDimension();
   }

   public int maxScroll() {
      return Math.max(0, this.contentSize - this.viewportDimension());
   }

   public float scrollProgress() {
      int max = this.maxScroll();
      // Share of the scroll range passed, from 0 to 1. It is 0 when nothing can scroll, which
      // avoids dividing by zero. E.g. offset 150 of max 300 gives 0.5.
      return max <= 0 ? 0.0F : (float)this.scrollOffset / max;
   }

   public SafeArea viewport() {
      return this.viewport;
   }

   public int contentSize() {
      return this.contentSize;
   }

   public int scrollBy(int pixels) {
      this.scrollOffset = this.clamp(this.scrollOffset + pixels);
      // Setting the offset directly cancels momentum, so tickKinetic does not drift on from the
      // new position.
      this.velocity = 0.0F;
      return this.scrollOffset;
   }

   /**
    * Maps a viewport coordinate to content space by adding the offset on the scroll axis only; the
    * toView methods subtract it again. E.g. vertical with offset 40: toContentY(100) is 140, and
    * toViewY(140) is 100.
    */
   public int toContentX(int mouseX) {
      return this.direction == ScrollContainer.Direction.HORIZONTAL ? mouseX + this.scrollOffset : mouseX;
   }

   public int toContentY(int mouseY) {
      return this.direction == ScrollContainer.Direction.VERTICAL ? mouseY + this.scrollOffset : mouseY;
   }

   public int toViewX(int contentX) {
      return this.direction == ScrollContainer.Direction.HORIZONTAL ? contentX - this.scrollOffset : contentX;
   }

   public int toViewY(int contentY) {
      return this.direction == ScrollContainer.Direction.VERTICAL ? contentY - this.scrollOffset : contentY;
   }

   public boolean contentContains(int mouseX, int mouseY) {
      return this.mouseOverViewport(mouseX, mouseY);
   }

   public void beginDrag(int mouse) {
      this.dragging = true;
      this.velocity = 0.0F;
      this.dragStartMouse = mouse;
      // The start mouse and offset are kept, so each update works from the total drag distance
      // rather than adding up per-event steps.
      this.dragStartOffset = this.scrollOffset;
   }

   public void updateDrag(int mouse) {
      if (this.dragging) {
         int previous = this.scrollOffset;
         // Moving the mouse to a smaller coordinate raises the offset, so the content follows the
         // pointer. E.g. start mouse 200, start offset 50, mouse now 170: delta 30, offset 80.
         int delta = this.dragStartMouse - mouse;
         this.scrollOffset = this.clamp(this.dragStartOffset + delta);
         // velocity becomes the real change since the last update, measured after clamping, so a
         // drag pinned at an edge leaves no momentum.
         this.velocity = this.scrollOffset - previous;
      }
   }

   public void endDrag(int mouse) {
      if (this.dragging) {
         int delta = this.dragStartMouse - mouse;
         // The final position is applied again. velocity keeps the value from the last updateDrag,
         // so tickKinetic can continue the fling.
         this.scrollOffset = this.clamp(this.dragStartOffset + delta);
      }

      this.dragging = false;
   }

   public void cancelDrag() {
      // Unlike endDrag, this does not recompute the offset, and it leaves velocity unchanged.
      this.dragging = false;
   }

   public void tickKinetic(long deltaMs) {
      if (!this.dragging && deltaMs > 0L) {
         // Speeds under half a pixel per frame would round to no movement, so they are set to
         // zero.
         if (Math.abs(this.velocity) < 0.5F) {
            this.velocity = 0.0F;
         } else {
            // velocity is measured per 16 ms frame
            float step = deltaMs / 16.0F;
            int previous = this.scrollOffset;
            // E.g. velocity 10 with a 32 ms tick gives step 2 and moves round(20) = 20 pixels.
            this.scrollOffset = this.clamp(this.scrollOffset + Math.round(this.velocity * step));
            // Momentum stops when clamping blocked the move at either end of the range.
            if (this.scrollOffset == previous && (this.scrollOffset == 0 || this.scrollOffset >= this.maxScroll())) {
               this.velocity = 0.0F;
            } else {
               float decel = this.deceleration > 0.0F ? this.deceleration : 0.85F;
               // The decay is raised to the power step, so the same time span gives the same total
               // decay however it is split into frames. E.g. 0.85 per 16 ms becomes about 0.72
               // over 32 ms.
               this.velocity *= (float)Math.pow(decel, step);
            }
         }
      }
   }

   public void scrollWheel(double wheelDelta) {
      // A positive delta moves toward the start and a negative one toward the end, 30 pixels per
      // unit. Fractions are rounded, e.g. 0.5 gives -15.
      int amount = (int)Math.round(-wheelDelta * 30.0D);
      this.scrollOffset = this.clamp(this.scrollOffset + amount);
      this.velocity = 0.0F;
   }

   public void beginScrollWheel(int mouseX, int mouseY) {
   }

   public boolean mouseOverViewport(int mouseX, int mouseY) {
      return this.viewport != null && this.viewport.contains(mouseX, mouseY);
   }

   public boolean handleScrollWheel(double wheelDelta, int mouseX, int mouseY) {
      // The wheel is used only when the pointer is over the viewport, the delta is non-zero and
      // there is room to scroll. The result says whether the offset actually moved, so it is false
      // when already at the limit.
      if (this.mouseOverViewport(mouseX, mouseY) && wheelDelta != 0.0D && this.maxScroll() > 0) {
         int previous = this.scrollOffset;
         this.scrollWheel(wheelDelta);
         return this.scrollOffset != previous;
      } else {
         return false;
      }
   }

   /**
    * Pair each call with endScrollContent. Both skip clipping when viewport is null, so pushes and
    * pops stay balanced. No scroll offset is applied here.
    */
   public void beginScrollContent(final GuiGraphics gfx) {
      if (this.viewport != null) {
         ScrollContainer.ScissorClipContext.push(gfx, this.viewport);
      }
   }

   public void beginScrollContent() {
      this.beginScrollContent(null);
   }

   public void endScrollContent(final GuiGraphics gfx) {
      if (this.viewport != null) {
         ScrollContainer.ScissorClipContext.pop(gfx);
      }

   }

   public void endScrollContent() {
      this.endScrollContent(null);
   }

   public void renderContent(Runnable content) {
      this.renderContent(null, content);
   }

   public void renderContent(final GuiGraphics gfx, Runnable content) {
      if (content != null) {
         // Records whether a clip was pushed, so the finally block pops exactly that one even if
         // content throws.
         boolean pushed = this.viewport != null;
         if (pushed) {
            ScrollContainer.ScissorClipContext.push(gfx, this.viewport);
         }

         if (gfx != null) {
            // Runs only with a non-null gfx and is matched by the call in the finally block, so
            // either both run or neither does.
            gfx.m_280168_().m_85836_();
         }

         try {
            if (gfx != null) {
               // The offset goes in negated on the scroll axis only, so content drawn at content
               // coordinates lands where the toView methods place it.
               if (this.direction == ScrollContainer.Direction.VERTICAL) {
                  gfx.m_280168_().m_85837_(0.0D, -this.scrollOffset, 0.0D);
               } else {
                  gfx.m_280168_().m_85837_(-this.scrollOffset, 0.0D, 0.0D);
               }
            }

            content.run();
         } finally {
            if (gfx != null) {
               gfx.m_280168_().m_85849_();
            }

            if (pushed) {
               ScrollContainer.ScissorClipContext.pop(gfx);
            }

         }

      }
   }

   public void drawScrollbar(GuiGraphics gfx) {
      if (gfx != null && this.viewport != null && this.maxScroll() > 0) {
         // The track is 4 px thick, set 2 px in from the viewport's far edge across the axis and 2
         // px from each end along it.
         int trackThickness = 4;
         int trackMargin = 2;
         int trackX;
         int trackY;
         int trackW;
         int trackH;
         if (this.direction == ScrollContainer.Direction.VERTICAL) {
            trackX = this.viewport.right() - trackThickness - trackMargin;
            trackY = this.viewport.y + trackMargin;
            trackW = trackThickness;
            trackH = Math.max(1, this.viewport.height - trackMargin * 2);
         } else {
            trackX = this.viewport.x + trackMargin;
            trackY = this.viewport.bottom() - trackThickness - trackMargin;
            trackW = Math.max(1, this.viewport.width - trackMargin * 2);
            trackH = trackThickness;
         }

         // The track uses the border color at alpha 51, with a corner radius of half the
         // thickness.
         Rounded.draw(gfx.m_280168_(), trackX, trackY, trackW, trackH, trackThickness / 2, withAlpha(this.style.borderColor(), 51));
         int thumbSize;
         if (this.direction == ScrollContainer.Direction.VERTICAL) {
            // Thumb length matches the visible share of the content: at least 20 px and no longer
            // than the track. E.g. track 196, viewport 200, content 800: 196*200/800 = 49.
            thumbSize = Math.max(20, trackH * this.viewportDimension() / Math.max(1, this.contentSize));
            thumbSize = Math.min(thumbSize, trackH);
            // The thumb moves along the track's free length, scaled by scrollProgress. E.g.
            // (196-49)*0.5 at half scroll puts it 73 px below trackY.
            int thumbPos = trackY + (int)((trackH - thumbSize) * this.scrollProgress());
            Rounded.draw(gfx.m_280168_(), trackX, thumbPos, trackW, thumbSize, Math.min(trackW, trackH) / 2, withAlpha(this.style.accentColor(), 153));
         } else {
            thumbSize = Math.max(20, trackW * this.viewportDimension() / Math.max(1, this.contentSize));
            thumbSize = Math.min(thumbSize, trackW);
            int thumbPos = trackX + (int)((trackW - thumbSize) * this.scrollProgress());
            Rounded.draw(gfx.m_280168_(), thumbPos, trackY, thumbSize, trackH, Math.min(trackW, trackH) / 2, withAlpha(this.style.accentColor(), 153));
         }

      }
   }

   public Style style() {
      return this.style;
   }

   public ScrollContainer.Direction direction() {
      return this.direction;
   }

   public boolean isDragging() {
      return this.dragging;
   }

   private int viewportDimension() {
      // Extent along the scroll axis, or 0 when there is no viewport.
      return this.direction == ScrollContainer.Direction.VERTICAL ? (this.viewport == null ? 0 : this.viewport.height) : (this.viewport == null ? 0 : this.viewport.width);
   }

   private int clamp(final int v) {
      int max = this.maxScroll();
      if (v < 0) {
         return 0;
      } else {
         return v > max ? max : v;
      }
   }

   private static int withAlpha(int argb, int alpha) {
      // Keeps the RGB bits and puts alpha in the top byte. E.g. alpha 51 sets the top byte to
      // 0x33.
      return argb & 0x00FFFFFF | (alpha & 0xFF) << 24;
   }

   public enum Direction {
      VERTICAL,
      HORIZONTAL;
   }

   /**
    * Passes rectangles to ScissorClip. push ignores a null area, but pop always passes the call
    * on, so pop only after a push that really happened.
    */
   public static final class ScissorClipContext {
      public static void push(SafeArea area) {
         push(null, area);
      }

      public static void push(final GuiGraphics gfx, final SafeArea area) {
         if (area != null) {
            ScissorClip.push(gfx, area.x, area.y, area.width, area.height);
         }

      }

      public static void pop() {
         pop(null);
      }

      public static void pop(final GuiGraphics gfx) {
         ScissorClip.pop(gfx);
      }
   }
}
