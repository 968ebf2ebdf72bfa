/*
 * Passes each incoming intent, on creation or reuse, to the client's result handler, then
 * finishes.
 */
package im.kexin.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KeXinHandleActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KXAuthClient.getInstance().doIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this new intent, not the one that created the activity.
        setIntent(intent);
        KXAuthClient.getInstance().doIntent(getIntent());
        finish();
    }
}
