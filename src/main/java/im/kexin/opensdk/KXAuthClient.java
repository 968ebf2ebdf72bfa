/*
 * Asks another installed app to authorize the caller, and delivers the outcome to one listener. It
 * does this by starting an activity in that app with a JSON extra holding the app id, the caller's
 * package name and the class to reply to. One shared instance keeps the context and app id set by
 * init, which auth then uses, together with the pending listener. auth also starts a 20-second
 * countdown that reports a timeout. doIntent, called by the reply activity, reads the result
 * extras, fires one callback and clears the listener, so nothing else is reported for that
 * request.
 */
package im.kexin.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class KXAuthClient {
    private static final String TAG = "KXAuthClient";

    /**
     * Codes passed to onError; a returned error of ERROR_CANCLE goes to onCancle instead, and any
     * returned code above zero counts as a failure.
     */
    public static final int ERROR_CANCLE = 1;
    public static final int ERROR_NOT_INSTALL = 2;
    public static final int ERROR_UNKNOW = 3;
    public static final int ERROR_TIME_OUT = 4;
    public static final int ERROR_APPID = 5;
    public static final int ERROR_OTHER = 99;

    /**
     * The request and the successful result use the same extra key: the request carries a JSON
     * string and the result carries the auth info string.
     */
    public static final String KEY_REQEST_PARAM = "kexin_auth_info";
    public static final String KEY_RESULT_PARAM = "kexin_auth_info";
    public static final String KEY_RESULT_ERROR = "kexin_auth_info_error";
    public static final String KEY_RESULT_ERROR_TEXT = "kexin_auth_info_error_text";


    public static final String KX_PACKAGE_NAME = "im.kexin.app.messenger";
    public static final String KX_AUTH_ACTIVITY = "org.telegram.ui.ui_v3.auth.AuthInfoActivity";
    /**
     * Activity in the calling app that the other app is told to reply to; its handler passes the
     * reply intent to doIntent.
     */
    public static final String resultClassName = "im.kexin.opensdk.ui.KXEntryActivity";


    private OnKXAuthListener onKXAuthListener;

    /**
     * volatile lets the double-checked creation in getInstance hand a fully built object to other
     * threads.
     */
    private static volatile KXAuthClient mSingleton = null;

    private KXAuthClient() {
    }

    private Context context;
    private String appId;

    public static KXAuthClient getInstance() {
        if (mSingleton == null) {
            synchronized (KXAuthClient.class) {
                if (mSingleton == null) {
                    mSingleton = new KXAuthClient();
                }
            }
        }
        return mSingleton;
    }


    /**
     * 初始化集成数据
     *
     * @param app_id 应用的APPID
     */
    public void init(Context app, String app_id) {
        context = app;
        appId = app_id;
    }


    /**
     * @param listener 实现的回调参数，会在操作结束后回调
     */
    public void auth(Activity activity, OnKXAuthListener listener) {
        onKXAuthListener = listener;
        // Cancels the countdown of an earlier request before starting a fresh one, so only the
        // latest request can time out.
        stopTimer();
        startTimer();
        try {
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(KX_PACKAGE_NAME, KX_AUTH_ACTIVITY);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId", appId);

            final PackageManager packageManager = context.getPackageManager();
            // The caller's own package name is sent with resultClassName so the other app can
            // address its reply.
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            jsonObject.put("package_name", packageName);
            jsonObject.put("resultClassName", resultClassName);

            intent.putExtra(KEY_REQEST_PARAM, JSON.toJSONString(jsonObject));
            activity.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            stopTimer();
            if (getOnKXAuthListener() != null) {
                getOnKXAuthListener().onError(ERROR_NOT_INSTALL, "not install app");
                onKXAuthListener = null;
            }
        }
    }


    /**
     * With a null intent, the listener gets ERROR_UNKNOW. Example: a returned error of 1 calls
     * onCancle, and 4 calls onError(4, text). A missing or 0 error calls onComplete with the
     * result string. The timer stops even if no listener is pending.
     */
    protected void doIntent(Intent intent) {
        if (getOnKXAuthListener() != null) {
            if (intent == null) {
                getOnKXAuthListener().onError(ERROR_UNKNOW, "");
            } else {
                int error_code = intent.getIntExtra(KEY_RESULT_ERROR, 0);
                if (error_code > 0) {
                    if (error_code == ERROR_CANCLE) {
                        getOnKXAuthListener().onCancle();
                    } else {
                        getOnKXAuthListener().onError(error_code, intent.getStringExtra(KEY_RESULT_ERROR_TEXT));
                    }
                } else {
                    getOnKXAuthListener().onComplete(intent.getStringExtra(KEY_RESULT_PARAM));
                }
            }
            onKXAuthListener = null;
        }
        stopTimer();
    }


    /**
     * Timeout in seconds; CountDownTimer gets it as 20000 ms with one-second ticks that do
     * nothing.
     */
    private static final int max_time = 20;

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    CountDownTimer timer;

    private void startTimer() {
        timer = new CountDownTimer(max_time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // A null listener means the request already ended, so the timeout stays silent.
                if (getOnKXAuthListener() != null) {
                    getOnKXAuthListener().onError(ERROR_TIME_OUT, "time out");
                    onKXAuthListener = null;
                }
            }
        }.start();
    }


    private OnKXAuthListener getOnKXAuthListener() {
        return onKXAuthListener;
    }

    /**
     * 认证结果的回调
     */
    public interface OnKXAuthListener {

        /**
         * 认证成功会回调此方法
         *
         * @param authInfo 返回的认证信息
         */
        void onComplete(String authInfo);


        /**
         * 取消认证
         */
        void onCancle();

        /**
         * 认证失败回调此方法
         *
         * @param errCode 失败错误码
         * @param err     失败描述
         */
        void onError(int errCode, String err);
    }

}
