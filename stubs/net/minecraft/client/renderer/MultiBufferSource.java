// Stand-in for Minecraft 1.20.1 (not the game's code): batched buffers for entity drawing.
package net.minecraft.client.renderer;

public interface MultiBufferSource {

    class BufferSource implements MultiBufferSource {
        /** endBatch: the dispatcher records entities at once, so nothing is left batched. */
        public void m_109911_() {
        }
    }
}
