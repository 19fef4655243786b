/*
 * Checks Network's per-mod packet registration on a dedicated server. Namespaces are validated,
 * each mod id gets at most four packet slots, and a registration the channel refuses leaves no
 * trace in the fingerprint or the log. The small records are packets that write and read a single
 * value, used only to fill slots or trigger the refusals.
 */
package en.antinimus.slib.api.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Job 8's registration rules and the missing sender, on a dedicated server before load completes. */
class NetworkRegistrationTest {

    /** A packet a careless mod declares for both directions. */
    record Both(int v) implements ClientToServerPacket, ServerToClientPacket {
        public void write(FriendlyByteBuf buf) { buf.writeInt(v); }
        static Both read(FriendlyByteBuf buf) { return new Both(buf.readInt()); }
    }

    /**
     * Two through Four fill rulemod's remaining slots, and Five is the one past the limit.
     */
    record Two(int v) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.writeInt(v); }
        static Two read(FriendlyByteBuf buf) { return new Two(buf.readInt()); }
    }

    record Three(int v) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.writeInt(v); }
        static Three read(FriendlyByteBuf buf) { return new Three(buf.readInt()); }
    }

    record Four(int v) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.writeInt(v); }
        static Four read(FriendlyByteBuf buf) { return new Four(buf.readInt()); }
    }

    record Five(int v) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.writeInt(v); }
        static Five read(FriendlyByteBuf buf) { return new Five(buf.readInt()); }
    }

    record Raw(String text) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.m_130070_(text); }
        static Raw read(FriendlyByteBuf buf) { return new Raw(buf.m_130277_()); }
    }

    @BeforeAll
    static void loadOnDedicatedServer() throws Exception {
        new Launcher(Dist.DEDICATED_SERVER).loadMod();
    }

    @Test
    void registrationKeepsFourSlotsPerModAndRollsBackAFailedAdd() {
        // "slib" is refused as a namespace, and so is an id with a space and capitals.
        assertThrows(IllegalArgumentException.class, () -> Network.namespace("slib"));
        assertThrows(IllegalArgumentException.class, () -> Network.namespace("Rules Mod"));
        Network.Allocator mod = Network.namespace("rulemod");
        int both = mod.registerClientToServer(Both.class, Both::write, Both::read, msg -> {});
        // The fingerprint taken after the first registration is the baseline that the two failed
        // attempts must leave unchanged.
        String print = Network.registrationFingerprint();

        // Registering the same type twice in the same direction fails with IllegalStateException,
        // unlike the cross-direction case below.
        assertThrows(IllegalStateException.class,
                () -> mod.registerClientToServer(Both.class, Both::write, Both::read, msg -> {}));
        // The channel refuses a type it already carries: the reservation is rolled back.
        assertThrows(IllegalArgumentException.class,
                () -> mod.registerServerToClient(Both.class, Both::write, Both::read, msg -> {}));
        assertEquals(print, Network.registrationFingerprint());

        int two = mod.registerClientToServer(Two.class, Two::write, Two::read, msg -> {});
        int three = mod.registerClientToServer(Three.class, Three::write, Three::read, msg -> {});
        int four = mod.registerClientToServer(Four.class, Four::write, Four::read, msg -> {});
        // A new Allocator from namespace("rulemod") still hits the four-slot limit, so the count
        // is kept per mod id and not per allocator object.
        assertThrows(IllegalStateException.class, () -> Network.namespace("rulemod")
                .registerClientToServer(Five.class, Five::write, Five::read, msg -> {}));

        assertNotEquals(print, Network.registrationFingerprint());
        // Each successful registration adds a log line of the form "mod -> Type[C2S] (id=n)", and
        // the failed ones add none.
        List<String> log = Network.registrationLog().stream().filter(line -> line.startsWith("rulemod")).toList();
        assertEquals(List.of("rulemod -> Both[C2S] (id=" + both + ")", "rulemod -> Two[C2S] (id=" + two + ")",
                "rulemod -> Three[C2S] (id=" + three + ")", "rulemod -> Four[C2S] (id=" + four + ")"), log);
    }

    @Test
    void aClientToServerPacketWithoutASenderIsDropped() {
        List<String> got = new ArrayList<>();
        // The handler records the text, so a non-empty list would show that a packet was handled.
        Network.namespace("examplemod").registerClientToServer(Raw.class, Raw::write, Raw::read,
                (Raw msg, Supplier<NetworkEvent.Context> ctx) -> got.add(msg.text()));
        // A dedicated server has no local player to send it.
        Network.sendToServer(new Raw("nobody"));
        // Nothing was handled, and sendToServer returned without throwing.
        assertEquals(List.of(), got);
    }
}
