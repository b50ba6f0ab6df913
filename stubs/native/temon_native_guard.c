/*
 * Stand-in for the native library "temon_native_guard" (loaded by
 * com.syravio.temon_base.helper.security.NativeGuard; the real library is not in the tree).
 * It decodes nothing and holds none of the real values: every answer comes from a setting of
 * this machine, read first as a Java system property, then as an environment variable:
 *   temon.platform.url      / TEMON_PLATFORM_URL       release API base URL (default http://127.0.0.1:8090/)
 *   temon.platform.test.url / TEMON_PLATFORM_TEST_URL  test API base URL (default: the release URL)
 *   temon.key.seed          / TEMON_KEY_SEED           key seed bytes (default: empty, no seed)
 * legacy/deprecated test URLs are the test URL with the scheme the caller asks for.
 * Built by build/native-guard.sh (gcc) into target/native/libtemon_native_guard.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define DEFAULT_PLATFORM_URL "http://127.0.0.1:8090/"

/* Copies the setting into buf; returns 1 when found. */
static int read_setting(JNIEnv *env, const char *prop, const char *envName, char *buf, size_t len) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys != NULL) {
        jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        if (get != NULL) {
            jstring key = (*env)->NewStringUTF(env, prop);
            jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
            (*env)->DeleteLocalRef(env, key);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            if (val != NULL) {
                const char *chars = (*env)->GetStringUTFChars(env, val, NULL);
                int found = chars != NULL && chars[0] != '\0';
                if (found) snprintf(buf, len, "%s", chars);
                if (chars != NULL) (*env)->ReleaseStringUTFChars(env, val, chars);
                (*env)->DeleteLocalRef(env, val);
                if (found) return 1;
            }
        }
        (*env)->DeleteLocalRef(env, sys);
    }
    const char *e = getenv(envName);
    if (e != NULL && e[0] != '\0') {
        snprintf(buf, len, "%s", e);
        return 1;
    }
    return 0;
}

static void release_url(JNIEnv *env, char *buf, size_t len) {
    if (!read_setting(env, "temon.platform.url", "TEMON_PLATFORM_URL", buf, len)) {
        snprintf(buf, len, "%s", DEFAULT_PLATFORM_URL);
    }
}

static void test_url(JNIEnv *env, char *buf, size_t len) {
    if (!read_setting(env, "temon.platform.test.url", "TEMON_PLATFORM_TEST_URL", buf, len)) {
        release_url(env, buf, len);
    }
}

/* The test URL with its scheme replaced by the given one. */
static jstring with_scheme(JNIEnv *env, jstring scheme) {
    char url[1024];
    char out[1100];
    test_url(env, url, sizeof(url));
    const char *rest = strstr(url, "://");
    rest = rest != NULL ? rest + 3 : url;
    const char *s = scheme != NULL ? (*env)->GetStringUTFChars(env, scheme, NULL) : NULL;
    snprintf(out, sizeof(out), "%s://%s", (s != NULL && s[0] != '\0') ? s : "http", rest);
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, scheme, s);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_syravio_temon_1base_helper_security_NativeGuard_releaseApiBaseUrl(JNIEnv *env, jobject self) {
    char url[1024];
    release_url(env, url, sizeof(url));
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL
Java_com_syravio_temon_1base_helper_security_NativeGuard_testApiBaseUrl(JNIEnv *env, jobject self) {
    char url[1024];
    test_url(env, url, sizeof(url));
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL
Java_com_syravio_temon_1base_helper_security_NativeGuard_legacyTestApiBaseUrl(JNIEnv *env, jobject self, jstring scheme) {
    return with_scheme(env, scheme);
}

JNIEXPORT jstring JNICALL
Java_com_syravio_temon_1base_helper_security_NativeGuard_deprecatedTestApiBaseUrl(JNIEnv *env, jobject self, jstring scheme) {
    return with_scheme(env, scheme);
}

JNIEXPORT jbyteArray JNICALL
Java_com_syravio_temon_1base_helper_security_NativeGuard_temporaryKeySeed(JNIEnv *env, jobject self) {
    char seed[1024];
    if (!read_setting(env, "temon.key.seed", "TEMON_KEY_SEED", seed, sizeof(seed))) {
        seed[0] = '\0';
    }
    jsize n = (jsize) strlen(seed);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out != NULL && n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) seed);
    return out;
}
