package unnamed;

/** An item of item.bin. */
public final class Item
{
	private String name;

	public Item(String name)
	{
		this.name = name;
	}

	public final String getName() { return name; }
}
