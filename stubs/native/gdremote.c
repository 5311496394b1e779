/*
 * Stand-in for the app's native core, which runs the remote sessions. It implements the natives
 * of Rust and HostBridge and keeps the state the Java side relies on: the newest capture
 * generation it has seen and the one that waits for consent. A consent result is wanted when its
 * generation is not older than the newest; a refusal or a capture failure leaves that generation
 * waiting, and a capture that starts clears it. What sharing hands it (the geometry, the encoded
 * frames) it counts and prints on stderr.
 */
#include <jni.h>
#include <stdio.h>

static jlong newest = -1;
static jlong waiting = -1;
static jlong frames;
static jlong frame_bytes;

/* Whether gen is not older than the newest generation seen; a newer one becomes the newest. */
static int current(jlong gen) {
    if (gen < newest) return 0;
    newest = gen;
    return 1;
}

JNIEXPORT void JNICALL Java_com_dalvomex_gdremote_Rust_onFirstActivityCreate(JNIEnv *env, jclass cls) {
    fprintf(stderr, "core: activity created\n");
}

JNIEXPORT void JNICALL Java_com_dalvomex_gdremote_Rust_onFirstActivityCreateWry(JNIEnv *env, jclass cls) {
    fprintf(stderr, "core: web view runtime ready\n");
}

JNIEXPORT void JNICALL Java_com_dalvomex_gdremote_HostBridge_nativeStart(JNIEnv *env, jclass cls, jstring package) {
    const char *name = (*env)->GetStringUTFChars(env, package, NULL);
    fprintf(stderr, "core: host started for %s\n", name);
    (*env)->ReleaseStringUTFChars(env, package, name);
}

JNIEXPORT jboolean JNICALL Java_com_dalvomex_gdremote_HostBridge_nativeConsentResult(JNIEnv *env, jclass cls, jlong gen, jboolean granted) {
    if (!current(gen)) return JNI_FALSE;
    if (!granted) waiting = gen;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dalvomex_gdremote_HostBridge_nativeCaptureFailed(JNIEnv *env, jclass cls, jlong gen, jstring why) {
    const char *text = (*env)->GetStringUTFChars(env, why, NULL);
    fprintf(stderr, "core: capture %lld failed: %s\n", (long long) gen, text);
    (*env)->ReleaseStringUTFChars(env, why, text);
    if (current(gen)) waiting = gen;
}

JNIEXPORT void JNICALL Java_com_dalvomex_gdremote_HostBridge_nativeSetSingleApp(JNIEnv *env, jclass cls, jlong gen) {
    if (current(gen)) fprintf(stderr, "core: capture %lld shares a single app\n", (long long) gen);
}

JNIEXPORT jlong JNICALL Java_com_dalvomex_gdremote_HostBridge_nativeResume(JNIEnv *env, jclass cls) {
    return waiting;
}

JNIEXPORT jboolean JNICALL Java_com_dalvomex_gdremote_HostBridge_nativeCaptureStarted(JNIEnv *env, jclass cls, jlong gen,
        jint screen_w, jint screen_h, jint capture_w, jint capture_h) {
    if (!current(gen)) return JNI_FALSE;
    if (waiting == gen) waiting = -1;
    fprintf(stderr, "core: capture %lld started, screen %dx%d, capture %dx%d\n", (long long) gen,
            screen_w, screen_h, capture_w, capture_h);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dalvomex_gdremote_HostBridge_nativeFrame(JNIEnv *env, jclass cls, jlong gen,
        jbyteArray data, jlong pts_us, jint flags) {
    frames++;
    frame_bytes += (*env)->GetArrayLength(env, data);
    fprintf(stderr, "core: capture %lld frame %lld at %lld us, %lld bytes in all\n", (long long) gen,
            (long long) frames, (long long) pts_us, (long long) frame_bytes);
}
