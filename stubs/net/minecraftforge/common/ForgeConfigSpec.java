// Stand-in for Forge's config spec (not Forge's code): keeps each defined value under its path
// with its comment and range; a value reads its default until one is set.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {

    private final Map<List<String>, ValueSpec> spec;

    private ForgeConfigSpec(Map<List<String>, ValueSpec> spec) {
        this.spec = Collections.unmodifiableMap(new LinkedHashMap<>(spec));
    }

    /** Stand-in only: every defined value by its full path, in definition order. */
    public Map<List<String>, ValueSpec> getSpec() {
        return spec;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Map<List<String>, ValueSpec> values = new LinkedHashMap<>();
        private String pendingComment = "";

        public Builder comment(String comment) {
            this.pendingComment = comment == null ? "" : comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop past the root");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return record(new BooleanValue(fullPath(path), defaultValue), null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return record(new ConfigValue<>(fullPath(path), defaultValue), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return record(new IntValue(fullPath(path), defaultValue), new Range<>(min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return record(new DoubleValue(fullPath(path), defaultValue), new Range<>(min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            Collections.addAll(full, path.split("\\."));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V record(V value, Range<?> range) {
            if (values.containsKey(value.getPath())) {
                throw new IllegalArgumentException("Config value already defined: " + value.getPath());
            }
            values.put(value.getPath(), new ValueSpec(pendingComment, range));
            pendingComment = "";
            return value;
        }
    }

    public static final class Range<V extends Comparable<? super V>> {
        private final V min;
        private final V max;

        Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }
    }

    public static final class ValueSpec {
        private final String comment;
        private final Range<?> range;

        ValueSpec(String comment, Range<?> range) {
            this.comment = comment;
            this.range = range;
        }

        public String getComment() {
            return comment;
        }

        public Range<?> getRange() {
            return range;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T get() {
            return value != null ? value : defaultValue;
        }

        /**
         * This stub's set stores the value at once and checks nothing; Forge's refuses a value
         * until the spec has been built and a config has been loaded into it.
         */
        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue) {
            super(path, defaultValue);
        }
    }
}
