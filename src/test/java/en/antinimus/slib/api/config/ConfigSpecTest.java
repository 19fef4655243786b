/*
 * Builds consumer configs through ConfigSpec sections and reads the resulting ForgeConfigSpec to
 * check paths, comments, ranges and defaults. Keys are read and written through ConfigKey both
 * before and after building, and building freezes the spec against further changes.
 */
package en.antinimus.slib.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class ConfigSpecTest {

    @BeforeAll
    static void loadMod() throws Exception {
        new Launcher(Dist.DEDICATED_SERVER).loadMod();
    }

    @Test
    void aConsumerConfigBuildsUnderItsSectionsThenGetsAndSetsAndRefusesChanges() {
        ConfigSpec spec = new ConfigSpec();
        ConfigSection general = spec.section("general");
        ConfigKey<Boolean> enabled = general.bool("enabled", true, "Turns the mod on");
        ConfigKey<Integer> radius = general.integer("radius", 8, 1, 32, "Search radius");
        ConfigSection client = spec.section("client");
        ConfigKey<Double> scale = client.decimal("ui.scale", 1.5, 0.5, 4.0, "UI scale");
        ConfigKey<String> theme = client.string("theme", "dark", "Theme name");
        ForgeConfigSpec built = spec.build();

        Map<List<String>, ForgeConfigSpec.ValueSpec> values = built.getSpec();
        // Paths follow declaration order, and the dotted name "ui.scale" splits into two path
        // parts under its section.
        assertEquals(List.of(List.of("general", "enabled"), List.of("general", "radius"),
                List.of("client", "ui", "scale"), List.of("client", "theme")), List.copyOf(values.keySet()));
        assertEquals("Search radius", values.get(radius.value().getPath()).getComment());
        assertEquals(1, values.get(radius.value().getPath()).getRange().getMin());
        assertEquals(4.0, values.get(scale.value().getPath()).getRange().getMax());
        assertEquals("Theme name", values.get(theme.value().getPath()).getComment());

        assertEquals(true, enabled.get());
        assertEquals(8, radius.get());
        radius.set(12);
        theme.set("light");
        assertEquals(12, radius.get());
        assertEquals("light", theme.get());

        // build() freezes the spec: new keys, new sections and pop are refused, and building again
        // returns the same instance.
        assertThrows(IllegalStateException.class, () -> general.bool("late", false, "Too late"));
        assertThrows(IllegalStateException.class, () -> spec.section("more"));
        assertThrows(IllegalStateException.class, spec::pop);
        assertSame(built, spec.build());
    }

    @Test
    void blankCommentsAttachNoneAndEmptyDefaultsFallBack() {
        ConfigSpec spec = new ConfigSpec();
        ConfigSection second = spec.section("second");
        ConfigKey<String> name = second.string("name", null, null);
        ConfigSection first = spec.section("first");
        ConfigKey<Integer> plain = first.integer("plain", 3, 0, 9, "  ");
        Map<List<String>, ForgeConfigSpec.ValueSpec> values = spec.build().getSpec();

        // A null or whitespace-only comment attaches no comment, so it reads back empty. A null
        // string default, and setting null later, both read back as an empty string.
        assertEquals("", values.get(List.of("second", "name")).getComment());
        assertEquals("", values.get(List.of("first", "plain")).getComment());
        assertEquals("", name.get());
        name.set(null);
        assertEquals("", name.get());
        assertEquals(3, plain.get());
        // A blank section name is rejected at once.
        assertThrows(IllegalArgumentException.class, () -> new ConfigSpec().section(" "));

        // A key built with a null value has nothing to write to, so set is dropped and get keeps
        // returning the default 5.
        ConfigKey<Integer> unbacked = new ConfigKey<>("unbacked", 5, "", null);
        unbacked.set(7);
        assertEquals(5, unbacked.get());
    }
}
