/*
 * Contract for previews drawn into a box: margin, default scale, drawing and cleanup.
 */
package en.antinimus.slib.api.render;

import com.mojang.blaze3d.vertex.PoseStack;

public interface PreviewModel {

	int margin();

	float defaultScale();

	void render(PoseStack stack, int x, int y, int w, int h, int argb);

	void dispose();
}
