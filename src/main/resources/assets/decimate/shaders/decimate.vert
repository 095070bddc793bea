#version 330 core
// LOD terrain, one vertex of a QuadtreeMesher quad as DecimateRenderer.makeMesh binds it.

layout(location = 0) in ivec3 aPos;     // region-local x and z in blocks, world y
layout(location = 1) in uint aFlags;    // 0 for a top face; a wall has its face 1-4 (N/S/W/E) | 8
layout(location = 2) in uint aMaterial; // material id (the colour already comes in aColor)
layout(location = 3) in vec2 aLight;    // block emission and the high nibble, each 0..1
layout(location = 4) in vec4 aColor;    // palette rgb, alpha 1

uniform mat4 uProj;
uniform mat4 uView;
uniform vec3 uRegionOffset; // the region's origin relative to the camera

out vec3 vRel;   // position relative to the camera
out vec3 vLocal; // region-local block position, for the per-block shade
out vec3 vColor;
out vec2 vLight;
flat out uint vFlags;

void main() {
    vLocal = vec3(aPos);
    vRel = vLocal + uRegionOffset;
    vColor = aColor.rgb;
    vLight = aLight;
    vFlags = aFlags;
    gl_Position = uProj * uView * vec4(vRel, 1.0);
}
