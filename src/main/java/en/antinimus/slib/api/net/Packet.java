package en.antinimus.slib.api.net;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Base Slib packet: knows how to write itself to a {@link FriendlyByteBuf}.
 *
 * <p>Decoding is bound by an explicit decoder function at registration
 * time.</p>
 */
public interface Packet
{
    /**
     * Write fields in the same order the registered decoder reads them.
     */
    void write(FriendlyByteBuf buf);
}
