/*
 * Player character driven by input flags set from outside (left, right, dash, jump and attack) and
 * advanced once per tick by move. move updates the attack and dash timers, applies acceleration,
 * friction, the dash and gravity, then moves along x and then along y in steps of at most 4 px,
 * stopping against any PlatformEntity or the floor at y 700. The grounded result feeds the
 * coyote-time check in jump, and the chosen state decides which animation advances and is drawn.
 * Health takes hits with a one-second cooldown and reports death to the game.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;

public class ShipEntity extends Entity {

    private enum State { IDLE, RUN, JUMP, ATTACK }
    private State state = State.IDLE;

    private Animation idleAnim, runAnim, jumpAnim, attackAnim, currentAnim;

    private boolean attacking = false;
    private long attackStartTime = 0;
    /**
     * An attack lasts 250 ms from attack(); move clears the flag after that.
     */
    private final long ATTACK_DURATION = 250;

    private double velX = 0, velY = 0;

    private final double C = 30.0;
    /**
     * Speeds are in px/s and accelerations in px/s²: from rest, ACCEL 600 reaches MAX_SPEED 360 in
     * 0.6 s, and FRICTION 900 stops 360 px/s in 0.4 s.
     */
    private final double ACCEL = 600;
    private final double MAX_SPEED = 360;
    private final double FRICTION = 900;
    private final double GRAVITY = 1200;
    /**
     * Negative because y grows downward; against GRAVITY 1200 a jump peaks after 0.5 s, about 150
     * px up.
     */
    private final double JUMP_FORCE = -600;
    /**
     * Milliseconds after last standing on ground during which a jump still counts as a ground
     * jump.
     */
    private final long COYOTE_WINDOW = 100;

    private boolean movingLeft = false, movingRight = false;
    private boolean grounded = false;
    private boolean canDoubleJump = true;
    /**
     * Jump input from the previous call, so holding the key triggers only one jump.
     */
    private boolean jumpHeldLastFrame = false;

    private boolean dashPressed = false, dashed = false;
    private boolean isDashing = false;
    private long dashStartTime = 0;
    private boolean facingRight = true;
    private long lastGroundedTime = 0;

    private int health = 8;
    private int maxHealth = 8;
    private long lastHitTime = 0;
    /**
     * Milliseconds after an accepted hit during which further damage is ignored.
     */
    private final long DAMAGE_COOLDOWN = 1000;

    private Game game;
    /**
     * Frames are drawn, and collided with, at twice their pixel size.
     */
    int scale = 2;

    public ShipEntity(Game g, String ref, int newX, int newY) {
        super(ref, newX, newY);
        health = maxHealth;
        game = g;

        // Ten frames at 300 ms make a 3 s idle loop; the run loop below takes 1 s.
        idleAnim = new Animation(new Image[]{
                load("sprites/idle1.png"), load("sprites/idle2.png"), load("sprites/idle3.png"),
                load("sprites/idle4.png"), load("sprites/idle5.png"), load("sprites/idle6.png"),
                load("sprites/idle7.png"), load("sprites/idle8.png"), load("sprites/idle9.png"),
                load("sprites/idle10.png")
        }, 300);

        runAnim = new Animation(new Image[]{
                load("sprites/run1.png"), load("sprites/run2.png"), load("sprites/run3.png"),
                load("sprites/run4.png"), load("sprites/run5.png"), load("sprites/run6.png"),
                load("sprites/run7.png"), load("sprites/run8.png"), load("sprites/run9.png"),
                load("sprites/run10.png")
        }, 100);

        // A 999999 ms delay effectively holds the first jump frame.
        jumpAnim = new Animation(new Image[]{
                load("sprites/jump1.png"), load("sprites/jump2.png"), load("sprites/jump3.png")
        }, 999999);

        attackAnim = new Animation(new Image[]{
                load("sprites/attack1.png"), load("sprites/attack2.png"),
                load("sprites/attack3.png"), load("sprites/attack4.png")
        }, 50);

        currentAnim = idleAnim;
    }

    @Override
    public void move(long delta) {
        // Read before dashing or attacking change anything; it only decides between RUN and IDLE.
        boolean moving = movingLeft || movingRight;

        double dt = delta / 1000.0;
        double acceleration = 0;
        double maxVel = 0;
        long now = System.currentTimeMillis();

        // Ends the attack once ATTACK_DURATION has passed, so attack() can start another.
        if (attacking && now - attackStartTime >= ATTACK_DURATION)
            attacking = false;

        if (!isDashing && !attacking)
            velX += acceleration * dt;

        // Pressing both directions, or neither, leaves maxVel at 0, which selects friction below.
        if (movingLeft && !movingRight) {
            acceleration = -ACCEL; maxVel = -MAX_SPEED; facingRight = false;
        }
        if (movingRight && !movingLeft) {
            acceleration = ACCEL; maxVel = MAX_SPEED; facingRight = true;
        }
        if (!isDashing)
            velX += acceleration * dt;

        if (!isDashing) {
            // Friction moves velX toward zero and clamps at zero instead of overshooting: 10 px/s
            // at a 16 ms tick would lose 14.4, so it becomes 0.
            if (maxVel == 0) {
                if (velX > 0) { velX -= FRICTION * dt; if (velX < 0) velX = 0; }
                else if (velX < 0) { velX += FRICTION * dt; if (velX > 0) velX = 0; }
            } else {
                // Clamps only in the held direction; speed in the opposite direction, as after a
                // turn, is left to the acceleration to reverse.
                if (maxVel > 0 && velX > maxVel) velX = maxVel;
                if (maxVel < 0 && velX < maxVel) velX = maxVel;
            }
        }

        // A dash needs a fresh press (dashed stays true until release) and no dash in the last
        // 2000 ms; lastDashTime starts at -2000, so the first press qualifies. It sets 1050 px/s
        // in the facing direction and zeroes vertical speed.
        if (dashPressed && !dashed && now - lastDashTime > DASH_CD) {
            dashed = true; isDashing = true; dashStartTime = now; lastDashTime = now;
            velX = (facingRight ? 1 : -1) * DASH_SPEED; velY = 0;
        }
        if (!dashPressed) dashed = false;
        // For the 150 ms dash, acceleration, friction and gravity are all skipped, so the ship
        // holds 1050 px/s on a level path.
        if (isDashing && now - dashStartTime > DASH_DURATION) isDashing = false;

        if (!isDashing) velY += GRAVITY * dt;

        double moveX = velX * dt;
        double newY = y + velY * dt;

        // Horizontal motion is split into steps of at most 4 px, so overlaps are found within 4 px
        // of contact: a 16.8 px dash move runs as 5 steps of 3.36 px.
        int steps = (int)Math.ceil(Math.abs(moveX) / 4.0); if (steps < 1) steps = 1;
        double stepX = moveX / steps;
        for (int i = 0; i < steps; i++) {
            x += stepX;
            boolean collided = false;
            for (Entity e : game.getEntities()) {
                if (!(e instanceof PlatformEntity)) continue;
                PlatformEntity p = (PlatformEntity) e;
                // The hitbox is the current frame's size times scale, so it can change when the
                // animation switches.
                Rectangle player = new Rectangle((int)x, (int)y, currentAnim.getCurrentFrame().getWidth(null)*scale, currentAnim.getCurrentFrame().getHeight(null)*scale);
                if (player.intersects(p.getBounds())) {
                    // Snaps flush against the side it hit and stops horizontal speed; the
                    // remaining steps are abandoned.
                    if (stepX > 0) x = p.getBounds().x - currentAnim.getCurrentFrame().getWidth(null)*scale;
                    else if (stepX < 0) x = p.getBounds().x + p.getBounds().width;
                    velX = 0; collided = true; break;
                }
            }
            if (collided) break;
        }

        boolean onGround = false;
        double moveY = velY * dt;
        int stepsY = (int)Math.ceil(Math.abs(moveY) / 4.0); if (stepsY < 1) stepsY = 1;
        double stepY = moveY / stepsY;
        for (int i = 0; i < stepsY; i++) {
            y += stepY; boolean collided = false;
            for (Entity e : game.getEntities()) {
                if (!(e instanceof PlatformEntity)) continue;
                Rectangle platform = ((PlatformEntity)e).getBounds();
                int playerBottom = (int)(y + currentAnim.getCurrentFrame().getHeight(null)*scale);
                int playerTop = (int)y;
                int playerLeft = (int)x;
                int playerRight = (int)(x + currentAnim.getCurrentFrame().getWidth(null)*scale);
                int platformTop = platform.y;
                int platformBottom = platform.y + platform.height;
                boolean horizontallyInside = playerRight > platform.x && playerLeft < platform.x + platform.width;

                // Lands while falling when its bottom is at most 10 px below a platform top, and
                // the 4 px steps keep it from skipping that band: with a top of 600 and a 64 px
                // tall frame, a bottom of 603 snaps y to 536.
                if (stepY > 0 && playerBottom >= platformTop && playerBottom <= platformTop + 10 && horizontallyInside) {
                    y = platformTop - currentAnim.getCurrentFrame().getHeight(null)*scale;
                    velY = 0; onGround = true; collided = true; break;
                }
                else if (stepY < 0 && playerTop <= platformBottom && playerTop >= platformBottom - 10 && horizontallyInside) {
                    // Rising with its top inside the lowest 10 px of a platform places the ship
                    // just under it and stops the rise.
                    y = platformBottom; velY = 0; collided = true; break;
                }
            }
            // The floor at y 700 is checked after every step and also counts as ground.
            if (y >= 700) { y = 700; velY = 0; onGround = true; break; }
            if (collided) break;
        }
        // Records the last grounded moment for the coyote window in jump.
        if(onGround) {
            lastGroundedTime = System.currentTimeMillis();
        }
        grounded = onGround;

        // Priority is attack, then airborne, then running, then idle, so an attack in mid-air
        // shows the attack animation.
        if (attacking) state = State.ATTACK;
        else if (!grounded) state = State.JUMP;
        else if (moving) state = State.RUN;
        else state = State.IDLE;

        // Switching does not reset animations, so a run resumes from the frame where it left off.
        switch (state) {
            case RUN: currentAnim = runAnim; break;
            case JUMP: currentAnim = jumpAnim; break;
            case ATTACK: currentAnim = attackAnim; break;
            default: currentAnim = idleAnim; break;
        }

        currentAnim.update(delta);
    }

    /**
     * Ignored while an attack is running; otherwise it starts the 250 ms timer and restarts the
     * attack animation from its first frame.
     */
    public void attack() { if (!attacking) { attacking = true; attackStartTime = System.currentTimeMillis(); attackAnim.reset(); } }

    @Override
    public void draw(Graphics g) {
        Image img = currentAnim.getCurrentFrame();
        int w = img.getWidth(null) * scale;
        int h = img.getHeight(null) * scale;
        // Left-facing frames are drawn with negative width from x + w, which mirrors them in
        // place.
        if (facingRight) g.drawImage(img, (int)x, (int)y, w, h, null);
        else g.drawImage(img, (int)x + w, (int)y, -w, h, null);
    }

    /**
     * Does nothing; contact damage reaches the ship when MobEntity.collidedWith calls takeDamage.
     */
    @Override
    public void collidedWith(Entity other) { }

    private Image load(String path) {
        URL url = ShipEntity.class.getResource(path);
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    private long lastDashTime = -2000;
    private final long DASH_CD = 2000;
    private final double DASH_SPEED = 1050;
    private final long DASH_DURATION = 150;

    public void jump(boolean jumpPressed) {
        long now = System.currentTimeMillis();

        if (jumpPressed && !jumpHeldLastFrame) {
            // Counts as a ground jump while grounded or within 100 ms of last being grounded, so a
            // jump just after leaving a ledge still works.
            if (grounded || now - lastGroundedTime < COYOTE_WINDOW) {
                velY = JUMP_FORCE;
                // A ground or coyote jump re-arms the double jump and ends the coyote window.
                canDoubleJump = true;
                lastGroundedTime = 0;
            }
            else if (canDoubleJump) {
                velY = JUMP_FORCE;
                canDoubleJump = false;
            }
        }

        jumpHeldLastFrame = jumpPressed;
    }

    public void setLeft(boolean val) { movingLeft = val; }
    public void setRight(boolean val) { movingRight = val; }
    public void setDash(boolean val) { dashPressed = val; }
    public int getHealth() { return health; }
    public void resetHealth() { health = maxHealth; }
    /**
     * Raises maximum and current health by the same amount.
     */
    public void increaseMaxHealth(int amount) { maxHealth += amount; health += amount; }
    /**
     * Caps at maxHealth: healing health 7 of 8 by 3 gives 8.
     */
    public void heal(int amount) { health = Math.min(health + amount, maxHealth); }

    public void takeDamage(int amount) {
        long now = System.currentTimeMillis();

        // Hits within 1000 ms of the last accepted one are ignored, so a mob touching the ship
        // every tick deals damage at most once per second.
        if (now - lastHitTime < DAMAGE_COOLDOWN) return;
        lastHitTime = now;
        health -= amount;

        // Health is not clamped, and each accepted hit at or below zero notifies the game again.
        if (health <= 0) {
            game.notifyDeath();
        }
    }
}
