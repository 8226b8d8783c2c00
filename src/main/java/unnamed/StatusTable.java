package unnamed;

/** The ten status effects, read from table.bin. */
final class StatusTable
{
	static short[] durations = new short[10];
	static short[] powers = new short[10];
	static boolean[] enabled = new boolean[10];
}
