// Stand-in for androidx.activity (an AAR Maven Central does not serve): Activity with result launchers.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * An Activity whose launchers may be registered before onCreate (from field initialisers). Each
 * launch gets its own request code from 0xF000 up, below the codes FragmentActivity gives fragments.
 */
public class ComponentActivity extends Activity {
    private static final int ERSTER_CODE = 0xF000;

    private final Map<Integer, BiConsumer<Integer, Intent>> offen = new HashMap<>();
    private int naechsterCode = ERSTER_CODE;

    /**
     * androidx throws IllegalStateException when a LifecycleOwner registers once it is STARTED;
     * this stub accepts registration at any time.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
                                                                     ActivityResultCallback<O> callback) {
        return launcher(() -> this, contract, callback);
    }

    /**
     * A launcher that starts its request on whatever activity the host supplies at launch time.
     */
    public static <I, O> ActivityResultLauncher<I> launcher(Supplier<? extends ComponentActivity> host,
                                                             ActivityResultContract<I, O> contract,
                                                             ActivityResultCallback<O> callback) {
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                ComponentActivity activity = host.get();
                activity.starte(contract, callback, input);
            }
        };
    }

    private <I, O> void starte(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback, I input) {
        O sofort = contract.getSynchronousResult(this, input);
        if (sofort != null) {
            callback.onActivityResult(sofort);
            return;
        }
        int code = naechsterCode;
        // Codes here run in order from 0xF000 and wrap after 0xFFFF, whereas the androidx registry
        // picks random codes of 0x10000 and above.
        naechsterCode = naechsterCode == 0xFFFF ? ERSTER_CODE : naechsterCode + 1;
        offen.put(code, (resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));

        Intent intent = contract.createIntent(this, input);
        if (ActivityResultContracts.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            requestPermissions(intent.getStringArrayExtra(ActivityResultContracts.EXTRA_PERMISSIONS), code);
        else
            startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> ziel = offen.remove(requestCode);
        if (ziel != null)
            ziel.accept(resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BiConsumer<Integer, Intent> ziel = offen.remove(requestCode);
        if (ziel != null)
            ziel.accept(RESULT_OK, new Intent()
                    .putExtra(ActivityResultContracts.EXTRA_PERMISSIONS, permissions)
                    .putExtra(ActivityResultContracts.EXTRA_GRANT_RESULTS, grantResults));
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
