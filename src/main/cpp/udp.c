/*
 * UdpManager's natives: encode ProtoFrames into wire frames for Java's write, and decode every
 * whole frame in a received datagram into ProtoFrames for callFromNative.
 */
#include <jni.h>
#include <stdlib.h>
#include "protoframe.h"

static jobject manager;   /* the UdpManager, a global ref */
/* The decoded frame of this thread's receive loop, from nativeStart to nativeStop. */
static __thread pf_frame *received;
static jmethodID writeId, callFromNativeId, frameConstructor;
static jfieldID senderTypeId, senderSeqId, receiverTypeId, receiverSeqId, cmdSetId, cmdIdId, seqId,
        encryptionTypeId, cmdTypeId, isResponseId, dataId;
static jclass frameClass;

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_nativeInit(JNIEnv *env, jobject thiz, jboolean isHost) {
    if (manager) (*env)->DeleteGlobalRef(env, manager);
    manager = (*env)->NewGlobalRef(env, thiz);
    jclass managerClass = (*env)->GetObjectClass(env, thiz);
    writeId = (*env)->GetMethodID(env, managerClass, "write", "([BZ)V");
    callFromNativeId = (*env)->GetMethodID(env, managerClass, "callFromNative",
                                           "(Lcom/pelriro/deepsdk/protocol/ProtoFrame;)V");
    jclass local = (*env)->FindClass(env, "com/pelriro/deepsdk/protocol/ProtoFrame");
    if (frameClass) (*env)->DeleteGlobalRef(env, frameClass);
    frameClass = (*env)->NewGlobalRef(env, local);
    frameConstructor = (*env)->GetMethodID(env, frameClass, "<init>", "(BBBBBBSBBZ[B)V");
    senderTypeId = (*env)->GetFieldID(env, frameClass, "senderType", "B");
    senderSeqId = (*env)->GetFieldID(env, frameClass, "senderSeq", "B");
    receiverTypeId = (*env)->GetFieldID(env, frameClass, "receiverType", "B");
    receiverSeqId = (*env)->GetFieldID(env, frameClass, "receiverSeq", "B");
    cmdSetId = (*env)->GetFieldID(env, frameClass, "cmdSet", "B");
    cmdIdId = (*env)->GetFieldID(env, frameClass, "cmdId", "B");
    seqId = (*env)->GetFieldID(env, frameClass, "seq", "S");
    encryptionTypeId = (*env)->GetFieldID(env, frameClass, "encryptionType", "B");
    cmdTypeId = (*env)->GetFieldID(env, frameClass, "cmdType", "B");
    isResponseId = (*env)->GetFieldID(env, frameClass, "isResponse", "Z");
    dataId = (*env)->GetFieldID(env, frameClass, "data", "[B");
}

/* Frames to the MCU (type 0) or the proxy (type 1) are local: the host sends them to its MCU. */
JNIEXPORT jboolean JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_nativeSend(JNIEnv *env, jobject thiz, jobject pf) {
    if (!pf) return JNI_FALSE;
    pf_frame *f = calloc(1, sizeof(pf_frame));
    uint8_t *wire = malloc(PF_MAX_FRAME);
    jboolean sent = JNI_FALSE;
    f->senderType = (*env)->GetByteField(env, pf, senderTypeId);
    f->senderSeq = (*env)->GetByteField(env, pf, senderSeqId);
    f->receiverType = (*env)->GetByteField(env, pf, receiverTypeId);
    f->receiverSeq = (*env)->GetByteField(env, pf, receiverSeqId);
    f->cmdSet = (*env)->GetByteField(env, pf, cmdSetId);
    f->cmdId = (*env)->GetByteField(env, pf, cmdIdId);
    f->seq = (*env)->GetShortField(env, pf, seqId);
    f->encryptionType = (*env)->GetByteField(env, pf, encryptionTypeId);
    f->cmdType = (*env)->GetByteField(env, pf, cmdTypeId);
    f->isResponse = (*env)->GetBooleanField(env, pf, isResponseId);
    jbyteArray data = (*env)->GetObjectField(env, pf, dataId);
    int length = data ? (*env)->GetArrayLength(env, data) : 0;
    if (length <= PF_MAX_DATA) {
        f->length = (uint16_t) length;
        if (data) (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) f->data);
        int n = pf_encode(f, wire);
        jbyteArray bytes = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, bytes, 0, n, (jbyte *) wire);
        (*env)->CallVoidMethod(env, thiz, writeId, bytes, (jboolean) (f->receiverType <= 1));
        sent = !(*env)->ExceptionCheck(env);
    }
    free(wire);
    free(f);
    return sent;
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_00024RecvThread_nativeStart(JNIEnv *env, jobject thiz) {
    if (!received) received = malloc(sizeof(pf_frame));
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_00024RecvThread_nativeStop(JNIEnv *env, jobject thiz) {
    free(received);
    received = NULL;
}

/* Every whole frame in the datagram goes to callFromNative; bytes that are not a frame are skipped. */
JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_00024RecvThread_nativeDecode(JNIEnv *env, jobject thiz,
                                                                          jbyteArray data, jint len) {
    pf_frame *f = received;
    if (!f || !manager || !data) return;
    uint8_t *bytes = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) bytes);
    for (int pos = 0; pos < len;) {
        int used = pf_decode(bytes + pos, len - pos, f);
        if (used == 0) {
            pos++;
            continue;
        }
        pos += used;
        jbyteArray payload = (*env)->NewByteArray(env, f->length);
        (*env)->SetByteArrayRegion(env, payload, 0, f->length, (jbyte *) f->data);
        jobject frame = (*env)->NewObject(env, frameClass, frameConstructor,
                                          f->senderType, f->senderSeq, f->receiverType, f->receiverSeq,
                                          f->cmdSet, f->cmdId, f->seq, f->encryptionType, f->cmdType,
                                          (jboolean) (f->isResponse != 0), payload);
        (*env)->CallVoidMethod(env, manager, callFromNativeId, frame);
        if ((*env)->ExceptionCheck(env)) {
            /* A frame whose handling failed is dropped; the receive thread goes on. */
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, frame);
        (*env)->DeleteLocalRef(env, payload);
    }
    free(bytes);
}
