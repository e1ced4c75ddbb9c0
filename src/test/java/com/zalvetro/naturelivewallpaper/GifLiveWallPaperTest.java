/*
 * Tests the wallpaper from outside through WallpaperHost. They check that the manifest shows it to
 * the picker, that a new engine loads the GIF named by the stored scene, and that its frame loop
 * schedules, draws and stops as visibility changes. Each test drives the engine through the
 * callbacks the system would call, then reads its public fields, the main looper's queue and the
 * surface canvas's record. Scenes are compared by one pixel of a first frame, read once with
 * ImageIO and once through Movie, so the two decoders must agree on that pixel.
 */
package com.zalvetro.naturelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GifLiveWallPaperTest {

    @Test
    public void pickerFindsTheServiceThroughTheManifest() {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // WallpaperHost.createEngine takes the first match, so a second service answering this
        // intent would make its choice depend on order.
        assertEquals(1, found.size());
        assertEquals(GifLiveWallPaper.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        // The meta-data must point at the wallpaper XML, which WallpaperInfo parses when the
        // engine is created.
        assertEquals(R.xml.wallpaper, found.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void engineHoldsTheStoredSceneAndItsMovie() throws Exception {
        WallpaperHost.chooseScene("Cherry Blossom");
        GifLiveWallPaper.WallpaperEngine engine = WallpaperHost.createEngine();
        assertEquals("Cherry Blossom", engine.sceneName);
        // Under ShadowMovie the duration is the sum of the frame delays, so a GIF with no delays
        // would give 0 and fail here.
        assertTrue(engine.duration > 0);
        assertEquals(engine.movie.duration(), engine.duration);
        // Every public InputStream field must throw IllegalStateException from available(); the
        // field name is the failure message, so a failure names the stream.
        for (Field field : GifLiveWallPaper.WallpaperEngine.class.getFields()) {
            if (field.getType() == InputStream.class) {
                assertThrows(field.getName(), IllegalStateException.class, ((InputStream) field.get(engine))::available);
            }
        }
    }

    @Test
    public void storedNamePicksTheFirstMatchingGif() throws Exception {
        // Robolectric gives each test a fresh application, so no scene is stored yet and the
        // default must give nature_lwp_final_1.
        assertEquals(colour(R.raw.nature_lwp_final_1), colour(WallpaperHost.createEngine().movie));
        // Names and resources pair by index; "Lost Valley" expects the same GIF as the default, so
        // that one pixel cannot tell the default and that name apart.
        String[] names = {"Snow", "Lost Valley", "Snow Forest"};
        int[] gifs = {R.raw.nature_lwp_final_16, R.raw.nature_lwp_final_1, R.raw.nature_lwp_final_11};
        for (int i = 0; i < names.length; i++) {
            WallpaperHost.chooseScene(names[i]);
            assertEquals(names[i], colour(gifs[i]), colour(WallpaperHost.createEngine().movie));
        }
    }

    @Test
    public void visibleEngineDrawsScaledFramesEvery40Ms() throws Exception {
        GifLiveWallPaper.WallpaperEngine engine = WallpaperHost.createEngine();
        // A surface twice as wide and three times as tall as the GIF should give the scale
        // (2.0,3.0) in the last recorded draw.
        WallpaperHost.attach(engine, 2 * engine.movie.width(), 3 * engine.movie.height());
        assertTrue(WallpaperHost.recorded(engine).endsWith("scaled by (2.0,3.0)"));
        // The next frame must be posted on the main looper exactly 40 ms after the current uptime.
        assertEquals(SystemClock.uptimeMillis() + 40, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // Offsets changing makes the engine redraw at the advanced clock, so frameTime reflects
        // the 1500 ms just passed.
        engine.onOffsetsChanged(0f, 0f, 0f, 0f, 0, 0);
        assertEquals(500, engine.frameTime);

        GifLiveWallPaper.WallpaperEngine unready = WallpaperHost.createEngine();
        // This engine never had mDrawingAllowed set, yet showing it must still queue a frame.
        WallpaperHost.show(unready, 72, 128);
        assertTrue(WallpaperHost.queued(unready));
        // The flag is set only now so recorded can read the canvas; the empty record proves
        // nothing was drawn while drawing was not allowed.
        ReflectionHelpers.setField(unready, "mDrawingAllowed", true);
        assertEquals("", WallpaperHost.recorded(unready));
    }

    @Test
    public void hiddenOrDestroyedEngineQueuesNoFrame() throws Exception {
        GifLiveWallPaper.WallpaperEngine engine = WallpaperHost.createEngine();
        WallpaperHost.attach(engine, 72, 128);
        WallpaperHost.hide(engine);
        assertFalse(WallpaperHost.queued(engine));
        // While hidden, an offsets change must not post a frame again.
        engine.onOffsetsChanged(0f, 0f, 0f, 0f, 0, 0);
        assertFalse(WallpaperHost.queued(engine));
        WallpaperHost.show(engine, 72, 128);
        assertTrue(WallpaperHost.queued(engine));
        // Destroying a visible engine with a frame queued must remove that frame.
        engine.onDestroy();
        assertFalse(WallpaperHost.queued(engine));
    }

    private static int colour(int gif) throws Exception {
        // Reads pixel (18,32) of the GIF's first image, so every GIF compared must be at least 19
        // by 33 pixels.
        return ImageIO.read(RuntimeEnvironment.getApplication().getResources().openRawResource(gif)).getRGB(18, 32);
    }

    private static int colour(Movie movie) {
        Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        // Time 0 selects the first frame, matching the image ImageIO reads at index 0.
        movie.setTime(0);
        movie.draw(new Canvas(bitmap), 0f, 0f);
        return bitmap.getPixel(18, 32);
    }
}
