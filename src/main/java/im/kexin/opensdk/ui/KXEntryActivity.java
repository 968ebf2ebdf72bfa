package im.kexin.opensdk.ui;

import im.kexin.opensdk.KeXinHandleActivity;

/**
 * 奇信回调类，请一定要添加此类
 * 请务必配置此类完整的Android的路径
 */
public class KXEntryActivity extends KeXinHandleActivity {
}
