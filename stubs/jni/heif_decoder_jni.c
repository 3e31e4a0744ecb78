/*
 * Stand-in for the device's HEIF decoder behind the vendor framework's com.oppo.media.OppoHeifConverter
 * (its stand-in is stubs/java/com/oppo/media/OppoHeifConverter.java). Decodes the primary image of
 * HEIF bytes with libheif to RGBA and returns its pixels as ARGB colours, row by row; size[0] and
 * size[1] get the width and height. Returns null for bytes that are not a decodable HEIF image.
 */
#include <jni.h>
#include <libheif/heif.h>

JNIEXPORT jintArray JNICALL Java_com_oppo_media_OppoHeifConverter_decode(
        JNIEnv *env, jclass cls, jbyteArray data, jintArray size) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    struct heif_context *ctx = heif_context_alloc();
    struct heif_image_handle *handle = NULL;
    struct heif_image *image = NULL;
    jintArray colours = NULL;
    if (heif_context_read_from_memory_without_copy(ctx, bytes, len, NULL).code == heif_error_Ok
            && heif_context_get_primary_image_handle(ctx, &handle).code == heif_error_Ok
            && heif_decode_image(handle, &image, heif_colorspace_RGB, heif_chroma_interleaved_RGBA,
                    NULL).code == heif_error_Ok) {
        int stride;
        const uint8_t *rgba = heif_image_get_plane_readonly(image, heif_channel_interleaved, &stride);
        jint wh[2] = {heif_image_get_width(image, heif_channel_interleaved),
                heif_image_get_height(image, heif_channel_interleaved)};
        colours = (*env)->NewIntArray(env, wh[0] * wh[1]);
        jint *argb = (*env)->GetIntArrayElements(env, colours, NULL);
        for (int y = 0; y < wh[1]; y++) {
            for (int x = 0; x < wh[0]; x++) {
                const uint8_t *p = rgba + (size_t) y * stride + x * 4;
                argb[y * wh[0] + x] = (jint) ((uint32_t) p[3] << 24 | p[0] << 16 | p[1] << 8 | p[2]);
            }
        }
        (*env)->ReleaseIntArrayElements(env, colours, argb, 0);
        (*env)->SetIntArrayRegion(env, size, 0, 2, wh);
    }
    heif_image_release(image);
    heif_image_handle_release(handle);
    heif_context_free(ctx);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return colours;
}
