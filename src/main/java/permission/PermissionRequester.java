/*
 * A fluent builder that collects permission names and passes them to the fragment's
 * requestPermissions with one fixed request code. The result comes back to that fragment's
 * onRequestPermissionsResult with that code.
 */
package permission;

import androidx.fragment.app.Fragment;

/**
 * Asks the user for runtime permissions on behalf of a fragment.
 */
public final class PermissionRequester {
    private static final int REQUEST_CODE = 1;
    private final Fragment fragment;
    /**
     * Empty by default, so start() without a permissions() call passes an empty array.
     */
    private String[] permissions = new String[0];

    private PermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }

    public static PermissionRequester with(Fragment fragment) {
        return new PermissionRequester(fragment);
    }

    /**
     * Returns the same builder and changes nothing.
     */
    public PermissionRequester request() {
        return this;
    }

    public PermissionRequester permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void start() {
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }
}
