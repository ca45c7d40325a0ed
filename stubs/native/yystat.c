/*
 * Stand-in for libyystat, the stats SDK's native library (not published anywhere).
 * YYUtil.d encodes a stats log file and YYUtil.e undoes it. The encoding here is this
 * stand-in's own: every byte is XORed with a rolling key, so e(d(x)) == x. The stand-in
 * server in stubs/server decodes uploaded files the same way.
 */
#include <jni.h>

static jbyteArray xcode(JNIEnv *env, jbyteArray in) {
    if (in == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, in);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) {
        dst[i] = (jbyte) (src[i] ^ (0x5A + 31 * i));
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_belnorex_yystat_YYUtil_d(JNIEnv *env, jclass cls, jbyteArray data) {
    return xcode(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_belnorex_yystat_YYUtil_e(JNIEnv *env, jclass cls, jbyteArray data) {
    return xcode(env, data);
}
