/*
 * Stand-in for the app's JNI library dewarp-jni: the fisheye dewarper behind
 * com.zendavel.qvr.fisheye.Dewarp. No lens model is run: the mapping is the identity.
 * The recommended output size is the input size, Procress copies the input picture into the
 * output bitmap (scaled nearest-neighbour when the sizes differ), the virtual-camera region is
 * the whole frame, and pan/tilt/zoom are kept as given (relative moves add up). The reserved
 * camera data of a frame holds the mount type in its first int (0 wall, 1 ceiling, 2 table),
 * as the media-jni stand-in reads it.
 */
#include <stdlib.h>
#include "../media-jni/common.h"

typedef struct {
    int mount, view;
    float pan, tilt, zoom;
} dewarper;

static handle_table g_dewarpers = HANDLE_TABLE_INIT;

static jfloatArray floats(JNIEnv *env, const jfloat *v, int n)
{
    jfloatArray arr = (*env)->NewFloatArray(env, n);
    if (arr != NULL) (*env)->SetFloatArrayRegion(env, arr, 0, n, v);
    return arr;
}

static jint bitmap_int(JNIEnv *env, jobject bitmap, const char *getter)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()I");
    return m == NULL ? -1 : (*env)->CallIntMethod(env, bitmap, m);
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_Init(JNIEnv *env, jobject thiz, jint mount, jint view,
        jfloat coverage, jfloat panMax, jfloat tiltMax, jfloat zoomMax)
{
    dewarper *d = calloc(1, sizeof(dewarper));
    if (d == NULL) return 0;
    d->mount = mount;
    d->view = view;
    int h = handle_put(&g_dewarpers, d);
    if (h == 0) free(d);
    return h;
}

/* Copies bitmapIn into bitmapOut (nearest-neighbour when the sizes differ); 0, or <0 on error. */
JNIEXPORT jint JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_Procress(JNIEnv *env, jobject thiz, jint handle,
        jobject in, jobject out)
{
    if (handle_get(&g_dewarpers, handle) == NULL || in == NULL || out == NULL) return -1;
    int iw = bitmap_int(env, in, "getWidth"), ih = bitmap_int(env, in, "getHeight");
    int ow = bitmap_int(env, out, "getWidth"), oh = bitmap_int(env, out, "getHeight");
    if ((*env)->ExceptionCheck(env) || iw <= 0 || ih <= 0 || ow <= 0 || oh <= 0) return -2;
    jintArray src = (*env)->NewIntArray(env, iw * ih);
    jintArray dst = (iw == ow && ih == oh) ? src : (*env)->NewIntArray(env, ow * oh);
    if (src == NULL || dst == NULL) return -3;
    jclass inCls = (*env)->GetObjectClass(env, in), outCls = (*env)->GetObjectClass(env, out);
    jmethodID getPixels = (*env)->GetMethodID(env, inCls, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, outCls, "setPixels", "([IIIIIII)V");
    if (getPixels == NULL || setPixels == NULL) return -4;
    (*env)->CallVoidMethod(env, in, getPixels, src, 0, iw, 0, 0, iw, ih);
    if ((*env)->ExceptionCheck(env)) return -5;
    if (dst != src) {
        jint *s = (*env)->GetIntArrayElements(env, src, NULL);
        jint *row = malloc(sizeof(jint) * (size_t) ow);
        if (s == NULL || row == NULL) {
            if (s != NULL) (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
            free(row);
            return -3;
        }
        for (int y = 0; y < oh; y++) {
            const jint *line = s + (size_t) ((int64_t) y * ih / oh) * iw;
            for (int x = 0; x < ow; x++) row[x] = line[(int64_t) x * iw / ow];
            (*env)->SetIntArrayRegion(env, dst, y * ow, ow, row);
        }
        free(row);
        (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
    }
    (*env)->CallVoidMethod(env, out, setPixels, dst, 0, ow, 0, 0, ow, oh);
    return (*env)->ExceptionCheck(env) ? -5 : 0;
}

/* The identity mapping has no view to turn: the point maps to the current pan and tilt. */
JNIEXPORT jfloatArray JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_CvtXYToVCamPanTilt(JNIEnv *env, jobject thiz,
        jint handle, jfloat x, jfloat y)
{
    dewarper *d = handle_get(&g_dewarpers, handle);
    jfloat v[2] = { d ? d->pan : 0, d ? d->tilt : 0 };
    return floats(env, v, 2);
}

JNIEXPORT jfloatArray JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_GetPTZ(JNIEnv *env, jobject thiz, jint handle)
{
    dewarper *d = handle_get(&g_dewarpers, handle);
    jfloat v[3] = { d ? d->pan : 0, d ? d->tilt : 0, d ? d->zoom : 0 };
    return floats(env, v, 3);
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_SetRelativePTZ(JNIEnv *env, jobject thiz, jint handle,
        jfloat pan, jfloat tilt, jfloat zoom)
{
    dewarper *d = handle_get(&g_dewarpers, handle);
    if (d == NULL) return -1;
    d->pan += pan;
    d->tilt += tilt;
    d->zoom += zoom;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_SetAbsolutePTZ(JNIEnv *env, jobject thiz, jint handle,
        jfloat pan, jfloat tilt, jfloat zoom)
{
    dewarper *d = handle_get(&g_dewarpers, handle);
    if (d == NULL) return -1;
    d->pan = pan;
    d->tilt = tilt;
    d->zoom = zoom;
    return 0;
}

/* The virtual camera sees the whole frame: 16 normalised x,y points around its border. */
JNIEXPORT jfloatArray JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_GetVCamROI(JNIEnv *env, jobject thiz, jint handle)
{
    jfloat v[32];
    for (int i = 0; i < 4; i++) {
        float f = i / 4.0f;
        v[2 * i] = f;             v[2 * i + 1] = 0;          /* top, left to right */
        v[8 + 2 * i] = 1;         v[8 + 2 * i + 1] = f;      /* right, top to bottom */
        v[16 + 2 * i] = 1 - f;    v[16 + 2 * i + 1] = 1;     /* bottom, right to left */
        v[24 + 2 * i] = 0;        v[24 + 2 * i + 1] = 1 - f; /* left, bottom to top */
    }
    return floats(env, v, 32);
}

/* The identity mapping keeps the input size. */
JNIEXPORT jobjectArray JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_GetRecommendOutputVideoSize(JNIEnv *env, jobject thiz,
        jint width, jint height, jint mount, jint view)
{
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    if (integer == NULL) return NULL;
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    jobjectArray arr = (*env)->NewObjectArray(env, 2, integer, NULL);
    if (valueOf == NULL || arr == NULL) return NULL;
    jint size[2] = { width, height };
    for (int i = 0; i < 2; i++) {
        jobject v = (*env)->CallStaticObjectMethod(env, integer, valueOf, size[i]);
        (*env)->SetObjectArrayElement(env, arr, i, v);
        (*env)->DeleteLocalRef(env, v);
    }
    return arr;
}

JNIEXPORT jint JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_Release(JNIEnv *env, jobject thiz, jint handle)
{
    dewarper *d = handle_take(&g_dewarpers, handle);
    free(d);
    return d ? 0 : -1;
}

/* Reads the mount type from a whole frame (header + payload) whose reserved data has 4 bytes or more; -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_zendavel_qvr_fisheye_Dewarp_ParseVideoFrameReservedData(JNIEnv *env, jclass cls, jbyteArray data)
{
    uint8_t head[FRAME_HDR_SIZE + 4];
    frame_hdr h;
    if (data == NULL || (*env)->GetArrayLength(env, data) < FRAME_HDR_SIZE + 4) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, FRAME_HDR_SIZE + 4, (jbyte *) head);
    read_frame_hdr(head, FRAME_HDR_SIZE, &h);
    return h.reserved >= 4 ? le32(head + FRAME_HDR_SIZE) : -1;
}
