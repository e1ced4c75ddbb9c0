/*
 * Keeps each decoded frame as its own bitmap with cumulative end times in milliseconds, and
 * setTime picks the first frame not yet ended, holding the last past the end.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;

/**
 * Stand-in for the host: Robolectric has no android.graphics.Movie, so this shadow decodes a GIF's
 * frames and delays with javax.imageio and draws the frame that shows at the time set.
 */
@Implements(Movie.class)
public class ShadowMovie {
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> ends = new ArrayList<>();
    private int width;
    private int height;
    private int current;

    @Implementation
    protected static Movie decodeStream(InputStream stream) {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(ImageIO.createImageInputStream(stream));
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            int end = 0;
            for (int i = 0, count = reader.getNumImages(true); i < count; i++) {
                BufferedImage image = reader.read(i);
                shadow.width = image.getWidth();
                shadow.height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, shadow.width, shadow.height, null, 0, shadow.width);
                shadow.frames.add(Bitmap.createBitmap(pixels, shadow.width, shadow.height, Bitmap.Config.ARGB_8888));
                end += 10 * delay(reader.getImageMetadata(i));
                shadow.ends.add(end);
            }
            return movie;
        } catch (IOException e) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    // The delay of a frame, in 1/100 s, from its graphic control extension.
    private static int delay(IIOMetadata metadata) {
        Element root = (Element) metadata.getAsTree("javax_imageio_gif_image_1.0");
        Element control = (Element) root.getElementsByTagName("GraphicControlExtension").item(0);
        return control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime"));
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return ends.isEmpty() ? 0 : ends.get(ends.size() - 1);
    }

    @Implementation
    protected boolean setTime(int time) {
        int frame = 0;
        while (frame < ends.size() - 1 && time >= ends.get(frame)) {
            frame++;
        }
        boolean changed = frame != current;
        current = frame;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        // Draws the stored frame alone, unlike Android's Movie, which composites GIF frames by
        // their disposal method, so frames that cover only part of the image draw differently
        // here.
        canvas.drawBitmap(frames.get(current), x, y, null);
    }
}
