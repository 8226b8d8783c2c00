package unnamed;

/** Values of a status effect, read from table.bin. */
final class FreezeEffect
{
	static byte rate;
	static byte turns;
	static byte penalty;
}
