#include <jni.h>

// API_BASE, the base of every request URL, comes from the build (a -D define from the pom).
#ifndef API_BASE
#error "API_BASE must be defined by the build"
#endif

extern "C" JNIEXPORT jstring JNICALL
Java_com_gardaria_nepalistatus_activity_SplashActivity_stringFromJNI(JNIEnv *env, jobject /* this */) {
    return env->NewStringUTF(API_BASE);
}
