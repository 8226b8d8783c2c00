package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Chooses the action of a unit whose turn it is: an enemy attacks a random party member at once,
 * a party member chooses from this menu while the battle waits.
 */
public final class CommandMenu
{
	private static CommandMenu instance;
	private BattleUnit unit;          /* the party member choosing; null while closed */
	private Vector choices = new Vector();
	private int cursor;

	public static CommandMenu getInstance()
	{
		if(instance == null)
			instance = new CommandMenu();
		return instance;
	}

	public final void open(BattleUnit u)
	{
		BattleController controller = BattleController.getInstance();
		if(controller.isLeftUnit(u))
		{
			Vector living = new Vector();
			BattleUnit[] party = controller.getRightRow();
			for(int i = 0; i < party.length; i++)
				if(party[i] != null && party[i].getLife() > 0)
					living.addElement(party[i]);
			BattleAction a = BattleAction.defaultAttack.copy(u);
			a.target = (BattleUnit)living.elementAt(Dice.random(living.size(), true));
			controller.addAction(a);
			controller.setCurrentAction(a);
			return;
		}
		controller.lockInput();
		unit = u;
		cursor = 0;
		choices.removeAllElements();
		choices.addElement(BattleAction.defaultAttack);
		choices.addElement(BattleAction.defaultDefend);
		for(int i = 0; i < u.getSpells().length; i++)
			choices.addElement(u.getSpells()[i]);
		for(int i = 0; i < u.getSkills().length; i++)
			choices.addElement(u.getSkills()[i]);
		choices.addElement(BattleAction.defaultEscape);
	}

	/** UP and DOWN move, FIRE takes the choice; a spell that costs more special than is left is not taken */
	public final void keyPressed(int gameAction)
	{
		if(unit == null)
			return;
		if(gameAction == Canvas.UP)
			cursor = (cursor + choices.size() - 1) % choices.size();
		else if(gameAction == Canvas.DOWN)
			cursor = (cursor + 1) % choices.size();
		else if(gameAction == Canvas.FIRE && ((BattleAction)choices.elementAt(cursor)).cost <= unit.getSpecial())
		{
			BattleController controller = BattleController.getInstance();
			BattleAction a = ((BattleAction)choices.elementAt(cursor)).copy(unit);
			a.target = unit;
			BattleUnit[] enemies = controller.getLeftRow();
			for(int i = 0; a.targetType == TargetType.OTHER_ROW && i < enemies.length; i++)
			{
				if(enemies[i] != null && enemies[i].getLife() > 0)
				{
					a.target = enemies[i];
					break;
				}
			}
			controller.addAction(a);
			controller.setCurrentAction(a);
			controller.unlockInput();
			unit = null;
		}
	}

	public final void paint(Graphics g)
	{
		for(int i = 0; unit != null && i < choices.size(); i++)
			g.drawString((i == cursor ? "> " : "  ") + ((BattleAction)choices.elementAt(i)).getName(),
				4, 190 + i * 18, Graphics.TOP | Graphics.LEFT);
	}
}
