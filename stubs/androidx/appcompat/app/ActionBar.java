// Stand-in for androidx.appcompat (an AAR Maven Central does not serve): the activity's action bar.
package androidx.appcompat.app;

/**
 * The framework action bar of an activity, as AppCompatActivity.getSupportActionBar hands it out.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
