/*
 * Stand-in for the native core libchirp_android (not the real VPN engine): each JNI export of
 * dev.chirp.vpn.ChirpNative forwards to the static method of the same name on
 * dev.chirp.vpn.stub.NativeCore, which does the work on this machine.
 */
#include <jni.h>

static jclass core(JNIEnv *env) {
    return (*env)->FindClass(env, "dev/chirp/vpn/stub/NativeCore");
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
}

#define STR_CALL(name, sig, ...)                                             \
    jclass cls = core(env);                                                  \
    jmethodID m = method(env, cls, name, sig);                               \
    if (!m) return NULL;                                                     \
    return (jstring)(*env)->CallStaticObjectMethod(env, cls, m, __VA_ARGS__)

JNIEXPORT jstring JNICALL Java_dev_chirp_vpn_ChirpNative_enrollWarp(JNIEnv *env, jobject self, jstring deviceName) {
    STR_CALL("enrollWarp", "(Ljava/lang/String;)Ljava/lang/String;", deviceName);
}

JNIEXPORT jstring JNICALL Java_dev_chirp_vpn_ChirpNative_bootstrapSeedJson(JNIEnv *env, jobject self) {
    jclass cls = core(env);
    jmethodID m = method(env, cls, "bootstrapSeedJson", "()Ljava/lang/String;");
    if (!m) return NULL;
    return (jstring)(*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jstring JNICALL Java_dev_chirp_vpn_ChirpNative_fetchCatalog(JNIEnv *env, jobject self, jstring warpJson, jstring url) {
    STR_CALL("fetchCatalog", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", warpJson, url);
}

JNIEXPORT jstring JNICALL Java_dev_chirp_vpn_ChirpNative_connectTunnel(JNIEnv *env, jobject self, jobject vpnService,
                                                                       jstring configJson, jstring deviceId, jstring storedPskHex) {
    STR_CALL("connectTunnel", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
             vpnService, configJson, deviceId, storedPskHex);
}

JNIEXPORT jboolean JNICALL Java_dev_chirp_vpn_ChirpNative_attachTun(JNIEnv *env, jobject self, jlong handle, jint tunFd) {
    jclass cls = core(env);
    jmethodID m = method(env, cls, "attachTun", "(JI)Z");
    if (!m) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, handle, tunFd);
}

JNIEXPORT jstring JNICALL Java_dev_chirp_vpn_ChirpNative_statsJson(JNIEnv *env, jobject self, jlong handle) {
    STR_CALL("statsJson", "(J)Ljava/lang/String;", handle);
}

JNIEXPORT void JNICALL Java_dev_chirp_vpn_ChirpNative_stopTunnel(JNIEnv *env, jobject self, jlong handle) {
    jclass cls = core(env);
    jmethodID m = method(env, cls, "stopTunnel", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, handle);
}

JNIEXPORT jstring JNICALL Java_dev_chirp_vpn_ChirpNative_probeExit(JNIEnv *env, jobject self, jstring warpJson, jstring helsinkiCsv,
                                                                   jstring target, jstring sni, jstring fingerprint) {
    STR_CALL("probeExit", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
             warpJson, helsinkiCsv, target, sni, fingerprint);
}
