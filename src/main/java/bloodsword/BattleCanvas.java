package bloodsword;

import event.TextEvent;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.BattleController;
import unnamed.BattleUnit;
import unnamed.CommandMenu;
import unnamed.EventQueue;

/** The battle screen: each unit's id and life, the command menu and the text to read. */
final class BattleCanvas extends Canvas
{
	BattleCanvas()
	{
		setFullScreenMode(true);
	}

	protected synchronized void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		BattleController controller = BattleController.getInstance();
		for(int i = 0; controller != null && i < controller.getAllUnits().length; i++)
		{
			BattleUnit u = controller.getAllUnits()[i];
			if(u != null)
				g.drawString(u.getId() + " " + u.getLife(), u.getX(), u.getY(), Graphics.BOTTOM | Graphics.HCENTER);
		}
		CommandMenu.getInstance().paint(g);
		TextEvent text = EventQueue.getInstance().getCurrent();
		if(text != null)
			g.drawString(text.getText(), getWidth() / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/** a key reads on while a text waits, and otherwise goes to the command menu */
	protected synchronized void keyPressed(int keyCode)
	{
		if(EventQueue.getInstance().isBusy())
			EventQueue.getInstance().next();
		else
			CommandMenu.getInstance().keyPressed(getGameAction(keyCode));
		repaint();
	}
}
