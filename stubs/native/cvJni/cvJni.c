/* Stand-in for the app's libcvJni (com.prilaren.opencv.FaceMorph): Poisson seamless cloning (OpenCV's own,
 * reached through its Java natives) and the outline of the largest region of a mask. Only the methods the
 * app calls are exported. */
#include "standin.h"
#include <math.h>

#define CV_8UC1 0
#define CV_8UC3 16

static int fg(jint p) { return (p & 0x00FFFFFF) != 0; }

static jlong rgb_mat(JNIEnv *env, const jint *px, int w, int h) {
    unsigned char *b = malloc(3 * w * h);
    for (int i = 0; i < w * h; i++) { b[3 * i] = (px[i] >> 16) & 255; b[3 * i + 1] = (px[i] >> 8) & 255; b[3 * i + 2] = px[i] & 255; }
    jlong m = mat_new(env, h, w, CV_8UC3);
    mat_putb(env, m, b, 3 * w * h);
    free(b);
    return m;
}

/* Clones the whole of dst's picture (the patch) into the middle of src (the place it covers); out gets
 * src's size, 3 channels RGB. */
JNIEXPORT void JNICALL Java_com_prilaren_opencv_FaceMorph_seamlessClone(JNIEnv *env, jclass cls, jobject src, jobject dst, jlong out) {
    int bw, bh, ow, oh;
    jint *back = bm_get(env, src, &bw, &bh), *patch = bm_get(env, dst, &ow, &oh);
    int pw = ow < bw - 2 ? ow : bw - 2, ph = oh < bh - 2 ? oh : bh - 2;
    jlong mb = rgb_mat(env, back, bw, bh);
    if (pw >= 3 && ph >= 3) {
        jint *crop = malloc(sizeof(jint) * pw * ph);
        for (int y = 0; y < ph; y++) memcpy(crop + y * pw, patch + y * ow, sizeof(jint) * pw);
        jlong mp = rgb_mat(env, crop, pw, ph), mm = mat_new(env, ph, pw, CV_8UC1);
        unsigned char *mask = malloc(pw * ph);
        for (int y = 0; y < ph; y++)
            for (int x = 0; x < pw; x++) mask[y * pw + x] = (x == 0 || y == 0 || x == pw - 1 || y == ph - 1) ? 0 : 255;
        mat_putb(env, mm, mask, pw * ph);
        jclass photo = (*env)->FindClass(env, "org/opencv/photo/Photo");
        (*env)->CallStaticVoidMethod(env, photo, (*env)->GetStaticMethodID(env, photo, "seamlessClone_0", "(JJJDDJI)V"),
                                     mp, mb, mm, (double) (bw / 2), (double) (bh / 2), out, 1 /* NORMAL_CLONE */);
        mat_delete(env, mp); mat_delete(env, mm);
        free(mask); free(crop);
    } else {  /* too small to blend: src as it is */
        unsigned char *bytes = malloc(3 * bw * bh);
        mat_getb(env, mb, bytes, 3 * bw * bh);
        mat_create(env, out, bh, bw, CV_8UC3);
        mat_putb(env, out, bytes, 3 * bw * bh);
        free(bytes);
    }
    mat_delete(env, mb);
    free(back); free(patch);
}

/* The outer outline of the largest region of non-black pixels, as data.length/2 points evenly spaced
 * along it, x and y in 0..1; all zeros when the mask is empty. */
JNIEXPORT void JNICALL Java_com_prilaren_opencv_FaceMorph_nativeGetContours2(JNIEnv *env, jclass cls, jobject bmp, jint width, jint height, jint pixType, jfloatArray data) {
    int w, h;
    jint *px = bm_get(env, bmp, &w, &h);
    int n = w * h, total = (*env)->GetArrayLength(env, data), count = total / 2;
    float *out = calloc(total > 0 ? total : 1, sizeof(float));
    int *label = calloc(n > 0 ? n : 1, sizeof(int)), *stack = malloc(sizeof(int) * (n > 0 ? n : 1));
    int best = 0, bestSize = 0, bestStart = -1, next = 0;
    for (int i = 0; i < n; i++) {  /* 8-connected regions; the first pixel of each is its top-left */
        if (!fg(px[i]) || label[i]) continue;
        int size = 0, sp = 0;
        label[i] = ++next; stack[sp++] = i;
        while (sp > 0) {
            int p = stack[--sp], x = p % w, y = p / w;
            size++;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy;
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                    int q = ny * w + nx;
                    if (fg(px[q]) && !label[q]) { label[q] = next; stack[sp++] = q; }
                }
        }
        if (size > bestSize) { bestSize = size; best = next; bestStart = i; }
    }
    if (bestStart >= 0 && count > 0) {
        /* Moore-neighbour tracing, clockwise, until the start pixel is entered again the same way */
        static const int ddx[8] = {1, 1, 0, -1, -1, -1, 0, 1}, ddy[8] = {0, 1, 1, 1, 0, -1, -1, -1};
        int cap = 1024, len = 0, *trace = malloc(sizeof(int) * cap);
        int cur = bestStart, dir = 7, steps = 0;
        do {
            if (len == cap) { cap *= 2; trace = realloc(trace, sizeof(int) * cap); }
            trace[len++] = cur;
            int found = 0;
            for (int k = 0; k < 8; k++) {
                int d = (dir + 6 + k) % 8, nx = cur % w + ddx[d], ny = cur / w + ddy[d];
                if (nx < 0 || ny < 0 || nx >= w || ny >= h || label[ny * w + nx] != best) continue;
                cur = ny * w + nx; dir = d; found = 1; break;
            }
            if (!found) break;
        } while (cur != bestStart && ++steps < 4 * n);
        double *acc = malloc(sizeof(double) * (len + 1));
        acc[0] = 0;
        for (int i = 1; i <= len; i++) {
            int a = trace[i - 1], b = trace[i % len];
            acc[i] = acc[i - 1] + hypot(a % w - b % w, a / w - b / w);
        }
        for (int k = 0, i = 0; k < count; k++) {
            double s = acc[len] * k / count;
            while (i < len - 1 && acc[i + 1] < s) i++;
            int a = trace[i], b = trace[(i + 1) % len];
            double seg = acc[i + 1] - acc[i], t = seg > 0 ? (s - acc[i]) / seg : 0;
            out[2 * k] = (float) ((a % w + t * (b % w - a % w)) / w);
            out[2 * k + 1] = (float) ((a / w + t * (b / w - a / w)) / h);
        }
        free(acc); free(trace);
    }
    (*env)->SetFloatArrayRegion(env, data, 0, total, out);
    free(out); free(label); free(stack); free(px);
}
