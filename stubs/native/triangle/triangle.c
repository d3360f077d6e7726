/* Stand-in for the app's libtriangle (com.prilaren.jni.triangle.TriangleUtil): Delaunay triangulation of
 * in.pointlist into out.trianglelist, with out.pointlist the same points in the same order. */
#include <jni.h>
#include <stdlib.h>

/* Bowyer-Watson Delaunay triangulation of n points (xy pairs). Returns the triangle count; *tris gets
 * 3 indices per triangle (malloc'd). Repeated points are left out of the mesh. */
typedef struct { int a, b, c; double cx, cy, r2; } dl_tri;

static void dl_circum(const double *x, const double *y, dl_tri *t) {
    double ax = x[t->a], ay = y[t->a], bx = x[t->b], by = y[t->b], cx = x[t->c], cy = y[t->c];
    double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
    if (d == 0) { t->cx = t->cy = 0; t->r2 = -1; return; }
    double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
    t->cx = (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d;
    t->cy = (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d;
    t->r2 = (ax - t->cx) * (ax - t->cx) + (ay - t->cy) * (ay - t->cy);
}

static int delaunay(const float *pts, int n, int **tris) {
    *tris = NULL;
    if (n < 3) return 0;
    double *x = malloc(sizeof(double) * (n + 3)), *y = malloc(sizeof(double) * (n + 3));
    double minx = pts[0], maxx = pts[0], miny = pts[1], maxy = pts[1];
    for (int i = 0; i < n; i++) {
        x[i] = pts[2 * i]; y[i] = pts[2 * i + 1];
        minx = x[i] < minx ? x[i] : minx; maxx = x[i] > maxx ? x[i] : maxx;
        miny = y[i] < miny ? y[i] : miny; maxy = y[i] > maxy ? y[i] : maxy;
    }
    double span = (maxx - minx > maxy - miny ? maxx - minx : maxy - miny) + 1, mx = (minx + maxx) / 2, my = (miny + maxy) / 2;
    x[n] = mx - 20 * span; y[n] = my - span;
    x[n + 1] = mx; y[n + 1] = my + 20 * span;
    x[n + 2] = mx + 20 * span; y[n + 2] = my - span;
    int cap = 2 * n + 16, count = 1;
    dl_tri *t = malloc(sizeof(dl_tri) * cap);
    t[0].a = n; t[0].b = n + 1; t[0].c = n + 2; dl_circum(x, y, &t[0]);
    int *edges = malloc(sizeof(int) * 2 * 3 * cap), ecap = 3 * cap;
    for (int p = 0; p < n; p++) {
        int dup = 0;
        for (int q = 0; q < p && !dup; q++) dup = x[q] == x[p] && y[q] == y[p];
        if (dup) continue;
        int ne = 0;
        for (int i = 0; i < count; i++) {
            double dx = x[p] - t[i].cx, dy = y[p] - t[i].cy;
            if (t[i].r2 >= 0 && dx * dx + dy * dy > t[i].r2 * (1 + 1e-12)) continue;
            if (ne + 3 > ecap) { ecap *= 2; edges = realloc(edges, sizeof(int) * 2 * ecap); }
            int v[3] = {t[i].a, t[i].b, t[i].c};
            for (int k = 0; k < 3; k++) { edges[2 * ne] = v[k]; edges[2 * ne + 1] = v[(k + 1) % 3]; ne++; }
            t[i--] = t[--count];
        }
        for (int i = 0; i < ne; i++) {  /* edges shared by two removed triangles are inside the hole */
            int shared = 0;
            for (int j = 0; j < ne; j++)
                if (i != j && edges[2 * i] == edges[2 * j + 1] && edges[2 * i + 1] == edges[2 * j]) { shared = 1; break; }
            if (shared) continue;
            if (count == cap) { cap *= 2; t = realloc(t, sizeof(dl_tri) * cap); }
            t[count].a = edges[2 * i]; t[count].b = edges[2 * i + 1]; t[count].c = p;
            dl_circum(x, y, &t[count]);
            count++;
        }
    }
    int m = 0;
    *tris = malloc(sizeof(int) * 3 * (count > 0 ? count : 1));
    for (int i = 0; i < count; i++) {
        if (t[i].a >= n || t[i].b >= n || t[i].c >= n || t[i].r2 < 0) continue;
        (*tris)[3 * m] = t[i].a; (*tris)[3 * m + 1] = t[i].b; (*tris)[3 * m + 2] = t[i].c; m++;
    }
    free(x); free(y); free(t); free(edges);
    return m;
}

JNIEXPORT void JNICALL Java_com_prilaren_jni_triangle_TriangleUtil_triangulate(JNIEnv *env, jclass cls, jobject in, jobject out) {
    jclass io = (*env)->GetObjectClass(env, in);
    jfieldID fPoints = (*env)->GetFieldID(env, io, "pointlist", "[F");
    jfieldID fNumPoints = (*env)->GetFieldID(env, io, "numberofpoints", "I");
    jfieldID fTris = (*env)->GetFieldID(env, io, "trianglelist", "[I");
    jfieldID fNumTris = (*env)->GetFieldID(env, io, "numberoftriangles", "I");
    jfloatArray arr = (jfloatArray) (*env)->GetObjectField(env, in, fPoints);
    int n = (*env)->GetIntField(env, in, fNumPoints);
    if (arr == NULL || (*env)->GetArrayLength(env, arr) < 2 * n) n = arr == NULL ? 0 : (*env)->GetArrayLength(env, arr) / 2;
    float *pts = malloc(sizeof(float) * 2 * (n > 0 ? n : 1));
    if (n > 0) (*env)->GetFloatArrayRegion(env, arr, 0, 2 * n, pts);
    int *tris;
    int m = delaunay(pts, n, &tris);
    jfloatArray outPts = (*env)->NewFloatArray(env, 2 * n);
    (*env)->SetFloatArrayRegion(env, outPts, 0, 2 * n, pts);
    jintArray outTris = (*env)->NewIntArray(env, 3 * m);
    (*env)->SetIntArrayRegion(env, outTris, 0, 3 * m, tris);
    (*env)->SetObjectField(env, out, fPoints, outPts);
    (*env)->SetIntField(env, out, fNumPoints, n);
    (*env)->SetObjectField(env, out, fTris, outTris);
    (*env)->SetIntField(env, out, fNumTris, m);
    free(pts); free(tris);
}
