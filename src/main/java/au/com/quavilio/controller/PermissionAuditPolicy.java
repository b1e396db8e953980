/*
 * Picks the permissions worth auditing from a package's requested list: those the lookup reports as
 * dangerous. The lookup answers null for a permission the platform does not know, which is left out
 * like a non-dangerous one.
 */
package au.com.quavilio.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

final class PermissionAuditPolicy {
    /** Sorted and without duplicates; a package that requests nothing gives a null array. */
    static List<String> dangerous(String[] requested, Function<String, Boolean> dangerous) {
        TreeSet<String> names = new TreeSet<>();
        if (requested != null) {
            for (String name : requested) if (Boolean.TRUE.equals(dangerous.apply(name))) names.add(name);
        }
        return new ArrayList<>(names);
    }
}
