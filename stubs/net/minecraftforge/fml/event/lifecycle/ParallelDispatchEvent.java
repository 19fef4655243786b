// Stand-in for Forge (not Forge's code): a loading event whose queued work runs on the main
// thread once the event has been delivered.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {

    private final List<Queued> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        Queued queued = new Queued(runnable, new CompletableFuture<>());
        work.add(queued);
        return queued.future;
    }

    /** Stand-in only: the launcher runs the queued work after posting the event. */
    public void runEnqueuedWork() {
        for (Queued queued : work) {
            try {
                queued.runnable.run();
                queued.future.complete(null);
            } catch (Throwable t) {
                queued.future.completeExceptionally(t);
                throw t;
            }
        }
        work.clear();
    }

    private record Queued(Runnable runnable, CompletableFuture<Void> future) {}
}
