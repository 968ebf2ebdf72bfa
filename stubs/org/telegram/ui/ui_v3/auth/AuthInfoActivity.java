package org.telegram.ui.ui_v3.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the KeXin messenger's sign-in screen (im.kexin.app.messenger), which can't be had here:
 * it agrees to every request at once and answers the activity that the request names.
 */
public class AuthInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject request = new JSONObject(getIntent().getStringExtra("kexin_auth_info"));
            JSONObject authInfo = new JSONObject();
            authInfo.put("appId", request.getString("appId"));
            Intent intent = new Intent();
            intent.setClassName(request.getString("package_name"), request.getString("resultClassName"));
            intent.putExtra("kexin_auth_info", authInfo.toString());
            startActivity(intent);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        finish();
    }
}
