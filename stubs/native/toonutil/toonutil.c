/* Stand-in for the app's libtoonutil (com.prilaren.jni.ToonUtil), a trained cartoon model: no model loads
 * and the picture comes back unchanged. */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_prilaren_jni_ToonUtil_nativeCreateApp(JNIEnv *env, jclass c) { return (jlong) (intptr_t) calloc(1, 16); }
JNIEXPORT jboolean JNICALL Java_com_prilaren_jni_ToonUtil_nativeDestroyApp(JNIEnv *env, jclass c, jlong h) { free((void *) (intptr_t) h); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_prilaren_jni_ToonUtil_nativePrepareToonModel(JNIEnv *env, jclass c, jlong h, jbyteArray name, jbyteArray model) { return JNI_FALSE; }
JNIEXPORT jobject JNICALL Java_com_prilaren_jni_ToonUtil_nativeToonMe(JNIEnv *env, jclass c, jlong h, jobject src, jint style) { return src; }
