// Stand-in for Forge's mod loader and the game (not their code): loads the mod and drives it
// through one short session on the client or the dedicated server, in the game's order. Each step
// can be called on its own, so a test can drive them one by one.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {

    /** The class the mod's jar declares with @Mod. */
    public static final String MOD_CLASS = "en.antinimus.slib.Entry";

    /** Reads the resources of every loaded mod from the classpath. */
    public static final ResourceProvider RESOURCES = location -> {
        URL url = Launcher.class.getClassLoader()
                .getResource("assets/" + location.m_135827_() + "/" + location.m_135815_());
        return Optional.ofNullable(url).map(found -> new Resource(found::openStream));
    };

    private static final Logger LOG = LoggerFactory.getLogger("Launcher");

    public final Dist dist;
    public final IEventBus modBus = BusBuilder.builder().build();
    public MinecraftServer server;
    public ServerPlayer player;
    public Minecraft minecraft;

    /** On the client, the game with its window and options exists before any mod is constructed. */
    public Launcher(Dist dist) {
        this.dist = dist;
        FMLEnvironment.dist = dist;
        if (dist == Dist.CLIENT) {
            minecraft = new Minecraft(new Window(854, 480, 2.0));
        }
    }

    /** Usage: Launcher [client|server]. */
    public static void main(String[] args) throws Exception {
        String side = args.length == 0 ? "client" : args[0];
        Launcher launcher = start(switch (side) {
            case "client" -> Dist.CLIENT;
            case "server" -> Dist.DEDICATED_SERVER;
            default -> throw new IllegalArgumentException("Unknown side '" + side + "'; use client or server");
        });
        // One second of play: 20 ticks, three frames to a tick.
        for (int tick = 0; tick < 20; tick++) {
            launcher.tick();
            for (int frame = 0; frame < 3; frame++) {
                launcher.frame();
                Thread.sleep(16);
            }
        }
        launcher.logout();
        launcher.stopServer();
    }

    /** Loads the mod, runs its setup and starts the server with one player in it. */
    public static Launcher start(Dist dist) throws ReflectiveOperationException, IOException {
        Launcher launcher = new Launcher(dist);
        launcher.loadMod();
        launcher.setup();
        launcher.startServer();
        return launcher;
    }

    /** Registers the mod with the version in its mods.toml and constructs its @Mod class. */
    public void loadMod() throws ReflectiveOperationException, IOException {
        Class<?> modClass = Class.forName(MOD_CLASS);
        String modId = modClass.getAnnotation(Mod.class).value();
        ModList.get().add(new ModContainer(modId, modsTomlVersion(modId)));
        Language.getInstance().loadModLanguage(modId);
        try {
            modClass.getConstructor(FMLJavaModLoadingContext.class)
                    .newInstance(new FMLJavaModLoadingContext(modBus));
        } catch (InvocationTargetException e) {
            // The mod's own exception, as Forge reports it.
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw e;
        }
    }

    private static String modsTomlVersion(String modId) throws IOException {
        String toml;
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) {
                throw new IOException("META-INF/mods.toml is missing");
            }
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int mods = toml.indexOf("modId=\"" + modId + "\"");
        Matcher version = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (mods < 0 || !version.find(mods)) {
            throw new IOException("mods.toml gives no version for " + modId);
        }
        return version.group(1);
    }

    /** Posts the loading events on the mod bus, each followed by the work it queued. */
    public void setup() {
        if (dist == Dist.CLIENT) {
            postAndRun(new FMLClientSetupEvent());
            modBus.post(new RegisterShadersEvent(RESOURCES));
        }
        postAndRun(new FMLLoadCompleteEvent());
    }

    private void postAndRun(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    /** Starts a server with one player; on the client, the game joins it with that player in a level. */
    public void startServer() {
        server = new MinecraftServer("world");
        ServerLifecycleHooks.handleServerAboutToStart(server);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, server.m_129783_(), profile);
        server.m_6846_().placeNewPlayer(player);
        LOG.info("Server started; {} joined", profile.getName());
        if (dist == Dist.CLIENT) {
            // Joining a world closes the menu it was started from.
            minecraft.m_91152_(null);
            ClientLevel level = new ClientLevel(Level.f_46428_);
            minecraft.f_91073_ = level;
            minecraft.f_91074_ = new LocalPlayer(level, profile);
            level.players().add(minecraft.f_91074_);
            ClientPacketListener connection = new ClientPacketListener();
            connection.addPlayerInfo(new PlayerInfo(profile));
            minecraft.setConnection(connection);
            minecraft.setSingleplayerServer(server);
        }
    }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        server.m_5705_(() -> true);
        if (dist == Dist.CLIENT) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            if (minecraft.f_91073_ != null) {
                minecraft.f_91073_.tickTime();
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * One client frame: in a level, the level and the HUD; then the open screen at the mouse, in GUI
     * pixels; returns what was drawn.
     */
    public GuiGraphics frame() {
        if (dist != Dist.CLIENT) {
            return null;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        GuiGraphics gfx = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (minecraft.f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gfx));
        }
        if (minecraft.f_91080_ != null) {
            Window window = minecraft.m_91268_();
            int mouseX = (int) (minecraft.f_91067_.m_91589_() * window.m_85445_() / window.m_85441_());
            int mouseY = (int) (minecraft.f_91067_.m_91594_() * window.m_85446_() / window.m_85442_());
            minecraft.f_91080_.m_88315_(gfx, mouseX, mouseY, 0f);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        return gfx;
    }

    /** The player leaves the server; on the client, the game leaves the level. */
    public void logout() {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11286_(player);
        if (dist == Dist.CLIENT) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            minecraft.m_91152_(null);
            minecraft.f_91073_ = null;
            minecraft.f_91074_ = null;
            minecraft.setConnection(null);
        }
        LOG.info("{} logged out", player.m_36316_().getName());
    }

    public void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        ServerLifecycleHooks.handleServerStopped(server);
        if (minecraft != null) {
            minecraft.setSingleplayerServer(null);
        }
        LOG.info("Server stopped");
    }
}
