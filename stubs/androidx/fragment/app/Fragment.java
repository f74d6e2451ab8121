// Stand-in for androidx.fragment (an AAR Maven Central does not serve): a part of an activity's screen.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * A controller whose view its FragmentManager puts into the container with the fragment's
 * container id (a DialogFragment shows it in a dialog instead). The manager moves it through
 * INITIALIZING -> CREATED (onAttach, onCreate) -> VIEW_CREATED (onCreateView, onViewCreated,
 * onViewStateRestored) -> RESUMED (onResume) and back (onPause, view removed, detached).
 * The state it saved under its tag comes back to the fragment added under that tag after the
 * activity was recreated.
 */
public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int RESUMED = 3;

    FragmentManager manager;
    String tag;
    int containerId;
    boolean detached;
    Bundle savedState;
    private int state = INITIALIZING;
    private FragmentActivity host;
    private Bundle arguments;
    private View view;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        if (host == null)
            throw new IllegalStateException("Fragment " + this + " ist keiner Activity zugeordnet");
        return host.getResources();
    }

    public View getView() {
        return view;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final String getTag() {
        return tag;
    }

    public final LayoutInflater getLayoutInflater() {
        return host.getLayoutInflater();
    }

    public final FragmentManager getFragmentManager() {
        return manager;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (host == null)
            throw new IllegalStateException("Fragment " + this + " ist keiner Activity zugeordnet");
        host.startActivityForResult(this, intent, requestCode);
    }

    /**
     * May be called before the fragment is attached; the launch goes through the activity the
     * fragment is attached to then.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
                                                                           ActivityResultCallback<O> callback) {
        return ComponentActivity.launcher(this::getActivity, contract, callback);
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Shows the new view; a DialogFragment puts it into its dialog. */
    void viewShown(ViewGroup container) {
        if (view != null && container != null)
            container.addView(view);
    }

    /** Takes the view off the screen before it is dropped. */
    void viewHidden() {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    Bundle saveState() {
        Bundle out = new Bundle();
        if (state >= CREATED)
            onSaveInstanceState(out);
        return out;
    }

    void moveTo(int target) {
        if (state < CREATED && target >= CREATED) {
            host = manager.activity;
            onAttach(host);
            onCreate(savedState);
            state = CREATED;
        }
        if (state < VIEW_CREATED && target >= VIEW_CREATED) {
            ViewGroup container = containerId != 0 ? host.findViewById(containerId) : null;
            view = onCreateView(getLayoutInflater(), container, savedState);
            viewShown(container);
            if (view != null)
                onViewCreated(view, savedState);
            onViewStateRestored(savedState);
            savedState = null;
            state = VIEW_CREATED;
        }
        if (state < RESUMED && target >= RESUMED) {
            onResume();
            state = RESUMED;
        }
        if (state == RESUMED && target < RESUMED) {
            onPause();
            state = VIEW_CREATED;
        }
        if (state == VIEW_CREATED && target < VIEW_CREATED) {
            viewHidden();
            view = null;
            state = CREATED;
        }
        if (state == CREATED && target < CREATED) {
            host = null;
            state = INITIALIZING;
        }
    }
}
