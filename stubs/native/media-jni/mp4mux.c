/*
 * Stand-in for the app's JNI library media-jni: the MP4 muxer behind
 * com.zendavel.qvr.export.mux.NativeMp4Muxer. It writes a plain fragmented MP4 into the file
 * descriptor it is given (and never closes): ftyp and moov (mvhd with timescale 1000, one trak
 * per track, mvex) at the front when the header is written, then one moof + mdat per sample,
 * so the file plays while it grows and GopExportTask can patch the mvhd duration afterwards.
 * Video: H.264 (avc1/avcC), H.265 (hvc1/hvcC) from Annex-B parameter sets, MPEG-4 Part 2
 * (mp4v/esds with the VOL); Annex-B samples are rewritten with 4-byte lengths. Audio: AAC
 * (mp4a/esds with the AudioSpecificConfig), access units written as given.
 * A sample's duration is the gap to the next sample of its track; the last one repeats the one before.
 */
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include "common.h"

#define CODEC_H264 1
#define CODEC_HEVC 2
#define CODEC_MPEG4 3
#define CODEC_AAC 4
#define MAX_TRACKS 4
#define VIDEO_TIMESCALE 90000

typedef struct {
    uint8_t *d;
    size_t n, cap;
    int failed;
} buf;

static void put(buf *b, const void *p, size_t n)
{
    if (b->failed) return;
    if (b->n + n > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n) cap *= 2;
        uint8_t *d = realloc(b->d, cap);
        if (d == NULL) {
            b->failed = 1;
            return;
        }
        b->d = d;
        b->cap = cap;
    }
    memcpy(b->d + b->n, p, n);
    b->n += n;
}

static void u8(buf *b, uint32_t v) { uint8_t c = (uint8_t) v; put(b, &c, 1); }
static void u16(buf *b, uint32_t v) { u8(b, v >> 8); u8(b, v); }
static void u32(buf *b, uint32_t v) { u16(b, v >> 16); u16(b, v); }
static void u64(buf *b, uint64_t v) { u32(b, (uint32_t) (v >> 32)); u32(b, (uint32_t) v); }
static void zeros(buf *b, size_t n) { while (n--) u8(b, 0); }

static size_t box(buf *b, const char *type)
{
    size_t at = b->n;
    u32(b, 0);
    put(b, type, 4);
    return at;
}

static size_t fullbox(buf *b, const char *type, uint32_t versionFlags)
{
    size_t at = box(b, type);
    u32(b, versionFlags);
    return at;
}

static void end(buf *b, size_t at)
{
    if (b->failed) return;
    uint32_t size = (uint32_t) (b->n - at);
    b->d[at] = size >> 24; b->d[at + 1] = size >> 16; b->d[at + 2] = size >> 8; b->d[at + 3] = size;
}

/* Finds the next Annex-B NAL unit at or after *pos; returns its start and sets *len (trailing zeros dropped). */
static const uint8_t *next_nal(const uint8_t *p, size_t n, size_t *pos, size_t *len)
{
    size_t i = *pos;
    while (i + 3 <= n && !(p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1)) i++;
    if (i + 3 > n) return NULL;
    size_t start = i + 3, j = start;
    while (j + 3 <= n && !(p[j] == 0 && p[j + 1] == 0 && p[j + 2] == 1)) j++;
    if (j + 3 > n) j = n;
    *pos = j;
    size_t e = j;
    while (e > start && p[e - 1] == 0) e--;
    *len = e - start;
    return p + start;
}

static int nal_type(const uint8_t *nal, int hevc)
{
    return hevc ? (nal[0] >> 1) & 0x3F : nal[0] & 0x1F;
}

typedef struct {
    int codec, width, height, rate, channels;
    uint32_t timescale;
    uint8_t *csd;
    size_t csdLen;
    buf pending;           /* the sample waiting for its duration */
    int hasPending, pendingKey;
    int64_t pendingTicks;
    uint32_t lastDuration;
} track;

typedef struct {
    int fd, ntracks, started;
    uint32_t sequence;
    track tr[MAX_TRACKS];
} muxer;

static handle_table g_muxers = HANDLE_TABLE_INIT;

static int write_all(int fd, const uint8_t *p, size_t n)
{
    while (n > 0) {
        ssize_t w = write(fd, p, n);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

/* An MPEG-4 descriptor tag with a 4-byte size; returns the position of the size. */
static size_t descr(buf *b, int tag)
{
    u8(b, tag);
    size_t at = b->n;
    u32(b, 0x80808000);
    return at;
}

static void descr_end(buf *b, size_t at)
{
    if (b->failed) return;
    uint32_t size = (uint32_t) (b->n - at - 4);
    b->d[at] = 0x80 | ((size >> 21) & 0x7F); b->d[at + 1] = 0x80 | ((size >> 14) & 0x7F);
    b->d[at + 2] = 0x80 | ((size >> 7) & 0x7F); b->d[at + 3] = size & 0x7F;
}

static void esds(buf *b, int objectType, int streamType, const uint8_t *dsi, size_t dsiLen)
{
    size_t e = fullbox(b, "esds", 0);
    size_t es = descr(b, 0x03);
    u16(b, 0);
    u8(b, 0);
    size_t dc = descr(b, 0x04);
    u8(b, objectType);
    u8(b, (streamType << 2) | 1);
    u8(b, 0); u16(b, 0);        /* bufferSizeDB */
    u32(b, 0); u32(b, 0);       /* max and average bitrate: unknown */
    if (dsi != NULL && dsiLen > 0) {
        size_t ds = descr(b, 0x05);
        put(b, dsi, dsiLen);
        descr_end(b, ds);
    }
    descr_end(b, dc);
    size_t sl = descr(b, 0x06);
    u8(b, 0x02);
    descr_end(b, sl);
    descr_end(b, es);
    end(b, e);
}

static void avcc(buf *b, const track *t)
{
    const uint8_t *nal, *sps = NULL;
    size_t pos = 0, len, spsLen = 0;
    int nsps = 0, npps = 0;
    while ((nal = next_nal(t->csd, t->csdLen, &pos, &len)) != NULL) {
        if (len == 0) continue;
        if (nal_type(nal, 0) == 7) {
            if (sps == NULL) { sps = nal; spsLen = len; }
            nsps++;
        } else if (nal_type(nal, 0) == 8) {
            npps++;
        }
    }
    size_t at = box(b, "avcC");
    u8(b, 1);
    u8(b, spsLen > 1 ? sps[1] : 66);
    u8(b, spsLen > 2 ? sps[2] : 0);
    u8(b, spsLen > 3 ? sps[3] : 30);
    u8(b, 0xFF);
    for (int type = 7; type <= 8; type++) {
        u8(b, type == 7 ? 0xE0 | nsps : npps);
        pos = 0;
        while ((nal = next_nal(t->csd, t->csdLen, &pos, &len)) != NULL) {
            if (len == 0 || nal_type(nal, 0) != type) continue;
            u16(b, (uint32_t) len);
            put(b, nal, len);
        }
    }
    end(b, at);
}

static void hvcc(buf *b, const track *t)
{
    const uint8_t *nal;
    size_t pos = 0, len;
    uint8_t ptl[13] = { 0 };   /* SPS rbsp bytes after the NAL header: ids, profile_tier_level */
    int counts[3] = { 0 };
    while ((nal = next_nal(t->csd, t->csdLen, &pos, &len)) != NULL) {
        if (len < 2) continue;
        int type = nal_type(nal, 1);
        if (type < 32 || type > 34) continue;
        if (type == 33 && counts[1] == 0) {
            size_t o = 0;
            int zerosSeen = 0;
            for (size_t i = 2; i < len && o < sizeof ptl; i++) {
                if (zerosSeen >= 2 && nal[i] == 3) { zerosSeen = 0; continue; }
                zerosSeen = nal[i] == 0 ? zerosSeen + 1 : 0;
                ptl[o++] = nal[i];
            }
        }
        counts[type - 32]++;
    }
    int subLayers = ((ptl[0] >> 1) & 7) + 1;
    size_t at = box(b, "hvcC");
    u8(b, 1);
    put(b, ptl + 1, 12);       /* profile space/tier/idc, compatibility, constraints, level */
    u16(b, 0xF000);
    u8(b, 0xFC);
    u8(b, 0xFD);               /* 4:2:0 */
    u8(b, 0xF8);
    u8(b, 0xF8);
    u16(b, 0);
    u8(b, (subLayers << 3) | ((ptl[0] & 1) << 2) | 3);
    u8(b, (counts[0] > 0) + (counts[1] > 0) + (counts[2] > 0));
    for (int type = 32; type <= 34; type++) {
        if (counts[type - 32] == 0) continue;
        u8(b, 0x80 | type);
        u16(b, counts[type - 32]);
        pos = 0;
        while ((nal = next_nal(t->csd, t->csdLen, &pos, &len)) != NULL) {
            if (len < 2 || nal_type(nal, 1) != type) continue;
            u16(b, (uint32_t) len);
            put(b, nal, len);
        }
    }
    end(b, at);
}

static void sample_entry(buf *b, const track *t)
{
    if (t->codec == CODEC_AAC) {
        size_t at = box(b, "mp4a");
        zeros(b, 6); u16(b, 1);
        zeros(b, 8);
        u16(b, t->channels); u16(b, 16); u16(b, 0); u16(b, 0);
        u32(b, (uint32_t) (t->rate < 65536 ? t->rate : 0) << 16);
        esds(b, 0x40, 5, t->csd, t->csdLen);
        end(b, at);
        return;
    }
    size_t at = box(b, t->codec == CODEC_H264 ? "avc1" : t->codec == CODEC_HEVC ? "hvc1" : "mp4v");
    zeros(b, 6); u16(b, 1);
    zeros(b, 16);
    u16(b, t->width); u16(b, t->height);
    u32(b, 0x00480000); u32(b, 0x00480000);
    u32(b, 0);
    u16(b, 1);
    zeros(b, 32);
    u16(b, 0x0018); u16(b, 0xFFFF);
    if (t->codec == CODEC_H264) avcc(b, t);
    else if (t->codec == CODEC_HEVC) hvcc(b, t);
    else esds(b, 0x20, 4, t->csd, t->csdLen);
    end(b, at);
}

static void matrix(buf *b)
{
    u32(b, 0x00010000); u32(b, 0); u32(b, 0);
    u32(b, 0); u32(b, 0x00010000); u32(b, 0);
    u32(b, 0); u32(b, 0); u32(b, 0x40000000);
}

static void trak(buf *b, const track *t, int id)
{
    int audio = t->codec == CODEC_AAC;
    size_t tk = box(b, "trak");
    size_t th = fullbox(b, "tkhd", 7);
    u32(b, 0); u32(b, 0); u32(b, id); u32(b, 0); u32(b, 0);
    zeros(b, 8);
    u16(b, 0); u16(b, 0); u16(b, audio ? 0x0100 : 0); u16(b, 0);
    matrix(b);
    u32(b, audio ? 0 : (uint32_t) t->width << 16);
    u32(b, audio ? 0 : (uint32_t) t->height << 16);
    end(b, th);

    size_t md = box(b, "mdia");
    size_t h = fullbox(b, "mdhd", 0);
    u32(b, 0); u32(b, 0); u32(b, t->timescale); u32(b, 0);
    u16(b, 0x55C4); u16(b, 0);
    end(b, h);
    h = fullbox(b, "hdlr", 0);
    u32(b, 0);
    put(b, audio ? "soun" : "vide", 4);
    zeros(b, 12);
    put(b, audio ? "SoundHandler" : "VideoHandler", 13);
    end(b, h);

    size_t mi = box(b, "minf");
    if (audio) {
        h = fullbox(b, "smhd", 0);
        u16(b, 0); u16(b, 0);
    } else {
        h = fullbox(b, "vmhd", 1);
        zeros(b, 8);
    }
    end(b, h);
    size_t di = box(b, "dinf");
    size_t dr = fullbox(b, "dref", 0);
    u32(b, 1);
    end(b, fullbox(b, "url ", 1));
    end(b, dr);
    end(b, di);
    size_t st = box(b, "stbl");
    h = fullbox(b, "stsd", 0);
    u32(b, 1);
    sample_entry(b, t);
    end(b, h);
    h = fullbox(b, "stts", 0); u32(b, 0); end(b, h);
    h = fullbox(b, "stsc", 0); u32(b, 0); end(b, h);
    h = fullbox(b, "stsz", 0); u32(b, 0); u32(b, 0); end(b, h);
    h = fullbox(b, "stco", 0); u32(b, 0); end(b, h);
    end(b, st);
    end(b, mi);
    end(b, md);
    end(b, tk);
}

/* Writes the pending sample of track index ti as one moof + mdat with the given duration. */
static int write_fragment(muxer *m, int ti, uint32_t duration)
{
    track *t = &m->tr[ti];
    buf b = { 0 };
    size_t moof = box(&b, "moof");
    size_t h = fullbox(&b, "mfhd", 0);
    u32(&b, ++m->sequence);
    end(&b, h);
    size_t traf = box(&b, "traf");
    h = fullbox(&b, "tfhd", 0x020000);
    u32(&b, ti + 1);
    end(&b, h);
    h = fullbox(&b, "tfdt", 0x01000000);
    u64(&b, (uint64_t) (t->pendingTicks > 0 ? t->pendingTicks : 0));
    end(&b, h);
    size_t trun = fullbox(&b, "trun", 0x000701);
    u32(&b, 1);
    size_t dataOffsetAt = b.n;
    u32(&b, 0);
    u32(&b, duration);
    u32(&b, (uint32_t) t->pending.n);
    u32(&b, t->pendingKey ? 0x02000000 : 0x01010000);
    end(&b, trun);
    end(&b, traf);
    end(&b, moof);
    if (!b.failed) {
        uint32_t off = (uint32_t) (b.n - moof + 8);
        b.d[dataOffsetAt] = off >> 24; b.d[dataOffsetAt + 1] = off >> 16;
        b.d[dataOffsetAt + 2] = off >> 8; b.d[dataOffsetAt + 3] = off;
    }
    u32(&b, (uint32_t) (8 + t->pending.n));
    put(&b, "mdat", 4);
    put(&b, t->pending.d, t->pending.n);
    int ret = b.failed ? -1 : write_all(m->fd, b.d, b.n);
    free(b.d);
    t->hasPending = 0;
    t->pending.n = 0;
    t->lastDuration = duration;
    return ret;
}

static int add_track(muxer *m, int codec, int width, int height, int rate, int channels, JNIEnv *env, jbyteArray csd)
{
    if (m == NULL || m->started) return -1;
    if (m->ntracks >= MAX_TRACKS) return -2;
    track *t = &m->tr[m->ntracks];
    memset(t, 0, sizeof *t);
    t->codec = codec; t->width = width; t->height = height; t->rate = rate; t->channels = channels;
    t->timescale = codec == CODEC_AAC ? (uint32_t) (rate > 0 ? rate : 1) : VIDEO_TIMESCALE;
    if (csd != NULL) {
        t->csdLen = (size_t) (*env)->GetArrayLength(env, csd);
        t->csd = malloc(t->csdLen ? t->csdLen : 1);
        if (t->csd == NULL) return -1;
        (*env)->GetByteArrayRegion(env, csd, 0, (jsize) t->csdLen, (jbyte *) t->csd);
    }
    if (codec == CODEC_H264 || codec == CODEC_HEVC) {
        /* avcC needs an SPS and a PPS, hvcC a VPS, SPS and PPS. */
        int seen = 0, hevc = codec == CODEC_HEVC;
        size_t pos = 0, len;
        const uint8_t *nal;
        while (t->csd && (nal = next_nal(t->csd, t->csdLen, &pos, &len)) != NULL) {
            if (len == 0) continue;
            int type = nal_type(nal, hevc);
            if (hevc && type >= 32 && type <= 34) seen |= 1 << (type - 32);
            if (!hevc && (type == 7 || type == 8)) seen |= 1 << (type - 7);
        }
        if (seen != (hevc ? 7 : 3)) {
            free(t->csd);
            return -3;
        }
    }
    return m->ntracks++;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_export_mux_NativeMp4Muxer_nativeOpen(JNIEnv *env, jclass cls, jint fd)
{
    if (fd < 0) return 0;
    muxer *m = calloc(1, sizeof(muxer));
    if (m == NULL) return 0;
    m->fd = fd;
    int h = handle_put(&g_muxers, m);
    if (h == 0) free(m);
    return h;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_export_mux_NativeMp4Muxer_nativeAddVideoTrack(JNIEnv *env, jclass cls,
        jint handle, jint codec, jint width, jint height, jbyteArray csd)
{
    if (codec != CODEC_H264 && codec != CODEC_HEVC && codec != CODEC_MPEG4) return -4;
    if (width <= 0 || height <= 0 || width > 65535 || height > 65535) return -5;
    return add_track(handle_get(&g_muxers, handle), codec, width, height, 0, 0, env, csd);
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_export_mux_NativeMp4Muxer_nativeAddAudioTrack(JNIEnv *env, jclass cls,
        jint handle, jint codec, jint sampleRate, jint channels, jbyteArray esdsData)
{
    if (codec != CODEC_AAC) return -4;
    if (sampleRate <= 0 || channels <= 0) return -5;
    return add_track(handle_get(&g_muxers, handle), codec, 0, 0, sampleRate, channels, env, esdsData);
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_export_mux_NativeMp4Muxer_nativeWriteHeader(JNIEnv *env, jclass cls, jint handle)
{
    muxer *m = handle_get(&g_muxers, handle);
    if (m == NULL || m->started || m->ntracks == 0) return -1;
    buf b = { 0 };
    size_t at = box(&b, "ftyp");
    put(&b, "isom", 4);
    u32(&b, 0x200);
    put(&b, "isomiso6mp41", 12);
    end(&b, at);
    size_t moov = box(&b, "moov");
    at = fullbox(&b, "mvhd", 0);
    u32(&b, 0); u32(&b, 0); u32(&b, 1000); u32(&b, 0);
    u32(&b, 0x00010000); u16(&b, 0x0100);
    zeros(&b, 10);
    matrix(&b);
    zeros(&b, 24);
    u32(&b, m->ntracks + 1);
    end(&b, at);
    for (int i = 0; i < m->ntracks; i++) trak(&b, &m->tr[i], i + 1);
    size_t mvex = box(&b, "mvex");
    for (int i = 0; i < m->ntracks; i++) {
        at = fullbox(&b, "trex", 0);
        u32(&b, i + 1); u32(&b, 1); u32(&b, 0); u32(&b, 0); u32(&b, 0);
        end(&b, at);
    }
    end(&b, mvex);
    end(&b, moov);
    int ret = b.failed ? -1 : write_all(m->fd, b.d, b.n);
    free(b.d);
    if (ret == 0) m->started = 1;
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_export_mux_NativeMp4Muxer_nativeWritePacket(JNIEnv *env, jclass cls,
        jint handle, jint ti, jbyteArray data, jint off, jint len, jlong ptsUs, jboolean key)
{
    muxer *m = handle_get(&g_muxers, handle);
    if (m == NULL || !m->started) return -1;
    if (ti < 0 || ti >= m->ntracks || data == NULL) return -2;
    if (off < 0 || len <= 0 || (int64_t) off + len > (*env)->GetArrayLength(env, data)) return -3;
    track *t = &m->tr[ti];
    int64_t ticks = ptsUs * (int64_t) t->timescale / 1000000;
    int ret = 0;
    if (t->hasPending) {
        int64_t gap = ticks - t->pendingTicks;
        ret = write_fragment(m, ti, gap > 0 ? (uint32_t) gap : (t->lastDuration ? t->lastDuration : 1));
    }
    uint8_t *src = malloc((size_t) len);
    if (src == NULL) return -1;
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) src);
    t->pending.n = 0;
    t->pending.failed = 0;
    size_t pos = 0, nalLen;
    const uint8_t *nal = NULL;
    if (t->codec == CODEC_H264 || t->codec == CODEC_HEVC) nal = next_nal(src, (size_t) len, &pos, &nalLen);
    if (nal == NULL) {
        put(&t->pending, src, (size_t) len);
    } else {
        for (; nal != NULL; nal = next_nal(src, (size_t) len, &pos, &nalLen)) {
            if (nalLen == 0) continue;
            u32(&t->pending, (uint32_t) nalLen);
            put(&t->pending, nal, nalLen);
        }
    }
    free(src);
    if (t->pending.failed) return -1;
    t->hasPending = 1;
    t->pendingKey = key || t->codec == CODEC_AAC;
    t->pendingTicks = ticks;
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_export_mux_NativeMp4Muxer_nativeFinish(JNIEnv *env, jclass cls, jint handle)
{
    muxer *m = handle_get(&g_muxers, handle);
    if (m == NULL || !m->started) return -1;
    int ret = 0;
    for (int i = 0; i < m->ntracks; i++) {
        track *t = &m->tr[i];
        uint32_t fallback = t->codec == CODEC_AAC ? 1024 : VIDEO_TIMESCALE / 30;
        if (t->hasPending && write_fragment(m, i, t->lastDuration ? t->lastDuration : fallback) < 0) ret = -1;
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_export_mux_NativeMp4Muxer_nativeRelease(JNIEnv *env, jclass cls, jint handle)
{
    muxer *m = handle_take(&g_muxers, handle);
    if (m == NULL) return -1;
    for (int i = 0; i < m->ntracks; i++) {
        free(m->tr[i].csd);
        free(m->tr[i].pending.d);
    }
    free(m);
    return 0;
}
