/*
 * Stand-in for libsfralgo_jni, the first SFR (sharpness) algorithm, behind
 * com.oppo.engineermode.camera.sfr.SfrAlgoJni (the SFR screen without a focus distance).
 * doSfrAlgo reads the picture dump at mDirectory (mWidth x mHeight), places mRoiCount regions (one
 * in the middle, the rest spread over the fields of mFovSelected, moved by mOffset[0]), moves each
 * to the nearest edge within mCropSize pixels, and measures its sharpness over a mCropSize square
 * (see sfr_common.h). It writes the middle region's crop to <dump>_crop.raw (mCropSize square,
 * 16-bit) and the crop-check picture, the whole frame with every region framed, to
 * <dump>_crop_check.raw (16-bit, the frame's size), and sets mMsg, mCropFilePath and
 * mCropCheckFilePath. Returns 0, or -1 when the dump cannot be read, -2 when it is shorter than
 * the frame, -4 for a bad size; on failure the paths are empty and mMsg says why.
 */
#include "sfr_common.h"

JNIEXPORT jint JNICALL Java_com_oppo_engineermode_camera_sfr_SfrAlgoJni_doSfrAlgo(
        JNIEnv *env, jclass cls, jobject in, jobject out) {
    if (in == NULL || out == NULL) {
        return -4;
    }
    char *path = sfr_string(env, in, "mDirectory");
    int w = sfr_int(env, in, "mWidth"), h = sfr_int(env, in, "mHeight");
    int count = sfr_int(env, in, "mRoiCount"), crop = sfr_int(env, in, "mCropSize");
    int fieldCount;
    float *fields = sfr_floats(env, in, "mFovSelected", &fieldCount);
    float offX, offY;
    sfr_offset(env, in, &offX, &offY);
    if (count <= 0) count = 1;
    if (crop <= 0) crop = 400;

    SfrImage img;
    char msg[256];
    int ret = sfr_load(path, w, h, &img);
    if (ret != 0) {
        snprintf(msg, sizeof msg, "cannot read %s (%d)", path, ret);
        sfr_set_string(env, out, "mMsg", msg);
        sfr_set_string(env, out, "mCropFilePath", "");
        sfr_set_string(env, out, "mCropCheckFilePath", "");
        free(fields);
        free(path);
        return ret;
    }
    uint16_t *check = sfr_check_frame(&img);
    char *cropPath = sfr_with_suffix(path, "_crop.raw");
    char *checkPath = sfr_with_suffix(path, "_crop_check.raw");
    double centre = 0, least = 2;
    int leastAt = 0;
    for (int i = 0; i < count; i++) {
        int cx, cy;
        float field;
        sfr_place(&img, i, count, fields, fieldCount, offX, offY, &cx, &cy, &field);
        sfr_find_edge(&img, &cx, &cy, crop);
        int x = cx - crop / 2, y = cy - crop / 2;
        double s = sfr_region(&img, x, y, crop, crop, 32);
        if (i == 0) {
            centre = s;
            sfr_write_crop(&img, cropPath, x, y, crop, crop);
        }
        if (s < least) {
            least = s;
            leastAt = i;
        }
        if (check != NULL) {
            sfr_frame_box(&img, check, x, y, crop, crop);
        }
    }
    if (check != NULL) {
        sfr_write16(checkPath, check, (size_t) w * h);
        free(check);
    }
    snprintf(msg, sizeof msg, "SFR of %d regions: centre %.2f, least %.2f (region %d)", count, centre,
            least, leastAt);
    sfr_set_string(env, out, "mMsg", msg);
    sfr_set_string(env, out, "mCropFilePath", cropPath);
    sfr_set_string(env, out, "mCropCheckFilePath", checkPath);
    free(img.px);
    free(cropPath);
    free(checkPath);
    free(fields);
    free(path);
    return 0;
}
