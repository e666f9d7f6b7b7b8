package com.apptimize;

import java.util.List;

/** An immutable list walked head first; of() and tail() give null at its end. */
final class PreprocessorChain<T> {
    private final List<T> items;
    private final int index;

    private PreprocessorChain(List<T> items, int index) {
        this.items = items;
        this.index = index;
    }

    static <T> PreprocessorChain<T> of(List<T> items) {
        return items.isEmpty() ? null : new PreprocessorChain<>(items, 0);
    }

    T head() {
        return items.get(index);
    }

    PreprocessorChain<T> tail() {
        // Each tail shares the same list without copying it, so the list must not change while a
        // chain walks it.
        return index + 1 < items.size() ? new PreprocessorChain<>(items, index + 1) : null;
    }
}
