// Stand-in for androidx.activity (an AAR Maven Central does not serve): the callback of a launched request.
package androidx.activity.result;

/**
 * Receives the parsed result of a request started through an {@link ActivityResultLauncher}.
 */
public interface ActivityResultCallback<O> {

    void onActivityResult(O result);
}
