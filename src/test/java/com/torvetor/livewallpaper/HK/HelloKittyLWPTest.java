package com.torvetor.livewallpaper.HK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One test a job, through the service, its engine and the settings activity. */
@RunWith(RobolectricTestRunner.class)
public class HelloKittyLWPTest {
    /** The sprites in drawing order; each frame draws these seven lines. */
    static final String[] SPRITES = {"hkbackground960x800", "hksun", "hkcloud", "hkplane",
            "hkcloud", "hk", "hkcloud"};
    static final int SUN = 1, CLOUD3 = 2, PLANE = 3, CLOUD2 = 4, FIGURE = 5, CLOUD1 = 6;
    private static final Pattern AT = Pattern.compile(" at \\((-?[\\d.]+),(-?[\\d.]+)\\)");

    WallpaperService.Engine engine;
    Canvas canvas;

    @Before
    public void setUp() {
        engine = WallpaperPreview.start();
        canvas = WallpaperPreview.canvasOf(engine);
    }

    void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String[] drawn() {
        return shadowOf(canvas).getDescription().split("\n");
    }

    int frames() {
        return drawn().length / 7;
    }

    /** What the last frame drew for the sprite at that index of SPRITES. */
    String sprite(int index) {
        String[] drawn = drawn();
        return drawn[drawn.length - 7 + index];
    }

    /** Where the last frame drew that sprite. */
    float[] at(int index) {
        Matcher m = AT.matcher(sprite(index));
        return m.find() ? new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))}
                : new float[] {0, 0};
    }

    void touch(long time, int action, float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void framesAdvanceEverySpriteAsUpdateSays() {
        float[][] before = new float[7][];
        for (int i = 1; i < 7; i++) before[i] = at(i);
        int start = frames();
        run(1000);
        int n = frames() - start;
        assertEquals(30, n, 1); // one frame about every 33 ms

        float[] xSteps = {0, -960 / 3000f, 960 / 2250f, 960 / 450f, -960 / 750f, 5, 960 / 300f};
        for (int i = 0; i < 7; i++) {
            assertTrue(sprite(i), sprite(i).contains("drawable/" + SPRITES[i] + (i > 0 ? " " : "")));
            if (i > 0) assertEquals(SPRITES[i], before[i][0] + n * xSteps[i], at(i)[0], 1.01);
        }
        assertEquals(before[FIGURE][1] + n * 5, at(FIGURE)[1], 0.01);
    }

    @Test
    public void scrollingShiftsEverySpriteByXPixels() {
        run(33);
        float[] a = new float[7], b = new float[7];
        for (int i = 1; i < 7; i++) a[i] = at(i)[0];
        run(33);
        for (int i = 1; i < 7; i++) b[i] = at(i)[0];

        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -200, 0);
        assertTrue(sprite(0), sprite(0).endsWith(" at (-200,0)"));
        for (int i = 1; i < 7; i++) {
            // Robolectric's recording canvas keeps a translation until the next one is set, so the
            // sun, drawn without one of its own, is recorded shifted by the background's as well.
            float shift = i == SUN ? -400 : -200;
            assertEquals(SPRITES[i], 2 * b[i] - a[i] + shift, at(i)[0], 2);
        }
    }

    @Test
    public void aGrabbedFigureFollowsTheFingerAndFliesOnWhenThrown() {
        float[] figure = at(FIGURE);
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, figure[0] + 40, figure[1] + 40);
        for (int i = 1; i <= 3; i++) {
            touch(t + 30 * i, MotionEvent.ACTION_MOVE, figure[0] + 40 + 30 * i, figure[1] + 40 + 20 * i);
        }
        run(33);
        assertEquals(figure[0] + 90, at(FIGURE)[0], 0.01);
        assertEquals(figure[1] + 60, at(FIGURE)[1], 0.01);

        touch(t + 90, MotionEvent.ACTION_UP, figure[0] + 130, figure[1] + 100);
        run(33);
        float[] first = at(FIGURE);
        run(33);
        assertEquals(30, at(FIGURE)[0] - first[0], 1.01);
        assertEquals(20, at(FIGURE)[1] - first[1], 1.01);
    }

    @Test
    public void aChoiceInTheSettingsIsDrawnByTheNextFrame() {
        HKSettings settings = Robolectric.setupActivity(HKSettings.class);
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());

        ((ListPreference) settings.findPreference("hk_airplane")).setValue("jet");
        run(33);
        assertTrue(sprite(PLANE), sprite(PLANE).contains("drawable/jet "));

        ((ListPreference) settings.findPreference("quality")).setValue("2");
        run(33);
        for (int i : new int[] {0, PLANE, FIGURE}) {
            assertTrue(sprite(i), sprite(i).contains(" with options inSampleSize=2 "));
            assertTrue(sprite(i), sprite(i).endsWith(" scaled by (2.0,2.0)"));
        }
    }

    @Test
    public void aHiddenWallpaperDrawsNothingUntilShownAgain() {
        engine.onVisibilityChanged(false);
        int hidden = frames();
        run(1000);
        assertEquals(hidden, frames());

        engine.onVisibilityChanged(true);
        run(1000);
        assertEquals(hidden + 31, frames());

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        int destroyed = frames();
        run(1000);
        assertEquals(destroyed, frames());
    }
}
