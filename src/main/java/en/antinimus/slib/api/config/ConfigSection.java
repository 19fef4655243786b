/*
 * Registers typed keys on a shared Forge config builder and keeps them in definition order. Each
 * key method first runs the ensureMutable hook, turns a null comment into an empty string,
 * attaches the comment only when it is not blank, defines the value, then wraps it in a ConfigKey
 * and records it. The public constructor uses a no-op hook, so it never blocks additions. The
 * package-private constructor lets the owner reject keys once its spec is built. Keys are defined
 * at whatever path the builder currently has pushed, so callers control nesting.
 */
package en.antinimus.slib.api.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Builder for one config section. */

public final class ConfigSection
{
    private final String                        name;
    private final ForgeConfigSpec.Builder            builder;
    private final List<ConfigKey<?>>           keys = new ArrayList<>();
    /**
     * Runs before any builder call, so a throwing hook leaves both the builder and the key list
     * unchanged.
     */
    private final Runnable                      ensureMutable;

    public ConfigSection(final String name, final ForgeConfigSpec.Builder builder)
    {
        this(name, builder, () -> {
        });
    }

    ConfigSection(final String name, final ForgeConfigSpec.Builder builder, final Runnable ensureMutable)
    {
        this.name = name;
        this.builder = builder;
        this.ensureMutable = ensureMutable;
    }

    public String name()
    {
        return this.name;
    }

    public List<ConfigKey<?>> keys()
    {
        // Read-only view over the live list, so keys added later still show up in it.
        return Collections.unmodifiableList(this.keys);
    }

    /** Boolean config key. */
    public ConfigKey<Boolean> bool(final String path, final boolean defaultValue, final String comment)
    {
        this.ensureMutable.run();
        final String c = comment == null ? "" : comment;
        final ForgeConfigSpec.ConfigValue<Boolean> defined = this.commented(c).define(path, defaultValue);
        final ConfigKey<Boolean> key = new ConfigKey<>(path, defaultValue, c, defined);
        this.keys.add(key);
        return key;
    }

    /** Integer config key. */
    public ConfigKey<Integer> integer(final String path, final int defaultValue, final int min, final int max, final String comment)
    {
        this.ensureMutable.run();
        final String c = comment == null ? "" : comment;
        // For example, integer("size", 8, 1, 16, null) defines "size" with default 8, bounded to
        // 1..16, with no comment attached.
        final ForgeConfigSpec.ConfigValue<Integer> defined = this.commented(c).defineInRange(path, defaultValue, min, max);
        final ConfigKey<Integer> key = new ConfigKey<>(path, defaultValue, c, defined);
        this.keys.add(key);
        return key;
    }

    /** Double config key. */

    public ConfigKey<Double> decimal(final String path, final double defaultValue, final double min, final double max, final String comment)
    {
        this.ensureMutable.run();
        final String c = comment == null ? "" : comment;
        final ForgeConfigSpec.ConfigValue<Double> defined = this.commented(c).defineInRange(path, defaultValue, min, max);
        final ConfigKey<Double> key = new ConfigKey<>(path, defaultValue, c, defined);
        this.keys.add(key);
        return key;
    }

    /** String config key. */
    public ConfigKey<String> string(final String path, final String defaultValue, final String comment)
    {
        this.ensureMutable.run();
        final String c = comment == null ? "" : comment;
        // The null default is replaced with "" in both the spec and the key, so get() falls back
        // to "" rather than null.
        final String d = defaultValue == null ? "" : defaultValue;
        final ForgeConfigSpec.ConfigValue<String> defined = this.commented(c).define(path, d);
        final ConfigKey<String> key = new ConfigKey<>(path, d, c, defined);
        this.keys.add(key);
        return key;
    }

    private ForgeConfigSpec.Builder commented(final String comment)
    {
        // Blank comments skip builder.comment, so no empty comment is attached to the next
        // definition.
        return comment == null || comment.isBlank() ? this.builder : this.builder.comment(comment);
    }
}
