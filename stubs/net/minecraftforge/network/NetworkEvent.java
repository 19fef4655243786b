// Stand-in for Forge's networking (not Forge's code): what a message handler is given.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player on the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Every message reaches its handler here; nothing else would take an unhandled one. */
        public void setPacketHandled(boolean packetHandled) {
        }

        /** Messages are delivered on the main thread here, so the work runs at once. */
        public void enqueueWork(Runnable runnable) {
            runnable.run();
        }
    }
}
