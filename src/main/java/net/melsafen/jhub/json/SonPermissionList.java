/*
 * Holds a list of permission strings that callers can read, replace or test one at a time.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPermissionList extends SonSuccess {

    private List<String> permissions;

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * False when no list is set; otherwise an exact, case-sensitive match through List.contains.
     */
    public boolean hasPermission(String permission) {
        return permissions != null && permissions.contains(permission);
    }
}
