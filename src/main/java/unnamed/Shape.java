package unnamed;

/** A polygon of a unit's art. */
final class Shape
{
	private int[] x;
	private int[] y;

	Shape(int[] x, int[] y)
	{
		this.x = x;
		this.y = y;
	}
}
