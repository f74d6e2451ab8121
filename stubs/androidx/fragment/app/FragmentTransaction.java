// Stand-in for androidx.fragment (an AAR Maven Central does not serve): a batch of fragment changes.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects adds, removes, attaches and detaches and carries them out, in order, on commit.
 */
public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> schritte = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        // the tag is known at once, before the commit
        fragment.tag = tag;
        schritte.add(() -> manager.add(fragment, containerViewId, tag));
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        schritte.add(() -> manager.remove(fragment));
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        schritte.add(() -> manager.attach(fragment));
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        schritte.add(() -> manager.detach(fragment));
        return this;
    }

    /**
     * Carries the changes out now; there is no back stack, so the id is always -1.
     */
    public int commit() {
        List<Runnable> jetzt = new ArrayList<>(schritte);
        schritte.clear();
        for (Runnable schritt : jetzt)
            schritt.run();
        return -1;
    }

    /**
     * Like commit; this stand-in keeps no saved state that a commit could come after.
     */
    public int commitAllowingStateLoss() {
        return commit();
    }
}
