// Stand-in for androidx.activity (an AAR Maven Central does not serve): the permission requests the client makes.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Permission requests. Their Intent carries the permissions; ComponentActivity hands it to
 * Activity.requestPermissions and brings the answer back as an Intent with the grant results.
 */
public final class ActivityResultContracts {

    /**
     * Here these constants sit on ActivityResultContracts itself; in androidx they belong to
     * RequestMultiplePermissions.
     */
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.PERMISSIONS";
    public static final String EXTRA_GRANT_RESULTS = "androidx.activity.result.contract.GRANT_RESULTS";

    private ActivityResultContracts() {
    }

    /**
     * Several permissions; the result maps each to granted or not.
     */
    public static final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {

        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input);
        }

        /**
         * Returns the map itself, or null to go on with the request, where androidx wraps the
         * value in a SynchronousResult. An empty array gives an empty map, as in androidx.
         */
        @Override
        public Map<String, Boolean> getSynchronousResult(Context context, String[] input) {
            Map<String, Boolean> result = new LinkedHashMap<>();
            for (String permission : input) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    return null;
                result.put(permission, true);
            }
            return result;
        }

        @Override
        public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
            Map<String, Boolean> result = new LinkedHashMap<>();
            if (resultCode != Activity.RESULT_OK || intent == null)
                return result;
            String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            int[] grants = intent.getIntArrayExtra(EXTRA_GRANT_RESULTS);
            if (permissions == null || grants == null)
                return result;
            for (int i = 0; i < permissions.length && i < grants.length; i++)
                result.put(permissions[i], grants[i] == PackageManager.PERMISSION_GRANTED);
            return result;
        }
    }

    /**
     * One permission; the result tells whether it was granted.
     */
    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {
        private final RequestMultiplePermissions multiple = new RequestMultiplePermissions();

        @Override
        public Intent createIntent(Context context, String input) {
            return multiple.createIntent(context, new String[] { input });
        }

        @Override
        public Boolean getSynchronousResult(Context context, String input) {
            return multiple.getSynchronousResult(context, new String[] { input }) != null ? Boolean.TRUE : null;
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            return multiple.parseResult(resultCode, intent).containsValue(true);
        }
    }
}
