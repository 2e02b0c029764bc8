import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Loads each sprite from the classpath once and hands the same Sprite back afterwards.
 */
public class SpriteStore {
    private static SpriteStore single = new SpriteStore();
    private HashMap<String, Sprite> sprites = new HashMap<>();

    public static SpriteStore get() {
        return single;
    }

    // Called from the game loop and from the key handlers, which restart the game.
    public synchronized Sprite getSprite(String ref) {
        Sprite sprite = sprites.get(ref);
        if (sprite == null) {
            try {
                sprite = new Sprite(ImageIO.read(SpriteStore.class.getResource(ref)));
            } catch (IOException e) {
                throw new RuntimeException("Can't load " + ref, e);
            }
            sprites.put(ref, sprite);
        }
        return sprite;
    }
}
