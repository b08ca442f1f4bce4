/* Stand-in for the native SoftEther JNI glue (outside code, not served here): binds the natives of
 * SoftetherVpnService's companion to the stand-in client in softether.c. */
#include <jni.h>
#include <stdio.h>

#include "softether.h"

static JavaVM *vm;
static jobject protect_service;
static jmethodID protect_method;

#define S(h) ((se_session *)(intptr_t)(h))

static void protect_socket(int fd, void *ctx) {
    (void)ctx;
    JNIEnv *env;
    if (protect_service == NULL || (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return;
    (*env)->CallBooleanMethod(env, protect_service, protect_method, fd);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static jstring ip_string(JNIEnv *env, uint32_t ip) {
    char buf[16];
    if (ip == 0) return NULL;
    snprintf(buf, sizeof buf, "%u.%u.%u.%u", ip >> 24, (ip >> 16) & 255, (ip >> 8) & 255, ip & 255);
    return (*env)->NewStringUTF(env, buf);
}

static jlong native_create(JNIEnv *env, jobject self, jstring config) {
    (void)self;
    const char *c = (*env)->GetStringUTFChars(env, config, NULL);
    se_session *s = se_create(c);
    (*env)->ReleaseStringUTFChars(env, config, c);
    if (s != NULL) se_set_protect(s, protect_socket, NULL);
    return (jlong)(intptr_t)s;
}

static void native_init_protect(JNIEnv *env, jobject self, jobject service) {
    (void)self;
    if (protect_service != NULL) (*env)->DeleteGlobalRef(env, protect_service);
    protect_service = (*env)->NewGlobalRef(env, service);
    protect_method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), "protect", "(I)Z");
}

static jint native_connect(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; return se_connect(S(h)); }
static void native_destroy(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; se_destroy(S(h)); }
static jint native_dns1(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; return (jint)se_get_dns(S(h), 0); }
static jint native_dns2(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; return (jint)se_get_dns(S(h), 1); }
static jstring native_ip(JNIEnv *e, jobject o, jlong h) { (void)o; return ip_string(e, se_get_ip(S(h))); }
static jint native_mask(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; return (jint)se_get_mask(S(h)); }
static jstring native_gateway(JNIEnv *e, jobject o, jlong h) { (void)o; return ip_string(e, se_get_gateway(S(h))); }
static jint native_state(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; return se_get_state(S(h)); }
static void native_stop(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; se_request_stop(S(h)); }
static jint native_run(JNIEnv *e, jobject o, jlong h) { (void)e; (void)o; return se_run_data_loop(S(h)); }
static void native_set_fd(JNIEnv *e, jobject o, jlong h, jint fd) { (void)e; (void)o; se_set_tun_fd(S(h), fd); }
static jint native_replace_fd(JNIEnv *e, jobject o, jlong h, jint fd) {
    (void)e; (void)o;
    se_set_tun_fd(S(h), fd);
    return 0;
}

static jbyteArray native_stats(JNIEnv *env, jobject self, jlong h) {
    (void)self;
    unsigned char blob[SE_STATS_SIZE];
    se_get_stats(S(h), blob);
    jbyteArray out = (*env)->NewByteArray(env, SE_STATS_SIZE);
    (*env)->SetByteArrayRegion(env, out, 0, SE_STATS_SIZE, (const jbyte *)blob);
    return out;
}

static const JNINativeMethod methods[] = {
    {"nativeConnect", "(J)I", (void *)native_connect},
    {"nativeCreate", "(Ljava/lang/String;)J", (void *)native_create},
    {"nativeDestroy", "(J)V", (void *)native_destroy},
    {"nativeGetAssignedDns1", "(J)I", (void *)native_dns1},
    {"nativeGetAssignedDns2", "(J)I", (void *)native_dns2},
    {"nativeGetAssignedIp", "(J)Ljava/lang/String;", (void *)native_ip},
    {"nativeGetAssignedMask", "(J)I", (void *)native_mask},
    {"nativeGetGatewayIp", "(J)Ljava/lang/String;", (void *)native_gateway},
    {"nativeGetState", "(J)I", (void *)native_state},
    {"nativeGetStats", "(J)[B", (void *)native_stats},
    {"nativeInitProtect", "(Lcom/elmebex/vpnclient/SoftetherVpnService;)V", (void *)native_init_protect},
    {"nativeReplaceTunFd", "(JI)I", (void *)native_replace_fd},
    {"nativeRequestStop", "(J)V", (void *)native_stop},
    {"nativeRunDataLoop", "(J)I", (void *)native_run},
    {"nativeSetTunnelFd", "(JI)V", (void *)native_set_fd},
};

JNIEXPORT void JNICALL
Java_com_elmebex_vpnclient_SoftetherVpnService_00024Companion_nativeRegisterNatives(JNIEnv *env, jobject self) {
    (*env)->GetJavaVM(env, &vm);
    (*env)->RegisterNatives(env, (*env)->GetObjectClass(env, self), methods,
                            sizeof methods / sizeof methods[0]);
}
