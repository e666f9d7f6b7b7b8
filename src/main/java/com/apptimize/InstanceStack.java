package com.apptimize;

import java.util.Stack;

public abstract class InstanceStack<V, S> {
    private Stack<S> stack = new Stack<>();
    private Class<V> type;
    public static int instanceCount;

    protected abstract S wrap(V value);

    public InstanceStack(Class<V> type, S nullValue) {
        this.type = type;
        stack.push(nullValue);
    }

    /**
     * If the node is an instance of V, casts it to V and pushes its wrapped form.
     */
    public void push(ConfigNode node) {
        if (type.isInstance(node)) {
            V value = type.cast(node);
            stack.push(wrap(value));
        }
    }

    /**
     * @return The most recently pushed value.
     */
    public S peek() {
        return stack.peek();
    }

    /**
     * Removes the last element from the stack if the node is an instance of V.
     */
    public void pop(ConfigNode node) {
        if (type.isInstance(node)) {
            stack.pop();
        }
    }

}
