/*
 * Which requested permissions the audit lists.
 */
package au.com.quavilio.controller;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PermissionAuditPolicyTest {
    @Test public void keepsSortedUniqueNamesWhoseLookupIsTrue() {
        // "d" is unknown to the lookup, which answers null for it.
        Map<String, Boolean> lookup = Map.of("a", true, "b", true, "c", false);
        assertEquals(List.of("a", "b"),
                PermissionAuditPolicy.dangerous(new String[] {"b", "c", "d", "a", "b"}, lookup::get));
    }

    @Test public void nullRequestedGivesEmptyList() {
        assertEquals(List.of(), PermissionAuditPolicy.dangerous(null, name -> true));
    }
}
