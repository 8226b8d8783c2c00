package unnamed;

/** Values of a status effect, read from table.bin. */
final class SilenceEffect
{
	static byte rate;
}
