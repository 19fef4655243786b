/*
 * Checks the bootstrap Registry's bookkeeping for consumer mods against a dedicated-server
 * Launcher. It covers versions taken from the mod list or declared, loaded and soft requirements,
 * and per-player disconnect cleanups run by logout or by clearPlayerState.
 */
package en.antinimus.slib.api.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class RegistryTest {

    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.start(Dist.DEDICATED_SERVER);
    }

    @Test
    void consumerVersionsComeFromTheModListAndCleanupsRunAtLogout() {
        // With no declared version, the version comes from the mod list entry, and an id missing
        // from the list reads as "absent".
        ModList.get().add(new ModContainer("othermod", "2.3.1"));
        Registry.registerConsumer("othermod");

        assertTrue(Registry.consumers().contains("othermod"));
        assertEquals("2.3.1", Registry.consumerVersion("othermod"));
        assertEquals("absent", Registry.consumerVersion("missingmod"));
        // requireLoaded runs its supplier when the mod is present; softRequireLoaded switches to
        // its fallback supplier when the mod is missing.
        assertEquals("hooked", Registry.requireLoaded("othermod", () -> "hooked"));
        assertEquals("fallback", Registry.softRequireLoaded("missingmod", () -> "present", () -> "fallback"));

        List<String> ran = new ArrayList<>();
        Registry.registerDisconnectCleanup(game.player.m_20148_(), () -> ran.add("cleanup"));
        game.logout();
        assertEquals(List.of("cleanup"), ran);
    }

    @Test
    void declaredVersionsAndRequirementsFollowTheirRules() {
        ModList.get().add(new ModContainer("versioned", "1.0.0"));
        // A declared version wins over the mod list's 1.0.0, and a later null declaration leaves
        // it in place. "slib" and a blank id are ignored without throwing.
        Registry.registerConsumer("versioned", "1.2-beta");
        Registry.registerConsumer("versioned", null);
        Registry.registerConsumer("slib", "9.9");
        Registry.registerConsumer("", "1");

        assertEquals("1.2-beta", Registry.consumerVersion("versioned"));
        assertEquals("unknown", Registry.consumerVersion(null));
        // Only the declared version is expected in this map.
        assertEquals(Map.of("versioned", "1.2-beta"), Registry.consumerVersions());
        assertTrue(!Registry.consumers().contains("slib") && !Registry.consumers().contains(""));
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> Registry.requireLoaded("missingmod", () -> "never"));
        assertEquals("Required consumer mod not loaded: missingmod", missing.getMessage());
        assertEquals("present", Registry.softRequireLoaded("versioned", () -> "present", () -> "fallback"));
    }

    @Test
    void cleanupsRunOnceInOrderPastAFailureAndCanBeWithdrawn() {
        UUID id = UUID.randomUUID();
        List<String> ran = new ArrayList<>();
        Runnable withdrawn = () -> ran.add("withdrawn");
        Registry.registerDisconnectCleanup(id, () -> ran.add("first"));
        Registry.registerDisconnectCleanup(id, withdrawn);
        Registry.registerDisconnectCleanup(id, () -> {
            throw new IllegalStateException("broken cleanup");
        });
        Registry.registerDisconnectCleanup(id, () -> ran.add("last"));
        Registry.unregisterDisconnectCleanup(id, withdrawn);

        // Cleanups run in registration order and carry on past the one that throws, and the
        // withdrawn one is gone. The second clear runs nothing, so each cleanup runs only once.
        Registry.clearPlayerState(id);
        Registry.clearPlayerState(id);
        assertEquals(List.of("first", "last"), ran);

        Registry.registerDisconnectCleanup(id, () -> ran.add("dropped"));
        // Unregistering with no runnable drops every cleanup still held for the player.
        Registry.unregisterDisconnectCleanup(id);
        Registry.clearPlayerState(id);
        assertEquals(List.of("first", "last"), ran);
    }
}
