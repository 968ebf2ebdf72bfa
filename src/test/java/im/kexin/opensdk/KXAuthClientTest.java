/*
 * Tests, under Robolectric, how KXAuthClient sends a sign-in request to the messenger and reports
 * the answer to a listener. Each test calls auth, which starts the messenger's activity. Replies
 * are fed back by creating KXEntryActivity with an intent, and the main looper's clock is advanced
 * to fire or rule out the timeout. The listener records each callback as a string, so one equality
 * check covers count, order and content. startAuth runs init before each test, ahead of any auth
 * call.
 */
package im.kexin.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.kexin.opensdk.ui.KXEntryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ui_v3.auth.AuthInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class KXAuthClientTest {
    /**
     * Holds callbacks in arrival order as "complete <info>", "cancle" or "error <code> <text>".
     */
    private final List<String> calls = new ArrayList<>();
    private Activity app;

    private final KXAuthClient.OnKXAuthListener listener = new KXAuthClient.OnKXAuthListener() {
        public void onComplete(String authInfo) {
            calls.add("complete " + authInfo);
        }

        public void onCancle() {
            calls.add("cancle");
        }

        public void onError(int errCode, String err) {
            calls.add("error " + errCode + " " + err);
        }
    };

    @Before
    public void startAuth() {
        // A fully set-up activity gives auth a real context, and its shadow records the activities
        // it starts.
        app = Robolectric.buildActivity(Activity.class).setup().get();
        KXAuthClient.getInstance().init(app.getApplicationContext(), "app-42");
    }

    private Intent auth() {
        KXAuthClient.getInstance().auth(app, listener);
        // Returns the intent that auth started, or null if it started none.
        return shadowOf(app).getNextStartedActivity();
    }

    private KXEntryActivity answer(Intent intent) {
        return Robolectric.buildActivity(KXEntryActivity.class, intent).create().get();
    }

    /**
     * Moves the main looper's clock forward, so the auth timeout can fire without any real
     * waiting.
     */
    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void authOpensMessengerWithRequest() {
        Intent intent = auth();
        assertEquals(KXAuthClient.KX_PACKAGE_NAME, intent.getComponent().getPackageName());
        assertEquals(KXAuthClient.KX_AUTH_ACTIVITY, intent.getComponent().getClassName());
        JSONObject request = JSON.parseObject(intent.getStringExtra("kexin_auth_info"));
        assertEquals("app-42", request.getString("appId"));
        assertEquals(app.getPackageName(), request.getString("package_name"));
        assertEquals(KXEntryActivity.class.getName(), request.getString("resultClassName"));
    }

    @Test
    public void withoutMessengerAuthFailsNotInstalled() {
        // With activity checks on, starting an activity the package manager doesn't know fails, so
        // the client reports code 2.
        shadowOf(app.getApplication()).checkActivities(true);
        auth();
        assertEquals(List.of("error 2 not install app"), calls);
    }

    @Test
    public void signInThroughMessengerCompletes() {
        // AuthInfoActivity reads the request and starts the activity it names, with an answer
        // carrying the same appId.
        AuthInfoActivity messenger = Robolectric.buildActivity(AuthInfoActivity.class, auth()).create().get();
        answer(shadowOf(messenger).getNextStartedActivity());
        // Waiting past the 20-second timeout shows the completed request cancelled it, since there
        // is still just one call.
        waitSeconds(20);
        assertEquals(1, calls.size());
        assertEquals("app-42", JSON.parseObject(calls.get(0).substring("complete ".length())).getString("appId"));
    }

    @Test
    public void answersReachListenerOnceAndFinish() {
        auth();
        // Code 1 arrives as a cancel. The second answer comes with no request pending and adds
        // nothing.
        KXEntryActivity entry = answer(new Intent().putExtra("kexin_auth_info_error", 1));
        answer(new Intent().putExtra("kexin_auth_info", "late"));
        assertTrue(entry.isFinishing());
        // A new request after the first has finished is answered normally, and code 5 passes its
        // text through.
        auth();
        answer(new Intent().putExtra("kexin_auth_info_error", 5).putExtra("kexin_auth_info_error_text", "bad app id"));
        waitSeconds(20);
        assertEquals(List.of("cancle", "error 5 bad app id"), calls);
    }

    @Test
    public void noAnswerTimesOut() {
        auth();
        // After 19 seconds nothing has fired, and the twentieth second triggers error 4.
        waitSeconds(19);
        assertEquals(List.of(), calls);
        waitSeconds(1);
        assertEquals(List.of("error 4 time out"), calls);
    }
}
