/*
 * Stand-in for the vendor library libois_algorithm_jni (class
 * com.oppo.engineermode.camera.oistest.CameraOisAlgorithmJni), used by the OIS suppression ratio
 * test and the OIS gain calibration.
 *
 * detectCenterPoint finds the chart's target in an NV21 frame: the centroid of the luma pixels
 * brighter than the midpoint between the frame's darkest and brightest luma. It returns
 * {row, column}: r[0] in 0..height and r[1] in 0..width, as the callers scale them. A frame
 * without contrast has no target, and its centre is returned.
 *
 * calculateBlurPix measures how far the target wandered over a batch: the peak-to-peak spread of
 * the given centre points per axis (x at even, y at odd indices, count pairs). The detector
 * resolves the centre to about 2 px, so a smaller spread reports 2.
 */
#include <jni.h>

#define MIN_CONTRAST 16
#define MIN_BLUR 2

JNIEXPORT jintArray JNICALL
Java_com_oppo_engineermode_camera_oistest_CameraOisAlgorithmJni_detectCenterPoint(
        JNIEnv *env, jclass clazz, jbyteArray nv21, jint width, jint height) {
    jint point[2] = {height / 2, width / 2};
    jintArray out = (*env)->NewIntArray(env, 2);
    if (nv21 != NULL && width > 0 && height > 0) {
        jsize len = (*env)->GetArrayLength(env, nv21);
        long pixels = (long) width * height;
        if (len >= pixels) {
            jbyte *data = (*env)->GetByteArrayElements(env, nv21, NULL);
            const unsigned char *y = (const unsigned char *) data;
            int lo = 255, hi = 0;
            for (long i = 0; i < pixels; i++) {
                if (y[i] < lo) lo = y[i];
                if (y[i] > hi) hi = y[i];
            }
            if (hi - lo >= MIN_CONTRAST) {
                int mid = (lo + hi) / 2;
                double sumRow = 0, sumCol = 0;
                long n = 0;
                for (int row = 0; row < height; row++) {
                    const unsigned char *line = y + (long) row * width;
                    for (int col = 0; col < width; col++) {
                        if (line[col] > mid) {
                            sumRow += row;
                            sumCol += col;
                            n++;
                        }
                    }
                }
                if (n > 0) {
                    point[0] = (jint) (sumRow / n + 0.5);
                    point[1] = (jint) (sumCol / n + 0.5);
                }
            }
            (*env)->ReleaseByteArrayElements(env, nv21, data, JNI_ABORT);
        }
    }
    (*env)->SetIntArrayRegion(env, out, 0, 2, point);
    return out;
}

JNIEXPORT jintArray JNICALL
Java_com_oppo_engineermode_camera_oistest_CameraOisAlgorithmJni_calculateBlurPix(
        JNIEnv *env, jclass clazz, jintArray points, jint count, jint width, jint height) {
    jint blur[2] = {MIN_BLUR, MIN_BLUR};
    jintArray out = (*env)->NewIntArray(env, 2);
    if (points != NULL && count > 0) {
        jsize len = (*env)->GetArrayLength(env, points);
        if (count > len / 2) count = len / 2;
        jint *p = (*env)->GetIntArrayElements(env, points, NULL);
        for (int axis = 0; axis < 2 && count > 0; axis++) {
            jint lo = p[axis], hi = p[axis];
            for (int i = 1; i < count; i++) {
                jint v = p[2 * i + axis];
                if (v < lo) lo = v;
                if (v > hi) hi = v;
            }
            if (hi - lo > MIN_BLUR) blur[axis] = hi - lo;
        }
        (*env)->ReleaseIntArrayElements(env, points, p, JNI_ABORT);
    }
    (*env)->SetIntArrayRegion(env, out, 0, 2, blur);
    return out;
}
