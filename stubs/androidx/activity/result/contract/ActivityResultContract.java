// Stand-in for androidx.activity (an AAR Maven Central does not serve): what a request sends and how its answer reads.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Turns the input of a request into an Intent and the returned Intent into the result.
 */
public abstract class ActivityResultContract<I, O> {

    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * A result known without starting anything (e.g. permissions already granted), else null.
     */
    public O getSynchronousResult(Context context, I input) {
        return null;
    }
}
