/*
 * Covers the two diary lists in the home pager: the user's own diaries and the received ones.
 * showPage starts a fresh MainActivity, so each call reads the current database; it moves the
 * pager and returns that page's view. rows flattens the adapter into one string to compare, and
 * longPressFirstRow opens the first row's menu and picks an item. The tests mix rows written
 * straight through DBHelper with diaries created by server calls. They check order, day numbers,
 * the empty-state views, menu actions on both lists, and a diary that arrives by push.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DiaryListTest extends DiaryAppTest {

    // shows the home page of the list and returns the list's view
    static View showPage(int page) throws Exception {
        MainActivity main = start(MainActivity.class);
        // Lets the activity's tasks finish so the home fragment and its pager are in place.
        settle();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.main_screen);
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(page);
        settle();
        // The child fragments are taken by index, which relies on their being listed in page
        // order.
        return home.getChildFragmentManager().getFragments().get(page).getView();
    }

    static String rows(View page) {
        ListView list = (ListView) page.findViewById(R.id.list);
        String rows = "";
        // A list with no adapter gives an empty string.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(i);
            rows += row.get("day") + " " + row.get("date") + " " + row.get("content") + "; ";
        }
        return rows;
    }

    // long press on the first row, then the menu item with this title
    static void longPressFirstRow(View page, String item) throws Exception {
        ListView list = (ListView) page.findViewById(R.id.list);
        list.showContextMenuForChild(list.getChildAt(0));
        // The menu is read back as the latest alert dialog, and each item whose title matches is
        // clicked.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Menu actions may call the server, so their tasks finish before the rows are read again.
        settle();
    }

    @Test
    public void myDiariesNewestFirstNumberedByDayCopiedAndRemoved() throws Exception {
        register("amy", "pw");
        View page = showPage(1);
        // With no diaries, the guide view is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.guide).getVisibility());
        db.insertMyDiary("amy", "second", "2026/03/01 21:00:00");
        db.insertMyDiary("amy", "fourth day", "2026/03/04 08:00:00");
        db.insertMyDiary("amy", "first", "2026/03/01 09:00:00");
        db.insertMyDiary("amy", "after a month", "2026/04/03 08:00:00");
        // Only this diary exists on the server, so deleting it later should leave the user's
        // server list empty.
        call("postDiary.php", "ownerName", "amy", "content", "after a month", "creationTime", "2026/04/03 08:00:00");
        page = showPage(1);
        // Rows go newest first. Each day number counts from the earliest entry as day 1, so two
        // entries on that day are both day 1, an entry three days later is day 4 and one 33 days
        // later is day 34.
        assertEquals("第34天 2026/04/03 after a month; 第4天 2026/03/04 fourth day; "
                + "第1天 2026/03/01 second; 第1天 2026/03/01 first; ", rows(page));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.guide).getVisibility());

        longPressFirstRow(page, "复制");
        ClipboardManager clipboard = (ClipboardManager) App.context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("after a month", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", toast());
        // The first row is the newest, so this deletes the one diary that was also on the server.
        longPressFirstRow(page, "删除");
        assertEquals("第4天 2026/03/04 fourth day; 第1天 2026/03/01 second; 第1天 2026/03/01 first; ", rows(page));
        assertEquals(0, call("myDiary.php", "ownerName", "amy").getJSONArray("posts").length());
    }

    @Test
    public void receivedDiariesRemovedAndReported() throws Exception {
        register("amy", "pw");
        call("postDiary.php", "ownerName", "bob", "content", "bob's day", "creationTime", "2026/03/02 10:00:00");
        call("postDiary.php", "ownerName", "cat", "content", "cat's day", "creationTime", "2026/03/03 10:00:00");
        // The user trades until the server has none left, so both diaries are on the user's
        // received list on the server before the local rows are added by hand.
        receiveAll("amy");
        db.insertOtherDiary("amy", "bob's day", "2026/03/02 10:00:00");
        db.insertOtherDiary("amy", "cat's day", "2026/03/03 10:00:00");
        View page = showPage(2);
        // Numbering starts at the earliest received diary, which is one day before the other.
        assertEquals("第2天 2026/03/03 cat's day; 第1天 2026/03/02 bob's day; ", rows(page));
        // The arrow is hidden while the list has rows and is shown once it is empty.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.arrow).getVisibility());

        longPressFirstRow(page, "删除并举报");
        assertEquals("第1天 2026/03/02 bob's day; ", rows(page));
        // The report is recorded as user and content for the removed row, which is the newest.
        assertEquals("[amy: cat's day]", server.reports.toString());
        longPressFirstRow(page, "删除");
        assertEquals(0, db.getData("amy", DBHelper.OTHER_DIARY_TABLE_NAME).size());
        assertEquals(View.VISIBLE, page.findViewById(R.id.arrow).getVisibility());
        String left = call("otherDiary.php", "userName", "amy").toString();
        // Deleting received diaries, with or without a report, also removes them from the user's
        // received list on the server.
        assertFalse(left.contains("bob's day") || left.contains("cat's day"));
    }

    @Test
    public void pushedDiaryIsStoredAndNotifiedBeforeTheListWasShown() throws Exception {
        register("amy", "pw");
        Field listDb = OtherDiaryListFragment.class.getDeclaredField("mydb");
        listDb.setAccessible(true);
        listDb.set(null, null); // as in a process that has not shown the received list
        OtherDiaryListFragment.rootView = null;
        // The content is fetched so the stored diary can be checked without knowing the text of
        // diary 1.
        String content = call("getSpecificDiary.php", "diaryID", "1").getJSONArray("posts").getJSONObject(0).getString("content");
        JSONObject push = new JSONObject().put("diaryID", "1").put("creationTime", "2026/03/05 10:00:00").put("viewerName", "amy");
        // The broadcast carries the JSON under JPushInterface.EXTRA_EXTRA: the diary ID, the
        // creation time and the receiving user.
        App.context.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra(JPushInterface.EXTRA_EXTRA, push.toString()));
        settle();
        assertTrue(db.checkDataExistsInOtherDiary("amy", content));
        Notification shown = shadowOf((NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("花", shown.extras.getString(Notification.EXTRA_TITLE));
        // The line is read from EXTRA_TEXT_LINES, where inbox-style notifications keep their
        // lines.
        assertEquals("收到一篇新日记", shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        // The row takes its date from the pushed creation time, and it is numbered day 1.
        assertTrue(rows(showPage(2)).startsWith("第1天 2026/03/05 " + content));
    }
}
