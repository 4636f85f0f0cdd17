/*
 * Wraps another executor so that, after shutdown, new tasks are dropped at submission and already
 * queued tasks are skipped when they run.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScopedExecutor implements Executor {

    private final Executor delegate;
    private final AtomicBoolean shutdownFlag = new AtomicBoolean();

    public ScopedExecutor(Executor executor) {
        this.delegate = executor;
    }

    @Override
    public void execute(Runnable command) {
        if (shutdownFlag.get()) {
            return;
        }
        delegate.execute(
                () -> {
                    // Checked again because shutdown may have happened after this task was queued.
                    if (shutdownFlag.get()) {
                        return;
                    }
                    command.run();
                });
    }

    public void shutdown() {
        shutdownFlag.set(true);
    }
}
