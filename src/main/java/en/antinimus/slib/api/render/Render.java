/*
 * Queues PoseStack tasks from any thread and runs them later, in insertion order, when drain is
 * called. runOnRenderThread only enqueues a task; drain runs it on the caller's thread.
 */
package en.antinimus.slib.api.render;

import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.Entry;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

public final class Render {

	private static final ConcurrentLinkedDeque<Consumer<PoseStack>> QUEUE = new ConcurrentLinkedDeque<>();

	private Render() {}

	public static void runOnRenderThread(Consumer<PoseStack> task) {
		if (task == null) return;
		QUEUE.add(task);
	}

	public static void drain(PoseStack stack) {
		Consumer<PoseStack> task;
		// Polls until the queue is empty, so tasks added during the drain, even by a running task,
		// also run in this pass; a task that throws is logged and the loop continues.
		while ((task = QUEUE.poll()) != null) {
			try {
				task.accept(stack);
			} catch (Throwable t) {
				Entry.logger().error("Render task failed", t);
			}
		}
	}

	public static int queueSize() {
		return QUEUE.size();
	}
}
