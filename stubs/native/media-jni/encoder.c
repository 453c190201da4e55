/*
 * Stand-in for the app's JNI library media-jni: the talk-back audio encoder behind
 * com.zendavel.qvr.decoder.FFMpegEncoder. It takes 16-bit little-endian PCM and writes
 * G.711 A-law for output format 4, 16-bit PCM unchanged for format 6, and G.711 mu-law for
 * format 5 and every other format (the plain encoded block of this stand-in).
 */
#include <stdlib.h>
#include <string.h>
#include "common.h"

#define FORMAT_G711_ALAW 4
#define FORMAT_PCM 6

typedef struct {
    int format;
} encoder;

static handle_table g_encoders = HANDLE_TABLE_INIT;

static uint8_t linear_to_ulaw(int16_t pcm)
{
    int sample = pcm, sign = 0;
    if (sample < 0) {
        sample = -sample;
        sign = 0x80;
    }
    if (sample > 32635) sample = 32635;
    sample += 0x84;
    int exponent = 7;
    for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
    int mantissa = (sample >> (exponent + 3)) & 0x0F;
    return (uint8_t) ~(sign | (exponent << 4) | mantissa);
}

static uint8_t linear_to_alaw(int16_t pcm)
{
    int sample = pcm, sign = 0x80;
    if (sample < 0) {
        sample = -sample - 1;
        sign = 0;
    }
    if (sample > 32767) sample = 32767;
    int exponent = 7;
    for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
    int mantissa = exponent == 0 ? (sample >> 4) & 0x0F : (sample >> (exponent + 3)) & 0x0F;
    return (uint8_t) ((sign | (exponent << 4) | mantissa) ^ 0x55);
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegEncoder_Log(JNIEnv *env, jobject thiz, jboolean on)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegEncoder_Init(JNIEnv *env, jobject thiz, jint format)
{
    encoder *e = calloc(1, sizeof(encoder));
    if (e == NULL) return 0;
    e->format = format;
    int h = handle_put(&g_encoders, e);
    if (h == 0) free(e);
    return h;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegEncoder_Release(JNIEnv *env, jobject thiz, jint handle)
{
    encoder *e = handle_take(&g_encoders, handle);
    free(e);
    return e ? 0 : -1;
}

/* Encodes len bytes of PCM from in into out; returns the encoded byte count. */
JNIEXPORT jint JNICALL Java_com_zendavel_qvr_decoder_FFMpegEncoder_EncodeAudio(JNIEnv *env, jobject thiz,
        jint handle, jint channels, jbyteArray in, jint len, jbyteArray out, jint outSize)
{
    encoder *e = handle_get(&g_encoders, handle);
    if (e == NULL || in == NULL || out == NULL) return -1;
    jsize inCap = (*env)->GetArrayLength(env, in), outCap = (*env)->GetArrayLength(env, out);
    if (len > inCap) len = inCap;
    if (outSize > outCap) outSize = outCap;
    if (len <= 0 || outSize <= 0) return 0;

    jbyte *src = malloc((size_t) len);
    jbyte *dst = malloc((size_t) len);
    if (src == NULL || dst == NULL) {
        free(src);
        free(dst);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, in, 0, len, src);
    int n;
    if (e->format == FORMAT_PCM) {
        n = len < outSize ? len : outSize;
        memcpy(dst, src, (size_t) n);
    } else {
        int samples = len / 2;
        n = samples < outSize ? samples : outSize;
        for (int i = 0; i < n; i++) {
            int16_t s = (int16_t) ((uint8_t) src[2 * i] | ((uint8_t) src[2 * i + 1] << 8));
            dst[i] = (jbyte) (e->format == FORMAT_G711_ALAW ? linear_to_alaw(s) : linear_to_ulaw(s));
        }
    }
    (*env)->SetByteArrayRegion(env, out, 0, n, dst);
    free(src);
    free(dst);
    return n;
}
