/*
 * Stands in for the app's native library "jhub" (System.loadLibrary("jhub") in JHubApp), which
 * can't be had. It lets the code run and yields no key: JSonService.getKey gives null, so requests
 * go out with an empty sign header, and MelsafenNativeTools.prepareCipher gives null, so a DRM
 * book's cipher stays unavailable. Built by the pom with the machine's gcc into target/native.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL Java_net_melsafen_jhub_service_JSonService_getKey(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT void JNICALL Java_net_melsafen_jhub_util_MelsafenNativeTools_prepareAndroid(JNIEnv *env, jclass cls,
        jstring sourceDir) {
}

JNIEXPORT jobject JNICALL Java_net_melsafen_jhub_util_MelsafenNativeTools_prepareCipher(JNIEnv *env, jclass cls,
        jbyteArray key, jstring sourceDir) {
    return NULL;
}
