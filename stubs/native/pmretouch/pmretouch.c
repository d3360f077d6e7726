/* Stand-in for the app's libpmretouch (com.prilaren.jni.retouch.PMRetouchUtil): object removal by jump
 * flooding (each masked pixel takes the colour of the nearest pixel outside the masks) and non-zero pixel
 * counts. Done on the CPU; the GL context the Java side makes current is not needed here. */
#include "standin.h"

static int nonzero(jint p) { return (p & 0x00FFFFFF) != 0; }

JNIEXPORT jint JNICALL Java_com_prilaren_jni_retouch_PMRetouchUtil_nativeCvCountNonZero(JNIEnv *env, jclass cls, jobject bmp) {
    int w, h, count = 0;
    jint *px = bm_get(env, bmp, &w, &h);
    for (int i = 0; i < w * h; i++) count += nonzero(px[i]);
    free(px);
    return count;
}

/* image: the picture; mask: where to remove; keep: a second mask whose pixels are not sampled from;
 * dst: receives the picture with the masked pixels filled (may be image itself). */
JNIEXPORT void JNICALL Java_com_prilaren_jni_retouch_PMRetouchUtil_nativeInpaintJFA(JNIEnv *env, jclass cls, jobject image, jobject mask, jobject keep, jobject dst) {
    int w, h, mw, mh, kw = 0, kh = 0;
    jint *img = bm_get(env, image, &w, &h);
    jint *msk = bm_get(env, mask, &mw, &mh);
    jint *kp = keep != NULL ? bm_get(env, keep, &kw, &kh) : NULL;
    int n = w * h, *seed = malloc(sizeof(int) * n), *next = malloc(sizeof(int) * n), seeds = 0;
    unsigned char *hole = calloc(n, 1);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            hole[i] = x < mw && y < mh && nonzero(msk[y * mw + x]);
            int blocked = hole[i] || (kp != NULL && x < kw && y < kh && nonzero(kp[y * kw + x]));
            seed[i] = blocked ? -1 : i;
            seeds += !blocked;
        }
    if (seeds > 0) {
        int step = 1;
        while (step < (w > h ? w : h)) step <<= 1;
        for (step >>= 1; step >= 1; step >>= 1) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int best = seed[y * w + x];
                    long bd = -1;
                    if (best >= 0) { long dx = best % w - x, dy = best / w - y; bd = dx * dx + dy * dy; }
                    for (int oy = -step; oy <= step; oy += step)
                        for (int ox = -step; ox <= step; ox += step) {
                            int sx = x + ox, sy = y + oy;
                            if (sx < 0 || sy < 0 || sx >= w || sy >= h) continue;
                            int s = seed[sy * w + sx];
                            if (s < 0) continue;
                            long dx = s % w - x, dy = s / w - y, d = dx * dx + dy * dy;
                            if (bd < 0 || d < bd) { bd = d; best = s; }
                        }
                    next[y * w + x] = best;
                }
            int *t = seed; seed = next; next = t;
        }
        for (int i = 0; i < n; i++)
            if (hole[i] && seed[i] >= 0) img[i] = img[seed[i]];
    }
    int dw, dh;
    free(bm_get(env, dst, &dw, &dh));
    if (dw == w && dh == h) bm_set(env, dst, img, w, h);
    free(img); free(msk); free(kp); free(seed); free(next); free(hole);
}
