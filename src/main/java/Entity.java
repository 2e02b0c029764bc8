import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Base of everything in an area: a sprite at a position, moved by its speed each frame.
 */
public abstract class Entity {
    protected double x, y;
    protected double dx, dy;
    protected Sprite sprite;

    public Entity(String ref, int x, int y) {
        this.sprite = SpriteStore.get().getSprite(ref);
        this.x = x;
        this.y = y;
    }

    public void move(long delta) {
        x += (delta * dx) / 1000;
        y += (delta * dy) / 1000;
    }

    public void draw(Graphics g) {
        g.drawImage(sprite.getImage(), (int) x, (int) y, null);
    }

    public void doLogic() { }

    public int getX() { return (int) x; }
    public int getY() { return (int) y; }
    public void setX(int x) { this.x = x; }

    /**
     * The sprite's box at the entity's position, unscaled.
     */
    public Rectangle getBounds() {
        return new Rectangle((int) x, (int) y, sprite.getWidth(), sprite.getHeight());
    }

    public boolean collidesWith(Entity other) {
        return getBounds().intersects(other.getBounds());
    }

    public abstract void collidedWith(Entity other);
}
