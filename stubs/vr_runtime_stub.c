/*
 * Stand-in for the VR runtime's native library, the renderer and device layer that this plug-in
 * runs beside on a device and that this project does not hold. It keeps only the JNI functions that
 * the Java side declares native, and each does nothing but log what it received through
 * android.util.Log, as native code logs on a device.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logInfo(JNIEnv *env, const char *fmt, ...)
{
    char msg[256];
    va_list args;
    va_start(args, fmt);
    vsnprintf(msg, sizeof(msg), fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "VrRuntimeStub"),
                                (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_huawei_vrlab_HVRSafeModeNative_nativeDataInit(JNIEnv *env, jclass cls,
                                                                               jint width, jint height)
{
    logInfo(env, "dataInit %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_huawei_vrlab_HVRSafeModeNative_nativeDataProcess(JNIEnv *env, jclass cls,
                                                                                  jbyteArray buffer,
                                                                                  jint width, jint height)
{
    jsize bytes = buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
    logInfo(env, "dataProcess %d bytes %dx%d", bytes, width, height);
}

JNIEXPORT void JNICALL Java_com_huawei_vrlab_HVRSafeModeNative_nativeDataDestroy(JNIEnv *env, jclass cls)
{
    logInfo(env, "dataDestroy");
}

JNIEXPORT void JNICALL Java_com_huawei_hvr_LibUpdateClient_setClass(JNIEnv *env, jclass cls, jint type,
                                                                   jobject object)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, object);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    logInfo(env, "setClass type=%d object=%s", type, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_huawei_hvr_LibUpdateClient_setEvent(JNIEnv *env, jclass cls, jint type,
                                                                   jlong lp, jlong lp2)
{
    logInfo(env, "setEvent type=%d lp=%lld lp2=%lld", type, (long long) lp, (long long) lp2);
}
