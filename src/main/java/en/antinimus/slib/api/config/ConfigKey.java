package en.antinimus.slib.api.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Config key. */

public final class ConfigKey<T>
{
    private final String path;
    private final T      defaultValue;
    private final String comment;
    private final ForgeConfigSpec.ConfigValue<T> value;

    public ConfigKey(final String path, final T defaultValue, final String comment, final ForgeConfigSpec.ConfigValue<T> value)
    {
        this.path = path;
        this.defaultValue = defaultValue;
        this.comment = comment;
        this.value = value;
    }

    /** Config path. */
    public String path()
    {
        return this.path;
    }

    /** Default value used when no config value is available. */
    public T defaultValue()
    {
        return this.defaultValue;
    }

    /** Comment used when building the spec. */
    public String comment()
    {
        return this.comment;
    }

    /** The Forge config value backing this key. */
    public ForgeConfigSpec.ConfigValue<T> value()
    {
        return this.value;
    }

    /** Current config value, falling back to the default when there is no backing value or it is null. */
    public T get()
    {
        // The backing value may be null. Then get always returns the default and set does nothing.
        if (this.value == null)
            return this.defaultValue;
        final T current = this.value.get();
        // A null stored value also falls back to the default, so callers never see null unless the
        // default is null.
        return current != null ? current : this.defaultValue;
    }

    /** Sets the config value when the backing value exists. */
    public void set(final T next)
    {
        // Without a backing value the write is dropped silently, and get keeps returning the
        // default.
        if (this.value != null)
            this.value.set(next);
    }
}
