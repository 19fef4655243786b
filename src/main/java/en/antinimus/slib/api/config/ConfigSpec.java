package en.antinimus.slib.api.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Typed wrapper around Forge's config builder. */

public final class ConfigSpec
{
    private final ForgeConfigSpec.Builder builder;

    private final List<ConfigSection> sections = new ArrayList<>();

    private ForgeConfigSpec built;

    private boolean sectionOpen;

    public ConfigSpec()
    {
        this.builder = new ForgeConfigSpec.Builder();
    }

    /** Opens a new config section with the given name, closing any open one. */
    public ConfigSection section(final String name)
    {
        this.ensureMutable();
        if (name == null || name.isBlank())
            throw new IllegalArgumentException("section name must not be empty");
        // Sections are siblings, never nested. Opening one pops the previous one first.
        this.closeSection();
        this.builder.push(name);
        this.sectionOpen = true;
        // Passing ensureMutable lets keys added through the section fail once the spec is built.
        final ConfigSection section = new ConfigSection(name, this.builder, this::ensureMutable);
        this.sections.add(section);
        return section;
    }

    /** Closes the open section, if one exists. */
    public void pop()
    {
        this.ensureMutable();
        this.closeSection();
    }

    /** Built Forge spec. */
    public ForgeConfigSpec build()
    {
        // Only the first call closes the open section and builds. Later calls return the same
        // cached spec.
        if (this.built == null)
        {
            this.closeSection();
            this.built = this.builder.build();
        }
        return this.built;
    }

    /** Created sections. */
    public List<ConfigSection> sections()
    {
        return Collections.unmodifiableList(this.sections);
    }

    private void closeSection()
    {
        if (this.sectionOpen)
        {
            this.builder.pop();
            // Clearing the flag keeps push and pop balanced, so extra pop calls are no-ops.
            this.sectionOpen = false;
        }
    }

    private void ensureMutable()
    {
        if (this.built != null)
            throw new IllegalStateException("config spec is already built");
    }
}
