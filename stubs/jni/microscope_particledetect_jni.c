/*
 * Stand-in for libmicroscope_particledetect_jni, the microscope particle (dust) detection behind
 * com.oppo.engineermode.camera.microscope.particledetect.MicroscopeParticleDetectJni.
 * doMicroscopeParticleDetect takes the luminance plane of a picture of the lit target (width x
 * height 8-bit samples; the callers pass the Y plane) and looks for particles: small dark specks,
 * pixels under 70% of the average of the 33 x 33 block around them that join into a blob of 3 to
 * 2500 pixels. Larger dark areas (shadows, the dark squares of a chart and their borders) are no
 * particles. Returns 1 (pass) when there is none, 0 (fail) when there is one or more or when the
 * target is too dim to show them (average level under 60, the torch off), -1 when the picture is
 * missing, too small or shorter than width x height.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define RADIUS 16
#define MIN_AREA 3
#define MAX_AREA 2500
#define MIN_MEAN 60

JNIEXPORT jint JNICALL Java_com_oppo_engineermode_camera_microscope_particledetect_MicroscopeParticleDetectJni_doMicroscopeParticleDetect(
        JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h) {
    if (data == NULL || w < 2 * RADIUS + 1 || h < 2 * RADIUS + 1
            || (size_t) (*env)->GetArrayLength(env, data) < (size_t) w * h) {
        return -1;
    }
    size_t n = (size_t) w * h;
    uint8_t *y = malloc(n);
    uint64_t *integral = malloc((size_t) (w + 1) * (h + 1) * sizeof(uint64_t));
    uint8_t *dark = calloc(n, 1);
    int *stack = malloc(n * sizeof(int));
    if (y == NULL || integral == NULL || dark == NULL || stack == NULL) {
        free(y);
        free(integral);
        free(dark);
        free(stack);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, (jsize) n, (jbyte *) y);

    uint64_t total = 0;
    for (size_t i = 0; i < n; i++) {
        total += y[i];
    }
    if (total < (uint64_t) MIN_MEAN * n) {
        free(y);
        free(integral);
        free(dark);
        free(stack);
        return 0;
    }
    /* Summed-area table for the block averages. */
    memset(integral, 0, (size_t) (w + 1) * sizeof(uint64_t));
    for (int r = 0; r < h; r++) {
        uint64_t line = 0;
        integral[(size_t) (r + 1) * (w + 1)] = 0;
        for (int c = 0; c < w; c++) {
            line += y[(size_t) r * w + c];
            integral[(size_t) (r + 1) * (w + 1) + c + 1] = integral[(size_t) r * (w + 1) + c + 1] + line;
        }
    }
    for (int r = 0; r < h; r++) {
        int r0 = r - RADIUS < 0 ? 0 : r - RADIUS, r1 = r + RADIUS + 1 > h ? h : r + RADIUS + 1;
        for (int c = 0; c < w; c++) {
            int c0 = c - RADIUS < 0 ? 0 : c - RADIUS, c1 = c + RADIUS + 1 > w ? w : c + RADIUS + 1;
            uint64_t sum = integral[(size_t) r1 * (w + 1) + c1] - integral[(size_t) r0 * (w + 1) + c1]
                    - integral[(size_t) r1 * (w + 1) + c0] + integral[(size_t) r0 * (w + 1) + c0];
            double mean = (double) sum / ((r1 - r0) * (c1 - c0));
            dark[(size_t) r * w + c] = y[(size_t) r * w + c] < 0.7 * mean;
        }
    }
    /* Blobs of dark pixels (4-connected); a small one is a particle. */
    int particles = 0;
    for (size_t start = 0; start < n; start++) {
        if (dark[start] != 1) {
            continue;
        }
        int top = 0, area = 0;
        stack[top++] = (int) start;
        dark[start] = 2;
        while (top > 0) {
            int i = stack[--top];
            area++;
            int r = i / w, c = i % w;
            int next[4] = {r > 0 ? i - w : -1, r + 1 < h ? i + w : -1, c > 0 ? i - 1 : -1, c + 1 < w ? i + 1 : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && dark[next[k]] == 1) {
                    dark[next[k]] = 2;
                    stack[top++] = next[k];
                }
            }
        }
        if (area >= MIN_AREA && area <= MAX_AREA) {
            particles++;
        }
    }
    free(y);
    free(integral);
    free(dark);
    free(stack);
    return particles == 0 ? 1 : 0;
}
