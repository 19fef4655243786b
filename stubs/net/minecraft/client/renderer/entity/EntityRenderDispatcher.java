// Stand-in for Minecraft 1.20.1 (not the game's code): records each entity it is asked to draw,
// with the pose and the shadow setting at that moment.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public class EntityRenderDispatcher {

    /** shouldRenderShadow. */
    private boolean f_114368_ = true;

    private final List<Rendered> rendered = new ArrayList<>();

    /** setRenderShadow. */
    public void m_114468_(boolean renderShadow) {
        this.f_114368_ = renderShadow;
    }

    /** render. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        rendered.add(new Rendered(entity, new Matrix4f(poseStack.m_85850_().m_252922_()), f_114368_));
    }

    /** Stand-in only: what was drawn, oldest first. */
    public List<Rendered> rendered() {
        return rendered;
    }

    public record Rendered(Entity entity, Matrix4f pose, boolean shadow) {}
}
