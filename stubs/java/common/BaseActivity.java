package common;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the host app's page activity. checkPermissions answers from the permissions the
 * activity holds; it asks the user nothing, so never-ask-again stays false.
 */
public class BaseActivity extends Activity {
    public void checkPermissions(BiCallback<Boolean, Boolean> callback, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        callback.call(granted, false);
    }
}
