/*
 * Base for status listeners: update records that a push arrived and whether its value changed. The
 * polling side consumes each flag once through checkUpdate and checkValueChanged, then calls
 * onValue with the value.
 */
package com.pelriro.deepsdk.protocol;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StatusCallback {
    protected AtomicBoolean updated = new AtomicBoolean(false);
    protected AtomicBoolean valueChanged = new AtomicBoolean(false);
    protected int tag;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void update(boolean changed) {
        updated.set(true);
        valueChanged.set(changed);
    }

    public boolean checkUpdate() {
        return this.updated.getAndSet(false);
    }

    public boolean checkValueChanged() {
        return this.valueChanged.getAndSet(false);
    }

    protected abstract void onValue(Object value);
}
