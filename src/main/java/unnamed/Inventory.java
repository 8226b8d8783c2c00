/*
 * Holds the party's money total and item stacks in one shared, lazily made instance. addItem
 * always appends, so one item can appear in several stacks.
 */
package unnamed;

import java.util.Vector;

/** The party's money and items. */
public final class Inventory
{
	private static Inventory instance;
	private int money;
	private Vector items = new Vector();

	public static Inventory getInstance()
	{
		if(instance == null)
			instance = new Inventory();
		return instance;
	}

	public final void addMoney(int amount) { money += amount; }
	public final void addItem(ItemStack stack) { items.addElement(stack); }
}
