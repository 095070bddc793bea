// Stand-in for Minecraft: a named group of registry entries, here holding its members.
package net.minecraft.tags;

import java.util.Set;

public final class TagKey<T> {

    private final Set<T> members;

    @SafeVarargs
    public TagKey(T... members) {
        this.members = Set.of(members);
    }

    public boolean contains(T value) {
        return members.contains(value);
    }
}
