package bloodsword;

/** Game settings shared by all screens. */
public final class Settings
{
	/** root of the resources in the jar */
	public static String rootPath = "/";
	public static boolean musicEnabled = true;

	/** the path of music track i */
	public static String getMusic(int i)
	{
		return new StringBuffer().append(rootPath).append("music/").append(i).append(".mid").toString();
	}
}
