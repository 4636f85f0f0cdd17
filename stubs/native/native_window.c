/*
 * Stand-in for the display (ANativeWindow) on the host build: a window is a pixel buffer in
 * memory that is drawn into and never shown. It only lets libdeepsdk's render path run.
 */
#include <stdlib.h>
#include "android/native_window_jni.h"

struct ANativeWindow {
    int32_t width, height, format;
    uint32_t *pixels;
};

ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface) {
    return surface ? calloc(1, sizeof(ANativeWindow)) : NULL;
}

void ANativeWindow_release(ANativeWindow *window) {
    free(window->pixels);
    free(window);
}

int32_t ANativeWindow_setBuffersGeometry(ANativeWindow *window, int32_t width, int32_t height, int32_t format) {
    if (width != window->width || height != window->height) {
        free(window->pixels);
        window->pixels = malloc((size_t) width * height * 4);
        window->width = width;
        window->height = height;
    }
    window->format = format;
    return window->pixels ? 0 : -1;
}

int32_t ANativeWindow_lock(ANativeWindow *window, ANativeWindow_Buffer *outBuffer, ARect *inOutDirtyBounds) {
    if (!window->pixels) return -1;
    outBuffer->width = outBuffer->stride = window->width;
    outBuffer->height = window->height;
    outBuffer->format = window->format;
    outBuffer->bits = window->pixels;
    return 0;
}

int32_t ANativeWindow_unlockAndPost(ANativeWindow *window) {
    return 0;
}
