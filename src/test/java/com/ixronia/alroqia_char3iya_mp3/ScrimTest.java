/*
 * Checks that two screen roots paint the scrim only over window insets. Each view is drawn to a
 * bitmap, given insets through fitSystemWindows, and drawn again. The second drawing is then
 * compared with the first one composited under the scrim colour. Pixels inside the inset strips
 * must match that composite, and the centre pixel must match the first drawing.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Issue 7: the screens' scrim roots draw the scrim colour over the window insets, and only there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimTest {
    @Rule public final AppHost host = new AppHost();

    @Test
    public void screensDrawTheScrimOverTheInsets() throws Exception {
        Activity activity = host.launch(host.launcherIntent()).get();
        // The launcher's content view is assumed to have the scrim frame as its first child, so
        // this cast fails if that layout's root changes.
        ScrimInsetsFrameLayout list =
                (ScrimInsetsFrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Rect insets = new Rect(20, 50, 30, 40); // assertScrim looks inside these strips
        // The first drawing is taken before any insets exist, so it holds no scrim and serves as
        // the baseline.
        Bitmap before = draw(list);
        list.fitSystemWindows(insets);
        assertScrim(before, draw(list));

        ScrimInsetsLinearLayout episode = (ScrimInsetsLinearLayout)
                activity.getLayoutInflater().inflate(R.layout.audio_episode_main, null);
        // The inflated layout has no parent, so it is measured and laid out by hand; otherwise its
        // size stays zero and createBitmap in draw throws.
        episode.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        episode.layout(0, 0, 400, 600);
        before = draw(episode);
        episode.fitSystemWindows(insets);
        assertScrim(before, draw(episode));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A pixel in each inset strip is the one before with the scrim colour over it; one inside is as before. */
    private static void assertScrim(Bitmap before, Bitmap after) {
        int w = before.getWidth(), h = before.getHeight();
        Bitmap expected = before.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(expected).drawColor(RuntimeEnvironment.getApplication().getColor(R.color.scrim));
        // With insets left 20, top 50, right 30, bottom 40, each sample sits inside one strip: for
        // 400x600 the points are (200,25), (200,580), (10,300) and (385,300).
        for (int[] p : new int[][] {{w / 2, 25}, {w / 2, h - 20}, {10, h / 2}, {w - 15, h / 2}}) {
            assertEquals("at " + p[0] + "," + p[1], expected.getPixel(p[0], p[1]), after.getPixel(p[0], p[1]));
        }
        // The centre, (200,300) for 400x600, lies outside every strip, so the scrim must leave it
        // untouched.
        assertEquals(before.getPixel(w / 2, h / 2), after.getPixel(w / 2, h / 2));
    }
}
