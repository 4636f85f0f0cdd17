/* Stand-in for the NDK's android/native_window_jni.h on the host build (see native_window.h). */
#ifndef STUB_ANDROID_NATIVE_WINDOW_JNI_H
#define STUB_ANDROID_NATIVE_WINDOW_JNI_H

#include <jni.h>
#include "native_window.h"

ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface);

#endif
