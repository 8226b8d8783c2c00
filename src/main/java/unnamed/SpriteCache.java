package unnamed;

import java.util.Hashtable;

/** Keeps the sprites and shapes of the battle by id. */
final class SpriteCache
{
	/** stands for art that is not shipped */
	private static final Object BLANK = new Object();
	private static SpriteCache instance;
	private Hashtable sprites = new Hashtable();
	private Hashtable shapes = new Hashtable();

	static SpriteCache getInstance()
	{
		if(instance == null)
			instance = new SpriteCache();
		return instance;
	}

	/** keeps the sprite, or a blank one when it is null, unless the id is cached */
	final void request(short id, Object sprite)
	{
		Short key = new Short(id);
		if(!sprites.containsKey(key))
			sprites.put(key, sprite != null ? sprite : BLANK);
	}

	final void putShape(short id, Shape shape)
	{
		shapes.put(new Short(id), shape);
	}
}
