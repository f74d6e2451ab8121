// Stand-in for androidx.activity (an AAR Maven Central does not serve): starts a registered request.
package androidx.activity.result;

/**
 * Starts the request it was registered for; the result goes to the registered callback.
 */
public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
