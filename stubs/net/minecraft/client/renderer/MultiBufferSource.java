// Stand-in for Minecraft 1.20.1 (not the game's code): batched buffers for entity drawing.
package net.minecraft.client.renderer;

public interface MultiBufferSource {

    class BufferSource implements MultiBufferSource {
        private int batchesEnded;

        /** endBatch: draws every batched buffer. */
        public void m_109911_() {
            batchesEnded++;
        }

        /** Stand-in only: how many times the batch was ended. */
        public int batchesEnded() {
            return batchesEnded;
        }
    }
}
