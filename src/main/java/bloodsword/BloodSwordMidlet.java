/*
 * Starts the game: startApp puts two members into the shared party roster, builds the full-screen
 * battle canvas, starts the first battle, and then starts a thread that drives it. The thread's
 * battle step and the canvas's paint and key handling all lock on the canvas, so a step never runs
 * in the middle of a key press or a paint. As the BattleListener, the midlet gives fixed drop and
 * escape chances. When a battle finishes it installs a new controller for the same enemies; on a
 * defeat it stops the loop and ends the app.
 */
package bloodsword;

import event.BattleListener;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.BattleController;
import unnamed.PartyRoster;
import unnamed.PlayerCharacter;

/** The start: puts the party together and plays one battle after another until the party falls. */
public class BloodSwordMidlet extends MIDlet implements BattleListener, Runnable
{
	private static final String[] ENEMIES = {"goblin", "bat", "goblin_b"};
	private BattleCanvas canvas;
	private boolean running;

	/** a resource of the jar */
	public static InputStream getInputStream(String path)
	{
		return BloodSwordMidlet.class.getResourceAsStream(path);
	}

	protected void startApp()
	{
		PartyRoster party = PartyRoster.getInstance();
		party.add(new PlayerCharacter("亚瑟", "hero", 1, new int[]{14, 6, 4, 4, 4, 4, 8, 3}, 60, 10,
			new int[0], new int[]{2}));
		party.add(new PlayerCharacter("梅林", "mage", 1, new int[]{7, 3, 9, 7, 4, 4, 6, 3}, 40, 30,
			new int[]{1, 2}, new int[]{3}));
		canvas = new BattleCanvas();
		startBattle();
		Display.getDisplay(this).setCurrent(canvas);
		// running must be true before the thread starts, or run would leave its loop at once.
		running = true;
		new Thread(this).start();
	}

	private void startBattle()
	{
		BattleController.setInstance(new BattleController());
		BattleController.getInstance().initBattle(ENEMIES, this);
	}

	/** runs the battle a step about every 50 ms */
	public void run()
	{
		while(running)
		{
			synchronized(canvas)
			{
				BattleController.getInstance().processTurnStart();
				BattleController.getInstance().runBattleStep();
			}
			canvas.repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	public int getDropChance() { return 50; }
	public int[] getDropItems() { return new int[]{0, 1, 2}; }
	public int getEscapeChance() { return 50; }

	/** the battle is won or fled: the next one begins */
	public void onFinished()
	{
		// The old battle is released and its instance cleared before startBattle installs a fresh
		// controller for the same ENEMIES.
		BattleController.getInstance().releaseBattle();
		BattleController.clearInstance();
		startBattle();
	}

	public void onDefeat()
	{
		BattleController.getInstance().releaseBattle();
		BattleController.clearInstance();
		running = false;
		notifyDestroyed();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
	}
}
