/*
 * Stand-in for the OCR engine's native library (ocrlite, third-party native code that can't be
 * had here): OcrEngine's natives hand the reading to Tesseract (English data) through its C API
 * and return one TextBlock per line of text read. The engine's tuning values are not used.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static TessBaseAPI *tesseract;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jboolean JNICALL
Java_com_pelriro_deepsdk_imageProcessor_ocrlibrary_OcrEngine_init(JNIEnv *env, jobject thiz, jobject assets, jint threads) {
    pthread_mutex_lock(&lock);
    if (!tesseract) {
        TessBaseAPI *api = TessBaseAPICreate();
        if (TessBaseAPIInit3(api, NULL, "eng") == 0) {
            TessBaseAPISetPageSegMode(api, PSM_SINGLE_BLOCK);
            tesseract = api;
        } else {
            TessBaseAPIDelete(api);
        }
    }
    pthread_mutex_unlock(&lock);
    return tesseract != NULL;
}

/* Reads a grey image and builds OcrResult(ArrayList<TextBlock>), a block per non-empty line. */
static jobject readGrey(JNIEnv *env, const unsigned char *grey, int width, int height) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jclass blockClass = (*env)->FindClass(env, "com/pelriro/deepsdk/imageProcessor/ocrlibrary/TextBlock");
    jclass resultClass = (*env)->FindClass(env, "com/pelriro/deepsdk/imageProcessor/ocrlibrary/OcrResult");
    jobject blocks = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jmethodID newBlock = (*env)->GetMethodID(env, blockClass, "<init>", "(Ljava/lang/String;)V");

    char *text = NULL;
    if (width > 0 && height > 0) {
        pthread_mutex_lock(&lock);
        TessBaseAPISetImage(tesseract, grey, width, height, 1, width);
        TessBaseAPISetSourceResolution(tesseract, 300);
        text = TessBaseAPIGetUTF8Text(tesseract);
        pthread_mutex_unlock(&lock);
    }
    for (char *line = text ? strtok(text, "\n") : NULL; line; line = strtok(NULL, "\n")) {
        if (strspn(line, " \t\r") == strlen(line)) continue;
        jstring string = (*env)->NewStringUTF(env, line);
        jobject block = (*env)->NewObject(env, blockClass, newBlock, string);
        (*env)->CallBooleanMethod(env, blocks, add, block);
        (*env)->DeleteLocalRef(env, block);
        (*env)->DeleteLocalRef(env, string);
    }
    if (text) TessDeleteText(text);
    return (*env)->NewObject(env, resultClass,
                             (*env)->GetMethodID(env, resultClass, "<init>", "(Ljava/util/ArrayList;)V"), blocks);
}

static int clamp(int value, int low, int high) {
    return value < low ? low : (value > high ? high : value);
}

/* The rectangle (left, top)-(right, bottom) of the frame's luma plane, kept inside the frame. */
JNIEXPORT jobject JNICALL
Java_com_pelriro_deepsdk_imageProcessor_ocrlibrary_OcrEngine_nativeDetectBytesCrop(
        JNIEnv *env, jobject thiz, jbyteArray bytes, jobject bitmap, jint width, jint height,
        jint left, jint top, jint right, jint bottom, jfloat boxScoreThresh, jfloat boxThresh,
        jfloat minArea, jfloat visualize, jboolean doAngle, jboolean mostAngle) {
    left = clamp(left, 0, width);
    right = clamp(right, left, width);
    top = clamp(top, 0, height);
    bottom = clamp(bottom, top, height);
    int w = right - left, h = bottom - top;
    unsigned char *grey = malloc(w * h > 0 ? (size_t) w * h : 1);
    if ((*env)->GetArrayLength(env, bytes) >= width * height) {
        for (int row = 0; row < h; row++) {
            (*env)->GetByteArrayRegion(env, bytes, (top + row) * width + left, w, (jbyte *) grey + row * w);
        }
    } else {
        w = h = 0;
    }
    jobject result = readGrey(env, grey, w, h);
    free(grey);
    return result;
}

/* The whole bitmap, its pixels through Bitmap.getPixels, luma from them. */
JNIEXPORT jobject JNICALL
Java_com_pelriro_deepsdk_imageProcessor_ocrlibrary_OcrEngine_nativeDetectBitmap(
        JNIEnv *env, jobject thiz, jobject bitmap, jint sideLen, jint padding, jfloat boxScoreThresh,
        jfloat boxThresh, jfloat minArea, jfloat visualize, jboolean doAngle, jboolean mostAngle) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *grey = malloc(width * height > 0 ? (size_t) width * height : 1);
    for (int i = 0; i < width * height; i++) {
        int r = (argb[i] >> 16) & 0xFF, g = (argb[i] >> 8) & 0xFF, b = argb[i] & 0xFF;
        grey[i] = (unsigned char) ((r * 299 + g * 587 + b * 114) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    jobject result = readGrey(env, grey, width, height);
    free(grey);
    return result;
}
