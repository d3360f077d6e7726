/* Stand-in for the app's libcocohandle (com.prilaren.jni.cocohandle.CoCoHelper), a trained face-landmark
 * model: it reads no model and finds no face, answering {0} (a face count of zero) as the callers parse it. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_prilaren_jni_cocohandle_CoCoHelper_l111lll1lll(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jint mode) {
    return JNI_FALSE;
}

JNIEXPORT jfloatArray JNICALL Java_com_prilaren_jni_cocohandle_CoCoHelper_ll1l1lll11l(JNIEnv *env, jclass cls, jbyteArray img, jint a, jint b, jint c, jint d, jint e, jint f, jint g) {
    return (*env)->NewFloatArray(env, 1);
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_cocohandle_CoCoHelper_ll1l11lllll(JNIEnv *env, jclass cls, jint id) {}

JNIEXPORT void JNICALL Java_com_prilaren_jni_cocohandle_CoCoHelper_lll11l11ll1(JNIEnv *env, jclass cls, jint id) {}
