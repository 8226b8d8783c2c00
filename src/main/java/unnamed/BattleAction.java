/*
 * A battle command that read takes from a script. Each use works on a copy made for one owner,
 * which shares the condition and target type but has its own owner and target. start spends the
 * cost from the owner's special and plays the attack animation. isDone turns true when that
 * animation has ended, and finish then applies the effect.
 */
package unnamed;

/**
 * A command of a unit, read from the battle scripts: a damage, defend or escape action. The
 * shared actions are copied for the unit that takes them.
 */
public final class BattleAction
{
	public static BattleAction defaultAttack;
	public static BattleAction defaultDefend;
	public static BattleAction defaultEscape;

	private static final byte KIND_DAMAGE = 0;
	private static final byte KIND_DEFEND = 1;

	private String name;
	private byte kind;      /* 0 damage, 1 defend, 2 escape */
	private int power;
	int cost;               /* special spent on start */
	TargetType targetType;
	ActionCondition condition;
	private BattleUnit owner;
	BattleUnit target;

	public static BattleAction read(DataReader input)
	{
		BattleAction a = new BattleAction();
		a.name = input.readString();
		a.kind = input.readByte();
		a.power = input.readShort();
		a.cost = input.readShort();
		a.targetType = TargetType.fromId(input.readByte());
		return a;
	}

	public final BattleAction copy(BattleUnit owner)
	{
		BattleAction a = new BattleAction();
		a.name = name;
		a.kind = kind;
		a.power = power;
		a.cost = cost;
		a.targetType = targetType;
		a.condition = condition;
		a.owner = owner;
		return a;
	}

	public final BattleUnit getOwner() { return owner; }
	public final String getName() { return name; }
	public final int getValue() { return power; }
	public final void setValue(int value) { power = value; }

	public final boolean isAvailable()
	{
		return condition == null || condition.holds(owner);
	}

	/** the owner spends the cost and plays its attack animation */
	public final void start()
	{
		owner.setSpecial(owner.getSpecial() - cost);
		owner.setAction(Animations.ATTACK + owner.getDirection(), owner.getFrameDelay(), false);
		owner.acting = true;
		owner.defending = false;
	}

	public final boolean isDone()
	{
		return owner.animation < 0;
	}

	public final void finish()
	{
		if(kind == KIND_DAMAGE)
		{
			// Damage is the power plus the owner's stat 0, less the target's stat 1, and at least
			// 1. For example, power 0 and attack 8 against 6 gives 2, which a defending target
			// halves to 1.
			int damage = Math.max(1, power + owner.getStats()[0] - target.getStats()[1]);
			if(target.defending)
				damage /= 2;
			// The target's limit grows by the damage taken, capped at 100.
			target.setLimit(Math.min(100, target.getLimit() + damage));
			target.setLife(Math.max(0, target.getLife() - damage));
			if(target.getLife() == 0)
			{
				target.setDead();
				BattleController.getInstance().removeActionsOf(target);
			}
		}
		else if(kind == KIND_DEFEND)
			owner.defending = true;
		else
			BattleController.getInstance().tryEscape();
		// Every kind leaves the owner's stamina at 0, so it has to fill again before the owner's
		// next turn.
		owner.setStamina(0);
		owner.acting = false;
	}

	public final void release()
	{
		owner = null;
		target = null;
		targetType = null;
		condition = null;
	}
}
