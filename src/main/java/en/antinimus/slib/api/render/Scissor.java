/*
 * Static wrappers over RenderSystem scissor calls; resize makes exactly the same call as enable.
 */
package en.antinimus.slib.api.render;

import com.mojang.blaze3d.systems.RenderSystem;

public final class Scissor {

	private Scissor() {}

	public static void enable(int x, int y, int w, int h) {
		RenderSystem.enableScissor(x, y, w, h);
	}

	public static void disable() {
		RenderSystem.disableScissor();
	}

	public static void resize(int x, int y, int w, int h) {
		RenderSystem.enableScissor(x, y, w, h);
	}
}
