/*
 * Robolectric tests of Setting, Lock, ChangePassword and PostFeedback. backFromBackground replays
 * MainActivity leaving and returning to the foreground and reports what it opened. The lock test
 * uses it to show that Lock appears only while the lock flag is 1. App.wasInBackground is set by
 * hand before each such check, so every check starts from the same value.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingTest extends DiaryAppTest {

    // MainActivity sent to the background and brought back: the screen it then starts
    static String backFromBackground() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops what MainActivity opened during setup, so next reports only what the return from
        // the background starts.
        shadowOf((Application) App.context).clearNextStartedActivities();
        main.pause().stop().restart().start().resume();
        return next(main.get());
    }

    @Test
    public void lockTurnedOnInSettingGuardsScreensBackFromBackground() throws Exception {
        register("amy", "pw");
        Setting setting = start(Setting.class);
        assertEquals(Integer.valueOf(0), db.getLock("amy").get(DBHelper.USESLOCK));
        assertNull(backFromBackground());

        click(setting, "使用密码锁");
        assertEquals(Integer.valueOf(1), db.getLock("amy").get(DBHelper.USESLOCK));
        assertTrue(((CheckBox) start(Setting.class).findViewById(R.id.useLock)).isChecked());
        App.wasInBackground = false;
        assertEquals("Lock", backFromBackground());
        // With the lock on, About is expected to open Lock too, while Landing still goes straight
        // to Cache.
        assertEquals("Lock", next(start(About.class)));
        assertEquals("Cache", next(start(Landing.class)));

        click(setting, "使用密码锁");
        App.wasInBackground = false;
        assertNull(backFromBackground());
    }

    @Test
    public void lockOpensOnlyForThePasswordAndLogsOut() throws Exception {
        register("amy", "pw");
        Lock lock = start(Lock.class);
        type(lock, R.id.password, "nope");
        click(lock, "解锁");
        assertEquals("密码不正确", toast());
        assertFalse(lock.isFinishing());
        // Set beforehand so the test can see that the right password clears it.
        App.wasInBackground = true;
        type(lock, R.id.password, "pw");
        click(lock, "解锁");
        assertTrue(lock.isFinishing());
        assertFalse(App.wasInBackground);

        // The logout control on Lock is expected to clear both the current user and the saved
        // username, so that Landing shows its form again.
        click(start(Lock.class), "退出登录");
        assertNull(db.getCurrentUser().get(DBHelper.USERNAME));
        assertNull(PreferenceManager.getDefaultSharedPreferences(App.context).getString("username", null));
        assertNull(next(start(Landing.class)));
    }

    @Test
    public void changePasswordFromSetting() throws Exception {
        register("amy", "pw");
        Setting setting = start(Setting.class);
        click(setting, "修改密码");
        assertEquals("ChangePassword", next(setting));
        ChangePassword change = start(ChangePassword.class);
        // Each row holds the old password, the new one, its repeat and the expected message; none
        // of these attempts may change the stored password.
        String[][] refused = {{"wrong", "new", "new", "旧密码不正确"}, {"pw", "new", "other", "新密码输入不一致"}, {"pw", "", "", "无法使用空密码"}};
        for (String[] tried : refused) {
            type(change, R.id.oldPass, tried[0]);
            type(change, R.id.password, tried[1]);
            type(change, R.id.password2, tried[2]);
            click(change, "确认");
            assertEquals(tried[3], toast());
        }
        assertEquals("pw", db.getCurrentUser().get(DBHelper.PASSWORD));

        type(change, R.id.oldPass, "pw");
        type(change, R.id.password, "new");
        type(change, R.id.password2, "new");
        click(change, "确认");
        assertEquals("密码已更改", toast());
        assertEquals("MainActivity", next(change));
        assertEquals("new", db.getCurrentUser().get(DBHelper.PASSWORD));
        assertEquals(1, call("login.php", "username", "amy", "password", "new").getInt("success"));

        // The fields still hold the accepted values, so the only reason left for a refusal is the
        // missing connection.
        goOffline();
        click(change, "确认");
        assertEquals("请检查网络连接", toast());
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        register("amy", "pw");
        PostFeedback feedback = start(PostFeedback.class);
        click(feedback, "发送");
        assertEquals("无法发送空反馈", toast());
        type(feedback, R.id.feedback, "希望可以换一个颜色");
        click(feedback, "发送");
        assertEquals("感谢你的反馈", toast());
        assertTrue(feedback.isFinishing());
        // One entry, "user: content", in the list's toString form. The empty attempt added none,
        // either because the app held it back or because postFeedback.php refuses empty content
        // too.
        assertEquals("[amy: 希望可以换一个颜色]", server.feedback.toString());
    }
}
