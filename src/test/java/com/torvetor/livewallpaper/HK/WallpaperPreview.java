/*
 * Starts the wallpaper the way a host would and prints what its frames draw. start runs the host's
 * calls in order: it creates the service and engine, allows drawing, creates the engine and its
 * surface, and makes it visible. canvasOf then returns the one recording canvas that the tests
 * read. preview advances the looper one second at a time and prints the new frame count and the
 * seven lines of the last frame.
 */
package com.torvetor.livewallpaper.HK;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the wallpaper as a host would and prints what its frames draw. It does the host's part
 * and no more: creates the service, takes its engine, lets it draw, creates and shows it.
 * Run it with: mvn -q test -Dtest=WallpaperPreview
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {

    /** Does the host's part: creates the service and its engine, lets it draw and shows it. */
    static WallpaperService.Engine start() {
        HelloKittyLWP service = Robolectric.setupService(HelloKittyLWP.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // A real host allows drawing when it attaches the engine to a window.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        // Called in a host's order: create, then surface created, then visible.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** The one canvas that the engine's surface hands out; it records every frame drawn on it. */
    static Canvas canvasOf(WallpaperService.Engine engine) {
        // Locks and posts at once only to obtain the reference. The same canvas is handed out for
        // every frame, so its description later holds them all.
        Canvas canvas = engine.getSurfaceHolder().lockCanvas();
        engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
        return canvas;
    }

    @Test
    public void preview() {
        Canvas canvas = canvasOf(start());
        int printed = 0;
        for (int second = 1; second <= 3; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String[] drawn = shadowOf(canvas).getDescription().split("\n");
            // Lines beyond those already counted, divided by the seven lines per frame, give this
            // second's frames.
            System.out.println("after " + second + " s, " + (drawn.length - printed) / 7
                    + " frames; the last one drew:");
            for (int i = drawn.length - 7; i < drawn.length; i++) {
                System.out.println("  " + drawn[i]);
            }
            printed = drawn.length;
        }
    }
}
