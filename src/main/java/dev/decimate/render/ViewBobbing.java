package dev.decimate.render;

import dev.decimate.DecimateClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.joml.Matrix4f;

/**
 * Reproduces first-person view bobbing (a translation plus a Z and an X rotation) from the
 * walk-distance and bob fields of an entity render state.
 *
 * <p>The fields are looked up by name via reflection and resolved once.
 */
final class ViewBobbing {
	/**
	 * Both fields are looked up once. After that, ok alone decides whether bobbing is applied.
	 */
	private Field walk;
	private Field bob;
	private boolean resolved;
	private boolean ok;

	private static Field find(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			// compute reads with getFloat, so a field of any other type counts as missing.
			if (f.getType() != float.class) return null;
			f.setAccessible(true);
			return f;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any lookup failure gives null, which disables bobbing.
			return null;
		}
	}

	/**
	 * Dumps the object's instance fields; with {@code filter}, only those whose names contain
	 * "bob", "walk", "dist" or "move". Primitive values are printed, other fields show their type.
	 */
	static String dumpFields(Object obj, boolean filter) {
		if (obj == null) return "null";
		StringBuilder sb = new StringBuilder(obj.getClass().getName()).append(" {");
		// Walks up the superclasses so inherited fields are listed too. Object itself is skipped.
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				String n = f.getName();
				String ln = n.toLowerCase();
				if (!filter
					|| ln.contains("bob")
					|| ln.contains("walk")
					|| ln.contains("dist")
					|| ln.contains("move")
				) {
					Class<?> t = f.getType();
					try {
						f.setAccessible(true);
						if (t == float.class) sb.append(' ').append(n).append('=').append(f.getFloat(obj));
						else if (t == boolean.class) sb.append(' ').append(n).append('=').append(
							f.getBoolean(obj)
						);
						else if (t == double.class) sb.append(' ').append(n).append('=').append(
							f.getDouble(obj)
						);
						else if (t == int.class) sb.append(' ').append(n).append('=').append(f.getInt(obj));
						else sb.append(' ').append(n).append(':').append(t.getSimpleName());
					} catch (ReflectiveOperationException | RuntimeException e) {
						// A field that cannot be read is shown as "name:?" so the dump continues.
						sb.append(' ').append(n).append(":?");
					}
				}
			}
		}
		return sb.append(" }").toString();
	}

	/** Fill {@code out} with the per-frame view-bob transform. Returns false if unavailable. */
	boolean compute(Object entityRenderState, Matrix4f out) {
		if (entityRenderState == null) return false;
		// Fields are resolved from the class of the first non-null state. If either is missing,
		// bobbing stays off for this instance.
		if (!resolved) {
			resolved = true;
			walk = find(entityRenderState.getClass(), "backwardsInterpolatedWalkDistance");
			bob = find(entityRenderState.getClass(), "bob");
			ok = walk != null && bob != null;
			DecimateClient.LOG.debug("Decimate view bobbing: {}", ok ? "enabled" : "UNAVAILABLE");
		}
		if (!ok) return false;
		try {
			float g = walk.getFloat(entityRenderState);
			float h = bob.getFloat(entityRenderState);
			// Sideways/vertical sway plus roll (degrees) and pitch (degrees) driven by walk distance.
			float pi = (float) Math.PI;
			// With g = 0.5 and h = 1: tx = 0.5, ty = 0, rz = 3 degrees, and rx = 5·sin(0.2), about
			// 0.99 degrees.
			float tx = (float) Math.sin(g * pi) * h * 0.5f;
			float ty = -Math.abs((float) Math.cos(g * pi) * h);
			float rz = (float) Math.sin(g * pi) * h * 3.0f;
			float rx = Math.abs((float) Math.cos(g * pi - 0.2f) * h) * 5.0f;
			// The calls post-multiply, so a vertex is rotated about X first, then about Z, then
			// translated.
			out.translation(tx, ty, 0.0f).rotateZ((float) Math.toRadians(rz)).rotateX((float) Math.toRadians(rx));
			return true;
		} catch (ReflectiveOperationException e) {
			// A failed read disables bobbing for the rest of this instance's life.
			ok = false;
			return false;
		}
	}
}
