/*
 * Stand-in for the app's JNI library media-jni: the video/audio decoder behind
 * com.zendavel.qvr.decoder.FFMpegDecoder and the NV21 converter of HWDecoder.
 * No codec is run. A video frame is "decoded" by reading its 56-byte header: the Bitmap gets
 * a plain picture (a vertical gradient with a band that moves one step per frame) of the
 * header's width x height, written through the Bitmap's own setPixels. The decoder reports the
 * size and time the last frame carried and calls back UpdateMountType: the first int of the
 * frame's reserved camera data when it has at least 4 bytes (0 wall, 1 ceiling, 2 table),
 * else 3 (unknown). An audio frame is played as silence of its length through Playsound
 * (8 kHz, 16 bit, mono). There is no hardware decoder: InitWithHW is the same as Init.
 */
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include "common.h"

typedef struct {
    int32_t width, height;   /* size the last video frame carried */
    int64_t timeMs;          /* time the last video frame carried */
    uint32_t frames;         /* video frames drawn */
    jintArray pixels;        /* global ref, width * height, reused while the size stays */
    int32_t pixW, pixH;
} decoder;

static handle_table g_decoders = HANDLE_TABLE_INIT;

#define AUDIO_RATE 8000

/* Writes w x h ARGB pixels into the top of bitmap through Bitmap.setPixels; returns 0 or -1. */
static int set_pixels(JNIEnv *env, jobject bitmap, jintArray arr, int w, int h)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (setPixels == NULL) return -1;
    (*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, w, 0, 0, w, h);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jint bitmap_int(JNIEnv *env, jobject bitmap, const char *getter)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()I");
    return m == NULL ? -1 : (*env)->CallIntMethod(env, bitmap, m);
}

/* Whether the four-character code holds word (three letters), ignoring case. */
static int fcc_has(const char *fcc, const char *word)
{
    for (int i = 0; i + 3 <= 4; i++) {
        int j = 0;
        while (j < 3 && toupper((unsigned char) fcc[i + j]) == word[j]) j++;
        if (j == 3) return 1;
    }
    return 0;
}

static uint32_t mix(uint32_t a, uint32_t b, int num, int den)
{
    uint32_t out = 0xFF000000u;
    for (int s = 0; s < 24; s += 8) {
        int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
        out |= (uint32_t) (ca + (cb - ca) * num / den) << s;
    }
    return out;
}

/* Draws the plain picture of frame number d->frames into d->pixels (w x h). */
static int draw_picture(JNIEnv *env, decoder *d, int w, int h)
{
    if (d->pixels == NULL || d->pixW != w || d->pixH != h) {
        if (d->pixels != NULL) (*env)->DeleteGlobalRef(env, d->pixels);
        d->pixels = NULL;
        jintArray local = (*env)->NewIntArray(env, (jsize) w * h);
        if (local == NULL) return -1;
        d->pixels = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
        d->pixW = w;
        d->pixH = h;
    }
    jint *row = malloc(sizeof(jint) * (size_t) w);
    if (row == NULL) return -1;
    int band = h / 12 > 0 ? h / 12 : 1;
    int bandTop = (int) ((d->frames * (uint32_t) (h / 60 > 0 ? h / 60 : 1)) % (uint32_t) h);
    for (int y = 0; y < h; y++) {
        int inBand = (y - bandTop + h) % h < band;
        uint32_t c = inBand ? 0xFFC8D0D8u : mix(0xFF203040u, 0xFF6080A0u, y, h);
        for (int x = 0; x < w; x++) row[x] = (jint) c;
        (*env)->SetIntArrayRegion(env, d->pixels, (jsize) y * w, w, row);
    }
    free(row);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_Log(JNIEnv *env, jobject thiz, jboolean on)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_Init(JNIEnv *env, jobject thiz, jboolean isPlayback)
{
    decoder *d = calloc(1, sizeof(decoder));
    if (d == NULL) return 0;
    int h = handle_put(&g_decoders, d);
    if (h == 0) free(d);
    return h;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_InitWithHW(JNIEnv *env, jobject thiz,
        jboolean isPlayback, jboolean preferHw)
{
    return Java_com_zendavel_qvr_decoder_FFMpegDecoder_Init(env, thiz, isPlayback);
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_Release(JNIEnv *env, jobject thiz, jint handle)
{
    decoder *d = handle_take(&g_decoders, handle);
    if (d == NULL) return -1;
    if (d->pixels != NULL) (*env)->DeleteGlobalRef(env, d->pixels);
    free(d);
    return 0;
}

/* Returns 0 when the picture was drawn, 10 when the bitmap is not width x (height + nType), <0 on error. */
JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_DecodeVideo(JNIEnv *env, jobject thiz,
        jint handle, jbyteArray in, jobject bitmap, jint nType)
{
    decoder *d = handle_get(&g_decoders, handle);
    if (d == NULL || in == NULL || bitmap == NULL) return -1;
    jsize len = (*env)->GetArrayLength(env, in);
    uint8_t head[FRAME_HDR_SIZE + 4];
    frame_hdr h;
    if (len < FRAME_HDR_SIZE) return -1;
    (*env)->GetByteArrayRegion(env, in, 0, len >= FRAME_HDR_SIZE + 4 ? FRAME_HDR_SIZE + 4 : FRAME_HDR_SIZE, (jbyte *) head);
    read_frame_hdr(head, FRAME_HDR_SIZE, &h);
    if (h.frameSize < 0 || h.frameSize > len - FRAME_HDR_SIZE) return -4;
    if (h.width <= 0 || h.height <= 0) return -3;
    d->width = h.width;
    d->height = h.height;
    d->timeMs = h.timeMs;

    int mount = (h.reserved >= 4 && h.frameSize >= 4 && len >= FRAME_HDR_SIZE + 4) ? le32(head + FRAME_HDR_SIZE) : 3;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID update = (*env)->GetMethodID(env, cls, "UpdateMountType", "(I)V");
    if (update == NULL) return -5;
    (*env)->CallVoidMethod(env, thiz, update, mount);
    if ((*env)->ExceptionCheck(env)) return -5;

    if (bitmap_int(env, bitmap, "getWidth") != h.width || bitmap_int(env, bitmap, "getHeight") != h.height + nType)
        return (*env)->ExceptionCheck(env) ? -5 : 10;
    if (draw_picture(env, d, h.width, h.height) < 0 || set_pixels(env, bitmap, d->pixels, h.width, h.height) < 0)
        return -6;
    d->frames++;
    return 0;
}

/* Plays an audio frame as silence of its length; returns the number of samples. */
JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_DecodeAudio(JNIEnv *env, jobject thiz,
        jint handle, jbyteArray in, jshortArray out)
{
    decoder *d = handle_get(&g_decoders, handle);
    if (d == NULL || in == NULL || out == NULL) return -1;
    jsize len = (*env)->GetArrayLength(env, in);
    uint8_t head[FRAME_HDR_SIZE];
    frame_hdr h;
    if (len < FRAME_HDR_SIZE) return -1;
    (*env)->GetByteArrayRegion(env, in, 0, FRAME_HDR_SIZE, (jbyte *) head);
    read_frame_hdr(head, FRAME_HDR_SIZE, &h);
    int bytes = h.frameSize - (h.reserved > 0 ? h.reserved : 0);
    if (h.frameSize < 0 || h.frameSize > len - FRAME_HDR_SIZE || bytes < 0) return -4;

    /* AAC: one frame of 1024 samples; 16-bit PCM: 2 bytes a sample; G.711 and the rest: 1 byte. */
    int samples = bytes;
    if (fcc_has(h.fcc, "AAC")) samples = 1024;
    else if (fcc_has(h.fcc, "PCM")) samples = bytes / 2;
    jsize cap = (*env)->GetArrayLength(env, out);
    if (samples > cap) samples = cap;
    if (samples <= 0) return 0;

    jshort *zero = calloc((size_t) samples, sizeof(jshort));
    if (zero == NULL) return -1;
    (*env)->SetShortArrayRegion(env, out, 0, samples, zero);
    free(zero);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID play = (*env)->GetMethodID(env, cls, "Playsound", "([SIIII)V");
    if (play == NULL) return -5;
    (*env)->CallVoidMethod(env, thiz, play, out, samples, AUDIO_RATE, 16, 1);
    return (*env)->ExceptionCheck(env) ? -5 : samples;
}

JNIEXPORT jintArray JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_GetVideoFrameSize(JNIEnv *env, jobject thiz, jint handle)
{
    decoder *d = handle_get(&g_decoders, handle);
    jint size[2] = { d ? d->width : 0, d ? d->height : 0 };
    jintArray arr = (*env)->NewIntArray(env, 2);
    if (arr != NULL) (*env)->SetIntArrayRegion(env, arr, 0, 2, size);
    return arr;
}

/* The time (epoch ms) the last decoded video frame carried, or 0 before the first. */
JNIEXPORT jlong JNICALL Java_com_zendavel_qvr_decoder_FFMpegDecoder_GetLastDecodedPts(JNIEnv *env, jobject thiz, jint handle)
{
    decoder *d = handle_get(&g_decoders, handle);
    return d ? d->timeMs : 0;
}

static int clamp255(int v)
{
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* Converts an NV21 picture of the bitmap's width x (height - 1) into the bitmap (BT.601). */
JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_HWDecoder_NV21ToBitmap(JNIEnv *env, jobject thiz,
        jbyteArray bytes, jobject bitmap)
{
    if (bytes == NULL || bitmap == NULL) return -1;
    int w = bitmap_int(env, bitmap, "getWidth");
    int h = bitmap_int(env, bitmap, "getHeight") - 1;
    if (w <= 0 || h <= 0) return -1;
    jsize len = (*env)->GetArrayLength(env, bytes);
    size_t need = (size_t) w * h + (size_t) ((w + 1) / 2) * 2 * ((h + 1) / 2);
    if ((size_t) len < need) return -2;
    jbyte *yuv = (*env)->GetByteArrayElements(env, bytes, NULL);
    jint *argb = malloc(sizeof(jint) * (size_t) w * h);
    if (yuv == NULL || argb == NULL) {
        if (yuv != NULL) (*env)->ReleaseByteArrayElements(env, bytes, yuv, JNI_ABORT);
        free(argb);
        return -1;
    }
    const uint8_t *Y = (const uint8_t *) yuv, *VU = Y + (size_t) w * h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const uint8_t *vu = VU + (size_t) (y / 2) * ((w + 1) / 2) * 2 + (x / 2) * 2;
            int c = Y[(size_t) y * w + x] - 16, v = vu[0] - 128, u = vu[1] - 128;
            int r = clamp255((298 * c + 409 * v + 128) >> 8);
            int g = clamp255((298 * c - 100 * u - 208 * v + 128) >> 8);
            int b = clamp255((298 * c + 516 * u + 128) >> 8);
            argb[(size_t) y * w + x] = (jint) (0xFF000000u | (uint32_t) r << 16 | (uint32_t) g << 8 | (uint32_t) b);
        }
    }
    (*env)->ReleaseByteArrayElements(env, bytes, yuv, JNI_ABORT);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr != NULL) (*env)->SetIntArrayRegion(env, arr, 0, w * h, argb);
    free(argb);
    if (arr == NULL) return -1;
    int ret = set_pixels(env, bitmap, arr, w, h);
    (*env)->DeleteLocalRef(env, arr);
    return ret;
}
