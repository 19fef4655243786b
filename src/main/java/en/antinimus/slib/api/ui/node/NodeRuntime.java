package en.antinimus.slib.api.ui.node;

import en.antinimus.slib.api.security.NumberSanitizer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Safe node interpreter. **Never evaluates code.** Each node type has a
 * registered {@link NodeHandler} lambda; the runtime only dispatches.
 *
 * <p>Anti-freeze guarantees:
 * <ul>
 *   <li>Cycles are detected before execution and rejected.
 *   <li>Traversal deeper than the configured max depth is aborted with an error.
 *   <li>Execution steps and visited nodes per run are capped; the result is
 *       marked truncated when a cap is hit.
 * </ul>
 *
 * <p>Per-tick throttling is available via {@link #canRunThisTick()}.
 */
public final class NodeRuntime {

    /** Hard cap on execution steps per run. */
    public static final int DEFAULT_MAX_STEPS = 1024;
    /** Hard cap on graph traversal depth. */
    public static final int DEFAULT_MAX_DEPTH = 64;
    /** Hard cap on nodes visited per run. */
    public static final int DEFAULT_MAX_NODES_PER_TICK = 64;
    /** Minimum time between two successful canRunThisTick() checks. */
    public static final long DEFAULT_TICK_THROTTLE_NANOS = 50_000_000L;

    @FunctionalInterface
    public interface NodeHandler {
        /**
         * @return true when stepper should continue to output edges; false when
         *         the chain is intentionally terminated (e.g. abort path).
         */
        boolean execute(NodeRuntime runtime, NodeGraph graph, Node node) throws Exception;
    }

    private final int maxSteps;
    private final int maxDepth;
    private final int maxNodesPerTick;
    private final long tickThrottleNanos;
    private long lastTickNanos = 0L;

    private final Map<String, Object> localState = new HashMap<>();
    private final Map<String, NodeHandler> handlers = new ConcurrentHashMap<>();

    public NodeRuntime() {
        this(DEFAULT_MAX_STEPS, DEFAULT_MAX_DEPTH, DEFAULT_MAX_NODES_PER_TICK, DEFAULT_TICK_THROTTLE_NANOS);
    }

    public NodeRuntime(int maxSteps, int maxDepth, int maxNodesPerTick, long tickThrottleNanos) {
        // Limits below one are raised to one, so every run can execute at least the start node. A
        // negative throttle becomes zero, which disables throttling.
        this.maxSteps = Math.max(1, maxSteps);
        this.maxDepth = Math.max(1, maxDepth);
        this.maxNodesPerTick = Math.max(1, maxNodesPerTick);
        this.tickThrottleNanos = Math.max(0L, tickThrottleNanos);
    }

    /** @return true when the throttle allows execution this tick. */
    public boolean canRunThisTick() {
        long now = System.nanoTime();
        // Zero marks "never ran", so the first call always passes and starts the window. With the
        // 50 ms default, a call 30 ms later returns false and does not move the window. A call 50
        // ms or more later passes and restarts it.
        if (lastTickNanos == 0L || tickThrottleNanos == 0L) {
            lastTickNanos = now;
            return true;
        }
        // Subtracting nanoTime values stays correct across wraparound, unlike comparing them
        // directly.
        if (now - lastTickNanos < tickThrottleNanos) {
            return false;
        }
        lastTickNanos = now;
        return true;
    }

    /**
     * Detects cycles via Kahn's algorithm. Returns true when the graph has a
     * directed cycle and should not be executed.
     */
    public boolean hasCycle(NodeGraph graph) {
        if (graph == null) return false;
        // Only nodes with non-null ids take part. Edges whose ends are not both such nodes are
        // ignored, so dangling edges never count toward a cycle.
        Map<String, Integer> indegree = new HashMap<>();
        for (Node n : graph.nodes()) {
            if (n == null || n.id() == null) continue;
            indegree.put(n.id(), 0);
        }
        for (NodeEdge edge : graph.edges()) {
            if (edge == null || !indegree.containsKey(edge.fromNodeId())
                    || !indegree.containsKey(edge.toNodeId())) {
                continue;
            }
            indegree.computeIfPresent(edge.toNodeId(), (id, count) -> count + 1);
        }
        // Nodes with no incoming edges seed the queue, and each processed node lowers its targets'
        // counts. Nodes on a cycle never reach zero and are never processed. For example, with A→B
        // and B→A both start at 1 and nothing is queued. Processed stays 0 of 2, so the result is
        // true.
        Deque<String> queue = new ArrayDeque<>();
        for (Map.Entry<String, Integer> entry : indegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.addLast(entry.getKey());
            }
        }
        int processed = 0;
        while (!queue.isEmpty()) {
            String nodeId = queue.removeFirst();
            processed++;
            Node node = graph.findNode(nodeId);
            if (node == null) continue;
            for (NodePort port : node.ports()) {
                if (port.direction() != NodePort.Direction.OUTPUT) continue;
                for (NodeEdge edge : graph.outgoingEdges(nodeId, port.id())) {
                    Integer next = indegree.computeIfPresent(edge.toNodeId(), (id, count) -> count - 1);
                    if (next != null && next == 0) {
                        queue.addLast(edge.toNodeId());
                    }
                }
            }
        }
        return processed != indegree.size();
    }

    /**
     * Executes the graph from the given start node. Validates and cycle-checks
     * first, reports an error on too-deep graphs, and only walks reachable nodes.
     */
    public ExecutionResult execute(NodeGraph graph, String startNodeId) {
        ExecutionResult result = new ExecutionResult();
        if (graph == null || startNodeId == null) {
            return result.markError("graph or startNodeId is null");
        }
        // Only the first validation error is reported.
        List<String> validationErrors = graph.validate();
        if (!validationErrors.isEmpty()) {
            return result.markError(validationErrors.get(0));
        }
        if (hasCycle(graph)) {
            return result.markError("graph has a cycle");
        }
        Node start = graph.findNode(startNodeId);
        if (start == null) {
            return result.markError("start node not found: " + startNodeId);
        }
        Deque<NodeVisit> queue = new ArrayDeque<>();
        // Each node is queued at most once. A node reached by several paths runs only once, at the
        // depth of the first path found in breadth-first order.
        Set<String> queued = new HashSet<>();
        queue.add(new NodeVisit(startNodeId, 0));
        queued.add(startNodeId);
        int steps = 0, visited = 0;
        while (!queue.isEmpty() && steps < maxSteps && visited < maxNodesPerTick) {
            NodeVisit visit = queue.removeFirst();
            // Depth is checked on dequeue and the start is at 0. With a limit of 64, nodes at
            // depth 64 still run and the first node at 65 fails the run. Step and visit counts so
            // far are kept, and the run is marked truncated.
            if (visit.depth > maxDepth) {
                result.markError("graph exceeds max depth " + maxDepth);
                result.steps = steps;
                result.visited = visited;
                result.truncated = true;
                return result;
            }
            Node current = graph.findNode(visit.nodeId);
            if (current == null) continue;
            steps++;
            visited++;
            NodeHandler handler = handlers.get(current.typeId());
            boolean followOutputs = true;
            // Nodes whose type has no handler run nothing but still pass control to their outputs.
            if (handler != null) {
                try {
                    followOutputs = handler.execute(this, graph, current);
                } catch (Throwable t) {
                    result.markError("node " + current.id() + " failed: " + t.getClass().getSimpleName());
                    result.steps = steps;
                    result.visited = visited;
                    return result;
                }
            }
            // False ends this branch only; nodes already queued still run.
            if (!followOutputs) continue;
            for (NodePort p : current.ports()) {
                if (p.direction() != NodePort.Direction.OUTPUT) continue;
                for (NodeEdge e : graph.outgoingEdges(current.id(), p.id())) {
                    if (queued.add(e.toNodeId())) {
                        queue.addLast(new NodeVisit(e.toNodeId(), visit.depth + 1));
                    }
                }
            }
        }
        result.steps = steps;
        result.visited = visited;
        // Truncated only when a cap stopped the loop with nodes still queued.
        result.truncated = !queue.isEmpty();
        return result;
    }

    private record NodeVisit(String nodeId, int depth) {}

    public Object getLocalState(String key) {
        return key == null ? null : localState.get(key);
    }

    public void setLocalState(String key, Object value) {
        if (key == null) return;
        if (value == null) {
            localState.remove(key);
        } else {
            localState.put(key, value);
        }
    }

    public void clearLocalState() {
        localState.clear();
    }

    /** Registers a handler. The key is the node's typeId. */
    public void registerHandler(String typeId, NodeHandler handler) {
        if (typeId == null || typeId.isEmpty() || handler == null) {
            throw new IllegalArgumentException("typeId and handler must not be empty");
        }
        handlers.put(typeId, handler);
    }

    public void unregisterHandler(String typeId) {
        if (typeId != null) handlers.remove(typeId);
    }

    public void clearHandlers() { handlers.clear(); }

    /** Returns true when both coordinates are finite (neither NaN nor Infinity). */
    public boolean isFinitePosition(float x, float y) {
        return NumberSanitizer.isFinite(x) && NumberSanitizer.isFinite(y);
    }

    /** Bundles the execution summary. */
    public static final class ExecutionResult {
        private int steps;
        private int visited;
        private boolean truncated;
        private String error;

        public int steps() { return steps; }
        public int visited() { return visited; }
        public boolean truncated() { return truncated; }
        public String error() { return error; }
        public boolean ok() { return error == null; }

        /**
         * Package-private, so only the runtime records errors. Any error makes ok() false.
         */
        ExecutionResult markError(String message) {
            this.error = message;
            return this;
        }
    }
}
