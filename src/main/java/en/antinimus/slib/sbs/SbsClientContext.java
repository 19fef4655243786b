package en.antinimus.slib.sbs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Minimal client state lookup. Lives in a separate class so {@link Failover} can
 * resolve the client level id without importing {@code net.minecraft.client.*}
 * itself - that would trip classloader-time errors on the dedicated server,
 * where {@code SbsServer} is used for those lookups instead.
 */
final class SbsClientContext {

    private SbsClientContext() {}

    /**
     * Best-effort client level id. Returns the empty string when no world
     * is loaded - never throws.
     */
    static String currentLevelId() {
        // Any failure yields the empty string, as does a missing instance or world. CrashReport
        // documents the empty string as a pre-world crash.
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null) return "";
            ClientLevel level = minecraft.f_91073_;
            return level == null ? "" : level.m_46472_().m_135782_().toString();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
