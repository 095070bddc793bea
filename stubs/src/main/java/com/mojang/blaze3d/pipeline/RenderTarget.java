// Stand-in for Minecraft: the main render target, a framebuffer with a colour and a depth texture.
package com.mojang.blaze3d.pipeline;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33C;

public final class RenderTarget {

    private final int width;
    private final int height;
    private final Texture color;
    private final Texture depth;
    private final int framebuffer;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        color = new Texture(width, height, GL33C.GL_RGBA8, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE);
        depth = new Texture(width, height, GL33C.GL_DEPTH_COMPONENT32F, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT);
        framebuffer = GL33C.glGenFramebuffers();
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, framebuffer);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, color.glId(), 0);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, depth.glId(), 0);
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Main render target incomplete");
        }
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
    }

    public Texture getColorTexture() {
        return color;
    }

    public Texture getDepthTexture() {
        return depth;
    }

    /** Binds the target for drawing over its whole area. */
    public void bindWrite() {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, framebuffer);
        GL33C.glViewport(0, 0, width, height);
    }

    /** Clears colour to the given rgb and depth to the far plane. */
    public void clear(float r, float g, float b) {
        GL33C.glClearColor(r, g, b, 1f);
        GL33C.glClearDepth(1.0);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
    }

    /** The colour pixels as RGBA rows, bottom row first as GL keeps them. */
    public ByteBuffer readPixels() {
        ByteBuffer out = ByteBuffer.allocateDirect(width * height * 4);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, framebuffer);
        GL33C.glReadPixels(0, 0, width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, out);
        return out;
    }

    /** A GL texture of the target. */
    public static final class Texture {

        private final int id;

        Texture(int width, int height, int internalFormat, int format, int type) {
            id = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        }

        public int glId() {
            return id;
        }
    }
}
