/*
 * Stand-in for the NDK's android/native_window.h on the host build: the display is a renderer
 * that can't be had here, so a window is a plain pixel buffer that nothing shows.
 */
#ifndef STUB_ANDROID_NATIVE_WINDOW_H
#define STUB_ANDROID_NATIVE_WINDOW_H

#include <stdint.h>

enum { WINDOW_FORMAT_RGBA_8888 = 1 };

typedef struct ANativeWindow ANativeWindow;

typedef struct ARect {
    int32_t left, top, right, bottom;
} ARect;

typedef struct ANativeWindow_Buffer {
    int32_t width;
    int32_t height;
    int32_t stride;
    int32_t format;
    void *bits;
    uint32_t reserved[6];
} ANativeWindow_Buffer;

void ANativeWindow_release(ANativeWindow *window);
int32_t ANativeWindow_setBuffersGeometry(ANativeWindow *window, int32_t width, int32_t height, int32_t format);
int32_t ANativeWindow_lock(ANativeWindow *window, ANativeWindow_Buffer *outBuffer, ARect *inOutDirtyBounds);
int32_t ANativeWindow_unlockAndPost(ANativeWindow *window);

#endif
