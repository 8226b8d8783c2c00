package event;

/** Handed to BattleController.initBattle by whoever starts a battle. */
public interface BattleListener
{
	/** chance of an item drop at victory, in percent */
	int getDropChance();
	/** the item ids a victory may drop */
	int[] getDropItems();
	/** chance that an escape succeeds, in percent */
	int getEscapeChance();
	/** the battle is won or fled, and every text is read */
	void onFinished();
	void onDefeat();
}
