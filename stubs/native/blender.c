/*
 * Stand-in for the native library "blender" that com.zenrinex.blender.MadvBlender loads (the
 * camera maker's stitching renderer, not to be had). imageBlenderWhole re-blends the seams of a
 * 360 photo; this stand-in has no renderer and writes the input image unchanged to the output.
 * Built at test time by the pom (gcc) into target/native/libblender.so.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL
Java_com_zenrinex_blender_MadvBlender_imageBlenderWhole(JNIEnv *env, jobject self, jstring imgFile, jstring outFile)
{
    const char *in = (*env)->GetStringUTFChars(env, imgFile, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outFile, NULL);
    jboolean ok = JNI_FALSE;
    FILE *src = fopen(in, "rb");
    FILE *dst = src ? fopen(out, "wb") : NULL;
    if (src && dst) {
        char buf[65536];
        size_t n;
        ok = JNI_TRUE;
        while ((n = fread(buf, 1, sizeof buf, src)) > 0) {
            if (fwrite(buf, 1, n, dst) != n) {
                ok = JNI_FALSE;
                break;
            }
        }
        if (ferror(src)) {
            ok = JNI_FALSE;
        }
    }
    if (dst && fclose(dst) != 0) {
        ok = JNI_FALSE;
    }
    if (src) {
        fclose(src);
    }
    (*env)->ReleaseStringUTFChars(env, imgFile, in);
    (*env)->ReleaseStringUTFChars(env, outFile, out);
    return ok;
}
