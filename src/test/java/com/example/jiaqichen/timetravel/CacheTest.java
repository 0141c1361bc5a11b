/*
 * Checks what starting Cache does against the local server. In each case tested it moves on to
 * MainActivity. Once its tasks finish, the local database holds the user's own diaries and the
 * received ones with no duplicates; if syncing fails, a toast says why.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;


import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

public class CacheTest extends DiaryAppTest {

    /**
     * A set, so equal contents collapse into one entry.
     */
    static Set<String> contents(JSONArray posts) throws Exception {
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < posts.length(); i++) {
            set.add(posts.getJSONObject(i).getString("content"));
        }
        return set;
    }

    @Test
    public void syncStoresMyReceivedAndAdminDiariesOnce() throws Exception {
        register("amy", "pw");
        call("postDiary.php", "ownerName", "bob", "content", "bob's day", "creationTime", "2026/03/01 10:00:00");
        call("addRandomDiary.php", "ownerName", "amy", "content", "amy's day", "creationTime", "2026/03/02 10:00:00");
        call("postDiary.php", "ownerName", "amy", "content", "amy's day", "creationTime", "2026/03/02 10:00:00");
        Set<String> received = contents(call("otherDiary.php", "userName", "amy").getJSONArray("posts"));
        received.addAll(contents(call("getAdminDiary.php").getJSONArray("posts")));

        // Running the sync twice shows that a second sync adds no copies of rows already stored.
        for (int sync = 0; sync < 2; sync++) {
            assertEquals("MainActivity", next(start(Cache.class)));
            settle();
        }
        assertEquals(1, db.getData("amy", DBHelper.MY_DIARY_TABLE_NAME).size());
        assertEquals("amy's day", db.getData("amy", DBHelper.MY_DIARY_TABLE_NAME).get(0).get("content"));
        // Equal counts here, plus every expected content being found below, mean each received
        // diary is stored exactly once.
        assertEquals(received.size(), db.getData("amy", DBHelper.OTHER_DIARY_TABLE_NAME).size());
        for (java.util.HashMap<String, String> row : db.getData("amy", DBHelper.OTHER_DIARY_TABLE_NAME)) {
            received.remove(row.get("content"));
        }
        assertEquals(0, received.size());
    }

    @Test
    public void noAnswerOrOfflineStillOpensHome() throws Exception {
        register("amy", "pw");
        server.stop();
        assertEquals("MainActivity", next(start(Cache.class)));
        settle();
        assertEquals("网络状况不佳，请稍后", toast());
        goOffline();
        // The offline toast is expected without settle, so it is shown before any background work.
        assertEquals("MainActivity", next(start(Cache.class)));
        assertEquals("请检查网络连接", toast());
    }
}
