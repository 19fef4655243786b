/*
 * Registers Slib's client event listeners once and handles those events. A four-state atomic
 * machine guards init: it adds setup and shader listeners on the mod bus, and logout,
 * animation-tick and SbsClient tick, frame and GUI listeners on the forge bus. The shader handler
 * stores the registered shader in Rounded, or null when building it fails. The logout handler
 * wipes Boost, Failover and UI state shared with other classes, so nothing carries over into the
 * next connection.
 */
package en.antinimus.slib.api.bootstrap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.AnimationTicker;
import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ux.RippleEffect;
import en.antinimus.slib.api.ux.Toast;
import en.antinimus.slib.api.ux.Tooltip;
import en.antinimus.slib.sbs.Failover;
import en.antinimus.slib.sbs.SbsClient;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Owns the client-side Slib lifecycle: font readiness logging, Rounded SDF
 * shader registration and client event hooks.
 *
 * <p>The forge-bus render tick drives {@link AnimationTicker}.
 */
public final class ClientBootstrap {

    /**
     * State moves NEW to INITIALIZING to READY, or to FAILED. Only NEW can start init, so FAILED
     * is final and a later init throws instead of retrying.
     */
    private static final AtomicReference<BootstrapState> STATE = new AtomicReference<>(BootstrapState.NEW);

    private ClientBootstrap() {}

    public static void init(IEventBus modBus, IEventBus forgeBus) {
        Objects.requireNonNull(modBus, "modBus");
        Objects.requireNonNull(forgeBus, "forgeBus");
        // Checking READY before the compare-and-set makes repeat calls after a success a logged
        // no-op rather than an exception.
        if (STATE.get() == BootstrapState.READY) {
            Entry.logger().debug("Slib ClientBootstrap already initialized");
            return;
        }
        // A call made during INITIALIZING or after FAILED ends here, for example with the message
        // "Slib client bootstrap initialization is failed".
        if (!STATE.compareAndSet(BootstrapState.NEW, BootstrapState.INITIALIZING)) {
            throw new IllegalStateException("Slib client bootstrap initialization is " + STATE.get().name().toLowerCase());
        }
        try {
            modBus.addListener(ClientBootstrap::onClientSetup);
            modBus.addListener(ClientBootstrap::onRegisterShaders);
            forgeBus.addListener(ClientBootstrap::onClientLoggingOut);
            forgeBus.addListener(AnimationTicker::onRenderTick);
            forgeBus.addListener(SbsClient::onClientTick);
            forgeBus.addListener(SbsClient::onRenderFrame);
            forgeBus.addListener(SbsClient::onRenderGui);
            STATE.set(BootstrapState.READY);
            Entry.logger().info("Slib client lifecycle hooks registered");
        } catch (RuntimeException | Error exception) {
            STATE.set(BootstrapState.FAILED);
            throw exception;
        }
    }

    public static boolean isInitialized() {
        return STATE.get() == BootstrapState.READY;
    }

    /**
     * Logs the active typefaces once the enqueued client setup work runs.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The message is logged only when the queued setup work runs, not when the event handler
        // itself runs.
        event.enqueueWork(() -> Entry.logger().info("Slib fonts ready: {}", Fonts.describeActiveTypefaces()));
    }

    /**
     * Registers the Rounded SDF shader, clearing it when registration fails.
     */
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            ShaderInstance instance = new ShaderInstance(
                    event.getResourceProvider(),
                    Rounded.SHADER_LOCATION,
                    DefaultVertexFormat.f_85818_
            );
            // Rounded gets the shader only through this callback, once the event hands over the
            // loaded instance.
            event.registerShader(instance, shader -> {
                Rounded.setShader(shader);
                Entry.logger().info("Slib Rounded SDF shader registered at {}", Rounded.SHADER_LOCATION);
            });
        } catch (Throwable throwable) {
            Entry.logger().warn("Slib Rounded shader failed to register, fallback to flat rectangle: {}", throwable.getMessage());
            Rounded.setShader(null);
        }
    }

    /**
     * Clears client-side batching, session and UI state when leaving a connection.
     */
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Steps run in sequence with no catch, so an exception in one skips every later reset.
        Boost.get().tickBatcher().clearAll();
        Boost.get().frameMonitor().reset();
        Failover.get().resetSession();
        AnimationRunner.clear();
        Toast.clear();
        Tooltip.clear();
        RippleEffect.clear();
    }

    private enum BootstrapState {
        NEW,
        INITIALIZING,
        READY,
        FAILED
    }
}
