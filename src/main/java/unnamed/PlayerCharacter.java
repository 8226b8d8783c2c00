package unnamed;

/** A party member between battles; in a battle it plays through its BattleUnit. */
public final class PlayerCharacter
{
	/** the unit name of its battle script */
	public String unitId;
	/** the level at which each spell or skill of the unit is learnt, by index */
	public int[] spellLevels;
	public int[] skillLevels;

	private String name;
	private int[] stats;
	private int maxLife;
	private int maxSpecial;
	private int life;
	private int special;
	private int limit;
	private int limitEffectValue;
	private int exp;
	private byte level;
	private BattleUnit unit;

	public PlayerCharacter(String name, String unitId, int level, int[] stats, int maxLife, int maxSpecial,
		int[] spellLevels, int[] skillLevels)
	{
		this.name = name;
		this.unitId = unitId;
		this.level = (byte)level;
		this.stats = stats;
		this.maxLife = maxLife;
		this.maxSpecial = maxSpecial;
		this.spellLevels = spellLevels;
		this.skillLevels = skillLevels;
		life = maxLife;
		special = maxSpecial;
	}

	/** stat i, plus level - 1 when leveled */
	public final int getStat(byte i, boolean leveled)
	{
		return leveled ? stats[i] + level - 1 : stats[i];
	}

	public final int getExpToNext() { return level * 100; }
	public final String getName() { return name; }
	public final int getMaxLife() { return maxLife; }
	public final int getMaxSpecial() { return maxSpecial; }
	public final int getLife() { return life; }
	public final void setLife(int life) { this.life = life; }
	public final int getSpecial() { return special; }
	public final void setSpecial(int special) { this.special = special; }
	public final int getLimit() { return limit; }
	public final void setLimit(int limit) { this.limit = limit; }
	public final int getLimitEffectValue() { return limitEffectValue; }
	public final void setLimitEffectValue(int value) { limitEffectValue = value; }
	public final int getExp() { return exp; }
	public final void setExp(int exp) { this.exp = exp; }
	public final byte getLevel() { return level; }
	public final void setLevel(byte level) { this.level = level; }
	public final BattleUnit getUnit() { return unit; }
	public final void setUnit(BattleUnit unit) { this.unit = unit; }
}
