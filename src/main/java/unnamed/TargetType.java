package unnamed;

/** Whom an action is aimed at. */
final class TargetType
{
	/** a living unit of the other row */
	static final TargetType OTHER_ROW = new TargetType();
	/** the owner itself */
	static final TargetType SELF = new TargetType();

	static TargetType fromId(byte id)
	{
		return id == 1 ? SELF : OTHER_ROW;
	}
}
