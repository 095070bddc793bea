/*
 * Draws far-away terrain meshes built by QuadtreeMesher with its own shader program into the
 * game's main framebuffer, and raises the game's fog distances so ordinary fog does not hide that
 * terrain. Each render call lazily builds the program and a shared index buffer, applies a pending
 * clear, uploads a bounded number of finished mesh results from the mesher's queue into per-region
 * GPU slots, saves the GL state it is about to change, draws every slot that passes the distance,
 * clip-radius and frustum tests, and restores the saved state. Camera projection, position and fog
 * values are read by reflection from a camera state object whose fields are found once by name and
 * type. requestClear only sets a volatile flag, and the clear itself runs inside render, where the
 * GL context is current.
 */
package dev.decimate.render;

import com.mojang.blaze3d.platform.Window;

import dev.decimate.DecimateClient;
import dev.decimate.DecimateConfig;
import dev.decimate.mesh.QuadtreeMesher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class DecimateRenderer {
    /**
     * Number of region slots; the per-slot arrays below follow the mesher's ring layout, so a
     * region key maps to a slot through QuadtreeMesher.regionSlot.
     */
    private static final int SLOTS = QuadtreeMesher.RING_SLOTS;
    /**
     * Tag value for a slot that holds no region.
     */
    private static final long EMPTY = Long.MIN_VALUE;
    /**
     * Query enum for the copy-write buffer binding, used to save and restore that binding around
     * uploads that go through the copy-write target.
     */
    private static final int GL_COPY_WRITE_BUFFER_BINDING = 0x8F37;

    private final QuadtreeMesher mesher;
    private final Matrix4f proj = new Matrix4f();
    private final Matrix4f bobMatrix = new Matrix4f();
    private final ViewBobbing viewBobbing = new ViewBobbing();
    private int fogWarnFrames;
    private int stateLogs;
    /**
     * Both start at -2, a value that neither the resolved target (-1 when not found) nor a bound
     * framebuffer can take, so the first frame always logs.
     */
    private int lastLoggedTarget = -2;
    private int lastLoggedTail = -2;
    /**
     * Last framebuffer found by resolveMainFbo; reused between periodic rescans while positive.
     */
    private int cachedFbo = -1;
    private int fboFrames;
    private boolean fboErrorLogged;
    /**
     * Fallback target: the last non-zero draw framebuffer seen at render time while resolveMainFbo
     * could not find one.
     */
    private int learnedFbo = -1;
    /**
     * Draw framebuffer and viewport recorded by captureTarget; render only logs them for
     * comparison with the state it finds.
     */
    private int mainFbo = -1;
    private final int[] mainViewport = new int[4];
    private final int[] prevViewport = new int[4];
    private final boolean[] prevColorMask = new boolean[4];

    /**
     * Two entries per slot: index s*2 holds the fine mesh and s*2+1 the coarse one; a zero VAO
     * means that level is absent.
     */
    private final int[] vao = new int[SLOTS * 2];
    private final int[] vbo = new int[SLOTS * 2];
    private final int[] quads = new int[SLOTS * 2];
    /**
     * Vertical block range of each slot's region, used by the clip-radius and frustum tests.
     */
    private final int[] regionMinY = new int[SLOTS];
    private final int[] regionMaxY = new int[SLOTS];
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final Matrix4f frustumMatrix = new Matrix4f();
    /**
     * Packed key of the region each slot holds: region x in the high 32 bits, region z in the low
     * 32, or EMPTY.
     */
    private final long[] tags = new long[SLOTS];

    private boolean ready;
    private boolean failed;
    /**
     * Set by requestClear and consumed at the start of the next render, so GL objects are only
     * deleted where the context is current.
     */
    private volatile boolean clearRequested;
    private int program;
    private int ebo;
    private int uProj;
    private int uView;
    private int uOffset;
    private int uDaylight;
    private int uClip;
    private int uEnvFog;
    private int uRdFog;
    private int uFogColor;
    private int uSalt;

    public DecimateRenderer(QuadtreeMesher mesher) {
        this.mesher = mesher;
        Arrays.fill(tags, EMPTY);
    }

    public void requestClear() {
        clearRequested = true;
    }

    /**
     * Walks the class and its superclasses and returns the first declared no-argument method with
     * the given name, made accessible, so non-public or inherited accessors can be called.
     */
    private static Method findNoArg(Class<?> c, String name) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int resolveMainFbo() {
        // Returns the cached framebuffer until the counter comes round to a multiple of 120, then
        // scans again; when a scan is due the counter is bumped twice. Example: with a cached id
        // and fboFrames at 0, this call rescans and leaves the counter at 2, calls at 2 to 119
        // reuse the cache, and 120 rescans. With no cached id the scan runs on every call.
        if (cachedFbo > 0 && fboFrames++ % 120 != 0) return cachedFbo;
        fboFrames++;
        int found = -1;
        // The scan rebinds the read framebuffer, so the previous binding is saved here and
        // restored in finally, even after a failure.
        int prevRead = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            Object rt = Minecraft.getInstance().getMainRenderTarget();
            // The main render target's color and depth textures are reached by reflection and
            // turned into GL texture names to compare with framebuffer attachments.
            Object color = findNoArg(rt.getClass(), "getColorTexture").invoke(rt);
            Object depth = findNoArg(rt.getClass(), "getDepthTexture").invoke(rt);
            int colorId = (int) findNoArg(color.getClass(), "glId").invoke(color);
            // No depth texture yields 0, which disables the depth check below.
            int depthId = depth == null ? 0 : (int) findNoArg(depth.getClass(), "glId").invoke(depth);
            // Probes framebuffer names 1 to 1024 and stops at the first whose color attachment 0,
            // and depth attachment when known, are the main target's textures.
            for (int id = 1; id <= 1024 && found < 0; id++) {
                if (!GL33C.glIsFramebuffer(id)) continue;
                GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, id);
                int c = GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_READ_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                if (c != colorId) continue;
                if (depthId != 0) {
                    int d = GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_READ_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                    if (d != depthId) continue;
                }
                found = id;
            }
        } catch (Throwable t) {
            if (!fboErrorLogged) {
                fboErrorLogged = true;
                DecimateClient.LOG.warn("Decimate: framebuffer lookup failed, will use last seen non-zero ({})", t.toString());
            }
        } finally {
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, prevRead);
        }
        cachedFbo = found;
        return found;
    }

    /**
     * Raises the vanilla fog distances stored in the camera state's fog data so ordinary fog does
     * not cover the LOD terrain; water, lava and powder snow fog are left as they are. Any
     * throwable is swallowed so fog patching cannot stop a frame.
     */
    public void patchFogData(Object cameraState) {
        try {
            reflectCameraState(cameraState);
            if (fogDataField == null) return;
            Object type = fogTypeField == null ? null : fogTypeField.get(cameraState);
            if (isSpecialFog(type)) return;
            Object fd = fogDataField.get(cameraState);
            if (fd == null) return;
            if (raiseFogFields(fd)) {
                DecimateClient.fogPatched = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only for an enum constant named WATER, LAVA or POWDER_SNOW; null and any other type
     * count as ordinary fog.
     */
    private static boolean isSpecialFog(Object type) {
        if (type instanceof Enum<?> e) {
            String n = e.name();
            return n.equals("WATER") || n.equals("LAVA") || n.equals("POWDER_SNOW");
        }
        return false;
    }

    /**
     * Fog uniforms for the shader: environmental start and end, then render-distance start and
     * end. 1e9 pushes environmental fog out of reach.
     */
    private final float[] fogVals = {1e9f, 1e9f, 0f, 0f};
    private Field fEnvStart, fEnvEnd, fRdStart, fRdEnd;
    private boolean fogFieldsResolved;
    /**
     * Resets fogVals to no environmental fog plus the configured render-distance fog, then, only
     * for special fog types, replaces them with the game's own values so the LOD terrain fades the
     * same way under water, lava or powder snow. The float fields are matched by name once, on the
     * first special-fog frame, and cached; a pair is used only when both its start and end fields
     * were found.
     */
    private void readFog(Object cameraState) {
        fogVals[0] = 1e9f;
        fogVals[1] = 1e9f;
        fogVals[2] = DecimateConfig.fogStartBlocks();
        fogVals[3] = DecimateConfig.fogEndBlocks();
        try {
            if (fogDataField == null || cameraState == null) return;
            Object type = fogTypeField == null ? null : fogTypeField.get(cameraState);
            if (!isSpecialFog(type)) return;
            Object fd = fogDataField.get(cameraState);
            if (fd == null) return;
            if (!fogFieldsResolved) {
                fogFieldsResolved = true;
                for (Class<?> c = fd.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (f.getType() != float.class || Modifier.isStatic(f.getModifiers())) continue;
                        String n = f.getName().toLowerCase();
                        f.setAccessible(true);
                        if (n.contains("environmental") && n.contains("start")) fEnvStart = f;
                        else if (n.contains("environmental") && n.contains("end")) fEnvEnd = f;
                        else if (n.contains("renderdistance") && n.contains("start")) fRdStart = f;
                        else if (n.contains("renderdistance") && n.contains("end")) fRdEnd = f;
                    }
                }
                DecimateClient.LOG.debug("Decimate fog fields: env={}/{} renderDistance={}/{}",
                        fEnvStart != null, fEnvEnd != null, fRdStart != null, fRdEnd != null);
            }
            if (fEnvStart != null && fEnvEnd != null) {
                fogVals[0] = fEnvStart.getFloat(fd);
                fogVals[1] = fEnvEnd.getFloat(fd);
            }
            if (fRdStart != null && fRdEnd != null) {
                fogVals[2] = fRdStart.getFloat(fd);
                fogVals[3] = fRdEnd.getFloat(fd);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Walks the fog data's class hierarchy and, for every instance float field whose lowercase
     * name mentions environmental or renderdistance, raises a start field to at least
     * fogStartBlocks and an end field to at least fogEndBlocks; a name containing start counts as
     * start even if it also contains end, and values are never lowered. Example: a start of 64
     * with 512 configured becomes 512, while 800 stays. Returns true if any field was written.
     */
    private boolean raiseFogFields(Object fd) {
        boolean changed = false;
        try {
            for (Class<?> c = fd.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() != float.class || Modifier.isStatic(f.getModifiers())) continue;
                    String n = f.getName().toLowerCase();
                    if (!n.contains("environmental") && !n.contains("renderdistance")) continue;
                    f.setAccessible(true);
                    float v = f.getFloat(fd);
                    float nv = n.contains("start") ? Math.max(v, DecimateConfig.fogStartBlocks())
                            : (n.contains("end") ? Math.max(v, DecimateConfig.fogEndBlocks()) : v);
                    if (nv != v) {
                        f.setFloat(fd, nv);
                        changed = true;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return changed;
    }

    /**
     * Same raising as patchFogData, for a fog data object handed over directly, without the
     * special-fog check.
     */
    public void pushFogDistances(Object fogData) {
        if (fogData != null && raiseFogFields(fogData)) {
            DecimateClient.fogPatched = true;
        }
    }

    /**
     * Records the draw framebuffer and viewport bound at the time of the call; mainFbo becomes -1
     * if the queries throw.
     */
    public void captureTarget() {
        try {
            mainFbo = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
            try (MemoryStack st = MemoryStack.stackPush()) {
                IntBuffer vp = st.mallocInt(4);
                GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, vp);
                for (int i = 0; i < 4; i++) mainViewport[i] = vp.get(i);
            }
        } catch (Throwable ignored) {
            mainFbo = -1;
        }
    }

    /**
     * Builds the shader program and the shared index buffer. A compile or link failure throws, and
     * render's catch then disables the renderer for good; ready is set last, so a failed init
     * never counts as done.
     */
    private void init() {
        int vs = compile(GL33C.GL_VERTEX_SHADER, load("/assets/decimate/shaders/decimate.vert"));
        int fs = compile(GL33C.GL_FRAGMENT_SHADER, load("/assets/decimate/shaders/decimate.frag"));
        program = GL33C.glCreateProgram();
        GL33C.glAttachShader(program, vs);
        GL33C.glAttachShader(program, fs);
        GL33C.glLinkProgram(program);
        if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
            throw new IllegalStateException("Decimate link failed: " + GL33C.glGetProgramInfoLog(program));
        }
        // Shaders can be deleted once linked; the program keeps what it needs.
        GL33C.glDeleteShader(vs);
        GL33C.glDeleteShader(fs);

        // Locations are looked up once; a uniform absent from the shaders gives -1, which GL
        // ignores on upload.
        uProj = GL33C.glGetUniformLocation(program, "uProj");
        uView = GL33C.glGetUniformLocation(program, "uView");
        uOffset = GL33C.glGetUniformLocation(program, "uRegionOffset");
        uDaylight = GL33C.glGetUniformLocation(program, "uDaylight");
        uClip = GL33C.glGetUniformLocation(program, "uClipRadius");
        uEnvFog = GL33C.glGetUniformLocation(program, "uEnvFog");
        uRdFog = GL33C.glGetUniformLocation(program, "uRdFog");
        uFogColor = GL33C.glGetUniformLocation(program, "uFogColor");
        uSalt = GL33C.glGetUniformLocation(program, "uSalt");

        // Shared quad index buffer: two triangles per quad
        int max = QuadtreeMesher.MAX_QUADS;
        // Quad q uses vertices 4q to 4q+3 as the triangles (0,1,2) and (0,2,3); for q = 1 that is
        // 4,5,6,4,6,7. The buffer covers MAX_QUADS quads, the most any draw call may use.
        IntBuffer idx = MemoryUtil.memAllocInt(max * 6);
        for (int q = 0; q < max; q++) {
            int b = q * 4;
            idx.put(b).put(b + 1).put(b + 2).put(b).put(b + 2).put(b + 3);
        }
        idx.flip();
        // Uploading through the copy-write target and restoring its previous binding leaves the
        // element binding of whatever VAO the game has bound untouched.
        int prevCopy = GL33C.glGetInteger(GL_COPY_WRITE_BUFFER_BINDING);
        ebo = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, ebo);
        GL33C.glBufferData(GL33C.GL_COPY_WRITE_BUFFER, idx, GL33C.GL_STATIC_DRAW);
        GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, prevCopy);
        MemoryUtil.memFree(idx);
        ready = true;
    }

    /**
     * Reads a classpath resource as UTF-8 text; a missing resource or read error becomes
     * IllegalStateException.
     */
    private static String load(String path) {
        try (InputStream in = DecimateRenderer.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing shader resource " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compile(int type, String src) {
        int s = GL33C.glCreateShader(type);
        GL33C.glShaderSource(s, src);
        GL33C.glCompileShader(s);
        if (GL33C.glGetShaderi(s, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
            throw new IllegalStateException("Decimate shader compile failed: " + GL33C.glGetShaderInfoLog(s));
        }
        return s;
    }

    /**
     * Deletes both levels' VAO and VBO for slot s, zeros their quad counts and marks the slot
     * EMPTY. An already empty slot is left as is because a zero VAO is skipped.
     */
    private void freeSlot(int s) {
        for (int lod = 0; lod < 2; lod++) {
            int i = s * 2 + lod;
            if (vao[i] != 0) {
                GL33C.glDeleteVertexArrays(vao[i]);
                GL33C.glDeleteBuffers(vbo[i]);
                vao[i] = 0;
                vbo[i] = 0;
            }
            quads[i] = 0;
        }
        tags[s] = EMPTY;
    }
    private void clearAll() {
        for (int s = 0; s < SLOTS; s++) freeSlot(s);
    }

    /**
     * Creates one VBO and VAO for a level at array position index. Attributes 0 to 2 are read as
     * integers: three shorts at byte 0, one unsigned byte at 6, one unsigned short at 8;
     * attributes 3 and 4 are two and four unsigned bytes at 10 and 12, normalized to 0..1. Binding
     * the shared index buffer while the VAO is bound stores it in the VAO. The new VAO and buffers
     * stay bound, so callers must restore bindings.
     */
    private void makeMesh(int index, ByteBuffer data, int quadCount) {
        vbo[index] = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, vbo[index]);
        GL33C.glBufferData(GL33C.GL_COPY_WRITE_BUFFER, data, GL33C.GL_STATIC_DRAW);

        vao[index] = GL33C.glGenVertexArrays();
        GL33C.glBindVertexArray(vao[index]);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo[index]);
        int stride = QuadtreeMesher.VERTEX_BYTES;
        GL33C.glVertexAttribIPointer(0, 3, GL33C.GL_SHORT, stride, 0L);
        GL33C.glVertexAttribIPointer(1, 1, GL33C.GL_UNSIGNED_BYTE, stride, 6L);
        GL33C.glVertexAttribIPointer(2, 1, GL33C.GL_UNSIGNED_SHORT, stride, 8L);
        GL33C.glVertexAttribPointer(3, 2, GL33C.GL_UNSIGNED_BYTE, true, stride, 10L);
        GL33C.glVertexAttribPointer(4, 4, GL33C.GL_UNSIGNED_BYTE, true, stride, 12L);
        for (int i = 0; i < 5; i++) GL33C.glEnableVertexAttribArray(i);
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ebo);

        quads[index] = quadCount;
    }

    private void upload(QuadtreeMesher.MeshResult r) {
        try {
            // Results from an older mesher generation are dropped; the finally block still frees
            // them.
            if (r.generation() != mesher.generation()) return;
            // The key unpacks as x in the high 32 bits and z in the low 32, the same layout render
            // reads back from tags.
            int rx = (int) (r.regionKey() >> 32);
            int rz = (int) r.regionKey();
            int s = QuadtreeMesher.regionSlot(rx, rz);
            // Freeing first means a newer result for the region, or another region mapping to the
            // same ring slot, replaces the old GPU data; an empty result just leaves the slot
            // free.
            freeSlot(s);
            if (r.vertices() == null || r.quadCount() == 0) return;

            // makeMesh changes the VAO, array and copy-write bindings; they are saved here and put
            // back after both levels are built.
            int prevVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
            int prevArray = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
            int prevCopy = GL33C.glGetInteger(GL_COPY_WRITE_BUFFER_BINDING);

            makeMesh(s * 2, r.vertices(), r.quadCount());
            // The coarse level is optional; without it render always draws the fine mesh.
            if (r.coarseVertices() != null && r.coarseQuadCount() > 0) {
                makeMesh(s * 2 + 1, r.coarseVertices(), r.coarseQuadCount());
            }

            GL33C.glBindVertexArray(prevVao);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, prevArray);
            GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, prevCopy);

            regionMinY[s] = r.minY();
            regionMaxY[s] = r.maxY();
            // The tag is written last, after both meshes and the height range are in place.
            tags[s] = r.regionKey();
        } finally {
            // Native vertex buffers are freed for every result, including stale and empty ones, so
            // nothing may touch them once the result is taken off the queue.
            QuadtreeMesher.free(r);
        }
    }

    /**
     * Draws all resident regions for one frame: init if needed, read camera data, apply a pending
     * clear, upload queued results, save GL state, choose the target framebuffer, set projection
     * and uniforms, then cull and draw each slot. Any throwable sets failed, which turns every
     * later call into a no-op, and the finally block restores the saved state.
     */
    public void render(Matrix4fc view, Object cameraState, Object player, float partialTick, boolean bobEnabled,
                       double eyeX, double eyeY, double eyeZ, int renderDistChunks, float fovDegrees, float aspect,
                       float fogR, float fogG, float fogB) {
        if (failed) return;
        int prevProgram = 0, prevVao = 0, prevDepthFunc = 0, prevFbo = 0;
        boolean prevScissor = false, prevStencil = false, prevDepthTest = false, prevBlend = false, prevCull = false;
        boolean prevPoly = false, prevMask = true;
        float prevFactor = 0f, prevUnits = 0f;
        boolean stateSaved = false;
        // The eye position passed in is used unless the camera state holds a Vec3 position field.
        double camX = eyeX, camY = eyeY, camZ = eyeZ;
        boolean haveProj = false;
        Object entityState = null;
        try {
            if (!ready) init();

            // When the camera state supplies a projection matrix it is copied into proj and later
            // only has its far plane extended; otherwise buildProjection makes one from the fov
            // and aspect.
            if (cameraState != null) {
                reflectCameraState(cameraState);
                try {
                    if (posField != null && posField.get(cameraState) instanceof Vec3 v) {
                        camX = v.x; camY = v.y; camZ = v.z;
                    }
                    if (entityStateField != null) entityState = entityStateField.get(cameraState);
                    if (projField != null && projField.get(cameraState) instanceof Matrix4fc m) {
                        proj.set(m);
                        haveProj = true;
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }

            if (clearRequested) {
                clearRequested = false;
                clearAll();
            }

            QuadtreeMesher.MeshResult r;
            // At most MAX_UPLOADS_PER_FRAME results are taken per frame; the rest stay queued for
            // later frames. Uploads run before the state snapshot because upload restores its own
            // bindings.
            for (int uploads = 0; uploads < DecimateConfig.MAX_UPLOADS_PER_FRAME && (r = mesher.results.poll()) != null; uploads++) {
                upload(r);
            }
            prevProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
            prevVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
            prevDepthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC);
            prevDepthTest = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
            prevBlend = GL33C.glIsEnabled(GL33C.GL_BLEND);
            prevCull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
            prevPoly = GL33C.glIsEnabled(GL33C.GL_POLYGON_OFFSET_FILL);
            prevMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
            prevFactor = GL33C.glGetFloat(GL33C.GL_POLYGON_OFFSET_FACTOR);
            prevUnits = GL33C.glGetFloat(GL33C.GL_POLYGON_OFFSET_UNITS);
            // Once set, the finally block restores the state captured here.
            stateSaved = true;
            prevFbo = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
            prevScissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
            prevStencil = GL33C.glIsEnabled(GL33C.GL_STENCIL_TEST);
            try (MemoryStack st = MemoryStack.stackPush()) {
                ByteBuffer cm = st.malloc(4);
                GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, cm);
                for (int i = 0; i < 4; i++) prevColorMask[i] = cm.get(i) != 0;
                IntBuffer vp = st.mallocInt(4);
                GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, vp);
                for (int i = 0; i < 4; i++) prevViewport[i] = vp.get(i);
            }
            // Logs the captured state on the first two frames only; the increment in the condition
            // just counts them.
            if (stateLogs < 2 && ++stateLogs > 0) DecimateClient.LOG.debug("Decimate state: headFbo={} tailFbo={} colorMask={}{}{}{} depthMask={} scissor={} stencil={} viewport={},{},{},{} (head {},{},{},{})",
                    mainFbo, prevFbo, prevColorMask[0], prevColorMask[1], prevColorMask[2], prevColorMask[3], prevMask, prevScissor, prevStencil,
                    prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3],
                    mainViewport[0], mainViewport[1], mainViewport[2], mainViewport[3]);

            // If no framebuffer matches the main target, the one bound right now is used when
            // non-zero and remembered, otherwise the last remembered one. A target of -1 leaves
            // the current binding in place.
            int target = resolveMainFbo();
            if (target <= 0) {
                if (prevFbo > 0) learnedFbo = prevFbo;
                target = learnedFbo;
            }
            // Logs only when the target or the framebuffer bound at this point changes.
            if (target != lastLoggedTarget || prevFbo != lastLoggedTail) {
                lastLoggedTarget = target;
                lastLoggedTail = prevFbo;
                DecimateClient.LOG.debug("Decimate target: resolvedMainFbo={} boundAtTail={}", target, prevFbo);
            }
            if (target > 0 && target != prevFbo) {
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target);
            }
            Window window = Minecraft.getInstance().getWindow();
            // Viewport, color mask, scissor and stencil are reset so the pass covers the whole
            // window whatever earlier passes left set; all of them are restored afterwards.
            GL33C.glViewport(0, 0, window.getWidth(), window.getHeight());
            GL33C.glColorMask(true, true, true, true);
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_STENCIL_TEST);

            // Far plane reaches past the farthest drawn region. Example: lodRadiusChunks 64 gives
            // (1024 + 256) * 1.5 = 1920 blocks.
            float far = (DecimateConfig.lodRadiusChunks * 16 + 256) * 1.5f;
            // Both paths return whether depth is reversed, which picks the depth function and
            // polygon offset sign below.
            boolean reversed = haveProj ? adjustFar(far) : buildProjection(fovDegrees, aspect, far);
            // View bobbing is multiplied onto the projection, only when compute reports a matrix.
            if (bobEnabled && viewBobbing.compute(entityState, bobMatrix)) proj.mul(bobMatrix);

            // Warns once, when the counter reaches 300 frames without any successful fog patch.
            if (!DecimateClient.fogPatched && ++fogWarnFrames == 300) {
                DecimateClient.LOG.warn("Vanilla fog was NOT patched (neither FogRenderer.updateBuffer nor CameraRenderState.fogData took effect); expect a fog band at the LOD seam");
            }

            GL33C.glUseProgram(program);
            GL33C.glEnable(GL33C.GL_DEPTH_TEST);
            // With reversed depth nearer is larger, so the comparison and offset signs flip. In
            // both cases the offset pushes LOD fragments slightly farther, so where they meet
            // regular terrain at equal depth the regular terrain wins.
            GL33C.glDepthFunc(reversed ? GL33C.GL_GEQUAL : GL33C.GL_LEQUAL);
            GL33C.glDepthMask(true);
            GL33C.glDisable(GL33C.GL_BLEND);
            GL33C.glDisable(GL33C.GL_CULL_FACE);
            GL33C.glEnable(GL33C.GL_POLYGON_OFFSET_FILL);
            GL33C.glPolygonOffset(reversed ? -1f : 1f, reversed ? -1f : 1f);

            readFog(cameraState);
            // Fog color luminance uses Rec. 709 weights, scaled so 0.84 counts as full daylight,
            // clamped to 0..1 and raised to 1.6. Example: fog (0.5, 0.7, 0.9) gives luma 0.672,
            // 0.672 / 0.84 = 0.80, and 0.80^1.6 ≈ 0.70.
            float luma = 0.2126f * fogR + 0.7152f * fogG + 0.0722f * fogB;
            float daylight = (float) Math.pow(Math.max(0f, Math.min(1f, luma / 0.84f)), 1.6);

            try (MemoryStack st = MemoryStack.stackPush()) {
                // One stack buffer serves both matrices; each glUniformMatrix4fv call reads it
                // before it is overwritten.
                FloatBuffer fb = st.mallocFloat(16);
                proj.get(fb);
                GL33C.glUniformMatrix4fv(uProj, false, fb);
                view.get(fb);
                GL33C.glUniformMatrix4fv(uView, false, fb);
            }
            GL33C.glUniform1f(uDaylight, daylight);
            // Clip radius in blocks, the same value clipR uses for culling below.
            GL33C.glUniform1f(uClip, renderDistChunks * 16f * DecimateConfig.CLIP_FRACTION);
            GL33C.glUniform2f(uEnvFog, fogVals[0], fogVals[1]);
            GL33C.glUniform2f(uRdFog, fogVals[2], fogVals[3]);
            GL33C.glUniform3f(uFogColor, fogR, fogG, fogB);

            // Frustum from projection times view, so boxes are tested in camera-relative
            // coordinates, the same space as the region offsets below.
            frustumMatrix.set(proj).mul(view);
            frustum.set(frustumMatrix);

            // Regions out to maxDist are drawn; those between maxDist and 1.5 times it keep their
            // GPU data but are skipped, and only beyond that are they freed. Example:
            // lodRadiusChunks 64 gives 1152 and 1728 blocks.
            double maxDist = DecimateConfig.lodRadiusChunks * 16 + 128;
            double evictDist = maxDist * 1.5;
            double clipR = renderDistChunks * 16.0 * DecimateConfig.CLIP_FRACTION;
            double clipR2 = clipR * clipR;
            for (int s = 0; s < SLOTS; s++) {
                // A slot without a fine mesh is empty, and its tag is not read.
                if (vao[s * 2] == 0) continue;
                int rx = (int) (tags[s] >> 32);
                int rz = (int) tags[s];
                // Region origin relative to the camera; the region spans REGION_BLOCKS on x and z
                // from here.
                double ox = rx * QuadtreeMesher.REGION_BLOCKS - camX;
                double oz = rz * QuadtreeMesher.REGION_BLOCKS - camZ;
                // Horizontal Chebyshev distance from the camera to the region's centre.
                double cheb = Math.max(Math.abs(ox + QuadtreeMesher.REGION_BLOCKS / 2.0), Math.abs(oz + QuadtreeMesher.REGION_BLOCKS / 2.0));
                if (cheb > evictDist) {
                    freeSlot(s);
                    continue;
                }
                if (cheb > maxDist) continue;
                double y0 = regionMinY[s] - camY;
                // The +1 includes the top face of the highest block.
                double y1 = regionMaxY[s] + 1 - camY;
                // Skip a region only when its farthest point still lies inside the clip
                // radius, i.e. it is entirely covered by the regular world rendering.
                double x1 = ox + QuadtreeMesher.REGION_BLOCKS, z1 = oz + QuadtreeMesher.REGION_BLOCKS;
                // Per axis, the farther of the box's two faces from the camera; together they give
                // the corner farthest from the camera for the test below.
                double fxm = Math.max(Math.abs(ox), Math.abs(x1));
                double fym = Math.max(Math.abs(y0), Math.abs(y1));
                double fzm = Math.max(Math.abs(oz), Math.abs(z1));
                if (fxm * fxm + fym * fym + fzm * fzm < clipR2) continue;
                if (!frustum.testAab((float) ox, (float) y0, (float) oz, (float) x1, (float) y1, (float) z1)) continue;
                // The coarse mesh is chosen beyond coarseDistanceBlocks when it exists, otherwise
                // the fine one.
                int lod = (cheb > DecimateConfig.coarseDistanceBlocks && vao[s * 2 + 1] != 0) ? 1 : 0;
                // The y offset is only -camY while x and z carry the region origin, matching y0
                // and y1 above: vertex y is absolute and x and z are region-local.
                GL33C.glUniform3f(uOffset, (float) ox, (float) -camY, (float) oz);
                // Per-region value in 0..1023: x and z are multiplied by two constants, XORed, and
                // the low 10 bits kept; the int products wrap on overflow.
                GL33C.glUniform1f(uSalt, ((rx * 73856093) ^ (rz * 19349663)) & 0x3ff);
                GL33C.glBindVertexArray(vao[s * 2 + lod]);
                // Six indices per quad from the shared index buffer, so a quad count must not
                // exceed MAX_QUADS.
                GL33C.glDrawElements(GL33C.GL_TRIANGLES, quads[s * 2 + lod] * 6, GL33C.GL_UNSIGNED_INT, 0L);
            }
        } catch (Throwable t) {
            // Any error disables the renderer permanently; uploaded GL objects stay until close.
            failed = true;
            DecimateClient.LOG.error("Decimate renderer disabled after error", t);
        } finally {
            if (stateSaved) {
                // Restores every piece of state changed above, including the framebuffer even when
                // it was not rebound.
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, prevFbo);
                GL33C.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
                GL33C.glColorMask(prevColorMask[0], prevColorMask[1], prevColorMask[2], prevColorMask[3]);
                setEnabled(GL33C.GL_SCISSOR_TEST, prevScissor);
                setEnabled(GL33C.GL_STENCIL_TEST, prevStencil);
                GL33C.glBindVertexArray(prevVao);
                GL33C.glUseProgram(prevProgram);
                GL33C.glDepthFunc(prevDepthFunc);
                GL33C.glDepthMask(prevMask);
                setEnabled(GL33C.GL_DEPTH_TEST, prevDepthTest);
                setEnabled(GL33C.GL_BLEND, prevBlend);
                setEnabled(GL33C.GL_CULL_FACE, prevCull);
                setEnabled(GL33C.GL_POLYGON_OFFSET_FILL, prevPoly);
                GL33C.glPolygonOffset(prevFactor, prevUnits);
            }
        }
    }

    private static void setEnabled(int cap, boolean on) {
        if (on) GL33C.glEnable(cap);
        else GL33C.glDisable(cap);
    }

    /**
     * Builds a perspective from fov and aspect with near 0.05. Reversed depth is detected from a
     * depth clear value below 0.5, since reversed depth clears toward 0; in that case near and far
     * are swapped and a 0..1 depth range is used.
     */
    private boolean buildProjection(float fovDegrees, float aspect, float far) {
        float near = 0.05f;
        float fovy = (float) Math.toRadians(fovDegrees);
        boolean reversed = GL33C.glGetFloat(GL33C.GL_DEPTH_CLEAR_VALUE) < 0.5f;
        if (reversed) proj.setPerspective(fovy, aspect, far, near, true);
        else proj.setPerspective(fovy, aspect, near, far, false);
        return reversed;
    }
    /**
     * Camera state fields found by reflectCameraState; null when not present.
     */
    private Field projField, posField, entityStateField, fogDataField, fogTypeField;
    private int fogPatchLogs;
    /**
     * The camera state class is scanned only once, on the first call.
     */
    private boolean reflected;

    /**
     * Scans the class hierarchy of the first camera state seen, logs every field name and type,
     * and picks the first Matrix4fc field with proj in its name, the first Vec3 named pos or
     * containing position, the first named entityrenderstate, and the last named fogdata and
     * fogtype. Fields that cannot be made accessible are skipped. A later state of another class
     * is not rescanned.
     */
    private void reflectCameraState(Object state) {
        if (reflected) return;
        reflected = true;
        StringBuilder sb = new StringBuilder("CameraRenderState fields:");
        for (Class<?> c = state.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                sb.append(' ').append(f.getName()).append(':').append(f.getType().getSimpleName());
                try {
                    f.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                String n = f.getName().toLowerCase();
                if (projField == null && Matrix4fc.class.isAssignableFrom(f.getType()) && n.contains("proj")) projField = f;
                if (posField == null && Vec3.class.isAssignableFrom(f.getType()) && (n.equals("pos") || n.contains("position"))) posField = f;
                if (entityStateField == null && n.equals("entityrenderstate")) entityStateField = f;
                if (n.equals("fogdata")) fogDataField = f;
                if (n.equals("fogtype")) fogTypeField = f;
            }
        }
        DecimateClient.LOG.debug(sb.toString());
        DecimateClient.LOG.debug("Decimate camera source: projection={}, position={}",
                projField == null ? "own perspective" : projField.getName(),
                posField == null ? "player eye" : posField.getName());
    }

    /**
     * For a standard OpenGL projection m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), so n = m32/(m22-1)
     * and f = m32/(m22+1). If those give a positive near and a far shorter than ours, both terms
     * are rebuilt with the larger far and the same near; near 0.05, far 512 becomes near 0.05, far
     * 1920. Reversed-depth matrices are left unchanged.
     */
    private boolean adjustFar(float far) {
        boolean reversed = GL33C.glGetFloat(GL33C.GL_DEPTH_CLEAR_VALUE) < 0.5f;
        if (!reversed) {
            double m22 = proj.m22(), m32 = proj.m32();
            double n = m32 / (m22 - 1.0);
            double f = m32 / (m22 + 1.0);
            if (n > 0 && f > n && far > f) {
                proj.m22((float) (-(far + n) / (far - n)));
                proj.m32((float) (-2.0 * far * n / (far - n)));
            }
        }
        return reversed;
    }

    /**
     * Frees all slots, the index buffer and the program if init ran, ignoring errors. ready is
     * cleared, so a later render would run init again.
     */
    public void close() {
        if (!ready) return;
        try {
            clearAll();
            GL33C.glDeleteBuffers(ebo);
            GL33C.glDeleteProgram(program);
        } catch (Throwable ignored) {
        }
        ready = false;
    }
}
