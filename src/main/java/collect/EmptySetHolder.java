package collect;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class EmptySetHolder {
    // Kotlin's shared empty set.
    public static final Set EMPTY = SetsKt.emptySet();

    private EmptySetHolder() {
    }
}
