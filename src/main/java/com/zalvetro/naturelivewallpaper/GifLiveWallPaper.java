/*
 * Plays a decoded animated Movie as an Android live wallpaper. The engine's constructor asks
 * SceneProvider for a scene name, opens seventeen raw resources, decodes the one whose scene
 * phrase matches, records its duration, and then closes every stream. Drawing runs on a shared
 * static Handler. Visibility, surface and offset callbacks call drawFrame, which paints the frame
 * for the elapsed time scaled to the surface and, while visible, reposts itself. The constructor
 * must finish before any callback, since drawFrame relies on movie, duration and frameRunnable.
 */
package com.zalvetro.naturelivewallpaper;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import app.settings.scene.SceneProvider;

import java.io.IOException;
import java.io.InputStream;

public class GifLiveWallPaper extends WallpaperService {

    /**
     * Shared by every engine the service creates. The no-argument Handler constructor binds to the
     * Looper of the thread that first initializes this class, so frameRunnable runs there.
     * removeCallbacks on it removes only the given runnable, so one engine cannot cancel another's
     * frames.
     */
    public static final Handler handler = new Handler();

    @Override
    public Engine onCreateEngine() {
        Engine engine;
        // When the engine constructor throws IOException, the failure is logged, the service asks
        // to stop itself, and null is returned in place of an engine.
        try {
            engine = new WallpaperEngine();
        } catch (IOException e) {
            engine = null;
            Log.w("Nature Live Wallpaper", "Error creating WallPaperEngine", e);
            stopSelf();
        }
        return engine;
    }

    /**
     * Declared as an inner class so it can call the service's getResources and getBaseContext and
     * reach handler.
     */
    public class WallpaperEngine extends WallpaperService.Engine {
        public Movie movie;

        /**
         * Field initializers run before the constructor body, which replaces this value with
         * SceneProvider's name. The literal is therefore only seen during construction.
         */
        public String sceneName = "Waterfall";

        /**
         * Built during field initialization, after the Engine super constructor and before the
         * constructor body that calls getSceneName.
         */
        public SceneProvider sceneProvider = new SceneProvider(getBaseContext());

        /**
         * Each of these holds one opened raw resource. All are closed by the end of the
         * constructor, so none can be read afterwards.
         */
        public InputStream frameStream1;
        public InputStream frameStream2;
        public InputStream frameStream3;
        public InputStream frameStream4;
        public InputStream frameStream5;
        public InputStream frameStream6;
        public InputStream frameStream7;
        public InputStream frameStream8;
        public InputStream frameStream9;
        public InputStream frameStream10;
        public InputStream frameStream11;
        public InputStream frameStream12;
        public InputStream frameStream13;
        public InputStream frameStream14;
        public InputStream frameStream15;
        public InputStream frameStream16;
        public InputStream frameStream17;

        /**
         * Movie length in milliseconds, used as the modulus that makes playback loop.
         */
        public int duration;
        /**
         * Ratio of surface size to movie size on each axis, set in onSurfaceChanged. These stay
         * 0.0f until then, so a draw before the surface is sized shrinks the frame to nothing.
         */
        public float scaleX;
        public float scaleY;
        /**
         * Playback position in milliseconds. The value -1 means playback has not started, and the
         * next drawFrame restarts the clock.
         */
        public int frameTime;
        public Runnable frameRunnable;
        /**
         * Uptime at which playback position 0 was taken.
         */
        public long startTime;

        // Draws the current movie frame and schedules the next one while visible.
        public void drawFrame() {
            // On the first call after construction, the position is 0 and the clock starts now.
            if (this.frameTime == -1) {
                this.frameTime = 0;
                this.startTime = SystemClock.uptimeMillis();
            } else {
                // Elapsed uptime wrapped into the range 0 to duration-1. For example, with
                // duration 3000 and 7250 ms elapsed, the position is 1250. A duration of 0 would
                // make the remainder throw ArithmeticException.
                this.frameTime = (int) ((SystemClock.uptimeMillis() - this.startTime) % this.duration);
            }
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas can return null when the surface is not ready. In that case nothing
                // is drawn, but the next frame is still scheduled below.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // save and restore limit the scale to this frame's drawing.
                    canvas.save();
                    canvas.scale(this.scaleX, this.scaleY);
                    // setTime selects the frame for that position, and the movie is drawn at the
                    // origin. The canvas scale then stretches it to fill the surface. X and Y are
                    // scaled independently, so the aspect ratio is not kept.
                    this.movie.setTime(this.frameTime);
                    this.movie.draw(canvas, 0.0f, 0.0f);
                    canvas.restore();
                }
            } finally {
                // Unlocking in finally releases the surface even if drawing throws, and only when
                // the lock succeeded.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // drawFrame is called from several callbacks as well as from its own runnable.
            // Removing first keeps at most one pending frame for this engine.
            handler.removeCallbacks(this.frameRunnable);
            if (isVisible()) {
                // The 40 ms delay gives roughly 25 redraws per second, independent of the movie's
                // own frame timing. When hidden, the chain stops until onVisibilityChanged
                // restarts it.
                handler.postDelayed(this.frameRunnable, 40);
            }
        }

        /**
         * Throws IOException if the chosen stream is null, or if decoding or closing fails.
         */
        public WallpaperEngine() throws IOException {
            super();
            sceneName = sceneProvider.getSceneName();

            // Every scene's resource is opened here, although only one is decoded.
            frameStream1 = getResources().openRawResource(R.raw.nature_lwp_final_1);
            frameStream2 = getResources().openRawResource(R.raw.nature_lwp_final_2);
            frameStream3 = getResources().openRawResource(R.raw.nature_lwp_final_3);
            frameStream4 = getResources().openRawResource(R.raw.nature_lwp_final_4);
            frameStream5 = getResources().openRawResource(R.raw.nature_lwp_final_5);
            frameStream6 = getResources().openRawResource(R.raw.nature_lwp_final_6);
            frameStream7 = getResources().openRawResource(R.raw.nature_lwp_final_7);
            frameStream8 = getResources().openRawResource(R.raw.nature_lwp_final_8);
            frameStream9 = getResources().openRawResource(R.raw.nature_lwp_final_9);
            frameStream10 = getResources().openRawResource(R.raw.nature_lwp_final_10);
            frameStream11 = getResources().openRawResource(R.raw.nature_lwp_final_11);
            frameStream12 = getResources().openRawResource(R.raw.nature_lwp_final_12);
            frameStream13 = getResources().openRawResource(R.raw.nature_lwp_final_13);
            frameStream14 = getResources().openRawResource(R.raw.nature_lwp_final_14);
            frameStream15 = getResources().openRawResource(R.raw.nature_lwp_final_15);
            frameStream16 = getResources().openRawResource(R.raw.nature_lwp_final_16);
            frameStream17 = getResources().openRawResource(R.raw.nature_lwp_final_17);

            InputStream frameStream;
            // Branches are tested in order with contains, and the first match wins. A name
            // containing both "Forest" and "Snow" decodes frameStream11, because Forest is tested
            // first. Each branch null-checks its stream, decodes it, records the duration, and
            // closes the stream in finally so it is closed even if decoding throws.
            if (sceneName.contains("Colorful Hut")) {
                frameStream = frameStream1;
                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream1.close();
                }
            }
            else if (sceneName.contains("Rock In Water")) {
                frameStream = frameStream2;
                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream2.close();
                }
            }
            else if (sceneName.contains("Park")) {
                frameStream = frameStream3 ;
                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream3.close();
                }
            }
            else if (sceneName.contains("Jungle")) {
                frameStream = frameStream4;
                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream4.close();
                }
            }
            else if (sceneName.contains("Waves")) {
                frameStream = frameStream5;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream5.close();
                }
            }
            else if (sceneName.contains("Cherry Blossom")) {
                frameStream = frameStream6;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream6.close();
                }
            }
            else if (sceneName.contains("Plant Leaves")) {
                frameStream = frameStream7;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream7.close();
                }
            }
            else if (sceneName.contains("Fantasy")) {
                frameStream = frameStream8;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream8.close();
                }
            }
            else if (sceneName.contains("Lamp Post")) {
                frameStream = frameStream9;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream9.close();
                }
            }
            else if (sceneName.contains("Yellow Flowers")) {
                frameStream = frameStream10;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream10.close();
                }
            }
            else if (sceneName.contains("Forest")) {
                frameStream = frameStream11;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream11.close();
                }
            }
            else if (sceneName.contains("Aurora Lights")) {
                frameStream = frameStream12;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream12.close();
                }
            }
            else if (sceneName.contains("Sunset Ocean")) {
                frameStream = frameStream13;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream13.close();
                }
            }
            else if (sceneName.contains("Red Tree")) {
                frameStream = frameStream14;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream14.close();
                }
            }
            else if (sceneName.contains("Birds on Pond")) {
                frameStream = frameStream15;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream15.close();
                }
            }
            else if (sceneName.contains("Snow")) {
                frameStream = frameStream16;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream16.close();
                }
            }
            else if (sceneName.contains("Bridge Waterfall")) {
                frameStream = frameStream17;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream17.close();
                }
            }
            else {
                // Names that match none of the phrases, including the initial "Waterfall" value,
                // fall back to the first resource.
                frameStream = frameStream1;

                if (frameStream == null) {
                    throw new IOException("Unable to open R.raw.hand");
                }
                try {
                    this.movie = Movie.decodeStream(frameStream);
                    this.duration = this.movie.duration();
                } finally {
                    frameStream1.close();
                }
            }
            // The streams that were not chosen are closed too. Closing the chosen one again does
            // nothing.
            for (InputStream stream : new InputStream[] {frameStream1, frameStream2, frameStream3,
                    frameStream4, frameStream5, frameStream6, frameStream7, frameStream8, frameStream9,
                    frameStream10, frameStream11, frameStream12, frameStream13, frameStream14,
                    frameStream15, frameStream16, frameStream17}) {
                // An IOException from any close propagates out of the constructor to
                // onCreateEngine.
                stream.close();
            }
            // Set last so that the first drawFrame starts the playback clock.
            this.frameTime = -1;
            // A single Runnable instance is kept because removeCallbacks finds a posted runnable
            // by identity.
            this.frameRunnable = new Runnable() {
                @Override
                public void run() {
                    WallpaperEngine.this.drawFrame();
                }
            };
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancels the pending frame so the handler stops drawing after the engine is
            // destroyed.
            handler.removeCallbacks(this.frameRunnable);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Becoming visible draws at once and restarts the chain, while hiding cancels the
            // pending frame. startTime is not reset, so playback resumes at the position given by
            // total elapsed uptime, not where it paused.
            if (visible) {
                drawFrame();
            } else {
                handler.removeCallbacks(this.frameRunnable);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // For example, a 1080 px wide surface with a 540 px wide movie gives scaleX 2.0. The
            // movie must already be decoded, which the constructor ensures before any callback.
            this.scaleX = (float) width / movie.width();
            this.scaleY = (float) height / movie.height();
            drawFrame();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Redraws on home-screen scrolling. The offsets themselves are not used, so the
            // picture does not pan.
            drawFrame();
        }
    }
}
