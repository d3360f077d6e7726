/* Stand-in for the app's libexceptionhandle (com.prilaren.jni.exceptionhandle.ExceptionHelper), an older
 * combined copy of the face, iris and asset-decrypting natives: no model loads, no face is found ({0}),
 * nothing is decoded (null). */
#include <jni.h>

#define CLS(name) Java_com_prilaren_jni_exceptionhandle_ExceptionHelper_##name
JNIEXPORT jboolean JNICALL CLS(l111lll1lll)(JNIEnv *env, jclass c, jbyteArray a, jbyteArray b, jint f) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CLS(lll1l1lllll)(JNIEnv *env, jclass c, jbyteArray a, jbyteArray b, jbyteArray d, jbyteArray e, jbyteArray f, jbyteArray g, jbyteArray h, jbyteArray i) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CLS(ll11l1l11ll)(JNIEnv *env, jclass c, jbyteArray a, jbyteArray b, jint f) { return JNI_FALSE; }
#define NOFACE(name) JNIEXPORT jfloatArray JNICALL CLS(name)(JNIEnv *env, jclass c, jbyteArray d, jint a, jint b, jint e, jint f, jint g, jint h, jint i) { return (*env)->NewFloatArray(env, 1); }
NOFACE(l1111111111)
NOFACE(ll1l1lll11l)
NOFACE(ll1lll1l11l)
#define NOOP(name) JNIEXPORT void JNICALL CLS(name)(JNIEnv *env, jclass c, jint code) {}
NOOP(l11llll11l1)
NOOP(l1ll1ll11l1)
NOOP(ll1l11lllll)
NOOP(ll1lllll11l)
NOOP(lll11l11ll1)
NOOP(llllll111l1)
JNIEXPORT jbyteArray JNICALL CLS(ll111l1llll)(JNIEnv *env, jclass c, jbyteArray in) { return NULL; }
