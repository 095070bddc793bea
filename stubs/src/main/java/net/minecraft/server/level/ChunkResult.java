// Stand-in for Minecraft: a chunk request's outcome, the chunk or an error.
package net.minecraft.server.level;

public final class ChunkResult<T> {

    private final T value;
    private final String error;

    private ChunkResult(T value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value, null);
    }

    public static <T> ChunkResult<T> error(String error) {
        return new ChunkResult<>(null, error);
    }

    public T orElse(T other) {
        return error == null ? value : other;
    }
}
