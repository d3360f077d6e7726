/* Stand-in for the app's libexceptionhandle2 (com.prilaren.jni.exceptionhandle.ExceptionHelper2), a trained
 * iris model: it reads no model and finds no iris, answering {0} as the callers parse it. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_prilaren_jni_exceptionhandle_ExceptionHelper2_l111lll1lll(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jint mode) {
    return JNI_FALSE;
}

JNIEXPORT jfloatArray JNICALL Java_com_prilaren_jni_exceptionhandle_ExceptionHelper2_ll11llll1l1ll11l1l1(JNIEnv *env, jclass cls, jfloatArray faces, jbyteArray img, jint len, jint w, jint h, jint fmt, jint opt) {
    return (*env)->NewFloatArray(env, 1);
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_exceptionhandle_ExceptionHelper2_ll1l11lllll(JNIEnv *env, jclass cls, jint id) {}
