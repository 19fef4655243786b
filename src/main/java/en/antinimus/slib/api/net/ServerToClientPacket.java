package en.antinimus.slib.api.net;

/** Slib S2C packet marker. */
public interface ServerToClientPacket extends Packet
{
}
