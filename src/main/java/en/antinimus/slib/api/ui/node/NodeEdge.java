/*
 * Records one directed connection by the ids of its two nodes and ports, not by object references.
 * It does not check that those nodes or ports exist or have the right direction;
 * NodeGraph.validate reports edges that do not.
 */
package en.antinimus.slib.api.ui.node;

import java.util.Objects;
import java.util.UUID;

/**
 * A directional connection from an output port on one node to an input port
 * on another. Self-loops can be detected with {@link #isSelfLoop()}.
 */
public final class NodeEdge {

    private final String id;
    private final String fromNodeId;
    private final String fromPortId;
    private final String toNodeId;
    private final String toPortId;

    public NodeEdge(String fromNodeId, String fromPortId, String toNodeId, String toPortId) {
        this.id = UUID.randomUUID().toString();
        // All four endpoint ids must be non-null; a null throws NullPointerException naming the
        // field.
        this.fromNodeId = Objects.requireNonNull(fromNodeId, "fromNodeId");
        this.fromPortId = Objects.requireNonNull(fromPortId, "fromPortId");
        this.toNodeId = Objects.requireNonNull(toNodeId, "toNodeId");
        this.toPortId = Objects.requireNonNull(toPortId, "toPortId");
    }

    /** Creates an edge with an explicit id. */
    public NodeEdge(String id, String fromNodeId, String fromPortId, String toNodeId, String toPortId) {
        // The id is stored as given and may be null, unlike the endpoint ids.
        this.id = id;
        this.fromNodeId = Objects.requireNonNull(fromNodeId, "fromNodeId");
        this.fromPortId = Objects.requireNonNull(fromPortId, "fromPortId");
        this.toNodeId = Objects.requireNonNull(toNodeId, "toNodeId");
        this.toPortId = Objects.requireNonNull(toPortId, "toPortId");
    }

    public String id() { return id; }
    public String fromNodeId() { return fromNodeId; }
    public String fromPortId() { return fromPortId; }
    public String toNodeId() { return toNodeId; }
    public String toPortId() { return toPortId; }

    public boolean isSelfLoop() {
        // Compares node ids only, so an edge between two different ports of the same node still
        // counts as a self-loop.
        return fromNodeId.equals(toNodeId);
    }
}
