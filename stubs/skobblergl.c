/*
 * Stand-in for the native map renderer libskobblergl (MapRenderer's native methods).
 * The real renderer is outside code that can't be had here; this plain C library draws nothing.
 * It keeps what it is told (zoom, course, centre position, textures, POIs, route and trail counts)
 * and its getters answer from that state, so the Java side runs unchanged.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define FN(name) JNICALL Java_com_zentatec_main_ui_mapdrawer_MapRenderer_##name
#define MAX_POIS 256
#define ANCHOR_ZOOM 13

typedef struct { int used; float lon, lat, course, width, height; int texture; int visible; } Poi;

static float zoom = 13.0f, course = 0.0f, centerLon = 0.0f, centerLat = 0.0f, scale = 1.0f;
static int textureCount = 0, width = 0, height = 0, paused = 0, routeTiles = 0, trailTiles = 0;
static int focusedPoi = -1;
static Poi pois[MAX_POIS];

/* Pixel position of the centre in the world at ANCHOR_ZOOM (256-pixel tiles, spherical mercator). */
static void centerPixels(double *x, double *y) {
    double n = 256.0 * (1 << ANCHOR_ZOOM);
    double latRad = centerLat * M_PI / 180.0;
    *x = (centerLon + 180.0) / 360.0 * n;
    *y = (1.0 - log(tan(latRad) + 1.0 / cos(latRad)) / M_PI) / 2.0 * n;
}

static void setCenterPixels(double x, double y) {
    double n = 256.0 * (1 << ANCHOR_ZOOM);
    centerLon = (float) (x / n * 360.0 - 180.0);
    centerLat = (float) (atan(sinh(M_PI * (1.0 - 2.0 * y / n))) * 180.0 / M_PI);
}

JNIEXPORT void FN(nativeInitialize)(JNIEnv *e, jobject o, jfloat s, jint nText) { scale = s; }
JNIEXPORT void FN(nativeFinalize)(JNIEnv *e, jobject o) {
    memset(pois, 0, sizeof(pois));
    textureCount = 0; routeTiles = 0; trailTiles = 0; focusedPoi = -1;
}
JNIEXPORT void FN(nativePause)(JNIEnv *e, jobject o) { paused = 1; }
JNIEXPORT void FN(nativeResume)(JNIEnv *e, jobject o) { paused = 0; }
JNIEXPORT void FN(nativeSetCourse)(JNIEnv *e, jobject o, jfloat c) { course = c; }
JNIEXPORT void FN(nativeRotateView)(JNIEnv *e, jobject o, jfloat c) { course = c; }
JNIEXPORT jfloat FN(nativeGetCourse)(JNIEnv *e, jobject o) { return course; }
JNIEXPORT void FN(nativeSetZoom)(JNIEnv *e, jobject o, jfloat z) { zoom = z; }
JNIEXPORT void FN(nativeZoomView)(JNIEnv *e, jobject o, jfloat f) { zoom *= f; }
JNIEXPORT jfloat FN(nativeGetZoom)(JNIEnv *e, jobject o) { return zoom; }
JNIEXPORT void FN(nativeSetPosition)(JNIEnv *e, jobject o, jfloat lon, jfloat lat, jfloat c) {
    centerLon = lon; centerLat = lat; course = c;
}
JNIEXPORT void FN(nativePanView)(JNIEnv *e, jobject o, jfloat dx, jfloat dy) {
    double x, y;
    centerPixels(&x, &y);
    setCenterPixels(x - dx / (scale > 0 ? scale : 1), y - dy / (scale > 0 ? scale : 1));
}
JNIEXPORT void FN(nativeGetAnchor)(JNIEnv *e, jobject o, jintArray result) {
    /* The top-left tile of the 2x2 block around the centre, and its zoom. */
    double x, y;
    jint anchor[3];
    centerPixels(&x, &y);
    anchor[0] = (jint) floor(x / 256.0 - 0.5);
    anchor[1] = (jint) floor(y / 256.0 - 0.5);
    anchor[2] = ANCHOR_ZOOM;
    (*e)->SetIntArrayRegion(e, result, 0, 3, anchor);
}
JNIEXPORT jint FN(nativeAddTexture)(JNIEnv *e, jobject o, jint resource) { return textureCount++; }
JNIEXPORT void FN(nativeDeleteTexture)(JNIEnv *e, jobject o, jint id) { }
JNIEXPORT jint FN(nativeAddPOI)(JNIEnv *e, jobject o, jfloat lon, jfloat lat, jfloat c, jint tex, jfloat w, jfloat h, jboolean visible) {
    int i;
    for (i = 0; i < MAX_POIS; i++) {
        if (!pois[i].used) {
            Poi p = { 1, lon, lat, c, w, h, tex, visible };
            pois[i] = p;
            return i;
        }
    }
    return -1;
}
JNIEXPORT void FN(nativeDeletePOI)(JNIEnv *e, jobject o, jint id) {
    if (id >= 0 && id < MAX_POIS) pois[id].used = 0;
}
JNIEXPORT void FN(nativeDeleteAllPOIs)(JNIEnv *e, jobject o) { memset(pois, 0, sizeof(pois)); }
JNIEXPORT void FN(nativeUpdatePOIAttributes)(JNIEnv *e, jobject o, jint id, jint tex, jfloat w, jfloat h, jboolean visible) {
    if (id >= 0 && id < MAX_POIS && pois[id].used) {
        pois[id].texture = tex; pois[id].width = w; pois[id].height = h; pois[id].visible = visible;
    }
}
JNIEXPORT void FN(nativeUpdatePOIPosition)(JNIEnv *e, jobject o, jint id, jfloat lon, jfloat lat, jfloat c, jboolean center, jboolean current) {
    if (id >= 0 && id < MAX_POIS && pois[id].used) {
        pois[id].lon = lon; pois[id].lat = lat; pois[id].course = c;
    }
    if (center || current) { centerLon = lon; centerLat = lat; }
}
JNIEXPORT jint FN(nativeGetPOICount)(JNIEnv *e, jobject o) {
    int i, n = 0;
    for (i = 0; i < MAX_POIS; i++) n += pois[i].used;
    return n;
}
JNIEXPORT void FN(nativeFocusPOI)(JNIEnv *e, jobject o, jint id) {
    focusedPoi = id;
    if (id >= 0 && id < MAX_POIS && pois[id].used) { centerLon = pois[id].lon; centerLat = pois[id].lat; }
}
JNIEXPORT void FN(nativeDrawFrame)(JNIEnv *e, jobject o) { }
JNIEXPORT void FN(nativeSurfaceChanged)(JNIEnv *e, jobject o, jint w, jint h) { width = w; height = h; }
JNIEXPORT void FN(nativeSurfaceCreated)(JNIEnv *e, jobject o) { }
JNIEXPORT void FN(nativeTileRequestComplete)(JNIEnv *e, jobject o, jbyteArray buffer) { }
JNIEXPORT void FN(nativeRouteRequestComplete)(JNIEnv *e, jobject o, jint x, jint y, jint z, jint count, jintArray lengths, jfloatArray buffer) {
    if (count > 0) routeTiles++;
}
JNIEXPORT void FN(nativeTrailRequestComplete)(JNIEnv *e, jobject o, jint x, jint y, jint z, jint count, jintArray lengths, jfloatArray buffer) {
    if (count > 0) trailTiles++;
}
JNIEXPORT void FN(nativeClearRoute)(JNIEnv *e, jobject o) { routeTiles = 0; }
JNIEXPORT void FN(nativeClearRouteTiles)(JNIEnv *e, jobject o, jintArray tiles) { }
JNIEXPORT void FN(nativeClearTrailTiles)(JNIEnv *e, jobject o, jintArray tiles) { }
JNIEXPORT void FN(nativeCleaTrail)(JNIEnv *e, jobject o) { trailTiles = 0; }
JNIEXPORT void FN(nativeSetStyle)(JNIEnv *e, jobject o, jboolean style, jboolean dim, jboolean route, jboolean land, jboolean h, jboolean text) { }
