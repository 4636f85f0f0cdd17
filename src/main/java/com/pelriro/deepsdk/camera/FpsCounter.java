/*
 * Measures frame rate. count is called once per frame, and the first call starts a timer. Every
 * second the timer moves the frames counted in that second into fps and passes it, with the
 * average since start, to the optional callback. pause resets the counters and cancels the timer,
 * so the next count restarts it; stop also drops the callback.
 */
package com.pelriro.deepsdk.camera;

import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

public class FpsCounter {

    private long lastTime;
    private long startTime;
    private long frameCount;

    private int framesThisSecond;
    private int fps;
    private Timer timer;
    private BiConsumer<Integer, Float> fpsCallback;

    private Optional<BiConsumer<Integer, Float>> getFpsCallback() {
        return Optional.ofNullable(fpsCallback);
    }

    public void setFpsCallback(BiConsumer<Integer, Float> fpsCallback) {
        this.fpsCallback = fpsCallback;
    }

    public void start() {
        // Cancels any running timer first, so calling start again replaces the timer.
        pause();
        this.startTime = System.currentTimeMillis();
        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (FpsCounter.this) {
                    FpsCounter.this.fps = FpsCounter.this.framesThisSecond;
                    FpsCounter.this.framesThisSecond = 0;
                }
                FpsCounter.this.getFpsCallback().ifPresent(consumer -> {
                    consumer.accept(FpsCounter.this.fps, FpsCounter.this.getAvgFps());
                });
            }
        }, 0, 1000);
    }

    public synchronized void pause() {
        this.startTime = 0;
        this.frameCount = 0;
        this.framesThisSecond = 0;
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    public void stop() {
        this.pause();
        this.fpsCallback = null;
    }

    public synchronized void count() {
        if (this.startTime == 0) {
            this.start();
        }

        frameCount++;
        framesThisSecond++;
        lastTime = System.currentTimeMillis();
    }

    public float getAvgFps() {
        // Frames per millisecond since start, times 1000: 90 frames with lastTime 3000 ms after
        // startTime gives 90 / 3000 * 1000 = 30.
        return (frameCount / (float) (lastTime - startTime)) * 1000;
    }
}
