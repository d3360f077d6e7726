/* Stand-in for the app's libremini (com.prilaren.utils.ReminiJniUtil), trained super-resolution models:
 * no model loads and the output gets the input unchanged. */
#include "standin.h"

static void copy(JNIEnv *env, jobject src, jobject dst) {
    int w, h, dw, dh;
    jint *px = bm_get(env, src, &w, &h);
    free(bm_get(env, dst, &dw, &dh));
    if (dw == w && dh == h) bm_set(env, dst, px, w, h);
    free(px);
}

#define CLS(name) Java_com_prilaren_utils_ReminiJniUtil_##name
JNIEXPORT void JNICALL CLS(nativeInitWaifu2xMnn)(JNIEnv *env, jclass c, jbyteArray m) {}
JNIEXPORT void JNICALL CLS(nativeInitFaceSRMnn)(JNIEnv *env, jclass c, jbyteArray m) {}
JNIEXPORT void JNICALL CLS(nativeNormalEnhance)(JNIEnv *env, jclass c, jobject src, jobject dst, jint threads) { copy(env, src, dst); }
JNIEXPORT void JNICALL CLS(nativeSendCancel)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL CLS(nativeFaceEnhance)(JNIEnv *env, jclass c, jobject src, jobject dst, jobject mask, jbyteArray model, jstring name, jint threads, jint times, jboolean dec) { copy(env, src, dst); }
JNIEXPORT void JNICALL CLS(nativeDestroyMNN)(JNIEnv *env, jclass c) {}
