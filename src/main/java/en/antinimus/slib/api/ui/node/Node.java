/*
 * Holds one node's identity, type, label, position, ports and string properties. Ports are kept in
 * insertion order and are unique by id. The direction-filtered lookups let a graph check that an
 * edge starts at an output and ends at an input. validate reports a missing type and adds each
 * port's own errors.
 */
package en.antinimus.slib.api.ui.node;

import en.antinimus.slib.api.security.NumberSanitizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Single graph node.
 *
 * <p>Coordinates passed to the positioned constructor and to
 * {@link #setPosition(float, float)} are clamped to a finite range via
 * {@link NumberSanitizer}.
 */
public final class Node {

    /**
     * Fixed for the node's lifetime; NodeGraph stores nodes in a map keyed by this value.
     */
    private final String id;
    private String typeId;
    private String label;
    private float x;
    private float y;
    private final List<NodePort> ports = new ArrayList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    public Node(String typeId, String label) {
        // Uses a random UUID; x and y stay at their default 0 because this constructor never sets
        // them.
        this.id = UUID.randomUUID().toString();
        this.typeId = typeId;
        this.label = label;
    }

    public Node(String id, String typeId, String label, float x, float y) {
        // Taken as given, with no check for null or for reuse by another node.
        this.id = id;
        this.typeId = typeId;
        this.label = label;
        // Both coordinates go through the same ±1.0E6 bound that setPosition uses, so every
        // positioned construction follows the same rule.
        this.x = NumberSanitizer.clampFinite(x, -1.0E6f, 1.0E6f);
        this.y = NumberSanitizer.clampFinite(y, -1.0E6f, 1.0E6f);
    }

    public String id() { return id; }
    public String typeId() { return typeId; }
    public void setTypeId(String v) { this.typeId = v; }
    public String label() { return label; }
    public void setLabel(String v) { this.label = v; }
    public float x() { return x; }
    public float y() { return y; }
    public void setPosition(float nx, float ny) {
        this.x = NumberSanitizer.clampFinite(nx, -1.0E6f, 1.0E6f);
        this.y = NumberSanitizer.clampFinite(ny, -1.0E6f, 1.0E6f);
    }

    /**
     * Read-only view over the live list, so it shows later addPort calls, but callers cannot
     * bypass the duplicate check by adding to it.
     */
    public List<NodePort> ports() { return Collections.unmodifiableList(ports); }

    public NodePort findPort(String portId) {
        if (portId == null) return null;
        // Linear scan that returns the first port whose id matches, or null if none does.
        for (NodePort p : ports) if (portId.equals(p.id())) return p;
        return null;
    }

    public NodePort findOutput(String portId) {
        NodePort p = findPort(portId);
        // A port with the right id but the input direction gives null, so a wrong-direction id
        // looks the same as an absent one.
        return p != null && p.direction() == NodePort.Direction.OUTPUT ? p : null;
    }

    public NodePort findInput(String portId) {
        NodePort p = findPort(portId);
        return p != null && p.direction() == NodePort.Direction.INPUT ? p : null;
    }

    /** Adds the port unless it is null or a port with the same id already exists. */
    public void addPort(NodePort port) {
        if (port == null) return;
        for (NodePort existing : ports) {
            if (existing.id().equals(port.id())) return;
        }
        ports.add(port);
    }

    public Map<String, String> properties() { return Collections.unmodifiableMap(properties); }
    /**
     * A null key gives null without touching the map.
     */
    public String getProperty(String key) { return key == null ? null : properties.get(key); }
    public void setProperty(String key, String value) {
        if (key == null) return;
        // A null value removes the key, so the map never holds null values.
        if (value == null) properties.remove(key);
        else properties.put(key, value);
    }

    /** Collects consistency errors for this node and its ports; empty when valid. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (typeId == null || typeId.isEmpty()) {
            // An empty string counts as missing, the same as null.
            errors.add("node " + id + " has no typeId");
        }
        for (NodePort p : ports) {
            errors.addAll(p.validate());
        }
        return errors;
    }
}
