package unnamed;

/** Values of a status effect, read from table.bin. */
final class BleedEffect
{
	static short damage;
	static byte rate;
}
