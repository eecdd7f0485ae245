/*
 * Stand-in for libL1Detect, the detection and view-mapping engine: view maps that give each
 * output pixel the source pixel it samples, detection by a colour or brightness rule, and a
 * profile check by hash. The README states each rule.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

static volatile jlong generation_count = 0;
static volatile int fcp_sensitivity = 50;

static int setting(const char *name, int fallback) {
    const char *v = getenv(name);
    return v && *v ? atoi(v) : fallback;
}

static void put32(uint8_t *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = (uint8_t) (v >> (8 * i));
}

/* GVM1 (v2 = 0) or GVM2 map of width x height over the source rectangle (rx, ry, rw, rh):
 * each pixel holds its source x and y as two little-endian 16-bit values. */
static jbyteArray view_map(JNIEnv *env, int v2, int width, int height, int rx, int ry, int rw, int rh) {
    int srcW = setting("L1_SOURCE_WIDTH", 1280), srcH = setting("L1_SOURCE_HEIGHT", 720);
    if (width <= 0 || height <= 0 || (int64_t) width * height > 64 * 1024 * 1024) return NULL;
    int head = v2 ? 28 : 20;
    size_t len = head + (size_t) width * height * 4;
    uint8_t *b = calloc(len, 1);
    if (!b) return NULL;
    memcpy(b, v2 ? "GVM2" : "GVM1", 4);
    put32(b + 4, srcW); put32(b + 8, srcH); put32(b + 12, width); put32(b + 16, height);
    if (v2) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        uint64_t ms = (uint64_t) tv.tv_sec * 1000 + tv.tv_usec / 1000;
        put32(b + 20, (uint32_t) ms); put32(b + 24, (uint32_t) (ms >> 32));
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            uint8_t *p = b + head + ((size_t) y * width + x) * 4;
            int sx = (rx + (int) ((int64_t) x * rw / width)) * srcW / 10000;
            int sy = (ry + (int) ((int64_t) y * rh / height)) * srcH / 10000;
            p[0] = sx & 0xff; p[1] = sx >> 8; p[2] = sy & 0xff; p[3] = sy >> 8;
        }
    }
    generation_count++;
    jbyteArray out = (*env)->NewByteArray(env, (jsize) len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) b);
    free(b);
    return out;
}

/* Rectangles are in ten-thousandths of the source. Legacy: the whole source. */
JNIEXPORT jbyteArray JNICALL Java_com_velsavo_adas_GpuViewMap_nativeLegacy(JNIEnv *env, jclass c, jint carState, jint cropW, jint cropH) {
    return view_map(env, 0, cropW, cropH, 0, 0, 10000, 10000);
}

JNIEXPORT jbyteArray JNICALL Java_com_velsavo_adas_GpuViewMap_nativeDetection(JNIEnv *env, jclass c, jint width, jint height, jint scope) {
    int part = 10000 / (scope > 1 ? scope : 1);
    return view_map(env, 1, width, height, (10000 - part) / 2, (10000 - part) / 2, part, part);
}

JNIEXPORT jbyteArray JNICALL Java_com_velsavo_adas_GpuViewMap_nativeDriver(JNIEnv *env, jclass c, jint channel, jint width, jint height) {
    if (channel < 0 || channel > 3) return NULL;
    return view_map(env, 1, width, height, (channel & 1) * 5000, (channel >> 1) * 5000, 5000, 5000);
}

JNIEXPORT jlong JNICALL Java_com_velsavo_adas_GpuYuvInput_generation(JNIEnv *env, jclass c) {
    return generation_count;
}

/* Per mille of pixels that pass the rule: 0 red (r >= 160, g and b < 100), 1 bright (luma >= 200). */
static int share(JNIEnv *env, jbyteArray rgb, int w, int h, int bright) {
    if (!rgb || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, rgb) < (jsize) ((int64_t) w * h * 3)) return -1;
    jbyte *p = (*env)->GetByteArrayElements(env, rgb, NULL);
    const uint8_t *u = (const uint8_t *) p;
    int64_t n = (int64_t) w * h, hits = 0;
    for (int64_t i = 0; i < n; i++) {
        int r = u[i * 3], g = u[i * 3 + 1], b = u[i * 3 + 2];
        hits += bright ? (r * 299 + g * 587 + b * 114) / 1000 >= 200 : r >= 160 && g < 100 && b < 100;
    }
    (*env)->ReleaseByteArrayElements(env, rgb, p, JNI_ABORT);
    return (int) (hits * 1000 / n);
}

JNIEXPORT jint JNICALL Java_com_velsavo_adas_GpuYuvInput_detectLocal(JNIEnv *env, jclass c, jint kind, jbyteArray rgb, jint w, jint h, jfloat bumperHash, jboolean bumperReady, jlong ts) {
    int s = share(env, rgb, w, h, 0);
    return s < 0 ? -1 : s >= 20;
}

JNIEXPORT jint JNICALL Java_com_velsavo_adas_GpuYuvInput_detectFcp(JNIEnv *env, jclass c, jbyteArray rgb, jint w, jint h, jbyteArray output, jfloat sensitivity, jlong ts) {
    int s = share(env, rgb, w, h, 1);
    if (s < 0) return -1;
    int sens = sensitivity > 0 ? (int) sensitivity : fcp_sensitivity;
    jbyte res[2] = {(jbyte) (s / 10 >= 100 - sens), (jbyte) (s / 10)};
    if (output && (*env)->GetArrayLength(env, output) >= 2) (*env)->SetByteArrayRegion(env, output, 0, 2, res);
    return res[0];
}

JNIEXPORT jint JNICALL Java_com_velsavo_adas_GpuYuvInput_setFcpSensitivity(JNIEnv *env, jclass c, jint value) {
    if (value < 0 || value > 100) return -1;
    fcp_sensitivity = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_velsavo_com_echo_BsdProfileCacheProbe_check(JNIEnv *env, jclass c, jstring path, jstring expected, jint width, jint height) {
    if (!path || !expected) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    uint64_t hash = 0xcbf29ce484222325ULL;
    int ch;
    while ((ch = fgetc(f)) != EOF) hash = (hash ^ (uint8_t) ch) * 0x100000001b3ULL;
    fclose(f);
    uint8_t size[8];
    put32(size, width); put32(size + 4, height);
    for (int i = 0; i < 8; i++) hash = (hash ^ size[i]) * 0x100000001b3ULL;
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) hash);
    const char *e = (*env)->GetStringUTFChars(env, expected, NULL);
    int ok = strcmp(hex, e) == 0;
    (*env)->ReleaseStringUTFChars(env, expected, e);
    return ok;
}
