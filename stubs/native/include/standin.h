/* Shared by the native stand-ins of the app's libraries (stubs/native/<lib>/): bitmap pixels and OpenCV Mats
 * reached through their Java classes, since this host has no libjnigraphics and no OpenCV headers. */
#ifndef STANDIN_H
#define STANDIN_H
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* ARGB ints of a Bitmap, as Bitmap.getPixels gives them (malloc'd; free it). */
static jint *bm_get(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    int n = *w * *h;
    jintArray arr = (*env)->NewIntArray(env, n);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"), arr, 0, *w, 0, 0, *w, *h);
    jint *px = malloc(sizeof(jint) * (n > 0 ? n : 1));
    (*env)->GetIntArrayRegion(env, arr, 0, n, px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

static void bm_set(JNIEnv *env, jobject bmp, const jint *px, int w, int h) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

static void bm_erase(JNIEnv *env, jobject bmp, jint color) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "eraseColor", "(I)V"), color);
}

/* Mats by native address, through org.opencv.core.Mat's own natives (libopencv_java4 is loaded by the app). */
static jclass mat_class(JNIEnv *env) { return (*env)->FindClass(env, "org/opencv/core/Mat"); }
static int mat_int(JNIEnv *env, const char *name, jlong m) {
    jclass c = mat_class(env);
    return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, name, "(J)I"), m);
}
static void mat_create(JNIEnv *env, jlong m, int rows, int cols, int type) {
    jclass c = mat_class(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "n_create", "(JIII)V"), m, rows, cols, type);
}
static jlong mat_new(JNIEnv *env, int rows, int cols, int type) {
    jclass c = mat_class(env);
    return (*env)->CallStaticLongMethod(env, c, (*env)->GetStaticMethodID(env, c, "n_Mat", "(III)J"), rows, cols, type);
}
static void mat_delete(JNIEnv *env, jlong m) {
    jclass c = mat_class(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "n_delete", "(J)V"), m);
}
/* Whole-Mat float and byte transfers (continuous Mats). */
static void mat_getf(JNIEnv *env, jlong m, float *dst, int n) {
    jclass c = mat_class(env);
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "nGetF", "(JIII[F)I"), m, 0, 0, n, a);
    (*env)->GetFloatArrayRegion(env, a, 0, n, dst);
    (*env)->DeleteLocalRef(env, a);
}
static void mat_putf(JNIEnv *env, jlong m, const float *src, int n) {
    jclass c = mat_class(env);
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, src);
    (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "nPutF", "(JIII[F)I"), m, 0, 0, n, a);
    (*env)->DeleteLocalRef(env, a);
}
static void mat_getb(JNIEnv *env, jlong m, unsigned char *dst, int n) {
    jclass c = mat_class(env);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "nGetB", "(JIII[B)I"), m, 0, 0, n, a);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) dst);
    (*env)->DeleteLocalRef(env, a);
}
static void mat_putb(JNIEnv *env, jlong m, const unsigned char *src, int n) {
    jclass c = mat_class(env);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) src);
    (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "nPutB", "(JIII[B)I"), m, 0, 0, n, a);
    (*env)->DeleteLocalRef(env, a);
}

#endif
