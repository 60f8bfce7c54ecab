/*
 * Launches the app's launcher activity and lets app time run for a number of seconds. It then
 * prints every visible text of the window and saves a screenshot through AppHost's helpers.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.Activity;
import java.io.File;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app as a person would see it: launches the manifest's MAIN/LAUNCHER activity, lets
 * -Dstart.seconds (3) of app time pass, prints the visible text and saves target/start.png.
 *
 * <p>Not part of `mvn test` (the class name matches none of Surefire's default includes):
 * {@code mvn -q test -Dtest=StartApp [-Dstart.seconds=10]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        // Long.getLong returns 3 when the property is missing or not a number.
        long seconds = Long.getLong("start.seconds", 3);
        Activity activity = host.launch(host.launcherIntent()).get();
        host.runFor(Duration.ofSeconds(seconds));
        System.out.println("== " + activity.getClass().getName() + " after " + seconds + " s ==");
        for (String text : AppHost.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        // The start.png property overrides the output path; the absolute path of the file the
        // helper returns is printed.
        File png = AppHost.screenshot(activity, new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
