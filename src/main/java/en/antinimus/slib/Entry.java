/*
 * Forge mod entry point. The loader builds it once, and its constructor sets up shared registries,
 * networking on the mod event bus, the failover module and the Boost singleton. It then runs
 * client-only setup on the client side, installs the server/common runtime handlers on the Forge
 * bus, and logs the loaded version.
 */
package en.antinimus.slib;

import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.bootstrap.ClientBootstrap;
import en.antinimus.slib.api.bootstrap.Registry;
import en.antinimus.slib.api.bootstrap.ServerBootstrap;
import en.antinimus.slib.api.net.Network;
import en.antinimus.slib.sbs.Failover;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("slib")
public class Entry {

    public static final String MOD_ID = "slib";
    public static final String DISPLAY_NAME = "Slib";

    private static final Logger LOG = LoggerFactory.getLogger(DISPLAY_NAME);

    public Entry(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;

        // Base bootstraps
        Registry.bootstrap();
        Network.bootstrap(modBus);
        Failover.bootstrap();
        // Calling get() forces Boost's class initialization, so its worker pool and scheduler
        // thread are built and logged here rather than on first use.
        Boost.get();

        // Side-specific bootstraps
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientBootstrap.init(modBus, forgeBus);
        }

        // Server/common runtime handlers
        ServerBootstrap.init(forgeBus);

        // If the container lookup finds nothing, the version is logged as "unknown" instead of
        // failing.
        ModContainer self = ModList.get().getModContainerById(MOD_ID).orElse(null);
        String version = self != null ? self.getModInfo().getVersion().toString() : "unknown";
        LOG.info("{} {} loaded on {} (loader forge)",
                DISPLAY_NAME, version, FMLEnvironment.dist);
    }

    /**
     * Shared logger; Boost also writes its own messages through it.
     */
    public static Logger logger() {
        return LOG;
    }
}
