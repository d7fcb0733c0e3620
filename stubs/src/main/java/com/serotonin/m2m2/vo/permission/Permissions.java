/* Stand-in for the host platform (stubs/: no registry serves it). Who may read and set a point: an administrator, or a user sharing a group with the point. */
package com.serotonin.m2m2.vo.permission;

import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;

import java.util.Arrays;
import java.util.List;

public class Permissions {
    public static boolean hasDataPointReadPermission(User user, DataPointVO point) {
        return hasDataPointSetPermission(user, point) || sharesGroup(user, point.getReadPermission());
    }

    public static boolean hasDataPointSetPermission(User user, DataPointVO point) {
        return user.isAdmin() || sharesGroup(user, point.getSetPermission());
    }

    private static boolean sharesGroup(User user, String groups) {
        List<String> userGroups = Arrays.asList(user.getPermissions().trim().split("\\s*,\\s*"));
        return Arrays.stream(groups.trim().split("\\s*,\\s*")).anyMatch(g -> !g.isEmpty() && userGroups.contains(g));
    }
}
