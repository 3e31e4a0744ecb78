/*
 * Stand-in for libaftersaledualcalibration_jni, the vendor after-sale stereo re-calibration
 * behind com.oppo.engineermode.camera.aftersaledualtest.CameraAfterSaleDualCalibrationJNI (rear,
 * front and YUV after-sale screens; the after-sale triple screen calls it too). It reads the
 * settings file (calibrationCfg*.xml: ChartRatio, chart bounds, ImageFormat, AF code range,
 * InputStereoParamsSize, StereoParamsFile and its size), the input parameters (inputparam.xml:
 * MainImages and AuxImages), those images from the captured folder and the factory stereo
 * parameters dumped from persist, and writes the new parameters and CalibrationReport.txt into
 * the output folder. Returns 0, or 1 unreadable settings, 2 an image missing, 3 the factory
 * parameters missing or of the wrong length, 4 an AF code out of range, 5 the parameters not
 * written, 66 no chart in view (too dark or bright), 71 a flat view (no contrast).
 */
#include "calibration_images.h"

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_aftersaledualtest_CameraAfterSaleDualCalibrationJNI_DoCalibrationWithRetCode(
        JNIEnv *env, jclass clazz, jstring calibConf, jstring inputParam, jstring capturedDir,
        jstring factoryParams, jstring outputDir, jfloatArray distances, jint distanceCount,
        jintArray dacValues, jint dacCount, jstring message) {
    char *cfgPath = jstring_dup(env, calibConf), *inputPath = jstring_dup(env, inputParam);
    char *imageDir = jstring_dup(env, capturedDir), *factoryPath = jstring_dup(env, factoryParams);
    char *outDir = jstring_dup(env, outputDir);
    char *settings = read_settings(cfgPath), *input = read_settings(inputPath);
    int codes[2] = {0, 0};
    int count = dacValues == NULL ? 0 : (*env)->GetArrayLength(env, dacValues);
    count = count < dacCount ? count : dacCount;
    count = count > 2 ? 2 : count < 0 ? 0 : count;
    if (count > 0) {
        (*env)->GetIntArrayRegion(env, dacValues, 0, count, (jint *) codes);
    }
    int ret = 1;
    if (settings != NULL && input != NULL) {
        size_t factorySize;
        uint8_t *factory = read_all(factoryPath, &factorySize);
        ret = factory == NULL || factorySize
                != (size_t) setting_number(settings, "InputStereoParamsSize", 3230) ? 3 : 0;
        free(factory);
        char mainList[1024] = "", auxList[1024] = "";
        setting(input, "MainImages", mainList, sizeof(mainList));
        setting(input, "AuxImages", auxList, sizeof(auxList));
        image_stats main, aux;
        if (ret == 0) {
            ret = images_stats(imageDir, mainList, settings, &main);
        }
        if (ret == 0) {
            ret = images_stats(imageDir, auxList, settings, &aux);
        }
        for (int i = 0; i < count && ret == 0; i++) {
            if (codes[i] < setting_number(settings, "MinAfCode", 0)
                    || codes[i] > setting_number(settings, "MaxAfCode", 1023)) {
                ret = 4;
            }
        }
        if (ret == 0) {
            stereo_params sp = stereo_of(&main, &aux, codes[0], codes[1], 0, 0, 1);
            ret = write_stereo_file(outDir, settings, &sp) == 0 ? 0 : 5;
        }
        if (ret == 0) {
            char text[512];
            snprintf(text, sizeof(text), "main brightness %.4f contrast %.4f\n"
                    "aux brightness %.4f contrast %.4f\nAF codes %d %d\nresult 0\n",
                    main.brightness, main.contrast, aux.brightness, aux.contrast, codes[0],
                    codes[1]);
            write_report(outDir, "CalibrationReport.txt", text);
        }
    }
    free(cfgPath);
    free(inputPath);
    free(imageDir);
    free(factoryPath);
    free(outDir);
    free(settings);
    free(input);
    return ret;
}

/* The chart's side as a fraction of the preview width, from the settings; -1 without them. */
JNIEXPORT jfloat JNICALL
Java_com_oppo_engineermode_camera_aftersaledualtest_CameraAfterSaleDualCalibrationJNI_getChartRatio(
        JNIEnv *env, jclass clazz, jstring cfgPath) {
    char *path = jstring_dup(env, cfgPath);
    char *settings = read_settings(path);
    jfloat ratio = settings == NULL ? -1 : (jfloat) setting_number(settings, "ChartRatio", -1);
    free(path);
    free(settings);
    return ratio;
}
