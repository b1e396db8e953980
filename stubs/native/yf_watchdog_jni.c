/*
 * A stand-in for the YF display maker's libyf_watchdog_jni, not the real library: it implements
 * the natives of com.fenvarel.yf_watchdog for the example on a machine without the board's
 * watchdog, which it keeps in memory. Every call but open returns -1 until open has been called.
 * set_feed_time takes a timer index from 0 to 3 and a time above 0; set_feed needs the watchdog on.
 * Each call returns 0 when it is taken.
 */
#include <jni.h>

static int opened, on;
static jint feed_time[4];

JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1watchdog_open(JNIEnv *env, jclass cls) {
    opened = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1watchdog_set_1on(JNIEnv *env, jclass cls, jint ret) {
    if (!opened) return -1;
    on = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1watchdog_set_1off(JNIEnv *env, jclass cls, jint param) {
    if (!opened) return -1;
    on = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1watchdog_set_1feed_1time(JNIEnv *env, jclass cls, jint index, jint time) {
    if (!opened || index < 0 || index > 3 || time <= 0) return -1;
    feed_time[index] = time;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1watchdog_set_1feed(JNIEnv *env, jclass cls, jint param) {
    return opened && on ? 0 : -1;
}
