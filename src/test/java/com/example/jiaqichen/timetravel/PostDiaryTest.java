/*
 * Robolectric tests of PostDiary. A draft outlives its activity, and sending stores the diary
 * locally and on the server and trades it for another user's diary. The local list of received
 * diaries is then compared with what the server reports, and the refusals cover empty text,
 * nothing left to trade and no connection.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PostDiaryTest extends DiaryAppTest {

    @Test
    public void postedDiaryIsTradedStoredAndSent() throws Exception {
        register("amy", "pw");
        start(Cache.class);
        settle();
        ActivityController<PostDiary> leaving = Robolectric.buildActivity(PostDiary.class).setup();
        type(leaving.get(), R.id.message, "今天去爬山了");
        // The first activity is taken through pause, stop and destroy without sending, so the text
        // found in the next PostDiary must have been kept outside that instance.
        leaving.pause().stop().destroy();
        PostDiary post = start(PostDiary.class);
        assertEquals("今天去爬山了", ((EditText) post.findViewById(R.id.message)).getText().toString());

        click(post, "发送");
        assertEquals("日记已发送", toast());
        assertEquals("MainActivity", next(post));
        assertEquals(650, shadowOf((Vibrator) App.context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("今天去爬山了", db.getData("amy", DBHelper.MY_DIARY_TABLE_NAME).get(0).get("content"));
        assertEquals("今天去爬山了", call("myDiary.php", "ownerName", "amy").getJSONArray("posts").getJSONObject(0).getString("content"));
        String traded = call("otherDiary.php", "userName", "amy").getJSONArray("posts").getJSONObject(0).getString("content");
        assertTrue(db.checkDataExistsInOtherDiary("amy", traded));
        int admin = call("getAdminDiary.php", "viewerName", "amy").getJSONArray("posts").length();
        Set<String> received = new HashSet<String>();
        for (HashMap<String, String> row : db.getData("amy", DBHelper.OTHER_DIARY_TABLE_NAME)) {
            // add returns false for a content already seen, so a duplicate fails with its own
            // content as the message.
            assertTrue(row.get("content"), received.add(row.get("content")));
        }
        // The expected count is every admin diary the server still lists for this user plus the
        // traded one: with three admin diaries, four distinct rows.
        assertEquals(admin + 1, received.size());

        View page = DiaryListTest.showPage(2);
        DiaryListTest.longPressFirstRow(page, "删除"); // the traded diary
        DiaryListTest.longPressFirstRow(page, "删除"); // the admin's newest
        start(Cache.class);
        settle();
        // Deleting two of the four rows leaves two, which is admin - 1. The removed admin diary
        // does not come back on reload, because getAdminDiary.php leaves out contents recorded in
        // removedBy.
        assertEquals(admin - 1, db.getData("amy", DBHelper.OTHER_DIARY_TABLE_NAME).size());
    }

    @Test
    public void refusesEmptyOfflineAndNothingToTrade() throws Exception {
        register("amy", "pw");
        PostDiary post = start(PostDiary.class);
        click(post, "发送");
        assertEquals("无法发送空日记", toast());

        // After receiveAll, addRandomDiary.php is expected to find no candidate; the app then
        // shows the text it uses for a failing server and stores nothing.
        receiveAll("amy");
        type(post, R.id.message, "没有人可以交换");
        click(post, "发送");
        assertEquals("网络状况不佳，请稍后", toast());
        assertNull(next(post));
        assertEquals(0, db.getData("amy", DBHelper.MY_DIARY_TABLE_NAME).size());

        goOffline();
        click(post, "发送");
        assertEquals("请检查网络连接", toast());
    }
}
