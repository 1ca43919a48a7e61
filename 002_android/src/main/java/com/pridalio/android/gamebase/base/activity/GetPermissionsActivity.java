package com.pridalio.android.gamebase.base.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.R;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.permission.RequestResultHelper;

import java.util.ArrayList;

/**
 * Requests the runtime permissions passed in the "permissions" extra and reports one result
 * through RequestResultHelper before closing itself.
 */
public class GetPermissionsActivity extends Activity {
    // 이미 권한 획득이 끝났음을 나타냅니다.
    private boolean finished = false;

    /**
     * The finished flag is set before finish() so that onDestroy does not report a second DESTROY
     * result for the same request.
     */
    private void finishRequest(RequestResultHelper.RequestResult result, @Nullable Exception exception) {
        Logger.d("GetPermissionsActivity", "requestFinish(" + result.toString() + ")");
        RequestResultHelper.notifyResult(result, exception);
        finished = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("GetPermissionsActivity", "GetPermissionsActivity.onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_permissions);

        // OS 6.0 이상(SDK 23)에서만 명시적으로 딱 필요한 때에 권한을 부여 받는식으로 구현되었습니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // A missing extra gives null here. The exception this causes is caught below and
                // reported as FAIL.
                ArrayList<String> permissions = getIntent().getStringArrayListExtra("permissions");
                // Request code 10 must match the code checked in onRequestPermissionsResult, or
                // the result is ignored.
                requestPermissions(permissions.toArray(new String[0]), 10);
            } catch (Exception e) {
                Logger.w("GetPermissionsActivity", "Exception : " + e.getMessage());
                finishRequest(RequestResultHelper.RequestResult.FAIL, e);
            }
        } else {
            Logger.d("GetPermissionsActivity", "Can't request runtime permissions under OS 6.0.");
            // Below SDK 23 permissions are granted at install time, so the request succeeds at
            // once.
            finishRequest(RequestResultHelper.RequestResult.SUCCESS, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // finishRequest()를 거치지 않고 종료된 경우(OS에 의한 종료 등) DESTROY 결과를 알립니다.
        if (!finished) {
            RequestResultHelper.notifyResult(RequestResultHelper.RequestResult.DESTROY, new Exception("GetPermissionsActivity has been destroyed!"));
        }
    }

    /**
     * Handler for feedback when a runtime permission has been approved or rejected.
     *
     * @param requestCode  The request code passed in {@link #requestPermissions}.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions which is either {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Builds a log line such as "onRequestPermissionsResult(10, (a, b), (0, -1))". Each list
        // is omitted when it is null or empty.
        StringBuilder message = new StringBuilder("onRequestPermissionsResult(");
        message.append(requestCode);
        if (permissions != null && permissions.length > 0) {
            boolean first = true;
            message.append(", (");
            for (String permission : permissions) {
                if (!first) {
                    message.append(", ");
                }
                message.append(permission);
                first = false;
            }
            message.append(")");
        }
        if (grantResults != null && grantResults.length > 0) {
            boolean first = true;
            message.append(", (");
            for (int grantResult : grantResults) {
                if (!first) {
                    message.append(", ");
                }
                message.append(grantResult);
                first = false;
            }
            message.append(")");
        }
        message.append(")");
        Logger.d("GetPermissionsActivity", message.toString());
        // 현재 리퀘스트의 requestCode는 10입니다.
        if (requestCode == 10) {
            // An interrupted request comes back with no results: nothing was granted.
            if (grantResults.length == 0) {
                finishRequest(RequestResultHelper.RequestResult.FAIL, new Exception("Permission request interrupted"));
                return;
            }
            // 모든 requestPermissions()에 대한 권한을 부여받았는지 체크합니다.
            for (int permissionNum : grantResults) {
                // The first entry that is not granted ends the request with FAIL. The remaining
                // entries are not checked.
                if (permissionNum != PackageManager.PERMISSION_GRANTED) {
                    Logger.d("GetPermissionsActivity", "permissionNum : " + permissionNum);
                    String message_failedReason = "Permission not granted : " + permissionNum;
                    if (permissionNum == PackageManager.PERMISSION_DENIED) {
                        message_failedReason = "Permission DENIED!";
                    }
                    finishRequest(RequestResultHelper.RequestResult.FAIL, new Exception(message_failedReason));
                    return;
                }
            }
            finishRequest(RequestResultHelper.RequestResult.SUCCESS, null);
        }
    }
}
