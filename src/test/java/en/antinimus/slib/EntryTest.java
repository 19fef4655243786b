/*
 * Loads the mod once on a client Launcher and checks that each service the load should start
 * reports itself ready, and that offload returns a value through its future. TestLog.capture()
 * runs before loadMod so that the startup line logged during the load is kept for the final check.
 */
package en.antinimus.slib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.bootstrap.ClientBootstrap;
import en.antinimus.slib.api.bootstrap.Registry;
import en.antinimus.slib.api.bootstrap.ServerBootstrap;
import en.antinimus.slib.api.net.Network;
import en.antinimus.slib.sbs.Failover;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class EntryTest {

    @Test
    void modLoadStartsEveryServiceAndLogsTheVersionAndSide() throws Exception {
        TestLog.capture();
        Launcher game = new Launcher(Dist.CLIENT);
        game.loadMod();

        assertTrue(Registry.isBootstrapped());
        assertEquals("slib:main", Network.getInstance().getName().toString());
        assertEquals("1.1", Network.getInstance().getProtocolVersion());
        assertTrue(Network.isLifecycleRegistered());
        assertTrue(Failover.isBootstrapped());
        // The supplier's "done" has to come back through the returned future, so this checks the
        // Boost offload path end to end and not just that Boost exists.
        assertEquals("done", Boost.get().offload("slib.test", () -> "done").get());
        assertTrue(ClientBootstrap.isInitialized());
        assertTrue(ServerBootstrap.isInitialized());
        // 1.0.0 is the version in META-INF/mods.toml.
        assertTrue(TestLog.text().contains("Slib 1.0.0 loaded on CLIENT (loader forge)"), TestLog.text());
    }
}
