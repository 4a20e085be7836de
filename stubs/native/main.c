/*
 * Stand-in for the game engine's native side (Mono, SDL2, FMOD and the game are
 * not rebuilt): a host libmain.so with TouchControls' and SDL's key natives. It
 * keeps which game keys are down and logs each event through android.util.Log.
 */
#include <jni.h>
#include <stdio.h>

static unsigned char held[256];

static void say(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"),
                                (*env)->NewStringUTF(env, message));
}

static void key(JNIEnv *env, const char *kind, jint code, jint down) {
    char message[64];
    snprintf(message, sizeof message, "%s key %d %s", kind, code, down ? "down" : "up");
    say(env, message);
}

JNIEXPORT jint JNICALL Java_com_drareno_port_TouchControls_nativePadReady(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_drareno_port_TouchControls_nativeKey(JNIEnv *env, jclass cls, jint code, jint down) {
    if (code >= 0 && code < 256) held[code] = down != 0;
    key(env, "game", code, down);
}

JNIEXPORT void JNICALL Java_com_drareno_port_TouchControls_nativeQuit(JNIEnv *env, jclass cls) {
    say(env, "quit");
}

JNIEXPORT void JNICALL Java_com_drareno_port_TouchControls_nativeReleaseAll(JNIEnv *env, jclass cls) {
    for (int code = 0; code < 256; code++) {
        if (held[code]) Java_com_drareno_port_TouchControls_nativeKey(env, cls, code, 0);
    }
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode) {
    key(env, "android", keycode, 1);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode) {
    key(env, "android", keycode, 0);
}
