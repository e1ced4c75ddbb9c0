/*
 * Stands in for the wallpaper system for both test classes: each static helper does one step the
 * system would, and the start test runs them in their needed order. chooseScene must come before
 * createEngine, because the engine reads the scene when created. attach, show and hide set private
 * Engine fields by reflection before calling the matching callbacks, so the engine sees the state
 * the system would have set. The default preferences, the main looper and the static
 * GifLiveWallPaper.handler are shared by every engine made here.
 */
package com.zalvetro.naturelivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Stand-in for Android's wallpaper system, and the start of this project under Robolectric:
 * mvn -q test -Dtest=WallpaperHost -Dscene="Snow" -Dwidth=720 -Dheight=1280
 * It stores the scene choice, finds the wallpaper as the picker does, attaches an engine to a
 * surface, lets it play for 2.1 s, then hides and destroys it, printing what a person would check.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    /** Stores the user's choice where SceneProvider reads it. */
    static void chooseScene(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // The key must match the one SceneProvider reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sceneName", name).commit();
    }

    /** Finds the wallpaper service as the picker does, creates it and asks it for an engine. */
    static GifLiveWallPaper.WallpaperEngine createEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // get(0) throws IndexOutOfBoundsException when no service in the manifest answers the
        // wallpaper intent.
        ResolveInfo resolved = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // Refuses a service that any app could bind, as the system does for wallpapers.
        if (!Manifest.permission.BIND_WALLPAPER.equals(resolved.serviceInfo.permission)) {
            throw new SecurityException("Selected service does not require " + Manifest.permission.BIND_WALLPAPER);
        }
        // WallpaperInfo parses the service's wallpaper meta-data and throws if it is missing or
        // malformed, which is one reason this method throws Exception.
        WallpaperInfo info = new WallpaperInfo(context, resolved);
        // asSubclass throws ClassCastException if the named class is not a Service.
        Class<? extends Service> type = Class.forName(info.getServiceName()).asSubclass(Service.class);
        // create() runs onCreate first, so the service is set up before it is asked for an engine.
        WallpaperService service = (WallpaperService) Robolectric.buildService(type).create().get();
        return (GifLiveWallPaper.WallpaperEngine) service.onCreateEngine();
    }

    /** Does what the system does when it attaches an engine to a window of the given size. */
    static void attach(WallpaperService.Engine engine, int width, int height) {
        // This private framework field is set by reflection, so a framework version that renames
        // it breaks every test that attaches an engine.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        show(engine, width, height);
    }

    static void show(WallpaperService.Engine engine, int width, int height) {
        // Set first because Engine.isVisible() returns this field, and the engine may check it
        // inside onVisibilityChanged.
        ReflectionHelpers.setField(engine, "mReportedVisible", true);
        // The size is reported before visibility, so the engine knows the surface size before it
        // starts drawing; format 0 is passed unchecked.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
        engine.onVisibilityChanged(true);
    }

    static void hide(WallpaperService.Engine engine) {
        // Cleared before the callback so isVisible() already answers false while the engine
        // reacts.
        ReflectionHelpers.setField(engine, "mReportedVisible", false);
        engine.onVisibilityChanged(false);
    }

    /** What the surface's canvas has recorded, one line a frame drawn. */
    static String recorded(WallpaperService.Engine engine) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Locking and posting at once only obtains the canvas the shadow records into; no draw
        // call is added.
        Canvas canvas = holder.lockCanvas();
        holder.unlockCanvasAndPost(canvas);
        return shadowOf(canvas).getDescription();
    }

    static boolean queued(GifLiveWallPaper.WallpaperEngine engine) {
        // The handler is static and shared, so the check asks for this engine's own runnable, not
        // for any queued task.
        return GifLiveWallPaper.handler.hasCallbacks(engine.frameRunnable);
    }

    @Test
    public void start() throws Exception {
        String scene = System.getProperty("scene");
        // Without -Dscene the earlier stored choice, or the default, is used.
        if (scene != null) {
            chooseScene(scene);
        }
        GifLiveWallPaper.WallpaperEngine engine = createEngine();
        // Integer.getInteger falls back to 720 by 1280 when the properties are absent or not
        // integers.
        attach(engine, Integer.getInteger("width", 720), Integer.getInteger("height", 1280));
        // Runs every looper task due within 2.1 s, so frames posted 40 ms apart play as on a
        // device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // One more offsets change forces a final draw, so frameTime and the last recorded line
        // match.
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, 0, 0);
        // Splitting an empty record still gives one empty element, so the last-frame index below
        // cannot be out of range.
        String[] frames = recorded(engine).split("\n");
        System.out.println("scene: " + engine.sceneName);
        System.out.println("gif: " + engine.movie.width() + "x" + engine.movie.height() + ", " + engine.duration + " ms");
        System.out.println("scale: " + engine.scaleX + " x " + engine.scaleY);
        System.out.println("frames drawn: " + frames.length + ", last at frame time " + engine.frameTime + " ms");
        System.out.println("last frame recorded: " + frames[frames.length - 1]);
        hide(engine);
        System.out.println("frame queued after hiding: " + queued(engine));
        engine.onDestroy();
        System.out.println("frame queued after destroying: " + queued(engine));
    }
}
