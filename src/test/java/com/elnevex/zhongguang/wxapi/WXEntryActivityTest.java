/*
 * Checks under Robolectric that the manifest declares WXEntryActivity as exported, and that the
 * activity starts and shows its window.
 */
package com.elnevex.zhongguang.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void opensAsTheExportedWeChatEntry() throws Exception {
        // The lookup uses the package name com.elnevex.zhongguang, so it throws if the activity is
        // registered under another package.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName("com.elnevex.zhongguang", WXEntryActivity.class.getName()), PackageManager.GET_META_DATA);
        assertTrue(info.exported);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertTrue(activity.getWindow().getDecorView().isShown());
    }
}
