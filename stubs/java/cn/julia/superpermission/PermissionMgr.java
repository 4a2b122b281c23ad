// Stand-in for superpermission's PermissionMgr (cn.julia.superpermission): a fluent runtime-permission request through the activity.
package cn.julia.superpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionMgr {
    private final String[] permissions;
    private String desc;
    private Activity activity;
    private SimpleCallback callback;

    private PermissionMgr(String[] permissions) {
        this.permissions = permissions;
    }

    /** group only names the set (e.g. "STORAGE"). */
    public static PermissionMgr permission(String group, String... permissions) {
        return new PermissionMgr(permissions);
    }

    /** Why the permissions are needed; shown while the system asks. */
    public PermissionMgr setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    /** Must be a FragmentActivity when something is still to be asked. */
    public PermissionMgr setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public PermissionMgr callback(SimpleCallback callback) {
        this.callback = callback;
        return this;
    }

    /** onGranted at once when all are granted; otherwise asks and answers from the grant result. */
    public void request() {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        if (!TextUtils.isEmpty(desc)) {
            Toast.makeText(activity, desc.trim(), Toast.LENGTH_LONG).show();
        }
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, "PermissionMgr").commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), 43);
    }

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    /** Headless fragment that receives the grant result for the activity. */
    public static class RequestFragment extends Fragment {
        SimpleCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean all = grantResults.length > 0;
            for (int result : grantResults) {
                all &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (callback == null) {
                return;
            }
            if (all) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }
}
