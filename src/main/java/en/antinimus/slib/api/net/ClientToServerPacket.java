package en.antinimus.slib.api.net;

/** Packet direction marker for client sent data. */

public interface ClientToServerPacket extends Packet
{
}
