/*
 * Stores the graph's nodes by id, its edges, the current node/port selection and a map of string
 * local variables. Edges are meant to be added through connect, which checks node membership, port
 * direction and type, self-loops and duplicates, and replaces the existing edge on a
 * single-connection input. removeNode also drops the node's edges and clears the selection if it
 * pointed at that node. validate combines each node's checks with checks that every edge points at
 * existing nodes and ports.
 */
package en.antinimus.slib.api.ui.node;

import en.antinimus.slib.api.security.NumberSanitizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mutable editable node graph. Owns nodes and edges.
 */
public final class NodeGraph {

    /** Auto-layout x step per node index. */
    public static final float DEFAULT_AUTO_LAYOUT_X_STEP = 32.0f;
    /** Auto-layout y step per node index; the row wraps every eight nodes. */
    public static final float DEFAULT_AUTO_LAYOUT_Y_STEP = 96.0f;
    /** Base auto-layout offset. */
    public static final float DEFAULT_AUTO_LAYOUT_BASE_X = 64.0f;
    public static final float DEFAULT_AUTO_LAYOUT_BASE_Y = 64.0f;

    private final String id;
    /**
     * Insertion order drives nodes() iteration; re-adding an existing id replaces the node but
     * keeps its original place in the order.
     */
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<NodeEdge> edges = new ArrayList<>();
    private String selectedNodeId;
    /**
     * Not checked against the node's ports; select stores any pair.
     */
    private String selectedPortId;
    private final Map<String, String> localVariables = new HashMap<>();

    public NodeGraph() {
        this.id = UUID.randomUUID().toString();
    }

    public NodeGraph(String id) {
        this.id = id;
    }

    public String id() { return id; }

    public Collection<Node> nodes() { return Collections.unmodifiableCollection(nodes.values()); }
    public Collection<NodeEdge> edges() { return Collections.unmodifiableCollection(edges); }

    public Node findNode(String nodeId) {
        return nodeId == null ? null : nodes.get(nodeId);
    }

    public void addNode(Node node) {
        if (node == null) return;
        // A node whose id is already present replaces the old one, and edges that referenced that
        // id stay attached to the new node.
        nodes.put(node.id(), node);
    }

    public boolean removeNode(String nodeId) {
        if (nodeId == null) return false;
        boolean removed = nodes.remove(nodeId) != null;
        if (removed) {
            // Removes edges in both directions so no edge is left pointing at the removed node.
            edges.removeIf(e -> nodeId.equals(e.fromNodeId()) || nodeId.equals(e.toNodeId()));
            if (nodeId.equals(selectedNodeId)) {
                selectedNodeId = null;
                selectedPortId = null;
            }
        }
        return removed;
    }

    public List<NodeEdge> incomingEdges(String nodeId, String portId) {
        List<NodeEdge> out = new ArrayList<>();
        for (NodeEdge e : edges) {
            // Endpoint ids are never null, so a null argument simply matches nothing and gives an
            // empty list.
            if (e.toNodeId().equals(nodeId) && e.toPortId().equals(portId)) out.add(e);
        }
        return out;
    }

    public List<NodeEdge> outgoingEdges(String nodeId, String portId) {
        List<NodeEdge> out = new ArrayList<>();
        for (NodeEdge e : edges) {
            if (e.fromNodeId().equals(nodeId) && e.fromPortId().equals(portId)) out.add(e);
        }
        return out;
    }

    /**
     * Connects an output port to an input port. Rejects:
     *   - self-loops (fromNode == toNode)
     *   - port direction / data-type mismatch
     *   - duplicate edges
     *
     * @return true when an edge was added, false otherwise
     */
    public boolean connect(Node fromNode, String fromPortId, Node toNode, String toPortId) {
        if (fromNode == null || toNode == null) return false;
        // Both nodes must be the exact instances stored under their ids, so a separate object with
        // the same id is rejected.
        if (nodes.get(fromNode.id()) != fromNode || nodes.get(toNode.id()) != toNode) return false;
        NodePort out = fromNode.findOutput(fromPortId);
        NodePort in = toNode.findInput(toPortId);
        if (out == null || in == null) return false;
        // canConnectTo requires opposite directions and equal data types, unless either port is
        // ANY.
        if (!out.canConnectTo(in)) return false;
        if (fromNode.id().equals(toNode.id())) return false;
        for (NodeEdge edge : edges) {
            if (edge.fromNodeId().equals(fromNode.id())
                    && edge.fromPortId().equals(fromPortId)
                    && edge.toNodeId().equals(toNode.id())
                    && edge.toPortId().equals(toPortId)) {
                return false;
            }
        }
        // Example: if B.in accepts one edge and A.out already feeds it, connecting C.out to B.in
        // first removes A→B, leaving only C→B.
        if (!in.allowMultiple()) {
            edges.removeIf(e -> e.toNodeId().equals(toNode.id()) && e.toPortId().equals(toPortId));
        }
        edges.add(new NodeEdge(fromNode.id(), fromPortId, toNode.id(), toPortId));
        return true;
    }

    public boolean disconnect(String edgeId) {
        if (edgeId == null) return false;
        // Removes only the first edge with this id and stops.
        for (int i = 0; i < edges.size(); i++) {
            if (edgeId.equals(edges.get(i).id())) {
                edges.remove(i);
                return true;
            }
        }
        return false;
    }

    public void select(String nodeId, String portId) {
        this.selectedNodeId = nodeId;
        this.selectedPortId = portId;
    }

    public String selectedNodeId() { return selectedNodeId; }
    public String selectedPortId() { return selectedPortId; }

    /** Auto-layout: places the node at a staggered position derived from
     *  the current node count. */
    public void autoLayoutNewNode(Node node) {
        if (node == null) return;
        // Uses the current count, so calling this before addNode gives the new node the next slot.
        // Example: with 9 nodes, index 9 gives x = 64 + 9·32 = 352 and y = 64 + (9 % 8)·96 = 160.
        // After removals, counts repeat and positions can overlap.
        int index = nodes.size();
        // The bound only matters once index·32 passes 1.0E6, that is, above index 31250.
        float x = DEFAULT_AUTO_LAYOUT_BASE_X + NumberSanitizer.clampFinite(index * DEFAULT_AUTO_LAYOUT_X_STEP, -1.0E6f, 1.0E6f);
        // (index % 8)·96 is at most 672, so this bound never changes y; index 7 gives y = 736 and
        // index 8 returns to 64.
        float y = DEFAULT_AUTO_LAYOUT_BASE_Y + NumberSanitizer.clampFinite((index % 8) * DEFAULT_AUTO_LAYOUT_Y_STEP, -1.0E6f, 1.0E6f);
        node.setPosition(x, y);
    }

    public Map<String, String> localVariables() { return Collections.unmodifiableMap(localVariables); }
    public String localVariable(String key) { return key == null ? null : localVariables.get(key); }
    public void setLocalVariable(String key, String value) {
        if (key == null) return;
        // A null value removes the key, as in Node.setProperty.
        if (value == null) localVariables.remove(key);
        else localVariables.put(key, value);
    }

    /** Collects consistency errors for all nodes and edges; empty when valid. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        for (Node n : nodes.values()) {
            errors.addAll(n.validate());
        }
        for (NodeEdge e : edges) {
            // Reporting a self-loop does not stop the endpoint checks for the same edge.
            if (e.isSelfLoop()) {
                errors.add("edge " + e.id() + " is a self loop");
            }
            Node from = nodes.get(e.fromNodeId());
            Node to = nodes.get(e.toNodeId());
            if (from == null) {
                errors.add("edge " + e.id() + " references missing from-node " + e.fromNodeId());
            } else if (from.findOutput(e.fromPortId()) == null) {
                errors.add("edge " + e.id() + " references missing output port " + e.fromPortId());
            }
            if (to == null) {
                errors.add("edge " + e.id() + " references missing to-node " + e.toNodeId());
            } else if (to.findInput(e.toPortId()) == null) {
                errors.add("edge " + e.id() + " references missing input port " + e.toPortId());
            }
        }
        return errors;
    }

    /** Clears nodes, edges, selection and local variables. */
    public void clear() {
        // The graph id stays unchanged; only its contents and selection are reset.
        nodes.clear();
        edges.clear();
        selectedNodeId = null;
        selectedPortId = null;
        localVariables.clear();
    }
}
