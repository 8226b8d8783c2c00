/*
 * A fighter of the battle with its art ids, numbers and actions. copy gives a unit that shares the
 * template's art arrays but has its own stats and flags arrays and its own copies of the spells
 * and skills. A battle can therefore change a copy without touching the template. The battle
 * drives a unit by ticks: setAction starts an animation, update counts ticks and ends one that
 * does not loop, and isIdle reports when the unit is free. release drops its actions and
 * references once the battle ends.
 */
package unnamed;

/**
 * A fighter of the battle. BattleController.loadUnit reads a template from its script and keeps
 * it in its cache; each battle plays with copies.
 */
public final class BattleUnit
{
	public static short defaultDelay;      /* ticks per animation frame */
	public static short defaultRecovery;

	/**
	 * state starts at 0 for a unit alive on the field; leaveBattle or a finished flee sets
	 * STATE_OFF_FIELD, and setDead sets STATE_DEAD.
	 */
	static final int STATE_OFF_FIELD = 1;
	static final int STATE_DEAD = 8;

	/** every spell and skill of the unit, whether learnt or not; set by initBattle */
	public BattleAction[] allSpells;
	public BattleAction[] allSkills;

	private String id;
	private String imageFile;
	private String[] deadFaces;
	private short[] parts;
	private short[] shapeIds;
	private int[][] xPoints;
	private int[][] yPoints;

	private int x;
	private int y;
	private int homeX;
	private int homeY;
	private int offsetX;
	private int offsetY;
	private boolean mirrored;
	private int life;
	private int special;
	private int stamina;
	private int staminaRate;
	private int specialStamina;
	private int specialRate;
	private int limit;
	private int personality;
	private int[] stats;
	/**
	 * Four flags by index; an ActionCondition tests one of them using the byte index from the
	 * script.
	 */
	private boolean[] flags = new boolean[4];
	private BattleAction onHit;
	private BattleAction onCritical;
	private BattleAction[] spells;
	private BattleAction[] skills;
	private boolean template;
	private PlayerCharacter player;

	private int state;
	int animation = -1;      /* -1 while none plays */
	private int frameDelay;
	private boolean loop;
	private int tick;
	boolean acting;
	boolean defending;

	public BattleUnit(String id, String imageFile, String[] deadFaces, short[] parts, short[] shapeIds,
		int[][] xPoints, int[][] yPoints)
	{
		this.id = id;
		this.imageFile = imageFile;
		this.deadFaces = deadFaces;
		this.parts = parts;
		this.shapeIds = shapeIds;
		this.xPoints = xPoints;
		this.yPoints = yPoints;
	}

	/** a unit with the template's art and its own stats, flags, spells and skills */
	public final BattleUnit copy()
	{
		// The art arrays are passed by reference, so they stay shared with the template. homeX,
		// homeY, the state, the animation, template, player, allSpells and allSkills are not
		// carried over.
		BattleUnit u = new BattleUnit(id, imageFile, deadFaces, parts, shapeIds, xPoints, yPoints);
		u.x = x;
		u.y = y;
		u.offsetX = offsetX;
		u.offsetY = offsetY;
		u.mirrored = mirrored;
		u.life = life;
		u.special = special;
		u.stamina = stamina;
		u.staminaRate = staminaRate;
		u.specialStamina = specialStamina;
		u.specialRate = specialRate;
		u.limit = limit;
		u.personality = personality;
		// stats and flags are copied element by element, so changing one copy's stats leaves the
		// template and other copies as they were.
		u.stats = new int[stats.length];
		System.arraycopy(stats, 0, u.stats, 0, stats.length);
		System.arraycopy(flags, 0, u.flags, 0, flags.length);
		// onHit and onCritical are the same objects as the template's, not copies.
		u.onHit = onHit;
		u.onCritical = onCritical;
		u.spells = copyActions(spells, u);
		u.skills = copyActions(skills, u);
		return u;
	}

	private static BattleAction[] copyActions(BattleAction[] actions, BattleUnit owner)
	{
		// actions must not be null; an empty array gives an empty array.
		BattleAction[] copies = new BattleAction[actions.length];
		for(int i = 0; i < actions.length; i++)
			copies[i] = actions[i].copy(owner);
		return copies;
	}

	public final void loadResources()
	{
		SpriteCache cache = SpriteCache.getInstance();
		// The image id is parsed from imageFile as a short, so a non-numeric name throws
		// NumberFormatException. A null sprite makes the cache keep its blank placeholder.
		cache.request(getImageId(), null);
		for(int i = 0; i < parts.length; i++)
			cache.request(parts[i], null);
		for(int i = 0; i < shapeIds.length; i++)
			cache.putShape(shapeIds[i], new Shape(xPoints[i], yPoints[i]));
	}

	public final void release()
	{
		// spells and skills must be set here; release leaves them null.
		for(int i = 0; i < spells.length; i++)
			spells[i].release();
		for(int i = 0; i < skills.length; i++)
			skills[i].release();
		spells = null;
		skills = null;
		allSpells = null;
		allSkills = null;
		onHit = null;
		onCritical = null;
		player = null;
	}

	/** plays an animation; one that does not loop ends after FRAMES frames */
	public final void setAction(int animation, int frameDelay, boolean loop)
	{
		this.animation = animation;
		this.frameDelay = frameDelay;
		this.loop = loop;
		tick = 0;
	}

	/** advances the animation by one tick; a flee ends off the field */
	public final void update()
	{
		// A looping animation never ends here. One that does not loop ends after FRAMES *
		// frameDelay ticks: with a delay of 3, the twelfth update ends it.
		if(animation >= 0 && !loop && ++tick >= Animations.FRAMES * frameDelay)
		{
			// Animation numbers from FLEE upward (4, or 5 with the direction added) leave the unit
			// off the field.
			if(animation >= Animations.FLEE)
				state = STATE_OFF_FIELD;
			animation = -1;
		}
	}

	/** no animation plays and the unit is on the field; a fallen unit counts as idle */
	public final boolean isIdle()
	{
		return animation < 0 && state != STATE_OFF_FIELD;
	}

	public final void startVictory()
	{
		setAction(Animations.VICTORY + getDirection(), getFrameDelay(), false);
	}

	public final void advanceStamina()
	{
		// Stamina rises by staminaRate on each call and is capped at 100; at rate 2 it goes from 0
		// to 100 in 50 calls.
		stamina = Math.min(100, stamina + staminaRate);
	}

	public final void resetCommands()
	{
		acting = false;
		defending = false;
	}

	public final void setDead()
	{
		life = 0;
		state = STATE_DEAD;
	}

	public final void leaveBattle() { state = STATE_OFF_FIELD; }
	public final int getState() { return state; }
	public final boolean isActing() { return acting; }
	public final int getDirection() { return mirrored ? 1 : 0; }
	public final int getFrameDelay() { return defaultDelay; }

	public final void savePosition()
	{
		homeX = x;
		homeY = y;
	}

	/** the sum of the stats */
	public final int getExp()
	{
		int exp = 0;
		for(int i = 0; i < stats.length; i++)
			exp += stats[i];
		return exp;
	}

	/**
	 * Integer division: stats that sum to 25 give 12 money.
	 */
	public final int getMoney() { return getExp() / 2; }
	public final short getImageId() { return Short.parseShort(imageFile); }

	public final BattleAction getLimitEffect(int i)
	{
		// An index past the last skill gives null rather than an exception.
		return i < skills.length ? skills[i] : null;
	}

	public final String getId() { return id; }
	public final int getX() { return x; }
	public final void setX(int x) { this.x = x; }
	public final int getY() { return y; }
	public final void setY(int y) { this.y = y; }
	public final void setOffsetX(int offsetX) { this.offsetX = offsetX; }
	public final void setOffsetY(int offsetY) { this.offsetY = offsetY; }
	public final void setMirrored(boolean mirrored) { this.mirrored = mirrored; }
	public final int getLife() { return life; }
	public final void setLife(int life) { this.life = life; }
	public final int getSpecial() { return special; }
	public final void setSpecial(int special) { this.special = special; }
	public final int getStamina() { return stamina; }
	public final void setStamina(int stamina) { this.stamina = stamina; }
	public final void setStaminaRate(int staminaRate) { this.staminaRate = staminaRate; }
	public final void setSpecialStamina(int specialStamina) { this.specialStamina = specialStamina; }
	public final void setSpecialRate(int specialRate) { this.specialRate = specialRate; }
	public final int getLimit() { return limit; }
	public final void setLimit(int limit) { this.limit = limit; }
	public final void setPersonality(int personality) { this.personality = personality; }
	public final int[] getStats() { return stats; }
	public final void setStats(int[] stats) { this.stats = stats; }
	public final boolean[] getFlags() { return flags; }
	public final void setOnHit(BattleAction onHit) { this.onHit = onHit; }
	public final void setOnCritical(BattleAction onCritical) { this.onCritical = onCritical; }
	public final BattleAction[] getSpells() { return spells; }
	public final void setSpells(BattleAction[] spells) { this.spells = spells; }
	public final BattleAction[] getSkills() { return skills; }
	public final void setSkills(BattleAction[] skills) { this.skills = skills; }
	public final void setTemplate(boolean template) { this.template = template; }
	public final void setPlayer(PlayerCharacter player) { this.player = player; }
}
