package unnamed;

/** A count of one item in the inventory. */
public final class ItemStack
{
	private Item item;
	private int count;

	public ItemStack(Item item, int count)
	{
		this.item = item;
		this.count = count;
	}
}
