package unnamed;

/** Values of a status effect, read from table.bin. */
final class ConfuseEffect
{
	static byte rate;
	static byte turns;
}
