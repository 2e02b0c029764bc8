/*
 * Steps through an image array on a timer: callers pass elapsed time to update, read
 * getCurrentFrame to draw, and call reset to rewind.
 */
import java.awt.Image;

public class Animation {
    private Image[] frames;
    private int currentFrame = 0;
    private long frameDelay;
    private long lastFrameTime = 0;

    public Animation(Image[] frames, long frameDelay) {
        this.frames = frames;
        this.frameDelay = frameDelay;
    }

    public void update(long delta) {
        lastFrameTime += delta;
        if (lastFrameTime >= frameDelay) {
            currentFrame = (currentFrame + 1) % frames.length;
            // Any time beyond frameDelay is dropped, so one call advances at most one frame.
            lastFrameTime = 0;
        }
    }

    public Image getCurrentFrame() {
        return frames[currentFrame];
    }

    public void reset() {
        currentFrame = 0;
        lastFrameTime = 0;
    }
}
