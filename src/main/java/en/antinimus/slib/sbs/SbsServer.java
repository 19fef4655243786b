package en.antinimus.slib.sbs;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-side SBS helpers. Kept separate from the client helpers so
 * server lookups do not pull client-only classes into the same class.
 */
public final class SbsServer {

    /** Private ctor; static-method bundle only. */
    private SbsServer() {}

    /**
     * Best-effort resolve of the currently-loaded world's level id. Used
     * when {@link Failover} stamps a {@link CrashReport}. Returns the empty
     * string when no server is running, and the world's level name when the
     * overworld is not loaded.
     */
    public static String resolveLevelId() {
        try {
            // Null-guarded chain in case the server is mid-shutdown; level
            // lookup for crash context is best-effort.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return "";

            ServerLevel overworld = server.m_129880_(Level.f_46428_);
            // Without an overworld a different server value is returned, so the result is not
            // always in the dimension-id form.
            if (overworld == null) return server.m_129910_().m_5462_();
            return overworld.m_46472_().m_135782_().toString();
        } catch (Throwable ignored) {
            // Catching Throwable keeps crash handling itself from failing; callers get the empty
            // string instead.
            return "";
        }
    }
}
