/*
 * Enemy that runs its own movement each tick: a behavior string sets its horizontal intent,
 * gravity pulls it down, and it then moves along x and then along y, resolving overlaps with every
 * PlatformEntity in the game's entity list. It turns around at walls and screen edges, lands on
 * platform tops or on a floor at y 700, and advances an animation chosen once from its type.
 * Touching the ship damages the ship, and takeDamage asks the game for a drop and removes the mob
 * once health reaches zero.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;

public class MobEntity extends Entity implements Damageable {
    protected Game game;
    protected int health;
    protected double moveSpeed;
    protected int damage;
    protected String type;
    protected String behavior;

    private enum State {
        IDLE, WALK
    }

    private State state = State.IDLE;
    private Animation anim;
    private boolean facingRight = true;
    /**
     * Scale applies only to drawing; the collision boxes below use sprite's own width and height.
     */
    private int scale = 3;

    /**
     * type and behavior must be non-null, because both are used in string switches, which throw
     * NullPointerException on null.
     */
    public MobEntity(Game g, String sprite, int x, int y, int health, double speed, int damage, String type, String behavior) {
        super(sprite, x, y);
        this.game = g;
        this.health = health;
        this.moveSpeed = speed;
        this.damage = damage;
        this.type = type;
	    this.behavior = behavior;

        // Starts walking left or right with equal odds, at moveSpeed pixels per second.
        dx = (Math.random() < 0.5 ? -1 : 1) * moveSpeed;

        loadAnimations();
    }

    @Override
    public void move(long delta) {
        long now = System.currentTimeMillis();
        // delta is in milliseconds; dt converts it to seconds, so dx and dy are pixels per second.
        double dt = delta / 1000.0;

	    // Behaviors
        switch (behavior) {
            case "JUMPER":
                // A jump starts only on ticks whose wall-clock time falls in the first 20 ms of
                // each 2000 ms cycle, with an upward speed of 500 px/s.
                if (now % 2000 < 20)
                    dy = -500;
                break;
            // WALKER, like any behavior not listed, leaves dx as it is, so dx changes only at
            // walls and edges.
            case "WALKER":
                break;
            case "CHARGER":
                // Within 300 px of the ship horizontally, it runs toward the ship at double speed;
                // dx keeps that value after the ship leaves range.
                if (Math.abs(game.getShip().getX() - x) < 300) {
                    dx = (game.getShip().getX() > x ? 1 : -1) * moveSpeed * 2;
                }
                break;
            case "STATIC":
                // Zeroed every tick, so reversing at walls and edges has no effect and facing
                // stays unchanged.
                dx = 0;
                break;
        }

        // Gravity is 800 px/s²; at a 16 ms tick dy grows by 12.8 px/s.
        dy += 800 * dt;


        double moveX = dx * dt;
        double moveY = dy * dt;


        // Moves along x alone first, so wall overlaps are resolved before y changes.
        x += moveX;
        Rectangle mob = new Rectangle((int)x, (int)y, sprite.getWidth(), sprite.getHeight());

        for (Entity e : game.getEntities()) {
            if (!(e instanceof PlatformEntity)) continue;

            Rectangle p = ((PlatformEntity) e).getBounds();

            if (mob.intersects(p)) {
                // Pushes the mob back to the side it came from: moving right into a platform at x
                // 500 with a 32 px wide sprite sets x to 468.
                if (moveX > 0) x = p.x - sprite.getWidth();
                else if (moveX < 0) x = p.x + p.width;
                // Reverses on any overlap, even when moveX is zero.
                dx *= -1;
            }
        }

        y += moveY;

        boolean onGround = false;
        mob = new Rectangle((int)x, (int)y, sprite.getWidth(), sprite.getHeight());

        for (Entity e : game.getEntities()) {
            if (!(e instanceof PlatformEntity)) continue;

	        Rectangle p = ((PlatformEntity) e).getBounds();

	        int mobBottom = (int)(y + sprite.getHeight());
            int mobTop = (int)y;
            int mobLeft = (int)x;
            int mobRight = (int)(x + sprite.getWidth());

            boolean horizontal = mobRight > p.x && mobLeft < p.x + p.width;

            // Lands only while falling with its bottom at most 10 px below the platform top: with
            // p.y 600 and a 40 px tall sprite, y 562 gives a bottom of 602, so y snaps to 560.
            if (dy >= 0 && mobBottom >= p.y && mobBottom <= p.y + 10 && horizontal) {
                y = p.y - sprite.getHeight();
                dy = 0;
                onGround = true;
            }
            else if (dy < 0 && mobTop <= p.y + p.height && mobTop >= p.y + p.height - 10 && horizontal) {
                // Rising with its top inside the lowest 10 px of a platform places the mob just
                // under it and stops the rise.
                y = p.y + p.height;
                dy = 0;
            }
        }

        // Facing follows the sign of dx and stays as it was when dx is zero.
        if (dx > 0) facingRight = true;
        if (dx < 0) facingRight = false;

        // A floor at y 700 catches the mob when no platform did.
        if (!onGround && y >= 700) {
            y = 700;
            dy = 0;
            onGround = true;
        }

        // Reverses at the horizontal edges, 0 and 1450 px, only while still heading outward.
        if ((x < 0 && dx < 0) || (x > 1450 && dx > 0)) dx *= -1;

        anim.update(delta);
    }



    /**
     * Resolves the path relative to the MobEntity class and loads it through the AWT toolkit,
     * which may still be loading the image when it is first drawn.
     */
    private Image load(String path) {
        URL url = MobEntity.class.getResource(path);
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    private void loadAnimations() {
        // Each known type gets a looping run cycle at 150 ms per frame; Alien and unknown types
        // show a single frame, so their delay never changes what is drawn.
        switch (type) {
            case "GlowWorm":
                anim = new Animation(new Image[]{ load("sprites/glowworm1.png"), load("sprites/glowworm2.png"), load("sprites/glowworm3.png"), load("sprites/glowworm4.png"), load("sprites/glowworm5.png"), load("sprites/glowworm6.png"), load("sprites/glowworm7.png"), load("sprites/glowworm8.png") }, 150);
                break;
            case "Olm":
                anim = new Animation(new Image[]{ load("sprites/olmRun1.png"), load("sprites/olmRun2.png"), load("sprites/olmRun3.png"), load("sprites/olmRun4.png"), load("sprites/olmRun5.png"), load("sprites/olmRun6.png"), load("sprites/olmRun7.png"), load("sprites/olmRun8.png") }, 150);
                break;
            case "Redwood":
                anim = new Animation(new Image[]{ load("sprites/redwoodRun1.png"), load("sprites/redwoodRun2.png"), load("sprites/redwoodRun3.png"), load("sprites/redwoodRun4.png"), load("sprites/redwoodRun5.png"), load("sprites/redwoodRun6.png"), load("sprites/redwoodRun7.png"), load("sprites/redwoodRun8.png") }, 150);
                break;
            case "Fungi":
                anim = new Animation(new Image[]{ load("sprites/fungiRun1.png"), load("sprites/fungiRun2.png"), load("sprites/fungiRun3.png"), load("sprites/fungiRun4.png"), load("sprites/fungiRun5.png"), load("sprites/fungiRun6.png"), load("sprites/fungiRun7.png"), load("sprites/fungiRun8.png") }, 150);
                break;
            case "Vole":
                anim = new Animation(new Image[]{ load("sprites/voleRun1.png"), load("sprites/voleRun2.png"), load("sprites/voleRun3.png"), load("sprites/voleRun4.png"), load("sprites/voleRun5.png"), load("sprites/voleRun6.png") }, 150);
                break;
            case "Moose":
                anim = new Animation(new Image[]{ load("sprites/mooseRun1.png"), load("sprites/mooseRun2.png"), load("sprites/mooseRun3.png"), load("sprites/mooseRun4.png") }, 150);
                break;
            case "Kinnikinnick":
                anim = new Animation(new Image[]{ load("sprites/kinnikinnickRun1.png"), load("sprites/kinnikinnickRun2.png"), load("sprites/kinnikinnickRun3.png"), load("sprites/kinnikinnickRun4.png"), load("sprites/kinnikinnickRun5.png"), load("sprites/kinnikinnickRun6.png"), load("sprites/kinnikinnickRun7.png"), load("sprites/kinnikinnickRun8.png") }, 150);
                break;
            case "Alien":
                anim = new Animation(new Image[]{ load("sprites/alien.gif") }, 120);
                break;
            default:
                anim = new Animation(new Image[]{ load("sprites/alien.gif") }, 999999);
                break;
        }
    }

    @Override
    public void takeDamage(int amount) {
        // Health may go below zero; any hit that leaves it at or below zero asks the game for a
        // drop before removing the mob.
        health -= amount;
        if (health <= 0) {
            game.mobDrop(this);
            game.removeEntity(this);
        }
    }

    @Override
    public void collidedWith(Entity other) {
        // Deals this mob's damage on every contact; how often the damage lands depends on the
        // ship's own cooldown.
        if (other instanceof ShipEntity) {
            ShipEntity player = (ShipEntity) other;
            player.takeDamage(damage);
        }
    }

    @Override
    public void draw(Graphics g) {
        Image img = anim.getCurrentFrame();
        int w = img.getWidth(null) * scale;
        int h = img.getHeight(null) * scale;
        // Facing left draws with negative width from x + w, mirroring the frame over the same
        // span: with w 48 at x 100 it still covers 100 to 148.
        if (facingRight)
                g.drawImage(img, (int)x, (int)y, w, h, null);
            else
                g.drawImage(img, (int)x + w, (int)y, -w, h, null);
    }
}
