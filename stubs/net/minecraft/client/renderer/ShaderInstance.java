// Stand-in for Minecraft 1.20.1 (not the game's code): loads a core shader's JSON and the vertex
// and fragment programs it names through the resource provider, and makes a uniform for each one
// the JSON declares. Nothing is compiled, as no GL context exists.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {

    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        JsonObject json;
        try (InputStream in = provider.m_215595_(core(location, ".json"))) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + location + ": " + e.getMessage(), e);
        }
        readProgram(provider, json, "vertex", ".vsh");
        readProgram(provider, json, "fragment", ".fsh");
        if (json.has("uniforms")) {
            for (JsonElement element : json.getAsJsonArray("uniforms")) {
                JsonObject uniform = element.getAsJsonObject();
                String uniformName = uniform.get("name").getAsString();
                uniforms.put(uniformName, new Uniform(uniform.get("count").getAsInt()));
            }
        }
    }

    /** Stand-in only: a built-in shader of the game. */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
    }

    private static void readProgram(ResourceProvider provider, JsonObject json, String key, String extension)
            throws IOException {
        if (!json.has(key)) {
            throw new IOException("Shader has no " + key + " program");
        }
        try (InputStream in = provider.m_215595_(core(ResourceLocation.parse(json.get(key).getAsString()), extension))) {
            in.readAllBytes();
        }
    }

    private static ResourceLocation core(ResourceLocation location, String extension) {
        return new ResourceLocation(location.m_135827_(), "shaders/core/" + location.m_135815_() + extension);
    }

    /** getUniform; null for a name the shader does not declare. */
    public Uniform m_173348_(String name) {
        return uniforms.get(name);
    }

    public String getName() {
        return name;
    }
}
