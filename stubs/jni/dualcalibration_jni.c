/*
 * Stand-in for libdualcalibration_jni, the vendor stereo calibration behind
 * com.oppo.engineermode.camera.dualtest.CameraDualCalibrationJNI (rear and front dual
 * calibration; triple calibration calls it too). It reads the settings file (calibrationCfg.xml:
 * brightness and contrast bounds of a chart, AF code range, StereoParamsFile and its size), the
 * input parameters (inputparam.xml: MainImages and AuxImages, comma-separated names) and those
 * pictures, and writes the stereo parameters (where each camera sees the chart, the AF codes)
 * and CalibrationReport.txt into the report folder.
 * Returns 0, or 1 unreadable settings, 2 an image missing, 4 an AF code out of range, 5 the
 * parameters not written, 66/71 no chart in view (too dark or bright / too flat).
 */
#include "calibration_images.h"

/* Checks the AF codes against the settings; 0 or 4. */
static int check_codes(const int *codes, int count, const char *settings) {
    double low = setting_number(settings, "MinAfCode", 0);
    double high = setting_number(settings, "MaxAfCode", 1023);
    for (int i = 0; i < count; i++) {
        if (codes[i] < low || codes[i] > high) {
            return 4;
        }
    }
    return 0;
}

static int calibrate(const char *settings, const image_stats *main, const image_stats *aux,
        const int *codes, int count, int images, const char *outDir) {
    int ret = check_codes(codes, count, settings);
    if (ret != 0) {
        return ret;
    }
    stereo_params sp = stereo_of(main, aux, count > 0 ? codes[0] : 0, count > 1 ? codes[1] : 0,
            0, 0, images);
    if (write_stereo_file(outDir, settings, &sp) != 0) {
        return 5;
    }
    char text[512];
    snprintf(text, sizeof(text), "images %d\nmain brightness %.4f contrast %.4f\n"
            "aux brightness %.4f contrast %.4f\nAF codes %d %d\nresult 0\n", images,
            main->brightness, main->contrast, aux->brightness, aux->contrast, sp.main_code,
            sp.aux_code);
    write_report(outDir, "CalibrationReport.txt", text);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_dualtest_CameraDualCalibrationJNI_DoCalibrationWithRetCode(
        JNIEnv *env, jclass clazz, jstring calibConf, jstring inputParam, jstring mainDir,
        jstring auxDir, jfloatArray oisTable, jint oisCount, jintArray afTable, jint afCount,
        jstring reportPath) {
    char *cfgPath = jstring_dup(env, calibConf), *inputPath = jstring_dup(env, inputParam);
    char *mainPath = jstring_dup(env, mainDir), *auxPath = jstring_dup(env, auxDir);
    char *outPath = jstring_dup(env, reportPath);
    char *settings = read_settings(cfgPath), *input = read_settings(inputPath);
    int codes[8] = {0};
    int count = afTable == NULL ? 0 : (*env)->GetArrayLength(env, afTable);
    count = count < afCount ? count : afCount;
    count = count > 8 ? 8 : count < 0 ? 0 : count;
    if (count > 0) {
        (*env)->GetIntArrayRegion(env, afTable, 0, count, (jint *) codes);
    }
    int ret = 1;
    if (settings != NULL && input != NULL) {
        char mainList[1024] = "", auxList[1024] = "";
        setting(input, "MainImages", mainList, sizeof(mainList));
        setting(input, "AuxImages", auxList, sizeof(auxList));
        image_stats main, aux;
        ret = images_stats(mainPath, mainList, settings, &main);
        if (ret == 0) {
            ret = images_stats(auxPath, auxList, settings, &aux);
        }
        if (ret == 0) {
            int images = 1;
            for (const char *c = mainList; *c; c++) {
                images += *c == ',';
            }
            ret = calibrate(settings, &main, &aux, codes, count, images, outPath);
        }
    }
    free(cfgPath);
    free(inputPath);
    free(mainPath);
    free(auxPath);
    free(outPath);
    free(settings);
    free(input);
    return ret;
}

/* Adds one BMP held in a byte[] field to the running statistics; 0, 2 or chart_check's code. */
static int add_picture(JNIEnv *env, jobject in, jclass cls, const char *field,
        const char *settings, image_stats *sum) {
    jbyteArray array = (jbyteArray) (*env)->GetObjectField(env, in,
            (*env)->GetFieldID(env, cls, field, "[B"));
    jsize size = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    if (size == 0) {
        return 2;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    image_stats st;
    image_stats_of((const uint8_t *) bytes, (size_t) size,
            kind_of(NULL, (const uint8_t *) bytes, (size_t) size), 10, 0, &st);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    int code = chart_check(&st, settings);
    if (code == 0) {
        sum->brightness += st.brightness / 3;
        sum->contrast += st.contrast / 3;
        sum->cx += st.cx / 3;
        sum->cy += st.cy / 3;
        sum->samples += st.samples;
    }
    return code;
}

static char *string_field(JNIEnv *env, jobject obj, jclass cls, const char *field) {
    return jstring_dup(env, (jstring) (*env)->GetObjectField(env, obj,
            (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;")));
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_dualtest_CameraDualCalibrationJNI_DoDualCalibration(
        JNIEnv *env, jclass clazz, jobject in, jobject out) {
    jclass inClass = (*env)->GetObjectClass(env, in);
    char *cfgPath = string_field(env, in, inClass, "mAlgoConfig");
    char *savePath = string_field(env, in, inClass, "mCalibBinSavePath");
    char *settings = read_settings(cfgPath);
    int ret = settings == NULL ? 1 : 0;
    image_stats main = {0}, aux = {0};
    const char *mainFields[] = {"mMainPicNegative20", "mMainPic0", "mMainPicPositive20"};
    const char *auxFields[] = {"mAuxPicNegative20", "mAuxPic0", "mAuxPicPositive20"};
    for (int i = 0; i < 3 && ret == 0; i++) {
        ret = add_picture(env, in, inClass, mainFields[i], settings, &main);
        if (ret == 0) {
            ret = add_picture(env, in, inClass, auxFields[i], settings, &aux);
        }
    }
    if (ret == 0) {
        int codes[8] = {0};
        jintArray vcm = (jintArray) (*env)->GetObjectField(env, in,
                (*env)->GetFieldID(env, inClass, "mVcmCode", "[I"));
        jint vcmCount = (*env)->GetIntField(env, in, (*env)->GetFieldID(env, inClass, "mVcmCodeNum", "I"));
        int count = vcm == NULL ? 0 : (*env)->GetArrayLength(env, vcm);
        count = count < vcmCount ? count : vcmCount;
        count = count > 8 ? 8 : count < 0 ? 0 : count;
        if (count > 0) {
            (*env)->GetIntArrayRegion(env, vcm, 0, count, (jint *) codes);
        }
        ret = calibrate(settings, &main, &aux, codes, count, 3, savePath);
    }
    if (out != NULL) {
        char code[16];
        snprintf(code, sizeof(code), "%d", ret);
        jclass outClass = (*env)->GetObjectClass(env, out);
        (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, outClass, "mRetRstCode",
                "Ljava/lang/String;"), (*env)->NewStringUTF(env, code));
    }
    free(cfgPath);
    free(savePath);
    free(settings);
    return ret;
}
