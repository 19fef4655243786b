/*
 * Tests the library's packet channel in a client-side game. A one-time setup loads the mod,
 * registers four packet types under one namespace, and only then runs setup and starts the server.
 * Every handler appends a line of text to the shared got list, so tests compare those lines or
 * count them. deliveries clears the list before each send, so a count covers that single send.
 * Registration must fall between loadMod and setup, because the first test expects it frozen
 * afterwards with a count of 4.
 */
package en.antinimus.slib.api.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import en.antinimus.slib.TestLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Jobs 4 and 8 on the client: examplemod registers its packets before load completes, then sends them. */
class NetworkTest {

    /**
     * Each registered record pairs an instance write with a static read that reads the fields back
     * in the same order. Ping's handler receives only the message.
     */
    record Ping(String text) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.m_130070_(text); }
        static Ping read(FriendlyByteBuf buf) { return new Ping(buf.m_130277_()); }
    }

    /**
     * Claim's handler also receives the sending ServerPlayer, and the test expects it to run on
     * the thread that sent.
     */
    record Claim(int amount) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.writeInt(amount); }
        static Claim read(FriendlyByteBuf buf) { return new Claim(buf.readInt()); }
    }

    /**
     * Raw's handler receives the NetworkEvent context supplier and takes the sender from it.
     */
    record Raw(String text) implements ClientToServerPacket {
        public void write(FriendlyByteBuf buf) { buf.m_130070_(text); }
        static Raw read(FriendlyByteBuf buf) { return new Raw(buf.m_130277_()); }
    }

    /**
     * This is the only server-to-client type registered, so the count of 4 is Ping, Claim, Raw and
     * Notice.
     */
    record Notice(String text) implements ServerToClientPacket {
        public void write(FriendlyByteBuf buf) { buf.m_130070_(text); }
        static Notice read(FriendlyByteBuf buf) { return new Notice(buf.m_130277_()); }
    }

    /**
     * Late has no read method; it exists only to be refused once registration is frozen.
     */
    record Late() implements ServerToClientPacket {
        public void write(FriendlyByteBuf buf) {}
    }

    /**
     * Shared by all handlers across all tests; only deliveries and the round-trip test clear it.
     */
    static final List<String> got = new ArrayList<>();
    static Launcher game;

    @BeforeAll
    static void loadWithExampleMod() throws Exception {
        TestLog.capture();
        game = new Launcher(Dist.CLIENT);
        game.loadMod();
        // The typed lambda parameters below pick the handler overload: message only, message plus
        // ServerPlayer, or message plus context supplier.
        Network.Allocator net = Network.namespace("examplemod");
        net.registerClientToServer(Ping.class, Ping::write, Ping::read, msg -> got.add("ping " + msg.text()));
        net.registerClientToServer(Claim.class, Claim::write, Claim::read, (Claim msg, ServerPlayer sender) ->
                got.add("claim " + msg.amount() + " from " + who(sender) + " on " + Thread.currentThread().getName()));
        net.registerClientToServer(Raw.class, Raw::write, Raw::read, (Raw msg, Supplier<NetworkEvent.Context> ctx) ->
                got.add("raw " + msg.text() + " from " + who(ctx.get().getSender())));
        net.registerServerToClient(Notice.class, Notice::write, Notice::read, msg -> got.add("notice " + msg.text()));
        // setup comes after the registrations, since the frozen-registration log line reports the
        // count taken at that point.
        game.setup();
        game.startServer();
    }

    /**
     * The launcher's own player becomes "player", so expected lines do not depend on its toString;
     * any other sender, null included, goes through String.valueOf.
     */
    static String who(ServerPlayer sender) {
        return sender == game.player ? "player" : String.valueOf(sender);
    }

    /**
     * Returns how many handler calls one send produced.
     */
    static int deliveries(Runnable send) {
        got.clear();
        send.run();
        return got.size();
    }

    @Test
    void loadCompleteFreezesRegistrationAndLogsCountAndFingerprint() {
        assertTrue(TestLog.text().contains("Slib network registration frozen (4 packets, fingerprint="
                + Network.registrationFingerprint() + ")"), TestLog.text());
        // After the freeze, adding to an existing namespace and opening a new one both throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Network.namespace("examplemod")
                .registerServerToClient(Late.class, Late::write, buf -> new Late(), msg -> {}));
        assertThrows(IllegalStateException.class, () -> Network.namespace("latemod"));
    }

    @Test
    void consumerPacketsGoThroughTheSlibChannelBothWays() {
        got.clear();
        Network.sendToServer(new Ping("hi"));
        Network.sendToServer(new Claim(7));
        Network.sendToServer(new Raw("raw"));
        Network.sendToPlayer(game.player, new Notice("hello"));
        // The list is checked straight after the sends, with no frame or tick in between, so each
        // send must deliver before it returns, in send order.
        assertEquals(List.of("ping hi", "claim 7 from player on " + Thread.currentThread().getName(),
                "raw raw from player", "notice hello"), got);
    }

    @Test
    void aServerToClientPacketSentToTheServerIsDropped() {
        // Notice is registered only as server-to-client, so sending it upward must reach no
        // handler.
        assertEquals(0, deliveries(() -> Network.sendToServer(new Notice("up"))));
    }

    @Test
    void serverToClientPacketsReachThePlayersEachSendNames() {
        // Three players exist from here on: the launcher's own, Alex in the overworld, and Nyx in
        // a separate nether level.
        ServerLevel overworld = game.server.m_129783_();
        ServerPlayer alex = new ServerPlayer(game.server, overworld, new GameProfile(UUID.randomUUID(), "Alex"));
        game.server.m_6846_().placeNewPlayer(alex);
        ServerLevel nether = game.server.addLevel(ResourceKey.create(new ResourceLocation("minecraft", "the_nether")));
        game.server.m_6846_().placeNewPlayer(new ServerPlayer(game.server, nether, new GameProfile(UUID.randomUUID(), "Nyx")));
        overworld.m_7726_().m_62227_(0, 0, true);
        Notice msg = new Notice("n");

        // Every one of the three players receives it.
        assertEquals(3, deliveries(() -> Network.sendToAll(msg)));
        // The filter p == alex lets only Alex through, giving one delivery.
        assertEquals(1, deliveries(() -> Network.sendToAll(msg, p -> p == alex, game.player)));
        assertEquals(1, deliveries(() -> Network.sendToAllTracking(() -> game.player, msg)));
        // Adding the player itself raises the tracking count from one to two.
        assertEquals(2, deliveries(() -> Network.sendToAllTrackingAndSelf(() -> game.player, msg)));
        // Chunk (0, 0) of the overworld reaches two players; Nyx is in the nether, and nobody is
        // at chunk (9, 9).
        assertEquals(2, deliveries(() -> Network.sendToChunk(overworld, new ChunkPos(0, 0), msg)));
        assertEquals(0, deliveries(() -> Network.sendToChunk(overworld, new ChunkPos(9, 9), msg)));
        // A null filter is refused with IllegalArgumentException instead of matching everyone.
        assertThrows(IllegalArgumentException.class, () -> Network.sendToAll(msg, null, game.player));
    }
}
