package unnamed;

import bloodsword.BloodSwordMidlet;
import bloodsword.Settings;

/** The game's items, read from item.bin (a count, then the names; an item's id is its index), and its rates. */
public final class GameData
{
	private static final int LEVEL_LIMIT = 99;
	private static GameData instance;
	private Item[] items;

	private GameData()
	{
		DataReader input = new DataReader(BloodSwordMidlet.getInputStream(Settings.rootPath + "item.bin"));
		items = new Item[input.readShort()];
		for(int i = 0; i < items.length; i++)
			items[i] = new Item(input.readString());
	}

	public static GameData getInstance()
	{
		if(instance == null)
			instance = new GameData();
		return instance;
	}

	public final Item getItem(int id) { return items[id]; }
	public final float getExpRate() { return 1; }
	public final float getMoneyRate() { return 1; }
	public final int getLevelLimit() { return LEVEL_LIMIT; }
	/** the shop that removes the level limit is not part of this code */
	public final boolean isLevelLimitRemoved() { return false; }
}
