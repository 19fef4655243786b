/*
 * Tests permission checks on a dedicated server. A player passes with creative mode or an op entry
 * of level 2 or more; otherwise a chat message is sent, either a default text or a given key. op()
 * adds an entry to the server's op list. A client-side LocalPlayer is not treated as an op even
 * with a level-4 entry, though creative mode still lets it pass.
 */
package en.antinimus.slib.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class PermissionsTest {

    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.start(Dist.DEDICATED_SERVER);
    }

    static void op(GameProfile profile, int level) {
        game.server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(profile, level, false));
    }

    @Test
    void creativeOrOpPassesAndAnyoneElseIsToldWhy() {
        ServerPlayer player = game.player;
        // A null key sends the default text.
        assertFalse(Permissions.requireCreativeOrOp(player, null));
        assertEquals(List.of("You need creative mode or operator rights to do that."),
                player.messages().stream().map(Component::getString).toList());

        player.setCreative(true);
        assertTrue(Permissions.requireCreativeOrOp(player, null));
        player.setCreative(false);
        op(player.m_36316_(), 2);
        assertTrue(Permissions.requireCreativeOrOp(player, null));
        // Passing calls send nothing, so the count stays at the single earlier message.
        assertEquals(1, player.messages().size());
    }

    @Test
    void opLevelOneAndClientPlayersAreNotOpsAndOtherKeysAreSent() {
        ServerPlayer helper = new ServerPlayer(game.server, game.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "Helper"));
        op(helper.m_36316_(), 1);
        // Level 1 is below the op threshold.
        assertFalse(Permissions.isOp(helper));
        // The one-argument form throws SecurityException instead of sending a message.
        assertThrows(SecurityException.class, () -> Permissions.requireCreativeOrOp(helper));
        assertFalse(Permissions.requireCreativeOrOp(helper, "mymod.denied"));
        // The given key is sent as the message text.
        assertEquals("mymod.denied", helper.messages().get(0).getString());

        GameProfile admin = new GameProfile(UUID.randomUUID(), "Admin");
        op(admin, 4);
        LocalPlayer client = new LocalPlayer(new ClientLevel(Level.f_46428_), admin);
        assertFalse(Permissions.isCreativeOrOp(client));
        assertFalse(Permissions.requireCreativeOrOp(client, null));
        // A client player is refused silently, with no message.
        assertTrue(client.messages().isEmpty());
        client.setCreative(true);
        assertTrue(Permissions.isCreativeOrOp(client));
    }
}
