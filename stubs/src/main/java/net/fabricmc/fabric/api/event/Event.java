// Stand-in for Fabric API: an event that hands each call of its invoker to every registered handler.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Handlers in registration order. The invoker is built once from the live handler list, so a
 * handler registered later is still called, e.g. {@code CHUNK_LOAD.invoker().onChunkLoad(l, c)}.
 */
public final class Event<T> {

    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerOf) {
        this.invoker = invokerOf.apply(handlers);
    }

    public void register(T handler) {
        handlers.add(handler);
    }

    public T invoker() {
        return invoker;
    }
}
