#version 150

uniform vec4 ColorModulator;
uniform vec2 RectPos;
uniform vec2 RectSize;
uniform float Radius;
uniform float Feather;
uniform float PixelScale;
uniform float OutlineThickness;
uniform float IsOutline;

in vec4 vertexColor;
in vec2 rectUv;

out vec4 fragColor;

// Signed distance from p to a rounded box centred on the origin, in GUI units.
float roundedBoxDistance(vec2 p, vec2 halfSize, float radius) {
    vec2 q = abs(p) - halfSize + vec2(radius);
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
}

void main() {
    vec2 halfSize = RectSize * 0.5;
    // RectPos is the rectangle's corner on screen; the fragment's offset from it comes from the
    // interpolated UV, so only the size is needed here.
    vec2 local = RectPos + rectUv * RectSize;
    vec2 p = local - (RectPos + halfSize);
    float dist = roundedBoxDistance(p, halfSize, Radius);
    if (IsOutline > 0.5) {
        // A band OutlineThickness wide, lying just inside the edge.
        dist = abs(dist + OutlineThickness * 0.5) - OutlineThickness * 0.5;
    }
    // Feather is in device pixels; PixelScale device pixels make one GUI unit.
    float edge = max(Feather, 0.5) / max(PixelScale, 0.001);
    float coverage = 1.0 - smoothstep(-edge * 0.5, edge * 0.5, dist);
    if (coverage <= 0.0) {
        discard;
    }
    vec4 color = vertexColor * ColorModulator;
    fragColor = vec4(color.rgb, color.a * coverage);
}
