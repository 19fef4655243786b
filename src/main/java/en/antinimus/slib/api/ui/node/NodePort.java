package en.antinimus.slib.api.ui.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Input or output port.
 */
public final class NodePort {

    public enum Direction {
        INPUT, OUTPUT
    }

    public enum DataType {
        /** Boolean values. */
        BOOLEAN,
        /** Whole numbers. */
        INTEGER,
        /** Floating point numbers. */
        FLOAT,
        /** Text. */
        STRING,
        /** Opaque object reference. */
        OBJECT,
        /** Accepts/carries any type. */
        ANY
    }

    private final String id;
    private final Direction direction;
    private final String label;
    private final DataType dataType;
    private final boolean allowMultiple;

    /**
     * Fields are stored without checks; validate reports an empty id or a null label.
     */
    public NodePort(String id, Direction direction, String label, DataType dataType, boolean allowMultiple) {
        this.id = id;
        this.direction = direction;
        this.label = label;
        this.dataType = dataType;
        this.allowMultiple = allowMultiple;
    }

    public static NodePort input(String id, String label, DataType type) {
        return new NodePort(id, Direction.INPUT, label, type, false);
    }

    /**
     * Outputs may fan out to many edges. Plain inputs accept one, and NodeGraph.connect replaces
     * the existing edge on such an input.
     */
    public static NodePort output(String id, String label, DataType type) {
        return new NodePort(id, Direction.OUTPUT, label, type, true);
    }

    /**
     * This input keeps every incoming edge instead of replacing the previous one.
     */
    public static NodePort inputMulti(String id, String label, DataType type) {
        return new NodePort(id, Direction.INPUT, label, type, true);
    }

    public String id() { return id; }
    public Direction direction() { return direction; }
    public String label() { return label; }
    public DataType dataType() { return dataType; }
    public boolean allowMultiple() { return allowMultiple; }

    /**
     * Compatibility check between {@code this} and {@code other}: directions
     * must differ and data types must match unless either side is ANY.
     */
    public boolean canConnectTo(NodePort other) {
        if (other == null) return false;
        // Two inputs or two outputs never connect. The check is symmetric, so either end can be
        // the receiver.
        if (other.direction == this.direction) return false;
        if (other == this) return false;
        // ANY matches every type, including another ANY. Otherwise the types must be equal, so
        // INTEGER does not connect to FLOAT.
        if (this.dataType == DataType.ANY || other.dataType == DataType.ANY) return true;
        return this.dataType == other.dataType;
    }

    /** Collects consistency errors for this port; empty when valid. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        // An empty label passes; only a null label is reported.
        if (id == null || id.isEmpty()) errors.add("port id is empty");
        if (label == null) errors.add("port label is null");
        return errors;
    }
}
