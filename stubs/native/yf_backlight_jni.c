/*
 * A stand-in for the YF display maker's libyf_backlight_jni, not the real library: it implements
 * the natives of com.fenvarel.yf_backlight for the example on a machine without the display. It
 * keeps the brightness of the two backlights in memory; a level from 0 to 255 is taken and returns
 * 0, any other level is refused with -1 and changes nothing.
 */
#include <jni.h>

static jint backlight[2];

static jint set(int first, int last, jint brightness) {
    if (brightness < 0 || brightness > 255) return -1;
    for (int i = first; i <= last; i++) backlight[i] = brightness;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1backlight_set_1backlight1_1brightness(JNIEnv *env, jclass cls, jint brightness) {
    return set(0, 0, brightness);
}

JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1backlight_set_1backlight2_1brightness(JNIEnv *env, jclass cls, jint brightness) {
    return set(1, 1, brightness);
}

/* Both backlights at once. */
JNIEXPORT jint JNICALL Java_com_fenvarel_yf_1backlight_set_1backlight_1brightness(JNIEnv *env, jclass cls, jint brightness) {
    return set(0, 1, brightness);
}
