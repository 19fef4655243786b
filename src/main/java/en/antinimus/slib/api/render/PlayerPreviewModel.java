/*
 * Renders a player entity as a small preview inside a rectangle, as one implementation of
 * PreviewModel. byUuid first looks the UUID up in the current level; failing that, it builds a new
 * RemotePlayer from player-list info and marks it owned so dispose discards it. forLocalPlayer
 * wraps the local player. The with* methods change rotation and scale in place and return this for
 * chaining. render works out a bottom-centred anchor and an entity size from the box, advances yaw
 * when auto-rotation is on, and calls renderEntityInBox inside a RenderStateSnapshot
 * try-with-resources block.
 */
package en.antinimus.slib.api.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class PlayerPreviewModel implements PreviewModel {

	public static final float REFERENCE_ENTITY_HEIGHT = 2F;

	/**
	 * Resolved once when the class loads; readRenderShadow reads its boolean from the dispatcher
	 * so the value can be put back after drawing.
	 */
	private static final Field RENDER_SHADOW_FIELD = ObfuscationReflectionHelper.findField(EntityRenderDispatcher.class, "f_114368_");

	private final Player player;
	/**
	 * True only for a player that byUuid built from player-list info; dispose discards only such
	 * players, never one taken from the level or the local player.
	 */
	private final boolean ownedSynthetic;

	/**
	 * Degrees, passed as the last rotation in renderEntityInBox; pitch is passed as the rotation
	 * before it.
	 */
	private float yaw = 20F;
	private float pitch = -10F;
	private float scale = 1F;
	/**
	 * Degrees per second, used only while autoRotate is true.
	 */
	private float rotationSpeed = 0.5F;
	private boolean autoRotate = false;
	/**
	 * Zero means no frame has been timed yet, so the first auto-rotating render seeds it with the
	 * current time and adds no yaw.
	 */
	private long lastRotateNanos = 0;

	public PlayerPreviewModel(Player player) {
		this(player, false);
	}

	private PlayerPreviewModel(Player player, boolean ownedSynthetic) {
		this.player = player;
		this.ownedSynthetic = ownedSynthetic;
	}

	public static PlayerPreviewModel byUuid(UUID id) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return null;
		Player existing = mc.f_91073_.m_46003_(id);
		if (existing != null) return new PlayerPreviewModel(existing, false);
		// No entity in the level has this UUID, so the player-list info is used to build a new
		// RemotePlayer that this model owns.
		if (mc.m_91403_() != null && mc.m_91403_().m_104949_(id) != null) {
			PlayerInfo info = mc.m_91403_().m_104949_(id);
			RemotePlayer player = new RemotePlayer(mc.f_91073_, info.m_105312_());
			return new PlayerPreviewModel(player, true);
		}
		return null;
	}

	public static PlayerPreviewModel forLocalPlayer() {
		LocalPlayer local = Minecraft.m_91087_().f_91074_;
		if (local == null) return null;
		return new PlayerPreviewModel(local, false);
	}

	/**
	 * Turns auto-rotation off; withAutoRotate does not reset yaw, so calling it after this makes
	 * these angles the starting point.
	 */
	public PlayerPreviewModel withRotation(float yaw, float pitch) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.autoRotate = false;
		return this;
	}

	public PlayerPreviewModel withAutoRotate(float degreesPerSecond) {
		this.rotationSpeed = degreesPerSecond;
		this.autoRotate = true;
		return this;
	}

	public PlayerPreviewModel withScale(float scale) {
		// Floor of 0.1 keeps the entity size positive, e.g. withScale(0) or withScale(-3) both
		// store 0.1.
		this.scale = Math.max(0.1F, scale);
		return this;
	}

	@Override
	public int margin() {
		return 8;
	}

	@Override
	public float defaultScale() {
		return 1F;
	}

	@Override
	public void render(PoseStack stack, int x, int y, int w, int h, int argb) {
		// Nothing is drawn for an empty or inverted box.
		if (this.player == null || w <= 0 || h <= 0) return;

		int centerX = x + (w / 2);
		// The anchor is centred horizontally and sits margin() (8 px) above the box's bottom edge.
		int centerY = y + h - margin();

		if (this.autoRotate) {
			long now = System.nanoTime();
			if (this.lastRotateNanos == 0) this.lastRotateNanos = now;
			float dtSec = (now - this.lastRotateNanos) / 1_000_000_000F;
			this.lastRotateNanos = now;
			dtSec = Mth.m_14036_(dtSec, 0F, 0.1F);
			// Example: at the default 0.5 degrees per second, a 16 ms frame adds about 0.008
			// degrees of yaw.
			this.yaw += this.rotationSpeed * dtSec;
		}

		// The top byte of argb becomes alpha in 0..1, e.g. 0x80FFFFFF gives 128/255 ≈ 0.50; the
		// colour bytes are ignored.
		float alpha = ((argb >>> 24) & 0xFF) / 255F;

		try (RenderStateSnapshot ignored = RenderStateSnapshot.capture()) {
			RenderSystem.setShaderColor(1F, 1F, 1F, alpha);
			// Entity size is 45% of the box height times scale, with a minimum of 8, e.g. h=100
			// and scale 1 give 45, while h=10 gives 4, raised to 8.
			int entityScale = Math.max(8, (int) (h * 0.45F * this.scale));
			renderEntityInBox(stack, this.player, centerX, centerY, entityScale, this.yaw, this.pitch);
		}
	}

	private static void renderEntityInBox(PoseStack parent, LivingEntity entity, int centerX, int centerY, int scale, float yaw, float pitch) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.m_91268_() == null) return;

		// With a null parent it works on a fresh PoseStack and skips the bracketing calls; with a
		// given stack, the call before the try is matched by the one in the finally even if
		// drawing throws.
		PoseStack localStack = parent == null ? new PoseStack() : parent;
		boolean pushed = parent != null;
		if (pushed) localStack.m_85836_();
		try {
			localStack.m_85837_(centerX, centerY, 50D);
			localStack.m_85841_(scale, scale, scale);
			localStack.m_252781_(Axis.f_252403_.m_252977_(180F));
			localStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
			localStack.m_252781_(Axis.f_252436_.m_252977_(yaw));

			MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
			EntityRenderDispatcher dispatcher = mc.m_91290_();
			// Shadows are switched off for the preview and restored afterwards
			boolean previousShadow = readRenderShadow(dispatcher);
			dispatcher.m_114468_(false);
			try {
				dispatcher.m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, localStack, buffer, 0xF000F0);
				buffer.m_109911_();
			} finally {
				// Restoring in a finally means an exception while drawing cannot leave the
				// dispatcher with shadows off for all later entity rendering.
				dispatcher.m_114468_(previousShadow);
			}
		} finally {
			if (pushed) localStack.m_85849_();
		}
	}

	private static boolean readRenderShadow(EntityRenderDispatcher dispatcher) {
		try {
			// If this throws, the shadow setting has not been changed yet, because the read
			// happens before the flag is switched off.
			return RENDER_SHADOW_FIELD.getBoolean(dispatcher);
		} catch (IllegalAccessException error) {
			throw new IllegalStateException("Cannot read entity shadow state", error);
		}
	}

	@Override
	public void dispose() {
		// Entities the model did not create are left alone, so disposing a preview of the local
		// player or of a level player has no effect on them.
		if (this.ownedSynthetic && this.player != null && !this.player.m_213877_()) {
			this.player.m_142687_(Entity.RemovalReason.DISCARDED);
		}
	}
}
