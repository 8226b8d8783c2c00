package unnamed;

/** Values of a status effect, read from table.bin. */
final class PoisonEffect
{
	static byte rate;
}
