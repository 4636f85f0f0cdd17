/*
 * Creates the value lazily through create() under the instance lock; a null result is created
 * again on the next get().
 */
package com.pelriro.deepsdk.common;

public abstract class Singleton<T> {
    private T value;

    protected abstract T create();

    public final T get() {
        synchronized (this) {
            if (value == null) {
                value = create();
            }
            return value;
        }
    }
}
