package unnamed;

import bloodsword.BloodSwordMidlet;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the game's MIDI music. */
public final class AudioPlayer
{
	public static void play(int loops, String file)
	{
		try
		{
			Player p = Manager.createPlayer(BloodSwordMidlet.getInputStream(file), "audio/midi");
			p.setLoopCount(loops);
			p.start();
		}
		catch(Exception e)
		{
			// a device without sound plays nothing
			System.out.println("no sound: " + e);
		}
	}
}
