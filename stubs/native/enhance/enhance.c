/* Stand-in for the app's libenhance (com.prilaren.jni.enhance.EnhanceNative), a trained enhancement model:
 * the photo data comes back unchanged. */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_prilaren_jni_enhance_EnhanceNative_init(JNIEnv *env, jobject o, jbyteArray data, jint sw, jint sh, jint dw, jboolean cop) { return (jlong) (intptr_t) calloc(1, 16); }
JNIEXPORT void JNICALL Java_com_prilaren_jni_enhance_EnhanceNative_dispose(JNIEnv *env, jobject o, jlong h) { free((void *) (intptr_t) h); }
JNIEXPORT jbyteArray JNICALL Java_com_prilaren_jni_enhance_EnhanceNative_enhanceAsSlice(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint w, jint hh, jobject dst, jint intensity) {
    if (data == NULL) return NULL;
    int n = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, b);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return out;
}
