/*
 * Adds a fragment to a container in one transaction. commit() schedules the transaction rather
 * than running it at once.
 */
package util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class FragmentHelper {
    private FragmentHelper() {
    }

    public static void addFragment(FragmentManager manager, Fragment fragment, int containerId) {
        manager.beginTransaction().add(containerId, fragment).commit();
    }
}
