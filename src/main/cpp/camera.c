/*
 * CameraManager's natives: crops each NV21 preview frame into the output buffer (YV12 with the
 * crop on, the frame as it is otherwise), draws it onto the attached windows while render is on,
 * and hands the buffer to Java.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <android/native_window_jni.h>

#define MAX_WINDOWS 8

static jmethodID createByteBufferId;
static jmethodID callFromNativeId;
static jmethodID arrayId;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int width, height, cropOn, cropDx, cropDy, cropWidth, cropHeight;
static int render;
static jobject buffer;        /* the Java ByteBuffer, a global ref */
static jbyteArray bufferArray; /* its array, a global ref */
static int bufferLength;

static struct {
    jobject surface;
    ANativeWindow *window;
} windows[MAX_WINDOWS];
static int windowCount;

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeInit(JNIEnv *env, jclass clazz) {
    createByteBufferId = (*env)->GetMethodID(env, clazz, "createByteBuffer", "(I)Ljava/nio/ByteBuffer;");
    callFromNativeId = (*env)->GetMethodID(env, clazz, "callFromNative", "()V");
    jclass byteBufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    arrayId = (*env)->GetMethodID(env, byteBufferClass, "array", "()[B");
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativePassParams(JNIEnv *env, jclass clazz, jint w, jint h,
                                                               jboolean crop, jint dx, jint dy, jint cw, jint ch) {
    pthread_mutex_lock(&lock);
    width = w;
    height = h;
    cropOn = crop;
    cropDx = dx;
    cropDy = dy;
    cropWidth = cw;
    cropHeight = ch;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSetCropOffset(JNIEnv *env, jobject thiz, jint dx, jint dy) {
    pthread_mutex_lock(&lock);
    cropDx = dx;
    cropDy = dy;
    pthread_mutex_unlock(&lock);
}

static int outputLength(void) {
    return cropOn ? cropWidth * cropHeight * 3 / 2 : width * height * 3 / 2;
}

static void dropBuffer(JNIEnv *env) {
    if (buffer) {
        (*env)->DeleteGlobalRef(env, buffer);
        (*env)->DeleteGlobalRef(env, bufferArray);
    }
    buffer = NULL;
    bufferArray = NULL;
    bufferLength = 0;
}

/* Asks Java for a buffer of the current output length unless the one kept has it. Under lock. */
static int ensureBuffer(JNIEnv *env, jobject thiz) {
    int length = outputLength();
    if (length <= 0) return 0;
    if (buffer && bufferLength == length) return 1;
    dropBuffer(env);
    jobject local = (*env)->CallObjectMethod(env, thiz, createByteBufferId, length);
    if ((*env)->ExceptionCheck(env) || !local) return 0;
    jobject array = (*env)->CallObjectMethod(env, local, arrayId);
    if ((*env)->ExceptionCheck(env) || !array) return 0;
    buffer = (*env)->NewGlobalRef(env, local);
    bufferArray = (*env)->NewGlobalRef(env, array);
    bufferLength = length;
    return 1;
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeCreateByteBuffer(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    ensureBuffer(env, thiz);
    pthread_mutex_unlock(&lock);
}

static int clamp(int value, int low, int high) {
    return value < low ? low : (value > high ? high : value);
}

/* NV21 frame (Y, then V and U interleaved) to a YV12 window (Y, then V plane, then U plane). */
static void cropToYV12(const uint8_t *frame, uint8_t *out, int dx, int dy, int cw, int ch) {
    for (int row = 0; row < ch; row++) {
        memcpy(out + row * cw, frame + (dy + row) * width + dx, cw);
    }
    const uint8_t *chroma = frame + width * height;
    uint8_t *vPlane = out + cw * ch;
    uint8_t *uPlane = vPlane + (cw / 2) * (ch / 2);
    for (int row = 0; row < ch / 2; row++) {
        const uint8_t *src = chroma + (dy / 2 + row) * width + (dx / 2) * 2;
        for (int col = 0; col < cw / 2; col++) {
            vPlane[row * (cw / 2) + col] = src[col * 2];
            uPlane[row * (cw / 2) + col] = src[col * 2 + 1];
        }
    }
}

static uint8_t toByte(int value) {
    return (uint8_t) clamp(value, 0, 255);
}

/* Draws the output (YV12 when cropped, NV21 otherwise) onto every window, as RGBA. */
static void renderOutput(const uint8_t *yuv, int w, int h) {
    const uint8_t *v = yuv + w * h;
    const uint8_t *u = cropOn ? v + (w / 2) * (h / 2) : v + 1;
    int chromaStride = cropOn ? w / 2 : w;
    int chromaStep = cropOn ? 1 : 2;
    for (int i = 0; i < windowCount; i++) {
        ANativeWindow_Buffer out;
        ANativeWindow *window = windows[i].window;
        if (ANativeWindow_setBuffersGeometry(window, w, h, WINDOW_FORMAT_RGBA_8888) != 0
            || ANativeWindow_lock(window, &out, NULL) != 0) {
            continue;
        }
        for (int row = 0; row < h; row++) {
            uint8_t *pixel = (uint8_t *) out.bits + (size_t) row * out.stride * 4;
            for (int col = 0; col < w; col++, pixel += 4) {
                int chroma = (row / 2) * chromaStride + (col / 2) * chromaStep;
                int c = yuv[row * w + col] - 16, d = u[chroma] - 128, e = v[chroma] - 128;
                pixel[0] = toByte((298 * c + 409 * e + 128) >> 8);
                pixel[1] = toByte((298 * c - 100 * d - 208 * e + 128) >> 8);
                pixel[2] = toByte((298 * c + 516 * d + 128) >> 8);
                pixel[3] = 255;
            }
        }
        ANativeWindow_unlockAndPost(window);
    }
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeProcess(JNIEnv *env, jobject thiz, jbyteArray data) {
    pthread_mutex_lock(&lock);
    int frameLength = width * height * 3 / 2;
    if (!data || (*env)->GetArrayLength(env, data) < frameLength || !ensureBuffer(env, thiz)) {
        pthread_mutex_unlock(&lock);
        return;
    }
    int w = cropOn ? clamp(cropWidth, 0, width) & ~1 : width;
    int h = cropOn ? clamp(cropHeight, 0, height) & ~1 : height;
    uint8_t *frame = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    uint8_t *out = (*env)->GetPrimitiveArrayCritical(env, bufferArray, NULL);
    if (cropOn) {
        /* The window stays inside the frame; the chroma takes the even position at or below it. */
        cropToYV12(frame, out, clamp(cropDx, 0, width - w), clamp(cropDy, 0, height - h), w, h);
    } else {
        memcpy(out, frame, frameLength);
    }
    if (render) {
        renderOutput(out, w, h);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, bufferArray, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, data, frame, JNI_ABORT);
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, thiz, callFromNativeId);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_setNativeRender(JNIEnv *env, jobject thiz, jboolean status) {
    pthread_mutex_lock(&lock);
    render = status;
    pthread_mutex_unlock(&lock);
}

static int findWindow(JNIEnv *env, jobject surface) {
    for (int i = 0; i < windowCount; i++) {
        if ((*env)->IsSameObject(env, windows[i].surface, surface)) return i;
    }
    return -1;
}

static void attachWindow(JNIEnv *env, jobject surface) {
    if (!surface || windowCount == MAX_WINDOWS || findWindow(env, surface) >= 0) return;
    ANativeWindow *window = ANativeWindow_fromSurface(env, surface);
    if (!window) return;
    windows[windowCount].surface = (*env)->NewGlobalRef(env, surface);
    windows[windowCount].window = window;
    windowCount++;
}

static void detachWindow(JNIEnv *env, int index) {
    ANativeWindow_release(windows[index].window);
    (*env)->DeleteGlobalRef(env, windows[index].surface);
    windows[index] = windows[--windowCount];
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSurfaceCreated(JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&lock);
    attachWindow(env, surface);
    pthread_mutex_unlock(&lock);
}

/* A changed surface gets its new size on the next frame; one not seen yet is attached. */
JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSurfaceChanged(JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&lock);
    attachWindow(env, surface);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSurfaceDestroyed(JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&lock);
    int index = surface ? findWindow(env, surface) : -1;
    if (index >= 0) detachWindow(env, index);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_onDestroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    dropBuffer(env);
    while (windowCount > 0) detachWindow(env, windowCount - 1);
    width = height = cropOn = cropDx = cropDy = cropWidth = cropHeight = render = 0;
    pthread_mutex_unlock(&lock);
}
