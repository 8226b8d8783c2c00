package unnamed;

import java.util.Random;

/** Chance and random numbers of the battle. */
public final class Dice
{
	private static Random generator = new Random();

	/** true with the given chance in percent */
	public static boolean roll(int percent)
	{
		return random(100, true) < percent;
	}

	/** Random.nextInt() % n, made non-negative when positive, so 0..n-1 */
	public static int random(int n, boolean positive)
	{
		int r = generator.nextInt() % n;
		return positive && r < 0 ? -r : r;
	}
}
