/*
 * Declares an Activity subclass that adds no fields, methods or overrides, so it behaves exactly
 * like a plain Activity.
 */
package com.elnevex.zhongguang.wxapi;

import android.app.Activity;

public class WXEntryActivity extends Activity {
}
