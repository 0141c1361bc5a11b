/*
 * Tests of the Landing screen's login and registration against the diary server. Landing opens
 * Cache once someone is logged in and shows its form otherwise, and each refusal is expected to
 * leave nobody stored as the current user.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.Test;

public class LandingTest extends DiaryAppTest {

    @Test
    public void startShowsFormUntilLoggedIn() throws Exception {
        assertNull(next(start(Landing.class)));
        register("amy@example.com", "pw1");
        assertEquals("Cache", next(start(Landing.class)));
    }

    @Test
    public void registerLogsInAndOpensHome() throws Exception {
        Landing landing = register("amy@example.com", "pw1");
        assertEquals("Cache", next(landing));
        assertEquals("amy@example.com", db.getCurrentUser().get(DBHelper.USERNAME));
        assertEquals("amy1e2gdexample4p5alcom", db.getCurrentUser().get(DBHelper.ALIAS));
        assertEquals("amy@example.com", PreferenceManager.getDefaultSharedPreferences(App.context).getString("username", null));
        // Cache in turn is expected to open MainActivity for a logged-in user.
        assertEquals("MainActivity", next(start(Cache.class)));
    }

    @Test
    public void loginChecksPasswordOnServerAndStoresUser() throws Exception {
        // The user is created only on the server, so the successful login below shows that the
        // password is checked through login.php.
        call("register.php", "username", "bob", "password", "pw");
        Landing landing = start(Landing.class);
        type(landing, R.id.username, "bob");
        type(landing, R.id.password, "wrong");
        click(landing, "登录");
        assertEquals("密码不正确", toast());
        assertNull(next(landing));
        assertFalse(db.checkDataExistsInUser("bob"));

        type(landing, R.id.password, "pw");
        click(landing, "登录");
        assertEquals("Cache", next(landing));
        assertEquals("pw", db.getCurrentUser().get(DBHelper.PASSWORD));

        // After logging out, the same user is expected to log in again through the form.
        db.logOut();
        landing = start(Landing.class);
        type(landing, R.id.username, "bob");
        type(landing, R.id.password, "pw");
        click(landing, "登录");
        assertEquals("bob", db.getCurrentUser().get(DBHelper.USERNAME));
    }

    @Test
    public void refusals() throws Exception {
        // An empty password gets the same message that register.php answers for empty fields.
        register("amy", "");
        assertEquals("用户名和密码不能为空", toast());
        register("amy", "pw1");
        db.logOut();
        Landing again = register("amy", "pw2");
        assertEquals("该用户名已被注册", toast());
        assertNull(next(again));
        assertNull(db.getCurrentUser().get(DBHelper.USERNAME));

        // A stopped server and no connection at all are expected to give two different messages.
        server.stop();
        register("bob", "pw");
        assertEquals("网络状况不佳，请稍后", toast());
        goOffline();
        register("bob", "pw");
        assertEquals("请检查网络连接", toast());
        assertFalse(db.checkDataExistsInUser("bob"));
    }
}
