/*
 * Drives the wallpaper under Robolectric by advancing the paused main looper's clock and reading
 * back the recording canvas. Each test gets a running engine from WallpaperPreview.start and the
 * single canvas that engine draws on. The helpers split that canvas's description into lines,
 * seven per frame, so the last seven lines are always the latest frame. They also parse a sprite's
 * translation from its line and read or write the engine's private float and Bitmap fields by
 * name. Touches are fed straight to onTouchEvent, and settings are written either through the
 * HKSettings activity or directly into the shared preferences file.
 */
package com.torvetor.livewallpaper.HK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * One test a job, through the service, its engine and the settings activity, then the rules that
 * the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HelloKittyLWPTest {
    /** The sprites in drawing order; each frame draws these seven lines. */
    static final String[] SPRITES = {"hkbackground960x800", "hksun", "hkcloud", "hkplane",
            "hkcloud", "hk", "hkcloud"};
    /**
     * Indices into SPRITES and into a frame's seven lines; the background is index 0 and has no
     * constant.
     */
    static final int SUN = 1, CLOUD3 = 2, PLANE = 3, CLOUD2 = 4, FIGURE = 5, CLOUD1 = 6;
    /**
     * Captures the x and y of a sprite's recorded translation, allowing a sign and a decimal
     * point.
     */
    private static final Pattern AT = Pattern.compile(" at \\((-?[\\d.]+),(-?[\\d.]+)\\)");

    WallpaperService.Engine engine;
    Canvas canvas;

    @Before
    public void setUp() {
        engine = WallpaperPreview.start();
        canvas = WallpaperPreview.canvasOf(engine);
    }

    /**
     * Runs every frame callback that falls due within that many milliseconds of looper time.
     */
    void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The canvas keeps every call since it was created, so this is the whole history, one line per
     * draw.
     */
    String[] drawn() {
        return shadowOf(canvas).getDescription().split("\n");
    }

    /**
     * Integer division, valid only while every frame draws exactly seven lines.
     */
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
        // A line with no " at (x,y)" part yields (0,0).
        return m.find() ? new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))}
                : new float[] {0, 0};
    }

    void touch(long time, int action, float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    float get(String field) {
        // The field name must match the engine's private field exactly; a wrong name fails at run
        // time.
        return ReflectionHelpers.<Float>getField(engine, field);
    }

    void set(String field, float value) {
        ReflectionHelpers.setField(engine, field, value);
    }

    /** Stores a setting as the settings screen does. */
    void choose(String key, String value) {
        // commit writes at once, so the change is in place before the next run.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(HelloKittyLWP.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    Bitmap bitmap(String field) {
        return ReflectionHelpers.getField(engine, field);
    }

    @Test
    public void framesAdvanceEverySpriteAsUpdateSays() {
        float[][] before = new float[7][];
        for (int i = 1; i < 7; i++) before[i] = at(i);
        int start = frames();
        run(1000);
        int n = frames() - start;
        // 1000 / 33 is about 30.3, hence 30 give or take one.
        assertEquals(30, n, 1); // one frame about every 33 ms

        // Expected x step per frame for each sprite. For example, the plane moves 960/450, about
        // 2.13 px, so 30 frames move it about 64 px. The background's 0 is never checked.
        float[] xSteps = {0, -960 / 3000f, 960 / 2250f, 960 / 450f, -960 / 750f, 5, 960 / 300f};
        for (int i = 0; i < 7; i++) {
            // The trailing space stops "hk" from matching "hkcloud" or "hkbackground…". The
            // background gets no space.
            assertTrue(sprite(i), sprite(i).contains("drawable/" + SPRITES[i] + (i > 0 ? " " : "")));
            if (i > 0) assertEquals(SPRITES[i], before[i][0] + n * xSteps[i], at(i)[0], 1.01);
        }
        assertEquals(before[FIGURE][1] + n * 5, at(FIGURE)[1], 0.01);
    }

    @Test
    public void scrollingShiftsEverySpriteByXPixels() {
        // Two frames a and b give each sprite's step b − a, so 2b − a predicts the next frame
        // before the scroll is added.
        run(33);
        float[] a = new float[7], b = new float[7];
        for (int i = 1; i < 7; i++) a[i] = at(i)[0];
        run(33);
        for (int i = 1; i < 7; i++) b[i] = at(i)[0];

        // Scrolls by xPixels −200, so the background is drawn at (−200,0) and every sprite is
        // moved by the same amount.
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
        // Presses 40 px inside the figure's top-left corner, then drags by 30,20 three times,
        // 90,60 in all.
        touch(t, MotionEvent.ACTION_DOWN, figure[0] + 40, figure[1] + 40);
        for (int i = 1; i <= 3; i++) {
            touch(t + 30 * i, MotionEvent.ACTION_MOVE, figure[0] + 40 + 30 * i, figure[1] + 40 + 20 * i);
        }
        run(33);
        // The figure keeps its offset from the finger, so it has moved exactly 90 and 60.
        assertEquals(figure[0] + 90, at(FIGURE)[0], 0.01);
        assertEquals(figure[1] + 60, at(FIGURE)[1], 0.01);

        // Releases where the last move ended; the figure then keeps the last finger step of about
        // 30 and 20 px per frame.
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
        // Five preferences are expected on the screen.
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());

        ((ListPreference) settings.findPreference("hk_airplane")).setValue("jet");
        // The engine reloads the plane picture by the next frame.
        run(33);
        assertTrue(sprite(PLANE), sprite(PLANE).contains("drawable/jet "));

        ((ListPreference) settings.findPreference("quality")).setValue("2");
        run(33);
        // Quality "2" decodes the background, plane and figure at half size and draws them scaled
        // up by 2.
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
        // Hidden, no frame is drawn at all.
        assertEquals(hidden, frames());

        engine.onVisibilityChanged(true);
        run(1000);
        // Frames at 0, 33, …, 990 ms make 31.
        assertEquals(hidden + 31, frames());

        // Destroying the surface also stops drawing, even though the engine is still visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        int destroyed = frames();
        run(1000);
        assertEquals(destroyed, frames());
    }

    @Test
    public void aThrowAcceleratesByTheFingerSpeedOverTheTimeSinceTheGrab() {
        run(3000); // so that the time since boot is not the drag's duration
        float x = get("HKx") + 40, y = get("HKy") + 40;
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            run(25);
            touch(t + 25 * i, MotionEvent.ACTION_MOVE, x - 50 * i, y);
        }
        touch(t + 100, MotionEvent.ACTION_UP, x - 200, y);
        assertEquals(-60, get("HKdx"), 1); // 2 px a ms, per 30 ms
        // Acceleration is dx spread over the drag time times 30: −60 / 3000 = −0.02 per frame.
        assertEquals(get("HKdx") / (100 * 30), get("HKddx"), 1e-6);

        float ddx = get("HKddx"), x0 = get("HKx");
        run(33);
        float x1 = get("HKx");
        run(33);
        // The second difference of x over two frames equals ddx, so dx grows by ddx each frame.
        assertEquals(ddx, (get("HKx") - x1) - (x1 - x0), 1e-3);
    }

    @Test
    public void everySpriteWrapsAFullScaledWidthOffTheEdgeItComesFrom() {
        // Each sprite starts just past the edge it is leaving and must reappear one full drawn
        // width beyond the opposite edge. The cloud factors 1.1, 0.8 and 0.5 are the clouds' drawn
        // widths relative to their bitmap.
        int cloud = bitmap("mHKcloud").getWidth();
        set("planex", 961);
        set("sunx", -bitmap("mHKsun").getWidth());
        set("cloud1x", 961);
        set("cloud2x", -cloud * 0.8f);
        set("cloud3x", 961);
        run(33);
        assertEquals(-bitmap("mHKplane").getWidth(), get("planex"), 0);
        assertEquals(960, get("sunx"), 0);
        assertEquals(-cloud * 1.1f, get("cloud1x"), 1e-3);
        assertEquals(960, get("cloud2x"), 0);
        assertEquals(-cloud * 0.5f, get("cloud3x"), 1e-3);
    }

    @Test
    public void theFigureBouncesOffEveryEdgeAndAThrowSlowsDown() {
        // The largest top-left position that keeps the figure inside the 960×800 screen.
        float right = 960 - bitmap("mHK").getWidth(), bottom = 800 - bitmap("mHK").getHeight();
        // x, y, dx, dy before a frame that crosses the left, right, top and bottom edge
        float[][] crossings = {{-3, 300, -5, 0}, {right + 3, 300, 5, 0},
                {300, -3, 0, -5}, {300, bottom + 3, 0, 5}};
        // Each case starts 3 px past one edge and still moving outwards. After one frame the
        // figure must be back inside, with velocity and acceleration reversed on that axis.
        for (float[] c : crossings) {
            set("HKx", c[0]);
            set("HKy", c[1]);
            set("HKdx", c[2]);
            set("HKdy", c[3]);
            set("HKddx", c[2] / 10);
            set("HKddy", c[3] / 10);
            run(33);
            float x = get("HKx"), y = get("HKy");
            assertTrue(x + "," + y, x >= 0 && x <= right && y >= 0 && y <= bottom);
            assertEquals(-Math.signum(c[2]), Math.signum(get("HKdx")), 0);
            assertEquals(-Math.signum(c[2]), Math.signum(get("HKddx")), 0);
            assertEquals(-Math.signum(c[3]), Math.signum(get("HKdy")), 0);
            assertEquals(-Math.signum(c[3]), Math.signum(get("HKddy")), 0);
        }

        set("HKx", 300);
        set("HKy", 300);
        set("HKdx", 10);
        set("HKdy", -10);
        set("HKddx", 0.5f);
        set("HKddy", -0.5f);
        // Moving freely, dx becomes 10 + 0.5 = 10.5, then ddx loses 0.001 of that: 0.5 − 0.0105 =
        // 0.4895; y mirrors with signs flipped.
        run(33);
        assertEquals(0.5f - 10.5f * 0.001f, get("HKddx"), 1e-6);
        assertEquals(-0.5f + 10.5f * 0.001f, get("HKddy"), 1e-6);
    }

    @Test
    public void aPictureNameWithNoDrawableKeepsTheCurrentPicture() {
        // No drawable has this name, so all three clouds keep hkcloud.
        choose("hk_cloud", "no_such_picture");
        run(33);
        for (int i : new int[] {CLOUD3, CLOUD2, CLOUD1}) {
            assertTrue(sprite(i), sprite(i).contains("drawable/hkcloud "));
        }
    }

    @Test
    public void onlyATouchOnTheDrawnFigureGrabsItAndACancelledGrabStillDrags() {
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -200, 0);
        float x = get("HKx"), y = get("HKy");
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x + 10, y + 10); // where it would be with no scroll
        touch(t, MotionEvent.ACTION_MOVE, x + 100, y + 100);
        // The press missed the drawn figure, so the move leaves it in place.
        assertEquals(x, get("HKx"), 0);

        touch(t, MotionEvent.ACTION_DOWN, x - 200 + 10, y + 10);
        // The cancel does not end the grab; the two later moves of 50,30 still drag the figure by
        // 100,60.
        touch(t, MotionEvent.ACTION_CANCEL, x - 200 + 10, y + 10);
        touch(t + 30, MotionEvent.ACTION_MOVE, x - 200 + 60, y + 40);
        touch(t + 60, MotionEvent.ACTION_MOVE, x - 200 + 110, y + 70);
        assertEquals(x + 100, get("HKx"), 0);
        assertEquals(y + 60, get("HKy"), 0);
        touch(t + 90, MotionEvent.ACTION_UP, x - 200 + 110, y + 70);

        // At quality 2 the figure is decoded at half size and drawn twice as large.
        choose("quality", "2");
        x = get("HKx");
        y = get("HKy");
        // At double drawn size, a press 100 px in still lands on the figure, so the 10 px move
        // drags it.
        touch(t + 120, MotionEvent.ACTION_DOWN, x - 200 + 100, y + 100);
        touch(t + 150, MotionEvent.ACTION_MOVE, x - 200 + 110, y + 110);
        assertEquals(x + 10, get("HKx"), 0);
    }
}
