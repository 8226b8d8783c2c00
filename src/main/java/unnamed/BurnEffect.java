package unnamed;

/** Values of a status effect, read from table.bin. */
final class BurnEffect
{
	static short damage;
	static byte rate;
	static byte turns;
}
