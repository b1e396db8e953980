/*
 * Checks a file path before it is handed to the manufacturer's installer, which receives it as
 * plain text in a broadcast.
 */
package au.com.quavilio.controller;

final class ManufacturerPolicy {
    /**
     * Absolute, made only of letters, digits, '.', '_', '/' and '-', and with no ".." segment:
     * "/a/b.apk" passes, while "a/b.apk", "/a/../b.apk" and "/a/b c.apk" fail.
     */
    static boolean safeSdkPath(String path) {
        return path.startsWith("/") && path.matches("[A-Za-z0-9._/-]+")
                && !(path + "/").contains("/../");
    }
}
