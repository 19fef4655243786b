/*
 * Keeps one shared queue of notifications, each with a title, an optional body and a level, and
 * draws the first few as cards that slide in at the top right of the screen. show adds entries and
 * drops the oldest beyond MAX_QUEUED. tick, called once per frame, starts the slide-in of the
 * leading entries that fit on screen, advances their timers, dismisses them when their time is up,
 * and removes entries whose slide-out has ended. renderAll stacks the entries that have visible
 * progress. Animation state lives in AnimationRunner under ids made per entry, so each removal
 * path frees them with disposeAnimations.
 */
package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class Toast {
   public static final long DEFAULT_DURATION_MS = 3000L;
   public static final int MAX_VISIBLE = 5;
   public static final int MAX_QUEUED = 24;
   /**
    * renderAll loops over this list while show and tick change it. A copy-on-write list gives each
    * loop a fixed view of its contents.
    */
   private static final CopyOnWriteArrayList<Toast.Entry> QUEUE = new CopyOnWriteArrayList<>();

   private Toast() {
   }

   public static Toast.Entry show(Toast.Level level, String title, String body) {
      return show(level, Component.m_237113_(title == null ? "" : title), body == null ? null : Component.m_237113_(body));
   }

   public static Toast.Entry show(Toast.Level level, Component title, Component body) {
      // Entries are dropped from the front until there is room, and each dropped entry frees its
      // animations. E.g. with 24 queued, the oldest goes before the 25th is added.
      while(QUEUE.size() >= MAX_QUEUED) {
         Toast.Entry oldest = QUEUE.isEmpty() ? null : QUEUE.remove(0);
         if (oldest == null) {
            break;
         }

         oldest.disposeAnimations();
      }

      // Every entry gets the 3000 ms default duration and the GOLD style; a null level becomes
      // INFO.
      Toast.Entry e = new Toast.Entry(level == null ? Toast.Level.INFO : level, title, body, DEFAULT_DURATION_MS, Style.GOLD);
      QUEUE.add(e);
      return e;
   }

   public static Toast.Entry success(String title, String body) {
      return show(Toast.Level.SUCCESS, title, body);
   }

   public static Toast.Entry info(String title, String body) {
      return show(Toast.Level.INFO, title, body);
   }

   public static Toast.Entry warning(String title, String body) {
      return show(Toast.Level.WARNING, title, body);
   }

   public static Toast.Entry error(String title, String body) {
      return show(Toast.Level.ERROR, title, body);
   }

   public static void clear() {
      for(Toast.Entry e : QUEUE) {
         e.disposeAnimations();
      }

      QUEUE.clear();
   }

   public static int size() {
      return QUEUE.size();
   }

   public static void tick(long deltaMs) {
      long step = Math.max(0L, deltaMs);
      // Loops over a copy, so entries can be removed from QUEUE during the loop.
      List<Toast.Entry> snapshot = new ArrayList<>(QUEUE);
      int visibleCapacity = visibleCapacity();
      int visibleSlots = 0;
      for(Toast.Entry e : snapshot) {
         if (e.shouldRemove()) {
            e.disposeAnimations();
            QUEUE.remove(e);
         } else {
            // Only the first visibleCapacity entries that pass the first removal check are
            // activated and aged; the rest wait without their timers running.
            boolean inVisibleSlot = visibleSlots < visibleCapacity;
            if (inVisibleSlot) {
               e.activate();
               ++visibleSlots;
            }

            // elapsedMs starts at -1 to mark an entry never ticked, and render skips drawing it.
            // The first tick sets every surviving entry to 0, visible or not.
            if (e.elapsedMs < 0L) {
               e.elapsedMs = 0L;
            }

            if (inVisibleSlot) {
               e.elapsedMs += step;
               // E.g. with 16 ms ticks, 3000 ms is reached on the 188th visible tick (188*16 =
               // 3008).
               if (!e.dismissed && e.elapsedMs >= e.durationMs) {
                  e.dismiss();
               }
            }

            // Checked again because a dismiss whose slide-in had barely begun registers no
            // slide-out, so the entry goes on this same tick.
            if (e.shouldRemove()) {
               e.disposeAnimations();
               QUEUE.remove(e);
            }
         }
      }

   }

   public static void renderAll(GuiGraphics gfx) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc != null && gfx != null) {
         int screenW = mc.m_91268_().m_85445_();
         int margin = 16;
         int slotH = 64;
         int slotGap = 8;
         // The card is a third of the screen width, kept within 180..360 px. E.g. a width of 854
         // gives 284, placed at x = 554.
         int toastW = Math.min(360, Math.max(180, screenW / 3));
         int x = screenW - toastW - margin;
         int y = margin;
         int visibleCapacity = visibleCapacity();
         int idx = 0;
         for(Toast.Entry e : QUEUE) {
            // Entries that are finished or not yet visibly animated take no slot. Slots fill
            // downward every 72 px.
            if (!e.shouldRemove() && !(e.visualProgress() <= 0.001D)) {
               if (idx >= visibleCapacity) {
                  break;
               }

               int ty = y + idx * (slotH + slotGap);
               e.render(gfx, x, ty, toastW, slotH);
               ++idx;
            }
         }

      }
   }

   private static int visibleCapacity() {
      Minecraft mc = Minecraft.m_91087_();
      if (mc != null && mc.m_91268_() != null) {
         int screenH = mc.m_91268_().m_85446_();
         int margin = 16;
         int slotH = 64;
         int slotGap = 8;
         int usable = Math.max(0, screenH - margin * 2);
         // Counts the 64 px slots with 8 px gaps that fit in the height minus margins; adding one
         // gap allows for the last slot having none. E.g. height 480: usable 448, (448+8)/72 = 6,
         // capped to 5.
         int cap = (usable + slotGap) / (slotH + slotGap);
         return Math.max(1, Math.min(MAX_VISIBLE, cap));
      } else {
         // With no client instance or window, the full MAX_VISIBLE is assumed.
         return MAX_VISIBLE;
      }
   }

   public enum Level {
      INFO,
      SUCCESS,
      WARNING,
      ERROR;
   }

   public static final class Entry {
      final Toast.Level level;
      final Component title;
      final Component body;
      final long durationMs;
      final Style style;
      final String slideInId;
      final String slideOutId;
      long elapsedMs;
      boolean dismissed;
      boolean activated;

      Entry(Toast.Level level, Component title, Component body, long durationMs, Style style) {
         this.level = level;
         this.title = title == null ? Component.m_237119_() : title;
         this.body = body;
         // Durations under 400 ms are raised to 400.
         this.durationMs = Math.max(400L, durationMs);
         this.style = style == null ? Style.GOLD : style;
         // These ids come from AnimationRunner.nextId once per entry, and every later register,
         // cancel and forget call uses them.
         this.slideInId = AnimationRunner.nextId("slib:toast:in");
         this.slideOutId = AnimationRunner.nextId("slib:toast:out");
         this.elapsedMs = -1L;
      }

      void activate() {
         // Runs only once. An entry dismissed before this point never gets a slide-in.
         if (!this.activated && !this.dismissed) {
            this.activated = true;
            AnimationRunner.register(this.slideInId, Animation.of(0.0D, 1.0D, this.style.animationMs(), this.style.easing()));
         }
      }

      public Toast.Entry dismiss() {
         if (!this.dismissed) {
            this.dismissed = true;
            // An entry never shown needs no slide-out; isDismissed then reports it as ready to
            // remove right away.
            if (!this.activated) {
               return this;
            }

            // The slide-out starts from the point the slide-in had reached, so a toast dismissed
            // partway in reverses from there. If it was at or below 0.02, no slide-out is
            // registered.
            double from = AnimationRunner.valueOr(this.slideInId, 1.0D);
            AnimationRunner.cancel(this.slideInId);
            if (from <= 0.02D) {
               AnimationRunner.forget(this.slideOutId);
               return this;
            }

            AnimationRunner.register(this.slideOutId, Animation.of(from, 0.0D, this.style.animationMs(), this.style.easing()));
         }

         return this;
      }

      public boolean isDismissed() {
         if (!this.dismissed) {
            return false;
         } else if (!this.activated) {
            return true;
         } else if (!AnimationRunner.has(this.slideOutId) && !AnimationRunner.isActive(this.slideOutId)) {
            return true;
         } else {
            // Otherwise the entry is finished once the slide-out value is at or below 0.02 and the
            // animation is no longer active.
            return AnimationRunner.valueOr(this.slideOutId, 0.0D) <= 0.02D && !AnimationRunner.isActive(this.slideOutId);
         }
      }

      boolean shouldRemove() {
         return this.isDismissed();
      }

      double visualProgress() {
         if (this.dismissed) {
            return AnimationRunner.valueOr(this.slideOutId, 0.0D);
         } else {
            return this.activated ? AnimationRunner.valueOr(this.slideInId, 0.0D) : 0.0D;
         }
      }

      void disposeAnimations() {
         AnimationRunner.forget(this.slideInId);
         AnimationRunner.forget(this.slideOutId);
      }

      public Toast.Level level() {
         return this.level;
      }

      public Component title() {
         return this.title;
      }

      public Component body() {
         return this.body;
      }

      void render(final GuiGraphics gfx, int x, int y, int w, int h) {
         // Entries never ticked are not drawn.
         if (this.elapsedMs < 0L) {
            return;
         }

         double progress = Math.max(0.0D, Math.min(1.0D, this.visualProgress()));
         if (progress <= 0.001D) {
            return;
         }

         // The card slides in from the right and fades with the same progress. E.g. progress 0.5
         // and width 284 give dx = round(0.5*316) = 158.
         int dx = (int)Math.round((1.0D - progress) * (w + 32));
         int tx = x + dx;
         int alpha = Math.max(0, Math.min(255, (int)Math.round(255.0D * progress)));
         int barColor = this.levelColor();
         // Style colors keep their RGB and take the fade alpha in the top byte.
         int bgColor = alpha << 24 | this.style.surfaceColor() & 0x00FFFFFF;
         int outlineColor = alpha << 24 | this.style.borderColor() & 0x00FFFFFF;
         Rounded.draw(gfx.m_280168_(), tx, y, w, h, this.style.cornerRadius(), bgColor);
         if (this.style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), tx, y, w, h, this.style.cornerRadius(), this.style.borderWidth(), outlineColor);
         }

         int barW = 4;
         // The level bar is 4 px wide and set 8 px in from the top and bottom.
         Rounded.draw(gfx.m_280168_(), tx, y + 8, barW, h - 16, 2, alpha << 24 | barColor & 0x00FFFFFF);
         int textX = tx + barW + 12;
         // Text starts 16 px from the card's left edge and stops 16 px short of its right edge.
         // Longer text is cut to fit with an ellipsis.
         int textWidth = Math.max(0, w - barW - 28);
         int titleY = y + 10;
         String titleText = Fonts.ellipsize(this.title.getString(), textWidth, Fonts.Role.TITLE);
         Fonts.draw(gfx, titleText, textX, titleY, alpha << 24 | this.style.textColor() & 0x00FFFFFF, Fonts.Role.TITLE);
         if (this.body != null) {
            int bodyY = titleY + 14;
            String bodyText = Fonts.ellipsize(this.body.getString(), textWidth, Fonts.Role.BODY);
            Fonts.draw(gfx, bodyText, textX, bodyY, alpha << 24 | this.style.mutedTextColor() & 0x00FFFFFF, Fonts.Role.BODY);
         }

      }

      int levelColor() {
         int color;
         // INFO, and any level not listed, uses the style's accent color; the other levels use
         // fixed opaque colors.
         switch (this.level) {
            case SUCCESS:
               color = 0xFF8FCB7B;
               break;
            case WARNING:
               color = 0xFFE4B95B;
               break;
            case ERROR:
               color = 0xFFB8443A;
               break;
            default:
               color = this.style.accentColor();
         }

         return color;
      }
   }
}
