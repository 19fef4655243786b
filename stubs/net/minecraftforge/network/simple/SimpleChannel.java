// Stand-in for Forge's networking (not Forge's code): a channel whose messages go through their
// encoder, real bytes and their decoder before the handler runs, in one process.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registers messages by id and by class, and delivers each sent message in this same process by
 * encoding it into a buffer, reading the id back, decoding it and calling the registered consumer.
 */
public class SimpleChannel {

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        if (!clientAcceptedVersions.test(protocolVersion) || !serverAcceptedVersions.test(protocolVersion)) {
            throw new IllegalArgumentException("Channel " + name + " refuses its own version " + protocolVersion);
        }
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    /** Stand-in only. */
    public ResourceLocation getName() {
        return name;
    }

    /** Stand-in only. */
    public String getProtocolVersion() {
        return protocolVersion;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void sendToServer(M message) {
        dispatch(message, NetworkDirection.PLAY_TO_SERVER, localSender());
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer ignored : target.players()) {
            // Runs the handler once for each target player, in this process and with no sender,
            // where Forge sends the packet over each player's connection.
            dispatch(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** The server's player for the client's local player; null without one. */
    private static ServerPlayer localSender() {
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (minecraft == null || minecraft.f_91074_ == null || server == null) {
            return null;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_20148_().equals(minecraft.f_91074_.m_20148_())) {
                return player;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <M> void dispatch(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Forge's channel sends the message id as one unsigned byte; an id it names no message
            // under is dropped.
            buf.writeByte(registered.id);
            registered.encoder.accept(message, buf);
            Message<M> received = (Message<M>) byId.get((int) buf.readUnsignedByte());
            if (received == null) {
                return;
            }
            M decoded = received.decoder.apply(buf);
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            // The consumer runs at once on the calling thread, where Forge runs it on its network
            // thread after the packet arrives.
            received.consumer.accept(decoded, () -> context);
        } finally {
            buf.release();
        }
    }

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            Message<M> message = new Message<>(id, type, encoder, decoder, consumer);
            synchronized (channel) {
                if (channel.byId.containsKey(id)) {
                    throw new IllegalArgumentException("Message id " + id + " is already registered on " + channel.name);
                }
                if (channel.byType.containsKey(type)) {
                    throw new IllegalArgumentException("Message type " + type.getName() + " is already registered on " + channel.name);
                }
                channel.byId.put(id, message);
                channel.byType.put(type, message);
            }
        }
    }
}
