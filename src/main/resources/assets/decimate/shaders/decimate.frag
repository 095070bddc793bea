#version 330 core
// LOD terrain: daylight and block light, walls shaded by face, a slight per-block shade, fog.

in vec3 vRel;
in vec3 vLocal;
in vec3 vColor;
in vec2 vLight;
flat in uint vFlags;

uniform float uDaylight;   // 0..1
uniform float uClipRadius; // nearer than this (horizontally) the game draws its own terrain
uniform vec2 uEnvFog;      // start, end in blocks; 1e9 means none
uniform vec2 uRdFog;       // start, end in blocks; a start may equal its end
uniform vec3 uFogColor;
uniform float uSalt;       // per region, 0..1023

out vec4 fragColor;

// 0 before start, 1 from end on; a start equal to its end is a sharp edge.
float fogAmount(vec2 range, float d) {
    return clamp((d - range.x) / max(range.y - range.x, 1e-4), 0.0, 1.0);
}

void main() {
    float horizontal = length(vRel.xz);
    if (horizontal < uClipRadius) {
        discard;
    }
    bool wall = (vFlags & 8u) != 0u;
    uint face = vFlags & 7u;
    // Sun from above: north/south walls 0.8, west/east walls 0.65.
    float shade = !wall ? 1.0 : (face <= 2u ? 0.8 : 0.65);
    float light = max(max(uDaylight * vLight.y, 0.08), vLight.x);
    // The block a fragment lies in, on the face's own plane: +-6 % around the colour.
    vec2 cell = floor(!wall ? vLocal.xz : (face <= 2u ? vLocal.xy : vLocal.zy));
    float n = fract(sin(dot(cell + uSalt, vec2(12.9898, 78.233))) * 43758.5453);
    vec3 color = vColor * shade * light * (0.94 + 0.12 * n);
    float fog = max(fogAmount(uEnvFog, length(vRel)), fogAmount(uRdFog, horizontal));
    fragColor = vec4(mix(color, uFogColor, fog), 1.0);
}
