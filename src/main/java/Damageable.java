/**
 * Implemented by anything an AttackEntity can hurt; takeDamage receives the amount.
 */
public interface Damageable {
	public void takeDamage(int damage);
}
