package unnamed;

import event.TextEvent;
import java.util.Vector;

/** The texts waiting to be read: chains of TextEvents, shown one text at a time. */
public final class EventQueue
{
	private static EventQueue instance;
	private Vector chains = new Vector();

	public static EventQueue getInstance()
	{
		if(instance == null)
			instance = new EventQueue();
		return instance;
	}

	public final void add(TextEvent e)
	{
		chains.addElement(e);
	}

	/** a text is waiting to be read */
	public final boolean isBusy()
	{
		return !chains.isEmpty();
	}

	/** the text on the screen, or null */
	public final TextEvent getCurrent()
	{
		return isBusy() ? (TextEvent)chains.firstElement() : null;
	}

	/** moves to the next text of the chain, then to the next chain */
	public final void next()
	{
		TextEvent e = getCurrent();
		if(e.getNext() != null)
			chains.setElementAt(e.getNext(), 0);
		else
			chains.removeElementAt(0);
	}
}
