/*
 * Pure checks, with no Android calls, on a package name and decimal versionCode, and on whether a
 * chosen app may become the display target.
 */
package au.com.quavilio.controller;

/** Pure validation of package identity and target selection. */
final class AppSelectionPolicy {
    /**
     * A name needs at least two dot-separated segments, each starting with a letter: "a.b1" passes
     * and "app" fails. Revisions are decimal with no leading zeros, and 19-digit ones are compared
     * as strings against Long.MAX_VALUE, so "9223372036854775807" passes and "9223372036854775808"
     * fails.
     */
    static boolean identity(String packageName, String revision) {
        return packageName != null && packageName.length() <= 200
                && packageName.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")
                && revision != null && revision.matches("(?:0|[1-9][0-9]{0,18})")
                && (revision.length() < 19
                || revision.compareTo(String.valueOf(Long.MAX_VALUE)) <= 0);
    }

    static boolean selectable(String selected, String selectedRevision,
                              String currentRevision, boolean launchable,
                              boolean protectedApp, boolean controller) {
        return identity(selected, selectedRevision)
                && selectedRevision.equals(currentRevision)
                && launchable && !protectedApp && !controller;
    }
}
