/*
 * Robolectric tests of the logged-in home screen and of the update and install checks, run against
 * the diary server that DiaryAppTest provides. One test walks the home pager and its controls. One
 * replaces that server through serverOffersNewerVersion, so that a higher version code brings an
 * update dialog and a download. One starts screens with nobody logged in, and one counts installer
 * intents from download-complete broadcasts. next is compared with the simple class name of the
 * screen expected to open, or with null where none should open.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import diaryserver.DiaryServer;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends DiaryAppTest {

    @Test
    public void homeShowsPagerAndOpensEachScreen() throws Exception {
        register("amy", "pw");
        MainActivity main = start(MainActivity.class);
        settle();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.main_screen);
        assertTrue(home instanceof HomeWallFragment);
        ViewPager pager = (ViewPager) home.getView().findViewById(R.id.pager);
        assertTrue(pager.getAdapter() instanceof HomePagerAdapter);
        // After moving to the third page, all three pages are expected in the child fragment
        // manager, in adapter order; the trailing space in the expected string matches the way the
        // names are joined below.
        pager.setCurrentItem(2);
        settle();
        String pages = "";
        for (Fragment page : home.getChildFragmentManager().getFragments()) {
            pages += page.getClass().getSimpleName() + " ";
        }
        assertEquals("IntroPageFragment MyDiaryListFragment OtherDiaryListFragment ", pages);

        // Each pair is a label to click on the main screen and the simple name of the activity
        // that click is expected to open.
        String[][] controls = {{"写日记", "PostDiary"}, {"设置", "Setting"}, {"关于", "About"}, {"反馈", "PostFeedback"}};
        for (String[] control : controls) {
            click(main, control[0]);
            assertEquals(control[1], next(main));
        }
        assertFalse(start(About.class).isFinishing());
    }

    @Test
    public void updateCheckAsksOnlyForNewerVersionAndDownloads() throws Exception {
        register("amy", "pw");
        start(MainActivity.class);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only the server changes between the two starts of MainActivity, so the dialog that now
        // appears comes from version code 107.
        serverOffersNewerVersion();
        start(MainActivity.class);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("「花」有新版本了，更新下吧！", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        DownloadManager downloads = (DownloadManager) App.context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is found through MainActivity.downloadReference, so the id the activity
        // keeps must be the one DownloadManager returned when the download was queued.
        assertEquals("https://app-server.example/flower/flower_latest.apk",
                shadowOf(shadowOf(downloads).getRequest(MainActivity.downloadReference)).getUri().toString());
    }

    /**
     * Port 0 lets the system pick a free port. https.proxyPort is pointed at the new proxy so that
     * the app's https calls reach this server, and later uses of server in the same test see the
     * new instance.
     */
    void serverOffersNewerVersion() throws Exception {
        server.stop();
        server = new DiaryServer(0, 107, Files.createTempDirectory("uploads"));
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    @Test
    public void screensWithoutLoginGoToLandingAndAskNothing() throws Exception {
        serverOffersNewerVersion();
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, ChangePassword.class, About.class, PostDiary.class)) {
            assertEquals("Landing", next(start(screen)));
        }
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadedApkOpensInstallerOnlyWhenSignedLikeTheApp() throws Exception {
        PackageManager pm = App.context.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(App.context.getPackageName()).signatures = new Signature[]{new Signature("0a1b")};
        String apk = Environment.getExternalStorageDirectory() + "/flower.apk";
        // The mismatching signature is broadcast first: had it opened the installer too, a second
        // intent would be queued and the final assertNull would fail.
        String[] signatures = {"ffff", "0a1b"};
        for (String signature : signatures) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = App.context.getPackageName();
            archive.signatures = new Signature[]{new Signature(signature)};
            shadowOf(pm).setPackageArchiveInfo(apk, archive);
            App.context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            settle();
        }
        Intent installer = shadowOf((Application) App.context).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertNull(shadowOf((Application) App.context).getNextStartedActivity());
    }
}
