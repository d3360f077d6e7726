/* Stand-in for the app's libcocoEncrypt (com.prilaren.jni.cocohandle.CoCoEncrypt), which decrypts hidden
 * assets: it decodes nothing and answers null, so the callers' own path for an unreadable asset runs. */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_com_prilaren_jni_cocohandle_CoCoEncrypt_ll111l1llll(JNIEnv *env, jclass cls, jbyteArray in) {
    return NULL;
}
