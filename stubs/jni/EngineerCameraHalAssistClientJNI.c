/*
 * Stand-in for libEngineerCameraHalAssistClientJNI, the vendor client through which
 * com.oppo.engineermode.camera.utils.OppoHalClientJNI asks the camera HAL service to copy files
 * between the persist partition and app storage. Here the copy is done directly: 1 means the file
 * was copied, -1 that the source is missing or unreadable, -2 that the destination cannot be
 * written. The destination's folders are created as the service does.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static void make_parent_dirs(const char *path) {
    char dir[4096];
    size_t n = strlen(path);
    if (n >= sizeof(dir)) {
        return;
    }
    memcpy(dir, path, n + 1);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(dir, 0775);
            *p = '/';
        }
    }
}

static int copy_file(const char *src, const char *dst) {
    FILE *in = fopen(src, "rb");
    if (in == NULL) {
        return -1;
    }
    make_parent_dirs(dst);
    FILE *out = fopen(dst, "wb");
    if (out == NULL) {
        fclose(in);
        return -2;
    }
    char buf[65536];
    size_t n;
    int ret = 1;
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            ret = -2;
            break;
        }
    }
    if (ferror(in)) {
        ret = -1;
    }
    fclose(in);
    if (fclose(out) != 0 && ret == 1) {
        ret = -2;
    }
    return ret;
}

static int copy_jstrings(JNIEnv *env, jstring src, jstring dst) {
    if (src == NULL || dst == NULL) {
        return -1;
    }
    const char *s = (*env)->GetStringUTFChars(env, src, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
    int ret = copy_file(s, d);
    (*env)->ReleaseStringUTFChars(env, src, s);
    (*env)->ReleaseStringUTFChars(env, dst, d);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_utils_OppoHalClientJNI_connect(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_utils_OppoHalClientJNI_readFileFromPersist(
        JNIEnv *env, jobject thiz, jstring persistFile, jstring targetFile) {
    return copy_jstrings(env, persistFile, targetFile);
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_utils_OppoHalClientJNI_writeFileToPersist(
        JNIEnv *env, jobject thiz, jstring targetFile, jstring persistFile) {
    return copy_jstrings(env, targetFile, persistFile);
}
