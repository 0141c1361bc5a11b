package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LandingTest extends DiaryAppTest {

    @Test
    public void registerLogsInAndOpensHome() throws Exception {
        Landing landing = register("amy@example.com", "pw1");
        assertEquals("Cache", next(landing));
        assertEquals("amy@example.com", db.getCurrentUser().get(DBHelper.USERNAME));
        assertEquals("amy1e2gdexample4p5alcom", db.getCurrentUser().get(DBHelper.ALIAS));
        assertEquals("MainActivity", next(start(Cache.class)));
    }

    @Test
    public void startShowsFormUntilLoggedIn() throws Exception {
        assertNull(next(start(Landing.class)));
    }
}
