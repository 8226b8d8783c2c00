package unnamed;

/** Animation numbers; add the unit's direction (0 or 1) to each. */
final class Animations
{
	static final int ATTACK = 0;
	static final int VICTORY = 2;
	static final int FLEE = 4;
	/** frames in one animation */
	static final int FRAMES = 4;
}
