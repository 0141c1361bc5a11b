/*
 * Builds each screen the launcher intent leads to and lets it settle, moving on while that screen
 * finishes after starting another. The last screen reached is then drawn into a bitmap the size of
 * its window.
 */
package com.example.jiaqichen.timetravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The README's start command: opens the app's launcher screen, with the server replacement running,
// follows the screens it opens, prints the one that shows and saves it as target/<screen>.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends DiaryAppTest {

    @Test
    public void start() throws Exception {
        Intent intent = App.context.getPackageManager().getLaunchIntentForPackage(App.context.getPackageName());
        Activity screen;
        do {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            intent = shadowOf(screen).getNextStartedActivity();
        } while (screen.isFinishing() && intent != null);
        String name = screen.getClass().getSimpleName();
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target folder does not exist yet; for PNG the quality
        // argument is ignored, since the format is lossless.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app shows " + name + " (target/" + name + ".png)");
    }
}
