import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A solid block that the ship and mobs land on and bump into; its sprite is stretched to its size.
 */
public class PlatformEntity extends Entity {
    private int width, height;

    public PlatformEntity(String ref, int x, int y, int width, int height) {
        super(ref, x, y);
        this.width = width;
        this.height = height;
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle((int) x, (int) y, width, height);
    }

    @Override
    public void draw(Graphics g) {
        g.drawImage(sprite.getImage(), (int) x, (int) y, width, height, null);
    }

    @Override
    public void collidedWith(Entity other) { }
}
