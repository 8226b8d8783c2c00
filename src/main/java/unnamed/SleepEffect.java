package unnamed;

/** Values of a status effect, read from table.bin. */
final class SleepEffect
{
	static byte rate;
}
