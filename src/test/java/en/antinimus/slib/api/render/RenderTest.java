/*
 * Tests client render helpers in a client-side game: tasks queued for the render thread, and
 * player previews drawn through the game's entity render dispatcher. The dispatcher keeps a list
 * of its draws. lastRendered reads the newest entry, and shadowNow makes one more draw to reveal
 * the shadow setting the dispatcher holds at that moment. game.frame() runs the queued tasks, so
 * the tests queue first and then call frame.
 */
package en.antinimus.slib.api.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.TestLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class RenderTest {

    private static Launcher game;

    @BeforeAll
    static void loadClient() throws Exception {
        game = Launcher.start(Dist.CLIENT);
    }

    private static EntityRenderDispatcher dispatcher() {
        return game.minecraft.m_91290_();
    }

    /**
     * Fails with an index error if nothing has been drawn yet.
     */
    private static EntityRenderDispatcher.Rendered lastRendered() {
        List<EntityRenderDispatcher.Rendered> rendered = dispatcher().rendered();
        return rendered.get(rendered.size() - 1);
    }

    /** The game's own next entity draw, which shows the dispatcher's shadow setting. */
    private static boolean shadowNow() {
        dispatcher().m_114384_(game.minecraft.f_91074_, 0, 0, 0, 0f, 1f, new PoseStack(),
                game.minecraft.m_91269_().m_110104_(), 0);
        return lastRendered().shadow();
    }

    @Test
    void tasksQueuedFromAnyThreadRunAtTheNextGuiPost() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        List<PoseStack> stacks = new CopyOnWriteArrayList<>();
        // Tasks are only queued here; even this main-thread task waits for the next frame, as the
        // empty-list check shows.
        Render.runOnRenderThread(stack -> ran.add("main"));
        Thread worker = new Thread(() -> Render.runOnRenderThread(stack -> {
            ran.add("worker");
            stacks.add(stack);
        }));
        worker.start();
        // join ensures the worker's task is queued before the frame runs.
        worker.join();
        assertEquals(List.of(), ran);

        GuiGraphics g = game.frame();
        // Tasks run in queue order and receive the PoseStack that the frame's GuiGraphics returns
        // from m_280168_.
        assertEquals(List.of("main", "worker"), ran);
        assertSame(g.m_280168_(), stacks.get(0));
        // A second frame runs nothing new, so each task runs only once.
        game.frame();
        assertEquals(2, ran.size());
    }

    @Test
    void aFailingTaskIsLoggedAndTheRestStillRun() {
        TestLog.capture();
        List<String> ran = new CopyOnWriteArrayList<>();
        Render.runOnRenderThread(stack -> {
            throw new IllegalStateException("task broke");
        });
        Render.runOnRenderThread(null);
        Render.runOnRenderThread(stack -> ran.add("after"));
        // Three calls leave a queue of two, so the null task is not queued.
        assertEquals(2, Render.queueSize());
        game.frame();
        // The throwing task is logged and does not stop the task after it, and the queue ends
        // empty.
        assertEquals(List.of("after"), ran);
        assertEquals(0, Render.queueSize());
        assertTrue(TestLog.text().contains("Render task failed"));
    }

    @Test
    void playerPreviewRendersTheLocalPlayerInItsBoxAndPutsTheShadowBack() {
        PlayerPreviewModel model = PlayerPreviewModel.forLocalPlayer().withRotation(90f, 0f).withScale(2f);
        PoseStack stack = new PoseStack();
        // The box starts at x 100, y 50 and is 60 wide and 100 tall.
        model.render(stack, 100, 50, 60, 100, 0xFFFFFFFF);

        EntityRenderDispatcher.Rendered drawn = lastRendered();
        assertSame(game.minecraft.f_91074_, drawn.entity());
        // The preview draws with the shadow off, shadowNow shows it switched back on, and depth 0
        // shows every pose pushed was popped.
        assertFalse(drawn.shadow());
        assertTrue(shadowNow());
        assertEquals(0, stack.depth());
        // Feet at the box's centre x and 8 px above its bottom, 100 * 0.45 * 2 = 90 px per block,
        // up on screen, and turned 90 degrees so the model's side faces away.
        Matrix4f pose = drawn.pose();
        // Working the numbers: x is 100 + 60 / 2 = 130 and y is 50 + 100 - 8 = 142; one block up
        // subtracts 90 to give 52, and one block along x ends at z 50 - 90 = -40.
        assertEquals(new Vector3f(130, 142, 50), pose.transformPosition(new Vector3f()));
        assertTrue(new Vector3f(130, 52, 50).equals(pose.transformPosition(new Vector3f(0, 1, 0)), 1e-3f));
        assertTrue(new Vector3f(130, 142, -40).equals(pose.transformPosition(new Vector3f(1, 0, 0)), 1e-3f));
    }

    @Test
    void previewByUuidWrapsALevelPlayerBuildsAnOwnedOneFromTheTabListAndDisposesOnlyThat() {
        ClientLevel level = game.minecraft.f_91073_;
        RemotePlayer near = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Near"));
        level.players().add(near);
        // A player already in the client level is wrapped rather than copied, and it can render
        // with a null PoseStack.
        PlayerPreviewModel inLevel = PlayerPreviewModel.byUuid(near.m_20148_());
        inLevel.render(null, 0, 0, 50, 100, 0xFFFFFFFF);
        assertSame(near, lastRendered().entity());
        inLevel.dispose();
        // Disposing a wrapped level player leaves its m_213877_ false.
        assertFalse(near.m_213877_());

        GameProfile far = new GameProfile(UUID.randomUUID(), "Far");
        // This player is known only from the tab list, so byUuid builds its own entity.
        game.minecraft.m_91403_().addPlayerInfo(new PlayerInfo(far));
        PlayerPreviewModel owned = PlayerPreviewModel.byUuid(far.getId());
        // A shadow already off stays off.
        dispatcher().m_114468_(false);
        owned.render(null, 0, 0, 50, 100, 0xFFFFFFFF);
        assertFalse(shadowNow());
        dispatcher().m_114468_(true);
        // The second-to-last draw belongs to the preview; the last is shadowNow's own draw.
        Entity built = dispatcher().rendered().get(dispatcher().rendered().size() - 2).entity();
        assertEquals(far.getId(), built.m_20148_());
        owned.dispose();
        assertTrue(built.m_213877_());

        // An unknown UUID gives null, and with no client level even a known player gives null; the
        // level is put back for later tests.
        assertNull(PlayerPreviewModel.byUuid(UUID.randomUUID()));
        game.minecraft.f_91073_ = null;
        assertNull(PlayerPreviewModel.byUuid(near.m_20148_()));
        game.minecraft.f_91073_ = level;
    }
}
