/*
 * Stand-in for the vendor library libflashphotographycheck_jni (class
 * com.oppo.engineermode.camera.frontflashtest.CameraFlashPhotographyCheckJni), the front flash
 * frame check.
 *
 * FlashPhotographyCheck judges a YUV frame lit by the front flash: the Y plane (width * height
 * bytes) followed by interleaved chroma (U at even, V at odd offsets). A mean luma above 200 is
 * overexposure (-1), below 60 underexposure (-2); chroma means more than 24 away from neutral
 * (128) are a colour cast (-3); otherwise the frame passes (1). A frame too short to hold its Y
 * plane gives 0, which the caller stores as a fail.
 */
#include <jni.h>
#include <stdlib.h>

#define OVER_EXPOSED 200
#define UNDER_EXPOSED 60
#define MAX_CAST 24

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_frontflashtest_CameraFlashPhotographyCheckJni_FlashPhotographyCheck(
        JNIEnv *env, jclass clazz, jstring imagePath, jint cameraId, jbyteArray yuv,
        jint width, jint height) {
    if (yuv == NULL || width <= 0 || height <= 0) {
        return 0;
    }
    jsize len = (*env)->GetArrayLength(env, yuv);
    long pixels = (long) width * height;
    if (len < pixels) {
        return 0;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, yuv, NULL);
    const unsigned char *p = (const unsigned char *) data;
    double sumY = 0, sumU = 0, sumV = 0;
    long nU = 0, nV = 0;
    for (long i = 0; i < pixels; i++) {
        sumY += p[i];
    }
    for (long i = pixels; i < len; i++) {
        if (((i - pixels) & 1) == 0) {
            sumU += p[i];
            nU++;
        } else {
            sumV += p[i];
            nV++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuv, data, JNI_ABORT);

    double meanY = sumY / pixels;
    if (meanY > OVER_EXPOSED) {
        return -1;
    }
    if (meanY < UNDER_EXPOSED) {
        return -2;
    }
    double meanU = nU > 0 ? sumU / nU : 128;
    double meanV = nV > 0 ? sumV / nV : 128;
    if (abs((int) (meanU - 128)) > MAX_CAST || abs((int) (meanV - 128)) > MAX_CAST) {
        return -3;
    }
    return 1;
}
