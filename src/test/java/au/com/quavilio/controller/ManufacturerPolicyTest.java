/*
 * The path check applied before a staged APK path goes to the manufacturer installer.
 */
package au.com.quavilio.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each test hands one path to the static safeSdkPath and checks only its boolean answer; each
 * refused path breaks exactly one rule (relative start, a ".." segment, a space), so a failure
 * points at that rule.
 */
public class ManufacturerPolicyTest {
    @Test public void acceptsAbsoluteSafePath() {
        // The accepted path has dots, underscores, digits and a .pending ending, so the check must
        // allow those characters and must not require an .apk suffix.
        assertTrue(ManufacturerPolicy.safeSdkPath("/storage/emulated/0/Android/data/a.b/files/yf-install/x_1.pending"));
    }

    @Test public void refusesRelativePath() {
        assertFalse(ManufacturerPolicy.safeSdkPath("storage/x.apk"));
    }

    @Test public void refusesParentSegment() {
        assertFalse(ManufacturerPolicy.safeSdkPath("/storage/../x.apk"));
    }

    @Test public void refusesUnsafeCharacter() {
        assertFalse(ManufacturerPolicy.safeSdkPath("/storage/x y.apk"));
    }
}
