/*
 * Stand-in for the app's JNI library media-jni: small helpers shared by its C files
 * (little-endian field reads of the 56-byte media frame header and of the 76-byte GOP
 * header, and a fixed table of handles).
 *
 * Media frame header (little-endian, as QVRMediaFrameHeader reads it):
 *   +0 FCC[4]  +4 dwFlags (odd = key frame)  +8 dwWidth  +12 dwHeight  +16 llTime (epoch ms)
 *   +24 szOSD[24]  +48 dwReserved  +52 dwFrameSize; the payload (dwFrameSize bytes, of which
 *   the first dwReserved are camera data) follows. Audio frames have width * height == 0.
 */
#ifndef MEDIA_JNI_COMMON_H
#define MEDIA_JNI_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <pthread.h>

#define FRAME_HDR_SIZE 56
#define GOP_HDR_SIZE 76
#define MAX_HANDLES 256

static inline int32_t le32(const uint8_t *p)
{
    return (int32_t) ((uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24));
}

static inline int64_t le64(const uint8_t *p)
{
    return (int64_t) ((uint64_t) (uint32_t) le32(p) | ((uint64_t) (uint32_t) le32(p + 4) << 32));
}

/* The fields of a media frame header the stand-ins use. */
typedef struct {
    char fcc[5];
    int32_t flags, width, height, reserved, frameSize;
    int64_t timeMs;
} frame_hdr;

/* Reads a frame header from the first 56 bytes of buf; returns 0, or -1 when buf is shorter. */
static inline int read_frame_hdr(const uint8_t *buf, int len, frame_hdr *h)
{
    if (buf == NULL || len < FRAME_HDR_SIZE) return -1;
    for (int i = 0; i < 4; i++) h->fcc[i] = (char) buf[i];
    h->fcc[4] = 0;
    h->flags = le32(buf + 4);
    h->width = le32(buf + 8);
    h->height = le32(buf + 12);
    h->timeMs = le64(buf + 16);
    h->reserved = le32(buf + 48);
    h->frameSize = le32(buf + 52);
    return 0;
}

/* A table of opaque slots addressed by handles 1..MAX_HANDLES. */
typedef struct {
    pthread_mutex_t lock;
    void *slot[MAX_HANDLES];
} handle_table;

#define HANDLE_TABLE_INIT { PTHREAD_MUTEX_INITIALIZER, { 0 } }

/* Stores p and returns its handle (> 0), or 0 when the table is full. */
static inline int handle_put(handle_table *t, void *p)
{
    int h = 0;
    pthread_mutex_lock(&t->lock);
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (t->slot[i] == NULL) {
            t->slot[i] = p;
            h = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&t->lock);
    return h;
}

static inline void *handle_get(handle_table *t, int h)
{
    if (h <= 0 || h > MAX_HANDLES) return NULL;
    pthread_mutex_lock(&t->lock);
    void *p = t->slot[h - 1];
    pthread_mutex_unlock(&t->lock);
    return p;
}

/* Removes and returns the slot of handle h (NULL when it is not in use). */
static inline void *handle_take(handle_table *t, int h)
{
    if (h <= 0 || h > MAX_HANDLES) return NULL;
    pthread_mutex_lock(&t->lock);
    void *p = t->slot[h - 1];
    t->slot[h - 1] = NULL;
    pthread_mutex_unlock(&t->lock);
    return p;
}

#endif
