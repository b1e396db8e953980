/*
 * The com.fenvarel example: calls every native of yf_backlight and yf_watchdog once and prints
 * what each returned. Here the natives come from the C stand-ins in stubs/native (not the maker's
 * libraries), which the build compiles into target/native; the README's command runs it with
 * that folder as java.library.path.
 */
package au.com.quavilio.stubs;

import com.fenvarel.yf_backlight;
import com.fenvarel.yf_watchdog;

public final class FenvarelExample {
    public static void main(String[] args) {
        System.out.println("yf_backlight.set_backlight1_brightness(128) = " + yf_backlight.set_backlight1_brightness(128));
        System.out.println("yf_backlight.set_backlight2_brightness(300) = " + yf_backlight.set_backlight2_brightness(300));
        System.out.println("yf_backlight.set_backlight_brightness(200) = " + yf_backlight.set_backlight_brightness(200));
        System.out.println("yf_watchdog.set_on(1) before open = " + yf_watchdog.set_on(1));
        System.out.println("yf_watchdog.open() = " + yf_watchdog.open());
        System.out.println("yf_watchdog.set_feed_time(0, 10) = " + yf_watchdog.set_feed_time(0, 10));
        System.out.println("yf_watchdog.set_on(1) = " + yf_watchdog.set_on(1));
        System.out.println("yf_watchdog.set_feed(1) = " + yf_watchdog.set_feed(1));
        System.out.println("yf_watchdog.set_off(0) = " + yf_watchdog.set_off(0));
    }
}
