// Stand-in for androidx.appcompat (an AAR Maven Central does not serve): activity with a Toolbar as action bar.
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

/**
 * Uses the framework's own action bar support: the Toolbar becomes the action bar (the theme has
 * no window action bar), and "Up" in it ends in onSupportNavigateUp.
 */
public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    /**
     * Goes up to the parent activity the manifest names; false if there is none.
     */
    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }

    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }
}
