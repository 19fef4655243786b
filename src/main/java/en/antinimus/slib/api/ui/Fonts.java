/*
 * Maps UI text roles to font ids of a language pack and sends measuring, wrapping, shortening and
 * drawing through the client font engine with those fonts applied. The pack is re-read from the
 * client's language code on every id lookup, so no font choice is cached and a language change
 * applies to the next call. Strings become styled components through literal, and component trees
 * are restyled by force. Each draw first calls noteOnce to log the active pack. When there is no
 * client or font engine, widths are 0, splits are empty and draws do nothing.
 */
package en.antinimus.slib.api.ui;

import en.antinimus.slib.Entry;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.fml.ModList;

/**
 * Central Slib font registry for UI text.
 *
 * <p>Fonts come in an EN and an RU pack. The active pack follows the client's language
 * setting: language codes starting with {@code ru} select the RU pack, everything else the EN pack.
 */
public final class Fonts {

    /**
     * Roles collapse onto three fonts per pack: TITLE and BUTTON use the title font, BOLD uses the
     * bold font, and the rest use the body font. lineHeight groups the roles differently.
     */
    public enum Role { REGULAR, BOLD, TITLE, BODY, LABEL, BUTTON, MUTED }

    public enum Pack { EN, RU }

    public static final ResourceLocation EN_TITLE = ResourceLocation.fromNamespaceAndPath("slib", "en_title");
    public static final ResourceLocation EN_BODY  = ResourceLocation.fromNamespaceAndPath("slib", "en_body");
    public static final ResourceLocation EN_BOLD  = ResourceLocation.fromNamespaceAndPath("slib", "en_bold");

    public static final ResourceLocation RU_TITLE = ResourceLocation.fromNamespaceAndPath("slib", "ru_title");
    public static final ResourceLocation RU_BODY  = ResourceLocation.fromNamespaceAndPath("slib", "ru_body");
    public static final ResourceLocation RU_BOLD  = ResourceLocation.fromNamespaceAndPath("slib", "ru_bold");

    /** Fixed shortcuts to the EN pack fonts. */
    public static final ResourceLocation TITLE   = EN_TITLE;
    /**
     * These shortcuts always point at the EN pack, unlike id(Role.REGULAR), which follows the
     * client language.
     */
    public static final ResourceLocation REGULAR = EN_BODY;
    public static final ResourceLocation BOLD    = EN_BOLD;

    public static final String ASSET_FONTS_PATH = "assets/slib/fonts";
    public static final String ASSET_FONTS_EN_PATH = "assets/slib/fonts/en";
    public static final String ASSET_FONTS_RU_PATH = "assets/slib/fonts/ru";
    public static final String ASSET_FONT_PATH = "assets/slib/font";

    /**
     * Guard flags for noteOnce; each is set after its first log so that later draws skip that
     * message.
     */
    private static volatile boolean loggedModernUi;
    private static volatile boolean loggedPack;

    private Fonts() {}

    public static Pack activePack() {
        return isRussian() ? Pack.RU : Pack.EN;
    }

    public static boolean isRussian() {
        // Returns false when the client, its options or the language code is missing or empty.
        // Lowercasing with the root locale makes the prefix test case-insensitive: "ru_ru" and
        // "RU" give true, while "en_us" gives false.
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) return false;
        String code = mc.f_91066_.f_92075_;
        if (code == null || code.isEmpty()) return false;
        return code.toLowerCase(Locale.ROOT).startsWith("ru");
    }

    public static ResourceLocation id(Role role) {
        boolean ru = isRussian();
        // A null role falls back to the body font of the active pack.
        if (role == null) return ru ? RU_BODY : EN_BODY;
        return switch (role) {
            case TITLE, BUTTON -> ru ? RU_TITLE : EN_TITLE;
            case BOLD -> ru ? RU_BOLD : EN_BOLD;
            case REGULAR, BODY, LABEL, MUTED -> ru ? RU_BODY : EN_BODY;
        };
    }

    public static Style chatStyle(Role role) {
        // Starts from the style constant in Style and sets only its font, so the result carries no
        // colour or other formatting.
        return Style.f_131099_.m_131150_(id(role));
    }

    public static MutableComponent literal(String text, Role role) {
        // Null text becomes an empty string, so a styled component is still returned.
        String s = text == null ? "" : text;
        return Component.m_237113_(s).m_130948_(chatStyle(role));
    }

    public static Component apply(Component source, Role role) {
        return force(source, role);
    }

    /**
     * Applies the role's font of the active pack to the whole component tree while keeping
     * the other style attributes. Spans with a protected font (see {@link #isProtectedFont})
     * keep their font.
     */
    public static Component force(Component source, Role role) {
        // A null source yields an empty component carrying the role's font, so callers can measure
        // or draw it without a null check.
        if (source == null) return Component.m_237119_().m_130948_(chatStyle(role));
        ResourceLocation fontId = id(role);
        Style style = source.m_7383_();
        ResourceLocation existing = style.m_131192_();
        MutableComponent root;
        // A node with a protected font keeps its whole style; any other node keeps the same style
        // with only the font replaced by the role's pack font.
        if (isProtectedFont(existing)) {
            root = source.m_6879_().m_130948_(style);
        } else {
            root = source.m_6879_().m_130948_(style.m_131150_(fontId));
        }
        // Siblings are forced recursively and appended to the new root, so every node in the tree
        // is treated the same way. For example, a node in slib:en_title with one sibling in
        // minecraft:default ends up with both in the active pack's font.
        for (Component sibling : source.m_7360_()) {
            root.m_7220_(force(sibling, role));
        }
        return root;
    }

    public static boolean isProtectedFont(ResourceLocation font) {
        // A node without an explicit font is not protected and takes the pack font.
        if (font == null) return false;
        // Slib fonts and vanilla default text take the active pack font. Any other
        // explicit font is kept as it is.
        if ("slib".equals(font.m_135827_())) return false;
        if ("minecraft".equals(font.m_135827_()) && "default".equals(font.m_135815_())) return false;
        // For example, slib:en_body and minecraft:default return false, while minecraft:uniform or
        // any font from another namespace returns true.
        return true;
    }

    public static boolean containsProtectedFont(Component message) {
        if (message == null) return false;
        // Checks the node's own font first, then walks the siblings depth-first and stops at the
        // first protected font found.
        if (isProtectedFont(message.m_7383_().m_131192_())) return true;
        for (Component sibling : message.m_7360_()) {
            if (containsProtectedFont(sibling)) return true;
        }
        return false;
    }

    public static Font engine() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when there is no client instance; every measuring and drawing method here
        // checks for that.
        return mc == null ? null : mc.f_91062_;
    }

    public static int lineHeight() { return lineHeight(Role.BODY); }

    /**
     * Vertical line advance per role.
     */
    public static int lineHeight(Role role) {
        // A null role is measured as BODY, giving 13.
        Role r = role == null ? Role.BODY : role;
        return switch (r) {
            case TITLE, BUTTON -> 16;
            case BOLD, LABEL   -> 14;
            case REGULAR, BODY, MUTED -> 13;
        };
    }

    public static int width(String text, Role role) {
        Font f = engine();
        // The width is measured on the styled component, so it matches what draw renders for the
        // same role.
        return f == null ? 0 : f.m_92852_(literal(text, role));
    }

    public static int width(Component text, Role role) {
        Font f = engine();
        return f == null ? 0 : f.m_92852_(force(text, role));
    }

    public static int width(FormattedCharSequence text) {
        Font f = engine();
        return f == null || text == null ? 0 : f.m_92724_(text);
    }

    public static List<FormattedCharSequence> split(Component text, int maxWidth, Role role) {
        Font f = engine();
        if (f == null) return List.of();
        // maxWidth is raised to at least 1, so the wrap call never receives 0 or a negative width.
        return f.m_92923_(force(text, role), Math.max(1, maxWidth));
    }

    /**
     * Shortens a string with a trailing ellipsis so that it fits {@code maxWidth}; returns an
     * empty string when even the ellipsis does not fit.
     */
    public static String ellipsize(String text, int maxWidth, Role role) {
        String value = text == null ? "" : text;
        // A negative maxWidth is treated as 0.
        int limit = Math.max(0, maxWidth);
        // Text that already fits is returned unchanged, and this includes the empty string.
        if (width(value, role) <= limit) return value;
        String suffix = "…";
        int suffixWidth = width(suffix, role);
        if (suffixWidth > limit) return "";
        int low = 0;
        // Binary search over code points rather than chars, so a prefix never splits a surrogate
        // pair. low is the longest prefix known to fit together with the suffix, and high is the
        // longest prefix that still might fit.
        int high = value.codePointCount(0, value.length());
        while (low < high) {
            // Rounding mid up keeps the loop finite. With low 2 and high 3, mid is 3, and then
            // either low becomes 3 or high becomes 2. Each probe re-measures the prefix through
            // the font engine.
            int mid = (low + high + 1) >>> 1;
            int end = value.offsetByCodePoints(0, mid);
            if (width(value.substring(0, end), role) + suffixWidth <= limit) low = mid;
            else high = mid - 1;
        }
        // When no prefix fits, low stays 0 and the result is the ellipsis alone.
        int end = value.offsetByCodePoints(0, low);
        return value.substring(0, end) + suffix;
    }

    public static void draw(GuiGraphics gfx, String text, int x, int y, int color, Role role) {
        draw(gfx, text, x, y, color, role, false);
    }

    public static void draw(GuiGraphics gfx, String text, int x, int y, int color, Role role, boolean shadow) {
        if (gfx == null) return;
        Font f = engine();
        if (f == null) return;
        noteOnce();
        // literal styles the string, and force then restyles the resulting tree, so every node
        // carries the role's font.
        gfx.m_280614_(f, force(literal(text, role), role), x, y, color, shadow);
    }

    public static void draw(GuiGraphics gfx, Component text, int x, int y, int color, Role role) {
        draw(gfx, text, x, y, color, role, false);
    }

    public static void draw(GuiGraphics gfx, Component text, int x, int y, int color, Role role, boolean shadow) {
        if (gfx == null) return;
        Font f = engine();
        if (f == null) return;
        noteOnce();
        gfx.m_280614_(f, force(text, role), x, y, color, shadow);
    }

    public static void draw(GuiGraphics gfx, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (gfx == null || text == null) return;
        Font f = engine();
        if (f == null) return;
        noteOnce();
        // No role font is applied here; sequences returned by split already carry one.
        gfx.m_280649_(f, text, x, y, color, shadow);
    }

    public static void drawCentered(GuiGraphics gfx, String text, int centerX, int y, int color, Role role) {
        int w = width(text, role);
        // Integer division centres odd widths one pixel to the left: width 31 at centerX 100
        // starts at x 85.
        draw(gfx, text, centerX - w / 2, y, color, role, false);
    }

    public static void drawCentered(GuiGraphics gfx, Component text, int centerX, int y, int color, Role role) {
        int w = width(text, role);
        draw(gfx, text, centerX - w / 2, y, color, role, false);
    }

    public static boolean isModernUiLoaded() {
        try {
            // Any failure of the lookup counts as not loaded.
            return ModList.get().isLoaded("modernui");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Describes the typefaces of the active pack, used for logging.
     */
    public static String describeActiveTypefaces() {
        // Returns one fixed description per pack, plus a suffix when the checked mod is loaded;
        // the string only feeds the log line.
        if (isRussian()) {
            return "pack=RU title=Manrope-SemiBold@15 body=NotoSans-Regular@13"
                    + (isModernUiLoaded() ? " +ModernUI" : "");
        }
        return "pack=EN title=PlusJakartaSans-SemiBold@15 body=InstrumentSans-SemiBold@13"
                + (isModernUiLoaded() ? " +ModernUI" : "");
    }

    /**
     * Called by each draw overload before it draws. The pack line is logged on the first draw
     * only, so it reflects the language at that moment and is not repeated after a language
     * change.
     */
    private static void noteOnce() {
        if (!loggedPack) {
            loggedPack = true;
            Entry.logger().info("Slib fonts active: {}", describeActiveTypefaces());
        }
        // This message does not depend on the first flag; it is logged the first time a draw finds
        // the mod loaded.
        if (!loggedModernUi && isModernUiLoaded()) {
            loggedModernUi = true;
            Entry.logger().info("Slib fonts: ModernUI present — UI text uses Style.withFont(slib:en_*|ru_*) FontSets");
        }
    }
}
