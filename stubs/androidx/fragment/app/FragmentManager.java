// Stand-in for androidx.fragment (an AAR Maven Central does not serve): the fragments of one activity.
package androidx.fragment.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the added fragments in order and moves each to the activity's state (a detached one no
 * further than CREATED). Fragment states saved with the activity are handed to the fragment
 * next added under the same tag.
 */
public class FragmentManager {
    private static final String FRAGMENT_STATES = "androidx.fragment.app.states";

    final FragmentActivity activity;
    private final List<Fragment> fragments = new ArrayList<>();
    private int state = Fragment.INITIALIZING;
    private Bundle savedStates;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(fragments.get(i).getTag()))
                return fragments.get(i);
        }
        return null;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void add(Fragment fragment, int containerId, String tag) {
        fragment.manager = this;
        fragment.containerId = containerId;
        fragment.tag = tag;
        fragment.detached = false;
        if (tag != null && savedStates != null && savedStates.containsKey(tag)) {
            fragment.savedState = savedStates.getBundle(tag);
            savedStates.remove(tag);
        }
        fragments.add(fragment);
        move(fragment);
    }

    void remove(Fragment fragment) {
        if (fragments.remove(fragment)) {
            fragment.moveTo(Fragment.INITIALIZING);
            fragment.manager = null;
        }
    }

    void detach(Fragment fragment) {
        fragment.detached = true;
        move(fragment);
    }

    void attach(Fragment fragment) {
        fragment.detached = false;
        move(fragment);
    }

    void moveTo(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(fragments))
            move(fragment);
    }

    private void move(Fragment fragment) {
        fragment.moveTo(fragment.detached ? Math.min(state, Fragment.CREATED) : state);
    }

    void saveState(Bundle outState) {
        Bundle states = new Bundle();
        for (Fragment fragment : fragments) {
            if (fragment.getTag() != null)
                states.putBundle(fragment.getTag(), fragment.saveState());
        }
        outState.putBundle(FRAGMENT_STATES, states);
    }

    void restoreState(Bundle savedInstanceState) {
        savedStates = savedInstanceState != null ? savedInstanceState.getBundle(FRAGMENT_STATES) : null;
    }
}
