/*
 * A short-lived hit box that removes itself from the game about 150 ms after creation and, while
 * it lives, damages each Damageable it touches, ignoring the ship.
 */
import java.util.ArrayList;

public class AttackEntity extends Entity {
	private long lifeTime = 150;
	private long spawnTime;
	private int damage;
	private Game game;

	public AttackEntity(Game game, String ref, int x, int y, int damage) {
		super(ref, x, y);
		this.game = game;
		this.spawnTime = System.currentTimeMillis();
		this.damage = damage;
	}

	private ArrayList<Entity> hitEntities = new ArrayList<>();

	@Override
	public void move(long delta) {
		if (System.currentTimeMillis() - spawnTime > lifeTime) {
			game.removeEntity(this);
		}
	}

	@Override
	public void collidedWith(Entity other) {
		if (other instanceof ShipEntity)
			return;
		// hitEntities makes each target take damage at most once per attack, even across repeated
		// collisions.
		if (hitEntities.contains(other))
			return;
		hitEntities.add(other);

		if (other instanceof Damageable) {
			((Damageable) other).takeDamage(damage);
			return;
		}
	}
}
