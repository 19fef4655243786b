/*
 * Checks the node graph model and its runtime as another module would use them. Nodes are built
 * with typed input and output ports and joined by `connect`, which refuses some edges. `validate`
 * lists every problem, and `NodeRuntime.execute` walks the graph from a start node, calling the
 * handler registered for each node's type. The runtime's handlers share local state through the
 * runtime, and each run returns a step count, a truncation flag and an error message. The tests
 * cover connection rules, cycle and validation refusals, depth and step caps, failing and
 * `false`-returning handlers, joins, and the per-tick run guard.
 */
package en.antinimus.slib.api.ui.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.api.ui.node.NodePort.DataType;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Starts a client before the tests; the graph tests keep no other shared state, and each test
 * builds its own graph and runtime.
 */
class NodeGraphTest {

    @BeforeAll
    static void loadClient() throws Exception {
        Launcher.start(Dist.CLIENT);
    }

    /** A node of the type with an "in" and an "out" port of ANY type, added to the graph. */
    private static Node step(NodeGraph graph, String type) {
        Node node = new Node(type, type);
        node.addPort(NodePort.input("in", "In", DataType.ANY));
        node.addPort(NodePort.output("out", "Out", DataType.ANY));
        graph.addNode(node);
        return node;
    }

    /** Each node connected to the next, out to in. */
    private static void chain(NodeGraph graph, Node... nodes) {
        for (int i = 1; i < nodes.length; i++) {
            // Each link is asserted, so a chain that `connect` refuses fails at once instead of
            // leaving a shorter graph.
            assertTrue(graph.connect(nodes[i - 1], "out", nodes[i], "in"));
        }
    }

    @Test
    void consumerGraphValidatesAndRunsItsHandlersFromTheStartNode() {
        NodeGraph graph = new NodeGraph();
        Node click = step(graph, "click");
        chain(graph, click, step(graph, "add"), step(graph, "print"));
        assertEquals(List.of(), graph.validate());

        NodeRuntime runtime = new NodeRuntime();
        List<Object> printed = new ArrayList<>();
        // Handlers pass the count through the runtime's local state: "click" sets 1, "add" raises
        // it to 2, and "print" records it. The value "print" returns is the result of `List.add`.
        runtime.registerHandler("click", (rt, g, n) -> {
            rt.setLocalState("count", 1);
            return true;
        });
        runtime.registerHandler("add", (rt, g, n) -> {
            rt.setLocalState("count", (Integer) rt.getLocalState("count") + 1);
            return true;
        });
        runtime.registerHandler("print", (rt, g, n) -> printed.add(rt.getLocalState("count")));
        NodeRuntime.ExecutionResult result = runtime.execute(graph, click.id());
        assertTrue(result.ok(), result.error());
        assertEquals(3, result.steps());
        assertFalse(result.truncated());
        assertEquals(List.of(2), printed);
    }

    @Test
    void connectRefusesWrongEndsTypesSelfLoopsDuplicatesAndForeignNodes() {
        NodeGraph graph = new NodeGraph();
        Node a = step(graph, "a");
        Node b = step(graph, "b");
        Node text = new Node("text", "Text");
        text.addPort(NodePort.output("out", "Out", DataType.STRING));
        text.addPort(NodePort.inputMulti("all", "All", DataType.ANY));
        graph.addNode(text);
        Node sum = new Node("sum", "Sum");
        sum.addPort(NodePort.input("number", "Number", DataType.INTEGER));
        graph.addNode(sum);
        Node copy = new Node(a.id(), "a", "Copy", 0, 0);
        copy.addPort(NodePort.output("out", "Out", DataType.ANY));

        // Refused, in order: input to output, STRING into an INTEGER port, a node to itself, a
        // node that was never added (even though it shares `a`'s id), and a second copy of an
        // existing edge.
        assertFalse(graph.connect(b, "in", a, "out"));
        assertFalse(graph.connect(text, "out", sum, "number"));
        assertFalse(graph.connect(a, "out", a, "in"));
        assertFalse(graph.connect(copy, "out", b, "in"));
        assertTrue(graph.connect(a, "out", b, "in"));
        assertFalse(graph.connect(a, "out", b, "in"));

        // A plain input keeps only its newest edge; a multi input keeps them all.
        assertTrue(graph.connect(text, "out", b, "in"));
        assertEquals(1, graph.incomingEdges(b.id(), "in").size());
        assertEquals(text.id(), graph.incomingEdges(b.id(), "in").get(0).fromNodeId());
        assertTrue(graph.connect(a, "out", text, "all"));
        assertTrue(graph.connect(b, "out", text, "all"));
        assertEquals(2, graph.incomingEdges(text.id(), "all").size());
    }

    @Test
    void executeRefusesInvalidOrCyclicGraphsAndUnknownStarts() {
        NodeGraph graph = new NodeGraph();
        Node a = step(graph, "a");
        Node b = step(graph, "b");
        // Linking back to the first node closes the loop a → b → a; `execute` refuses it with a
        // message rather than walking it.
        chain(graph, a, b, a);
        NodeRuntime runtime = new NodeRuntime();
        assertTrue(runtime.hasCycle(graph));
        assertEquals("graph has a cycle", runtime.execute(graph, a.id()).error());

        // Removing `b` also removes its edges, which breaks the cycle.
        graph.removeNode(b.id());
        assertFalse(runtime.hasCycle(graph));
        assertEquals("start node not found: nowhere", runtime.execute(graph, "nowhere").error());
        Node untyped = new Node("", "Untyped");
        untyped.addPort(NodePort.input("", "In", DataType.ANY));
        graph.addNode(untyped);
        // `validate` reports both problems, the empty type id and the empty port id; `execute`
        // fails with the first of them.
        assertEquals(List.of("node " + untyped.id() + " has no typeId", "port id is empty"), graph.validate());
        assertEquals("node " + untyped.id() + " has no typeId", runtime.execute(graph, a.id()).error());
    }

    @Test
    void executionStopsAtItsDepthAndStepCapsAndOnAFailingHandler() {
        NodeGraph graph = new NodeGraph();
        Node a = step(graph, "a");
        Node b = step(graph, "b");
        Node c = step(graph, "c");
        Node d = step(graph, "d");
        chain(graph, a, b, c, d);

        // Three nodes, a to c, run before the walk reaches d, which lies past depth 2. The result
        // carries an error and is marked truncated.
        NodeRuntime.ExecutionResult deep = new NodeRuntime(100, 2, 100, 0).execute(graph, a.id());
        assertEquals("graph exceeds max depth 2", deep.error());
        assertEquals(3, deep.steps());
        assertTrue(deep.truncated());

        // A cap of 2 steps stops the walk without an error: the run is ok but truncated.
        NodeRuntime.ExecutionResult capped = new NodeRuntime(2, 64, 100, 0).execute(graph, a.id());
        assertTrue(capped.ok());
        assertEquals(2, capped.steps());
        assertTrue(capped.truncated());

        NodeRuntime runtime = new NodeRuntime();
        runtime.registerHandler("b", (rt, g, n) -> {
            throw new IllegalStateException("handler broke");
        });
        NodeRuntime.ExecutionResult failed = runtime.execute(graph, a.id());
        // Only `b` has a handler. Its exception ends the run after two steps, and the error names
        // the node and the exception's class.
        assertEquals("node " + b.id() + " failed: IllegalStateException", failed.error());
        assertEquals(2, failed.steps());
    }

    @Test
    void aHandlerReturningFalseEndsOnlyItsBranchAndAJoinRunsOnce() {
        // a -> b -> d and a -> c -> d: d is reached twice but runs once.
        NodeGraph graph = new NodeGraph();
        Node a = step(graph, "a");
        Node b = step(graph, "b");
        Node c = step(graph, "c");
        Node d = new Node("d", "Join");
        d.addPort(NodePort.inputMulti("in", "In", DataType.ANY));
        graph.addNode(d);
        chain(graph, a, b, d);
        chain(graph, a, c, d);
        List<String> ran = new ArrayList<>();
        NodeRuntime runtime = new NodeRuntime();
        for (String type : List.of("a", "c", "d")) {
            runtime.registerHandler(type, (rt, g, n) -> ran.add(n.typeId()));
        }
        NodeRuntime.ExecutionResult result = runtime.execute(graph, a.id());
        // `b` has no handler here and still passes control on. Four steps run, a, b, c and d, with
        // d run once although two edges reach it.
        assertEquals(4, result.steps());
        assertEquals(List.of("a", "c", "d"), ran);

        runtime.registerHandler("b", (rt, g, n) -> false);
        runtime.registerHandler("c", (rt, g, n) -> false);
        ran.clear();
        // `b` and `c` now return false, which ends both branches before d; three steps run, and
        // only `a` records anything.
        assertEquals(3, runtime.execute(graph, a.id()).steps());
        assertEquals(List.of("a"), ran);

        NodeRuntime throttled = new NodeRuntime();
        // A second call on the same runtime within the same tick is refused.
        assertTrue(throttled.canRunThisTick());
        assertFalse(throttled.canRunThisTick());
    }
}
