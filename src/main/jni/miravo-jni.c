/*
 * miravo-jni: the viewer's native helpers, loaded by RdpSession, ScreenView and InputCursor.
 *
 * zlib (RdpSession): zlibCompress and zlibDecompress work on zlib streams (RFC 1950) between two
 * byte arrays at the given offsets and return the number of bytes written, 0 on any failure.
 *
 * codec1 frame (ScreenView), as RdpSession leaves it in its read buffer, little-endian:
 *   byte 0      opcode 2 (read by ScreenView)
 *   bytes 1..8  left, top, right, bottom as ushorts: the update rectangle in frame pixels
 *   then        the rectangle's pixels row by row as runs: a ushort count, then one pixel as
 *               blue, green, red bytes, repeated count times
 *
 * cursor image (InputCursor), `bytes` bytes at `offset`:
 *   type 1      monochrome: an AND mask then an XOR mask, each `height` rows of (width + 7) / 8
 *               bytes, high bit first. AND 0 XOR 0 black, AND 0 XOR 1 white, AND 1 XOR 0
 *               transparent, AND 1 XOR 1 black.
 *   type 2      colour: blue, green, red, alpha per pixel.
 *
 * Pixels reach a Bitmap through its own setPixels method.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define CODEC1_HEADER 9

static jint deflate_into(JNIEnv *env, jbyteArray src, jint srcOfs, jint len, jbyteArray dest,
                         jint destOfs, int compress)
{
    jsize srcLen = (*env)->GetArrayLength(env, src);
    jsize destLen = (*env)->GetArrayLength(env, dest);
    if (srcOfs < 0 || len < 0 || srcOfs > srcLen - len || destOfs < 0 || destOfs >= destLen)
        return 0;

    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dest, NULL);
    z_stream zs;
    memset(&zs, 0, sizeof(zs));
    zs.next_in = (Bytef *) (in + srcOfs);
    zs.avail_in = (uInt) len;
    zs.next_out = (Bytef *) (out + destOfs);
    zs.avail_out = (uInt) (destLen - destOfs);

    jint written = 0;
    int ok = compress ? deflateInit(&zs, Z_DEFAULT_COMPRESSION) : inflateInit(&zs);
    if (ok == Z_OK) {
        int ret = compress ? deflate(&zs, Z_FINISH) : inflate(&zs, Z_FINISH);
        if (ret == Z_STREAM_END)
            written = (jint) zs.total_out;
        if (compress)
            deflateEnd(&zs);
        else
            inflateEnd(&zs);
    }
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dest, out, written > 0 ? 0 : JNI_ABORT);
    return written;
}

JNIEXPORT jint JNICALL Java_com_miravo_viewer_RdpSession_zlibCompress(
        JNIEnv *env, jobject self, jbyteArray src, jint srcOfs, jint len, jbyteArray dest,
        jint destOfs)
{
    return deflate_into(env, src, srcOfs, len, dest, destOfs, 1);
}

JNIEXPORT jint JNICALL Java_com_miravo_viewer_RdpSession_zlibDecompress(
        JNIEnv *env, jobject self, jbyteArray src, jint srcOfs, jint len, jbyteArray dest,
        jint destOfs)
{
    return deflate_into(env, src, srcOfs, len, dest, destOfs, 0);
}

/* Bitmap.setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) */
static void set_pixels(JNIEnv *env, jobject bitmap, const jint *pixels, int x, int y, int width,
                       int height)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, x, y, width, height);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, cls);
}

static int bitmap_size(JNIEnv *env, jobject bitmap, const char *getter)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint value = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, getter, "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static int read_ushort(const jbyte *p)
{
    return (p[0] & 0xff) | ((p[1] & 0xff) << 8);
}

JNIEXPORT jboolean JNICALL Java_com_miravo_viewer_ScreenView_codec1Init(JNIEnv *env, jobject self)
{
    /* The decoder keeps no state between frames: each frame carries its rectangle. */
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_miravo_viewer_ScreenView_codec1GetRect(
        JNIEnv *env, jobject self, jbyteArray data, jintArray rect)
{
    if ((*env)->GetArrayLength(env, data) < CODEC1_HEADER || (*env)->GetArrayLength(env, rect) < 4)
        return JNI_FALSE;
    jbyte header[CODEC1_HEADER];
    (*env)->GetByteArrayRegion(env, data, 0, CODEC1_HEADER, header);
    jint values[4];
    for (int i = 0; i < 4; i++)
        values[i] = read_ushort(header + 1 + 2 * i);
    (*env)->SetIntArrayRegion(env, rect, 0, 4, values);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_miravo_viewer_ScreenView_codec1Decompress(
        JNIEnv *env, jobject self, jbyteArray data, jobject frameBuffer)
{
    jsize len = (*env)->GetArrayLength(env, data);
    if (len < CODEC1_HEADER)
        return JNI_FALSE;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int left = read_ushort(in + 1), top = read_ushort(in + 3);
    int right = read_ushort(in + 5), bottom = read_ushort(in + 7);
    int width = right - left, height = bottom - top;
    jboolean ok = JNI_FALSE;
    jint *pixels = NULL;

    if (width <= 0 || height <= 0 || right > bitmap_size(env, frameBuffer, "getWidth")
            || bottom > bitmap_size(env, frameBuffer, "getHeight"))
        goto done;
    pixels = malloc((size_t) width * height * sizeof(jint));
    if (pixels == NULL)
        goto done;

    long pos = CODEC1_HEADER, filled = 0, total = (long) width * height;
    while (filled < total) {
        if (pos + 5 > len)
            goto done;
        long count = read_ushort(in + pos);
        jint pixel = (jint) (0xFF000000u | ((in[pos + 4] & 0xff) << 16)
                             | ((in[pos + 3] & 0xff) << 8) | (in[pos + 2] & 0xff));
        pos += 5;
        if (count > total - filled)
            goto done;
        for (long i = 0; i < count; i++)
            pixels[filled++] = pixel;
    }
    set_pixels(env, frameBuffer, pixels, left, top, width, height);
    ok = JNI_TRUE;
done:
    free(pixels);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_miravo_viewer_InputCursor_newCursor(
        JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint bytes, jint width,
        jint height, jint type, jobject cursor)
{
    if (width <= 0 || height <= 0 || offset < 0 || bytes < 0
            || offset > (*env)->GetArrayLength(env, buffer) - bytes)
        return JNI_FALSE;
    int rowBytes = (width + 7) / 8;
    long needed = type == 1 ? 2L * rowBytes * height : type == 2 ? 4L * width * height : -1;
    if (needed < 0 || bytes < needed)
        return JNI_FALSE;

    jbyte *in = (*env)->GetByteArrayElements(env, buffer, NULL);
    const jbyte *data = in + offset;
    jint *pixels = malloc((size_t) width * height * sizeof(jint));
    if (pixels == NULL) {
        (*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
        return JNI_FALSE;
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint pixel;
            if (type == 1) {
                int bit = 0x80 >> (x % 8);
                int and = data[y * rowBytes + x / 8] & bit;
                int xor = data[(height + y) * rowBytes + x / 8] & bit;
                pixel = and && !xor ? 0x00000000 : !and && xor ? (jint) 0xFFFFFFFF
                                                               : (jint) 0xFF000000;
            } else {
                const jbyte *p = data + 4L * (y * width + x);
                pixel = (jint) (((unsigned) (p[3] & 0xff) << 24) | ((p[2] & 0xff) << 16)
                                | ((p[1] & 0xff) << 8) | (p[0] & 0xff));
            }
            pixels[y * width + x] = pixel;
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
    set_pixels(env, cursor, pixels, 0, 0, width, height);
    free(pixels);
    return JNI_TRUE;
}
