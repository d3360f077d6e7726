/* Stand-in for the app's liblucmls (com.prilaren.jni.lucmls.Lucmls): moving-least-squares affine deformation.
 * p and q are 2xN CV_32F control points (row 0 x, row 1 y) before and after, v a 2xM CV_32F set of points;
 * out becomes 2xM CV_32F, each point moved by the affine map fitted with weights 1/|p_i - v|^(2*alpha). */
#include "standin.h"
#include <math.h>

#define CV_32FC1 5

JNIEXPORT void JNICALL Java_com_prilaren_jni_lucmls_Lucmls_affine(JNIEnv *env, jclass cls, jlong pAddr, jlong qAddr, jlong vAddr, jlong outAddr, jdouble alpha) {
    int n = mat_int(env, "n_cols", pAddr), m = mat_int(env, "n_cols", vAddr);
    float *p = malloc(sizeof(float) * 2 * (n + 1)), *q = malloc(sizeof(float) * 2 * (n + 1));
    float *v = malloc(sizeof(float) * 2 * (m + 1)), *o = malloc(sizeof(float) * 2 * (m + 1));
    mat_getf(env, pAddr, p, 2 * n);
    mat_getf(env, qAddr, q, 2 * n);
    mat_getf(env, vAddr, v, 2 * m);
    double *w = malloc(sizeof(double) * (n + 1));
    for (int j = 0; j < m; j++) {
        double vx = v[j], vy = v[m + j], sw = 0, px = 0, py = 0, qx = 0, qy = 0;
        int hit = -1;
        for (int i = 0; i < n; i++) {
            double dx = p[i] - vx, dy = p[n + i] - vy, d2 = dx * dx + dy * dy;
            if (d2 == 0) { hit = i; break; }
            w[i] = 1.0 / pow(d2, alpha);
            sw += w[i]; px += w[i] * p[i]; py += w[i] * p[n + i]; qx += w[i] * q[i]; qy += w[i] * q[n + i];
        }
        if (hit >= 0) { o[j] = q[hit]; o[m + j] = q[n + hit]; continue; }
        if (n == 0 || sw == 0) { o[j] = (float) vx; o[m + j] = (float) vy; continue; }
        px /= sw; py /= sw; qx /= sw; qy /= sw;
        /* M = (sum w ph^T ph)^-1 sum w ph^T qh, with ph = p - p*, qh = q - q* (row vectors) */
        double a = 0, b = 0, d = 0, e00 = 0, e01 = 0, e10 = 0, e11 = 0;
        for (int i = 0; i < n; i++) {
            double hx = p[i] - px, hy = p[n + i] - py, gx = q[i] - qx, gy = q[n + i] - qy;
            a += w[i] * hx * hx; b += w[i] * hx * hy; d += w[i] * hy * hy;
            e00 += w[i] * hx * gx; e01 += w[i] * hx * gy; e10 += w[i] * hy * gx; e11 += w[i] * hy * gy;
        }
        double det = a * d - b * b, rx = vx - px, ry = vy - py;
        if (fabs(det) < 1e-12) { o[j] = (float) (rx + qx); o[m + j] = (float) (ry + qy); continue; }
        double i00 = d / det, i01 = -b / det, i11 = a / det;
        double m00 = i00 * e00 + i01 * e10, m01 = i00 * e01 + i01 * e11;
        double m10 = i01 * e00 + i11 * e10, m11 = i01 * e01 + i11 * e11;
        o[j] = (float) (rx * m00 + ry * m10 + qx);
        o[m + j] = (float) (rx * m01 + ry * m11 + qy);
    }
    mat_create(env, outAddr, 2, m, CV_32FC1);
    mat_putf(env, outAddr, o, 2 * m);
    free(p); free(q); free(v); free(o); free(w);
}
