/*
 * One shared roster of party members in the order they join, with a separate list of those who sit
 * out. Marking a member absent never removes it from the roster.
 */
package unnamed;

import java.util.Vector;

/** The party. Absent members stay in the roster and sit out the battles. */
public final class PartyRoster
{
	private static PartyRoster instance;
	private Vector members = new Vector();
	private Vector absent = new Vector();

	public static PartyRoster getInstance()
	{
		if(instance == null)
			instance = new PartyRoster();
		return instance;
	}

	public final int size() { return members.size(); }
	public final PlayerCharacter getMember(int i) { return (PlayerCharacter)members.elementAt(i); }
	public final void add(PlayerCharacter p) { members.addElement(p); }
	public final boolean isAbsent(PlayerCharacter p) { return absent.contains(p); }

	public final void setAbsent(PlayerCharacter p, boolean isAbsent)
	{
		// Removing first keeps a member in the absent list at most once, however often it is
		// marked.
		absent.removeElement(p);
		if(isAbsent)
			absent.addElement(p);
	}
}
