/* Stand-in for the app's libgzysegment (com.prilaren.jni.segment.SegmentHelper), trained segmentation and
 * inpainting models. A model handle is a small allocation; segmentation finds nothing (the output mask is
 * cleared, the box zeroed) and inpainting gives the input unchanged. */
#include "standin.h"
#include <stdint.h>

static jlong create(void) { return (jlong) (intptr_t) calloc(1, 16); }
static void destroy(jlong inst) { if (inst != 0 && inst != -1) free((void *) (intptr_t) inst); }

static void no_segment(JNIEnv *env, jobject mask, jintArray result) {
    if (mask != NULL) bm_erase(env, mask, 0);
    if (result != NULL) {
        int n = (*env)->GetArrayLength(env, result);
        jint *zero = calloc(n > 0 ? n : 1, sizeof(jint));
        (*env)->SetIntArrayRegion(env, result, 0, n, zero);
        free(zero);
    }
}

JNIEXPORT jlong JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeCreateSegModel(JNIEnv *env, jclass cls, jint model, jbyteArray buf) {
    return create();
}

JNIEXPORT jlong JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeCreateSegModel2(JNIEnv *env, jclass cls, jint model, jbyteArray buf, jint size) {
    return create();
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeDestroySegModel(JNIEnv *env, jclass cls, jlong inst) {
    destroy(inst);
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeApplySegModel(JNIEnv *env, jclass cls, jlong inst, jbyteArray img, jint w, jint h, jint ch,
        jobject mask, jint mw, jint mh, jintArray result, jboolean reorder) {
    no_segment(env, mask, result);
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeApplySegModel2(JNIEnv *env, jclass cls, jlong inst, jobject img, jint w, jint h, jint ch,
        jobject mask, jint mw, jint mh, jintArray result, jboolean rc) {
    no_segment(env, mask, result);
}

JNIEXPORT jlong JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeCreateInpaintModel(JNIEnv *env, jclass cls, jint model, jbyteArray buf) {
    return create();
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeDestroyInpaintModel(JNIEnv *env, jclass cls, jlong inst) {
    destroy(inst);
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_segment_SegmentHelper_nativeApplyInpaintModel(JNIEnv *env, jclass cls, jlong inst, jobject src, jint sw, jint sh, jint sc,
        jobject mask, jint mw, jint mh, jint mc, jobject out, jint ow, jint oh) {
    int w, h, dw, dh;
    jint *px = bm_get(env, src, &w, &h);
    free(bm_get(env, out, &dw, &dh));
    if (dw == w && dh == h) bm_set(env, out, px, w, h);
    free(px);
}
