/*
 * Stand-in for libsfralgorithm_jni, the SFR (sharpness) algorithm with a verdict, behind
 * com.oplus.engineercamera.sfr.SfrAlgoJni (the SFR screen at a focus distance). doSfrAlgo reads the
 * picture dump at mDirectory (mWidth x mHeight), places mRoiCount regions of mRoiWidth x
 * mRoiHeight (one in the middle, the rest spread over the fields of mFovSelected, moved by
 * mOffset[0]), moves each to the nearest edge within mCropSize pixels and measures its sharpness
 * (see sfr_common.h). A region has an edge when its contrast reaches mBinaryThreshold percent of
 * the frame's (and at least 32 of 1023). mFieldSpec holds the least sharpness for the fields below
 * 0.3, 0.6, 0.8 and from 0.8 on.
 *
 * Returns 1 (pass) when every region has an edge as sharp as its field asks, -1 (fail) otherwise,
 * 0 when the dump cannot be read. Writes mFolderPath + mCameraName + "_crop.raw" (the middle
 * region, 16-bit), "_crop_check.raw" (the whole frame with the regions framed, 16-bit, the
 * frame's size) and, with mDebugMode 1, "_sfr.txt" (one line per region); sets mMsg,
 * mCropFilePath and mCropCheckFilePath ("" when the dump cannot be read).
 */
#include "sfr_common.h"

JNIEXPORT jint JNICALL Java_com_oplus_engineercamera_sfr_SfrAlgoJni_doSfrAlgo(
        JNIEnv *env, jclass cls, jobject in, jobject out) {
    if (in == NULL || out == NULL) {
        return 0;
    }
    char *path = sfr_string(env, in, "mDirectory");
    char *folder = sfr_string(env, in, "mFolderPath");
    char *name = sfr_string(env, in, "mCameraName");
    int w = sfr_int(env, in, "mWidth"), h = sfr_int(env, in, "mHeight");
    int count = sfr_int(env, in, "mRoiCount"), search = sfr_int(env, in, "mCropSize");
    int rw = sfr_int(env, in, "mRoiWidth"), rh = sfr_int(env, in, "mRoiHeight");
    int binary = sfr_int(env, in, "mBinaryThreshold"), debug = sfr_int(env, in, "mDebugMode");
    int fieldCount, specCount;
    float *fields = sfr_floats(env, in, "mFovSelected", &fieldCount);
    float *spec = sfr_floats(env, in, "mFieldSpec", &specCount);
    float offX, offY;
    sfr_offset(env, in, &offX, &offY);
    if (count <= 0) count = 1;
    if (search <= 0) search = 400;
    if (rw <= 0) rw = 32;
    if (rh <= 0) rh = 32;
    if (binary < 0) binary = 0;
    if (binary > 100) binary = 100;

    size_t baseLen = strlen(folder) + strlen(name) + 32;
    char *cropPath = malloc(baseLen), *checkPath = malloc(baseLen), *reportPath = malloc(baseLen);
    snprintf(cropPath, baseLen, "%s%s_crop.raw", folder, name);
    snprintf(checkPath, baseLen, "%s%s_crop_check.raw", folder, name);
    snprintf(reportPath, baseLen, "%s%s_sfr.txt", folder, name);

    SfrImage img;
    char msg[256];
    int verdict;
    int ret = sfr_load(path, w, h, &img);
    if (ret != 0) {
        snprintf(msg, sizeof msg, "cannot read %s (%d)", path, ret);
        sfr_set_string(env, out, "mMsg", msg);
        sfr_set_string(env, out, "mCropFilePath", "");
        sfr_set_string(env, out, "mCropCheckFilePath", "");
        verdict = 0;
    } else {
        int lo = 1023, hi = 0;
        for (size_t i = 0; i < (size_t) w * h; i++) {
            if (img.px[i] < lo) lo = img.px[i];
            if (img.px[i] > hi) hi = img.px[i];
        }
        int threshold = (hi - lo) * binary / 100;
        if (threshold < 32) threshold = 32;
        uint16_t *check = sfr_check_frame(&img);
        FILE *report = debug == 1 ? fopen(reportPath, "w") : NULL;
        int failed = 0;
        double least = 2;
        for (int i = 0; i < count; i++) {
            int cx, cy;
            float field;
            sfr_place(&img, i, count, fields, fieldCount, offX, offY, &cx, &cy, &field);
            sfr_find_edge(&img, &cx, &cy, search);
            int x = cx - rw / 2, y = cy - rh / 2;
            double s = sfr_region(&img, x, y, rw, rh, threshold);
            int zone = field < 0.3f ? 0 : field < 0.6f ? 1 : field < 0.8f ? 2 : 3;
            float need = zone < specCount ? spec[zone] : 0;
            int ok = s > 0 && s >= need;
            failed += !ok;
            if (s < least) least = s;
            if (i == 0) {
                sfr_write_crop(&img, cropPath, x, y, rw, rh);
            }
            if (check != NULL) {
                sfr_frame_box(&img, check, x, y, rw, rh);
            }
            if (report != NULL) {
                fprintf(report, "region %d field %.2f at %d,%d sfr %.3f spec %.3f %s\n", i, field, cx, cy,
                        s, need, ok ? "pass" : "fail");
            }
        }
        if (report != NULL) {
            fclose(report);
        }
        if (check != NULL) {
            sfr_write16(checkPath, check, (size_t) w * h);
            free(check);
        }
        verdict = failed == 0 ? 1 : -1;
        snprintf(msg, sizeof msg, "%s: %d of %d regions below spec, least SFR %.2f", verdict == 1 ? "PASS" : "FAIL",
                failed, count, least);
        sfr_set_string(env, out, "mMsg", msg);
        sfr_set_string(env, out, "mCropFilePath", cropPath);
        sfr_set_string(env, out, "mCropCheckFilePath", checkPath);
        free(img.px);
    }
    free(cropPath);
    free(checkPath);
    free(reportPath);
    free(fields);
    free(spec);
    free(path);
    free(folder);
    free(name);
    return verdict;
}
