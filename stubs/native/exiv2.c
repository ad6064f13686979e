/*
 * Stand-in for the native library "exiv2" that com.zenrinex.exiv2.MadvExiv2 loads (the maker's
 * build of the exiv2 metadata library, not to be had). copyExifDate copies the capture dates
 * (DateTimeOriginal, DateTimeDigitized, DateTime) of one JPEG into another, through the
 * platform's android.media.ExifInterface. Built at test time by the pom (gcc) into
 * target/native/libexiv2.so.
 */
#include <jni.h>

static const char *TAGS[] = { "DateTimeOriginal", "DateTimeDigitized", "DateTime" };

JNIEXPORT jboolean JNICALL
Java_com_zenrinex_exiv2_MadvExiv2_copyExifDate(JNIEnv *env, jobject self, jstring inFileName, jstring outFileName)
{
    jclass exifClass = (*env)->FindClass(env, "android/media/ExifInterface");
    if (exifClass == NULL) {
        return JNI_FALSE;
    }
    jmethodID init = (*env)->GetMethodID(env, exifClass, "<init>", "(Ljava/lang/String;)V");
    jmethodID get = (*env)->GetMethodID(env, exifClass, "getAttribute", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID set = (*env)->GetMethodID(env, exifClass, "setAttribute", "(Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID save = (*env)->GetMethodID(env, exifClass, "saveAttributes", "()V");
    if (init == NULL || get == NULL || set == NULL || save == NULL) {
        return JNI_FALSE;
    }
    jobject in = (*env)->NewObject(env, exifClass, init, inFileName);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jobject out = (*env)->NewObject(env, exifClass, init, outFileName);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    int copied = 0;
    for (int i = 0; i < (int) (sizeof TAGS / sizeof TAGS[0]); i++) {
        jstring tag = (*env)->NewStringUTF(env, TAGS[i]);
        jobject value = (*env)->CallObjectMethod(env, in, get, tag);
        if (value != NULL) {
            (*env)->CallVoidMethod(env, out, set, tag, value);
            copied++;
        }
        (*env)->DeleteLocalRef(env, tag);
    }
    if (copied == 0) {
        /* the input carries no date: nothing to copy */
        return JNI_TRUE;
    }
    (*env)->CallVoidMethod(env, out, save);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}
