/*
 * Stand-in for the app's JNI library media-jni: the GOP parser behind
 * com.zendavel.qvr.decoder.GOPParser, used on playback/export streams (qplay.cgi cmd=get with
 * gop_mode > 0: two text lines, then GOP packets).
 *
 * A GOP packet is a 76-byte header followed by its data. Header (little-endian ints, the
 * offsets GopExportTask reads, the rest filled in by this stand-in and the stand-in server):
 *   +0 video only (1 = no audio)   +4 video frame count   +8 audio frame count
 *   +12 video FCC[4]  +16 width  +20 height  +24 first frame time (ms, int64)
 *   +32 last frame time (ms, int64)  +40 frame rate  +44 0
 *   +48 audio FCC[4]  +52 sample rate  +56 bits per sample  +60 channels  +64 0
 *   +68 data length (bytes after the header)   +72 status (0 default, 1 open later, 2 end)
 * An end-of-stream header is all zero but the status. The data is the GOP's frames, each a
 * 56-byte media frame header followed by its dwFrameSize bytes (see common.h).
 */
#include <stdlib.h>
#include "common.h"

#define GOP_VIDEO_COUNT 4
#define GOP_AUDIO_COUNT 8
#define GOP_DATA_LEN 68
#define GOP_STATUS 72

/* Returns {status, video frames, audio frames, data length}, or null for a short or bad header. */
JNIEXPORT jintArray JNICALL Java_com_zendavel_qvr_decoder_GOPParser_parseGOPHeader(JNIEnv *env, jclass cls, jbyteArray data)
{
    uint8_t head[GOP_HDR_SIZE];
    if (data == NULL || (*env)->GetArrayLength(env, data) < GOP_HDR_SIZE) return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, GOP_HDR_SIZE, (jbyte *) head);
    jint out[4] = { le32(head + GOP_STATUS), le32(head + GOP_VIDEO_COUNT), le32(head + GOP_AUDIO_COUNT),
                    le32(head + GOP_DATA_LEN) };
    if (out[1] < 0 || out[2] < 0 || out[3] < 0) return NULL;
    jintArray arr = (*env)->NewIntArray(env, 4);
    if (arr != NULL) (*env)->SetIntArrayRegion(env, arr, 0, 4, out);
    return arr;
}

/*
 * Splits a GOP packet (header + data; the array may be longer than the packet) into its
 * frames, each returned as header + payload. Stops at the header's frame count or at the
 * first frame that does not fit; null when the packet is short or holds no whole frame.
 */
JNIEXPORT jobjectArray JNICALL Java_com_zendavel_qvr_decoder_GOPParser_parseGOP(JNIEnv *env, jclass cls, jbyteArray data)
{
    if (data == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len < GOP_HDR_SIZE) return NULL;
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    if (buf == NULL) return NULL;
    const uint8_t *p = (const uint8_t *) buf;
    int64_t dataLen = le32(p + GOP_DATA_LEN);
    int64_t count = (int64_t) le32(p + GOP_VIDEO_COUNT) + le32(p + GOP_AUDIO_COUNT);
    int64_t end = GOP_HDR_SIZE + dataLen;
    if (dataLen < 0 || end > len) end = len;

    /* First pass: count and bound the whole frames. */
    int n = 0;
    int64_t pos = GOP_HDR_SIZE;
    while (pos + FRAME_HDR_SIZE <= end && (count <= 0 || n < count)) {
        int64_t size = le32(p + pos + 52);
        if (size < 0 || pos + FRAME_HDR_SIZE + size > end) break;
        pos += FRAME_HDR_SIZE + size;
        n++;
    }
    jobjectArray frames = NULL;
    if (n > 0) {
        jclass byteArray = (*env)->FindClass(env, "[B");
        frames = byteArray ? (*env)->NewObjectArray(env, n, byteArray, NULL) : NULL;
        pos = GOP_HDR_SIZE;
        for (int i = 0; frames != NULL && i < n; i++) {
            jsize size = FRAME_HDR_SIZE + le32(p + pos + 52);
            jbyteArray frame = (*env)->NewByteArray(env, size);
            if (frame == NULL) {
                frames = NULL;
                break;
            }
            (*env)->SetByteArrayRegion(env, frame, 0, size, buf + pos);
            (*env)->SetObjectArrayElement(env, frames, i, frame);
            (*env)->DeleteLocalRef(env, frame);
            pos += size;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    return frames;
}
