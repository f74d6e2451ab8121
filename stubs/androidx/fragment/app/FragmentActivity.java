// Stand-in for androidx.fragment (an AAR Maven Central does not serve): Activity that hosts Fragments.
package androidx.fragment.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives its FragmentManager through the activity's life cycle and routes the results of
 * Fragment.startActivityForResult back to the fragment: such a request code carries the
 * fragment's index + 1 in its upper 16 bits.
 */
public class FragmentActivity extends ComponentActivity {
    private final FragmentManager fragmentManager = new FragmentManager(this);
    private final List<Fragment> anfragende = new ArrayList<>();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager.restoreState(savedInstanceState);
        fragmentManager.moveTo(Fragment.VIEW_CREATED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragmentManager.moveTo(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragmentManager.moveTo(Fragment.VIEW_CREATED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragmentManager.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        fragmentManager.moveTo(Fragment.INITIALIZING);
        super.onDestroy();
    }

    void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        if ((requestCode & 0xFFFF0000) != 0)
            throw new IllegalArgumentException("Nur die unteren 16 Bit des requestCode sind erlaubt");
        int index = anfragende.indexOf(fragment);
        if (index < 0) {
            anfragende.add(fragment);
            index = anfragende.size() - 1;
        }
        startActivityForResult(intent, ((index + 1) << 16) + requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The library frees the index once the result arrives and restores it after recreation;
        // here the list only grows and holds the fragment itself, so results arriving after the
        // activity is recreated go to super instead.
        int index = (requestCode >> 16) - 1;
        if (index >= 0 && index < anfragende.size())
            anfragende.get(index).onActivityResult(requestCode & 0xFFFF, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
