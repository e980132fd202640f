/*
 * Stand-in for android-gif-drawable's GifDrawable: the served library decodes GIFs only in
 * Android-native code, which can't load on this JVM host. It shows the image it wraps as its one
 * frame and keeps the animation's state: start, stop and reset (back to that first frame).
 */
package pl.droidsonroids.gif;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class GifDrawable extends DrawableWrapper implements Animatable {
    private boolean running;

    public GifDrawable(Drawable firstFrame) {
        super(firstFrame);
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void reset() {
        invalidateSelf();
    }
}
