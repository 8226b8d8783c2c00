package unnamed;

/** An action is available while the owner's flag has the wanted value. */
final class ActionCondition
{
	private byte flag;
	private boolean value;

	static ActionCondition read(DataReader input)
	{
		ActionCondition c = new ActionCondition();
		c.flag = input.readByte();
		c.value = input.readBoolean();
		return c;
	}

	final boolean holds(BattleUnit u)
	{
		return u.getFlags()[flag] == value;
	}
}
