/*
 * Runs a turn-based battle between an enemy row on the left and the party row on the right, each
 * of up to three units, also tracked together in a six-entry array. initBattle must come first: it
 * reads the shared tables and unit data, places party members and enemies and seeds their stamina.
 * The game loop then calls processTurnStart and runBattleStep repeatedly, and releaseBattle frees
 * everything at the end. Units gain stamina until one reaches 100, which opens the command menu
 * for it; actions added through addAction are kept in a list, and one at a time runs as
 * currentAction. runBattleStep detects defeat, victory or escape, queues the result texts, pays
 * out rewards and finally notifies the battle listener.
 */
package unnamed;

import bloodsword.BloodSwordMidlet;
import bloodsword.Point;
import bloodsword.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds per-battle state in instance fields; one active controller is reachable through the static
 * instance accessors, while the unit template cache is static and outlives any one battle.
 */
public final class BattleController
{
	/**
	 * Enemy units loaded in initBattle land here through addLeftUnit; index i stands at
	 * leftSlots[i].
	 */
	private BattleUnit[] leftRow;       // left fighting row
    /**
     * Party members are placed here by initBattle; runBattleStep treats this row's death as a loss
     * and waits on it for victory idling and escape.
     */
    private BattleUnit[] rightRow;       // right fighting row
    /**
     * Both rows together, up to six units; its order is rewritten by the speed sort in initBattle
     * and the stamina sort in processTurnStart, so an index here says nothing about row or slot.
     */
    private BattleUnit[] allUnits;        // left and right units;
	/**
	 * Front x of the party row (180); getRightX adds 20 to reach the back slots.
	 */
	private Point rightPoint;
	private Point leftPoint;
	private Point[] leftSlots;   /* left row positions: middle, lower, upper */
	private Point[] rightSlots;   /* right row positions: middle, lower, upper */

    /**
     * findActionFor returns the first entry with a given owner, so a unit is treated as having at
     * most one queued action.
     */
    private Vector actions;   /* currently selected actions */
    /**
     * While true, processTurnStart neither advances stamina nor opens the menu, and runBattleStep
     * does not finish queued actions.
     */
    private boolean inputLocked;
    
    /**
     * While non-null, stamina does not advance and no menu opens; runBattleStep finishes it, drops
     * it from actions and clears it once isDone returns true.
     */
    private BattleAction currentAction; /* current selected action that is in progress */
    
    /**
     * Directory holding table.bin and the per-unit .bin files.
     */
    private String scriptPath;
    /**
     * Maps unit ids to data file names; filled from table.bin in initBattle and cleared and set to
     * null at its end, so a loadUnit cache miss works only while initBattle runs.
     */
    private Hashtable scriptNames;

    public static final byte BATTLESTATE_CONTINUE = 0;
    public static final byte BATTLESTATE_WIN = 1;
    public static final byte BATTLESTATE_LOSE = 2;
    public static final byte BATTLESTATE_ESCAPE = 3;
    
    /**
     * Starts at CONTINUE; runBattleStep moves it to WIN or LOSE and tryEscape to ESCAPE, and each
     * non-CONTINUE state waits for the event queue before calling the listener.
     */
    private byte battleState;    /* BATTLESTATE_ custom battle state flags */
    /**
     * Experience each eligible party member receives on victory: the sum over enemies times the
     * game's exp rate.
     */
    private int expTotal;
    /**
     * Sum of enemy money, multiplied by the money rate only when victory is processed.
     */
    private int moneyTotal;
    private String winText;
    private String expText;
    private String equipText;
    private String moneyText;
    private String escapeSuccessText;
    private String escapeFailText;
    private String allyWipedText;
    /**
     * Chance passed to Dice.roll by tryEscape; 30 until initBattle replaces it with the listener's
     * value.
     */
    private int escapeChance;

    /**
     * Supplies the escape chance and drop table and receives onFinished or onDefeat; set in
     * initBattle and nulled by releaseBattle.
     */
    private event.BattleListener listener;
    
    /** maximum number of cached unit templates */
    private int maxRecentUnits;
    /**
     * The least recently used template sits at the front, the newest at the end; being static,
     * templates stay cached across battles and releaseBattle does not touch them.
     */
    private static Vector recentUnits; // recently loaded units
    
    /**
     * Filled by retreatLeftUnit and retreatRightUnit; these units are released only in
     * releaseBattle.
     */
    private Vector deadUnits; // units that are no longer used.  Can not delete right away
	/**
	 * Set and cleared only through setInstance and clearInstance; getInstance returns null until
	 * set.
	 */
	private static BattleController instance;

	/**
	 * Creates the template cache once, when the class is loaded.
	 */
	static
	{
		recentUnits = new Vector();
	}

	public static BattleController getInstance()
	{
		return instance;
	}
	public static void setInstance(BattleController i)
	{
		instance = i;
	}
	public static void clearInstance()
	{
		instance = null;
	}

	{
        // Sets up the fixed battlefield geometry and default texts; every row array is sized for
        // three units and allUnits for both rows.
        leftRow = new BattleUnit[3];
        rightRow = new BattleUnit[3];
        allUnits = new BattleUnit[6];
        rightPoint = new Point(180,135);
        leftPoint = new Point(60,135);
        // With leftPoint at (60,135) the slots are (60,135), (40,165) and (40,105): the back two
        // sit 20 pixels further out and 30 pixels below or above the front one.
        leftSlots = new Point[]{
            new Point(leftPoint.getX(),135),
            new Point(leftPoint.getX()-20,135+30),
            new Point(leftPoint.getX()-20,135-30)
        };
        // Mirror of the left slots: (180,135), (200,165) and (200,105), the back two 20 pixels
        // further right.
        rightSlots = new Point[]{
            new Point(rightPoint.getX(),135),
            new Point(rightPoint.getX()+20,135+30),
            new Point(rightPoint.getX()+20,135-30)
        };

        actions = new Vector();
        inputLocked = false;
                
        scriptPath = Settings.rootPath+"battle/script/";
        scriptNames = new Hashtable();
        winText = "战斗胜利!";
        expText = "获得经验";
        equipText = "获得装备 ";
        moneyText = "获得金钱";
        escapeSuccessText = "逃跑成功";
        escapeFailText = "逃跑失败";
        allyWipedText = "我方全军覆灭";
        escapeChance = 30;
        
        // loadUnit evicts the oldest template once the cache holds this many.
        maxRecentUnits = 8;
        deadUnits = new Vector();
	}

	/**
	 * Matches on getId and returns the first match in allUnits order, which changes as the sorts
	 * reorder it; null if none matches.
	 */
	public final BattleUnit findUnitByName(String name)
	{
		for(int i = 0; i < allUnits.length; i++)
			if(allUnits[i] != null && allUnits[i].getId().equals(name))
				return allUnits[i];
		return null;
	}

	/**
	 * Returns the shared slot Point object itself, searching the party row first; null if the unit
	 * is in neither row.
	 */
	public final Point getSlotPosition(BattleUnit u)
	{
		for(int i = 0; i < rightRow.length; i++)
			if(rightRow[i] == u)
				return rightSlots[i];
		for(int i = 0; i < leftRow.length; i++)
			if(leftRow[i] == u)
				return leftSlots[i];
		return null;
	}

	/**
	 * With leftPoint at x 60 this gives 40, the x of the left back slots.
	 */
	public final int getLeftX()
	{
		return leftPoint.getX()-20;
	}
	/**
	 * 180 + 20 = 200, the x of the right back slots.
	 */
	public final int getRightX()
	{
		return rightPoint.getX()+20;
	}

	public final Point getLeftPoint()
	{
		return leftPoint;
	}
	public final Point getRightPoint()
	{
		return rightPoint;
	}

	/**
	 * Takes the first free row slot and the first free allUnits entry; if all six entries are
	 * taken, the unit stays out of allUnits and so gets no stamina or updates.
	 */
	public final void addLeftUnit(BattleUnit u)
	{
        placeUnit(leftSlots,leftRow,u);
        for(int i = 0; i < allUnits.length; i++)
        {
            if(allUnits[i] == null)
            {
                allUnits[i] = u;
                return;
            }
        }
	}
	
	private void addRightUnit(BattleUnit u)
	{
        placeUnit(rightSlots,rightRow,u);
        for(int i = 0; i < allUnits.length; i++)
        {
            if(allUnits[i] == null)
            {
                allUnits[i] = u;
                return;
            }
        }
	}

	/**
	 * Copies the slot coordinates into the unit and records them with savePosition; with all three
	 * slots taken the row is unchanged and savePosition stores the unit's current coordinates.
	 */
	private static void placeUnit(Point[] slots, BattleUnit[] row, BattleUnit u)
	{
        for(int i = 0; i < row.length; i++)
        {
            if(row[i] == null)
            {
                row[i] = u;
                u.setX(slots[i].getX());
                u.setY(slots[i].getY());
                break;
            }
        }
        u.savePosition();
	}

	/**
	 * Compares by reference, so a separate copy of the same template does not match.
	 */
	private static boolean containsUnit(BattleUnit[] row, BattleUnit u)
	{
		for(int i = 0; i < row.length; i++)
		{
			if(row[i] == u)
				return true;
		}
		return false;
	}

	public final boolean isInBattle(BattleUnit u)
	{
		for(int i = 0; i < allUnits.length; i++)
		{
			if(allUnits[i] == u)
				return true;
		}
		return false;
	}

	public final boolean isLeftUnit(BattleUnit u)
	{
		return containsUnit(leftRow,u);
	}

	public final boolean isRightUnit(BattleUnit u)
	{
		return containsUnit(rightRow,u);
	}

	/**
	 * Clears the unit from both the row and allUnits and calls leaveBattle; a unit not in this row
	 * is left untouched, including in allUnits.
	 */
	private void removeFromRow(BattleUnit[] row, BattleUnit u)
	{
		for(int i = 0; i < row.length; i++)
		{
			if(row[i] == u)
			{
				row[i] = null;
                for(int j = 0; j < allUnits.length; j++)
                {
                    if(allUnits[j] == u)
                        allUnits[j] = null;
                }
				u.leaveBattle();
				break;
			}
		}
	}
        
	/**
	 * Removing shifts later elements down, so i-- rechecks the same index: with owners [A, B, A]
	 * and u = A, index 0 is removed, B at index 0 is kept, then the last A is removed. Unlike
	 * clearUnitActions, removed actions are not finished.
	 */
	public final void removeActionsOf(BattleUnit u)
	{
		for(int i = 0; i < actions.size(); i++)
		{
			BattleAction act = (BattleAction)actions.elementAt(i);
			if(act.getOwner() == u)
			{
				actions.removeElement(act);
				i--;
			}
		}
	}

	/**
	 * The unit goes to deadUnits rather than being released now; release happens in releaseBattle.
	 */
	public final void retreatLeftUnit(BattleUnit u)
	{
		removeFromRow(leftRow,u);
        deadUnits.addElement(u);
	}

	public final void retreatRightUnit(BattleUnit u)
	{
		removeFromRow(rightRow,u);
        deadUnits.addElement(u);
	}

	/**
	 * Returns the live array, so callers see later placement and removal.
	 */
	public final BattleUnit[] getRightRow()
	{
		return rightRow;
	}

	public final BattleUnit[] getLeftRow()
	{
		return leftRow;
	}

    public final BattleUnit[] getAllUnits()
    {
        return allUnits;
    }

    /**
     * processTurnStart uses a non-null result to skip units that already have a queued action.
     */
    public final BattleAction findActionFor(BattleUnit u)
    {
        for(int i = 0; i < actions.size(); i++)
        {
            if(((BattleAction)actions.elementAt(i)).getOwner()==u)
                return (BattleAction)actions.elementAt(i);
        }
        return null;
    }
    public final void removeAction(BattleAction action)
    {
        actions.removeElement(action);
    }
	public final void addAction(BattleAction action)
	{
        actions.addElement(action);
	}

	/**
	 * a must be non-null; it starts at once, which blocks stamina and menus until runBattleStep
	 * sees it done.
	 */
	public final void setCurrentAction(BattleAction a)
	{
		currentAction = a;
		a.start();
	}

	/**
	 * Locks out the input of the system
	 */
	public final void lockInput()
	{
		inputLocked = true;
	}
	
	/** Unlocks the input of the system */
	public final void unlockInput()
	{
		inputLocked = false;
	}

	/** called to process turn start */
	public final void processTurnStart()
	{
		/* stays true unless the battle runs freely and both sides still have living units */
		boolean endOfBattle = true;
		// Both rows need a unit with life above 0; the right row is checked first, and only if it
		// has one is the left row checked.
		if(battleState == BATTLESTATE_CONTINUE && currentAction == null)
		{
			for(int i = 0; i < rightRow.length; i++)
			{
				if(rightRow[i]!=null && rightRow[i].getLife()>0)
				{
					endOfBattle = false;
					break;
				}
			}
			if(!endOfBattle)
			{
				endOfBattle = true;
				for(int i = 0; i < leftRow.length; i++)
				{
					if(leftRow[i]!=null && leftRow[i].getLife()>0)
					{
						endOfBattle = false;
						break;
					}
				}
			}
		}
		if(!endOfBattle)
        {
			// Stamina grows only while no action runs, the battle continues and input is free.
			if(currentAction == null && battleState==BATTLESTATE_CONTINUE && !inputLocked)
			{	
                /* update stamina gauge */
				for(int i = 0; i < allUnits.length; i++)
				{
					if(allUnits[i]!= null && allUnits[i].getLife()>0)
						allUnits[i].advanceStamina();
				}

				/* sort all units from low to high stamina */
				for(int i = 0; i < allUnits.length; i++)
				{
					// Exchange sort into ascending stamina among non-null entries, with null
					// entries keeping their places. For staminas 100, 40, 70 the result is 40, 70,
					// 100; the loop below still scans the whole array for units at 100.
					if(allUnits[i]!= null)
					{
						for(int j = i+1; j < allUnits.length; j++)
						{
							if(allUnits[j]!= null)
							{
								if(allUnits[i].getStamina()
									>allUnits[j].getStamina())
								{
									BattleUnit temp = allUnits[i];
									allUnits[i] = allUnits[j];
									allUnits[j] = temp;
								}
							}
						}
					}
				}
			}
            
			/* the first living unit with a full stamina gauge,
			 * not acting and without a queued action,
			 * gets the selection */
			if(currentAction == null && battleState == BATTLESTATE_CONTINUE && !inputLocked)
			{
				// At most one unit gets the menu per call; with two units at 100, the one earlier
				// in the sorted array is chosen and the other waits for a later call.
				for(int i = 0; i < allUnits.length; i++)
				{
					if(allUnits[i]!=null && allUnits[i].getLife()>0
						&&allUnits[i].getStamina()==100
						&& !allUnits[i].isActing()
						&& findActionFor(allUnits[i])==null)
					{
                        CommandMenu.getInstance().open(allUnits[i]);
                        break;
					}
				}
			}
		}
	}

	/**
	 * Returns true if one side of the battle is defeated
	 */
	public final boolean isSideDefeated()
	{
		// A row with no units at all also counts as defeated, since dead stays true when every
		// slot is null.
		boolean dead = true;
		for(int i = 0; i < leftRow.length; i++)
		{
			if(leftRow[i]!=null && leftRow[i].getLife() >0)
			{
				dead =false;
				break;
			}
		}
		if(dead)
			return true;
		/* now check right */
		dead =true;
		for(int i = 0; i < rightRow.length; i++)
		{
			if(rightRow[i]!=null && rightRow[i].getLife() >0)
			{
				dead = false;
				break;
			}
		}
		if(dead)
			return true;
		return false;
	}

	/**
	 * Advances the battle by one step.
	 */
	public final void runBattleStep()
	{
		// Outcome checks run only while the battle continues and no action is in progress.
		if(battleState == BATTLESTATE_CONTINUE && currentAction == null)
		{
			boolean allDead = true;
			for(int i = 0; i < rightRow.length; i++)
			{
				if(rightRow[i] != null && rightRow[i].getLife()>0)
				{
					allDead = false;
					break;
				}
			}
			
			if(allDead)
			{
                // A life of 0 is not enough: the loss is declared only once every non-null party
                // unit's state is STATE_DEAD.
                boolean allFallen = true;
				for(int i = 0; i < rightRow.length; i++)
				{
					if(rightRow[i] != null && rightRow[i].getState()
						!=BattleUnit.STATE_DEAD)
					{
                        allFallen = false;
                        break;
					}
				}

                if(allFallen)
                {
					// 我方全军覆灭
					battleState = BATTLESTATE_LOSE;
                    event.TextEvent e = new event.TextEvent(allyWipedText);
                    EventQueue.getInstance().add(e);
                }
			}
			else
			{
				// Enemies are checked only while some party unit still lives, so when both sides
				// reach 0 life the outcome can only be a loss.
				boolean allLeftDead = true;

				for(int i = 0; i < leftRow.length; i++)
				{
					if(leftRow[i]!=null && leftRow[i].getLife()>0)
					{
						allLeftDead = false;
                        break;
					}
				}
                if(allLeftDead)
                {
                    boolean allLeftFallen = true;
                    for(int i = 0; i < leftRow.length; i++)
                    {
                        if(leftRow[i]!=null && leftRow[i].getState()
                            !=BattleUnit.STATE_DEAD)
                        {
                            allLeftFallen = false;
                            break;
                        }
                    }

                    if(allLeftFallen)
                    {
                        // Runs once: battleState leaves CONTINUE, so later steps skip this whole
                        // block.
                        battleState = BATTLESTATE_WIN;
                        /* battle over, friends win */
                        for(int i = 0; i < rightRow.length; i++)
                            if(rightRow[i]!=null && rightRow[i].getLife()>0)
                            {
                                rightRow[i].startVictory();
                            }

                        /* get the list of things earned from battle */
                        EventQueue queue = EventQueue.getInstance();
                        event.TextEvent head = null;
                        event.TextEvent tail = null;

                        // Collects the result lines in display order: win text, money, optional
                        // drop, then per member experience, level-up, new spells and skills and
                        // the level-cap notice.
                        Vector vecEarned = new Vector();
                        vecEarned.addElement(winText);
                        // If the rate is fractional, the compound assignment truncates the product
                        // back to int.
                        moneyTotal *= GameData.getInstance().getMoneyRate();
                        vecEarned.addElement(new StringBuffer().append(moneyText).append(moneyTotal).toString());
                        Inventory.getInstance().addMoney(moneyTotal);

                        // A drop needs both a positive chance and a non-empty item list; at most
                        // one item is given.
                        if(listener.getDropChance()>0&&listener.getDropItems().length>0)
                        {
                            /* give an item away */
                            if(Dice.roll(listener.getDropChance()))
                            {
                                /* get a random item */
                                int index = Dice.random(listener.getDropItems().length,true);
                                // The random index picks an id from the listener's drop list,
                                // which GameData turns into the item.
                                Item give= GameData.getInstance().getItem(listener.getDropItems()[index]);

                                /* add it the party */
                                Inventory.getInstance().addItem(new ItemStack(give,1));

                                vecEarned.addElement(new StringBuffer().append(equipText).append(give.getName()).append(" X ").append(1).toString());
                            }
                        }
                        PartyRoster roster = PartyRoster.getInstance();
                        for(int i = 0; i < roster.size(); i++)
                        {
                            PlayerCharacter player = roster.getMember(i);
                            /* skip absent members */
                            if(!PartyRoster.getInstance().isAbsent(player))
                            {
                                // Battle values are copied back from the unit before the unit link
                                // is cleared further down.
                                player.setLife(player.getUnit().getLife());
                                player.setSpecial(player.getUnit().getSpecial());

                                player.setLimit(player.getUnit().getLimit());
                                // A full limit gauge also carries its effect value back, the
                                // reverse of what initBattle restores.
                                if(player.getUnit().getLimit()==100
                                    && player.getUnit().getLimitEffect(0)!=null)
                                    player.setLimitEffectValue(player.getUnit().getLimitEffect(0).getValue());
                                // A fallen member comes back with 1 life and gets no experience; a
                                // living member gains expTotal only at level 100 or below.
                                if(player.getLife()==0)
                                    player.setLife(1);
                                else
                                {
                                    if(player.getLevel()<=100)
                                    {
                                        vecEarned.addElement(new StringBuffer().append(player.getName()).append(expText).append(expTotal).toString());
                                        player.setExp(player.getExp()+expTotal);
                                    }
                                }
                                int oldLevel = player.getLevel();
                                boolean maxLevel = false;
                                // Levels up while exp covers the next threshold, keeping the
                                // remainder: exp 250 with getExpToNext 100 at each level gives two
                                // level-ups and leaves 50. At the level limit, unless GameData
                                // reports it removed, the loop stops with maxLevel set and the
                                // excess kept.
                                while(player.getExp()>=player.getExpToNext() && !maxLevel)
                                {
                                    if(GameData.getInstance().isLevelLimitRemoved() || player.getLevel()!=GameData.getInstance().getLevelLimit())
                                    {
                                        player.setExp(player.getExp()-player.getExpToNext());
                                        player.setLevel((byte) (player.getLevel()+1));
                                    }
                                    else
                                        maxLevel = true;
                                }
                                // A level-up restores life and special to their maximums.
                                if(player.getLevel()!=oldLevel)
                                {
                                    vecEarned.addElement(new StringBuffer().append(player.getName()).append("升级！").toString());
                                    player.setLife(player.getMaxLife());
                                    player.setSpecial(player.getMaxSpecial());
                                }
                                // A spell counts as newly learned when its unlock level lies in
                                // (oldLevel, new level]; its name comes from allSpells, the
                                // unfiltered list initBattle kept, so indices line up with
                                // spellLevels.
                                for(int w = 0; w <player.spellLevels.length; w++)
                                {
                                    if(player.spellLevels[w]>oldLevel
                                        && player.spellLevels[w]<=player.getLevel())
                                    {
                                        vecEarned.addElement(new StringBuffer().append(player.getName()).append("学得法术").append(player.getUnit().allSpells[w].getName()).toString());
                                    }
                                }
                                for(int w = 0; w <player.skillLevels.length; w++)
                                {
                                    if(player.skillLevels[w]>oldLevel
                                        && player.skillLevels[w]<=player.getLevel())
                                    {
                                        vecEarned.addElement(new StringBuffer().append(player.getName()).append("学得绝技").append(player.getUnit().allSkills[w].getName()).toString());
                                    }
                                }
                                // The unit link is cleared only after its values and spell and
                                // skill names were read above.
                                player.setUnit(null);
                                if(maxLevel)
                                    vecEarned.addElement(new StringBuffer().append(player.getName()).append("等级已满，请到神秘商店处解除等级限制").toString());
                            }
                        }
                        
                        /* convert the vector of earned things into a text event chain */
                        for(int i = 0; i < vecEarned.size(); i++)
                        {
                            // Builds a singly linked chain through setNext, with tail for appends;
                            // winText is always the first entry, so head is non-null when the
                            // chain is queued.
                            if(head==null)
                            {
                                tail = head = new event.TextEvent((String)vecEarned.elementAt(i));
                            }
                            else
                            {
                                event.TextEvent next = new event.TextEvent((String)vecEarned.elementAt(i));
                                tail.setNext(next);
                                tail = next;
                            }
                        }
                        if(Settings.musicEnabled)
                            AudioPlayer.play(1,Settings.getMusic(3));
						
                        /* add the victory display */
                        queue.add(head);
                    }
                }
                
			}
		}
        /* update all units */
        for(int i = 0; i < allUnits.length; i++)
        {
            // Units update on every step in every state, so actions started elsewhere, such as
            // victory and flee, keep running while the end-state checks below wait.
            if(allUnits[i]!=null)
                allUnits[i].update();
        }
		// Each end state is polled every step: it waits for the event queue to drain and, for a
		// win, for every party unit to be idle, then calls the listener; nothing here changes
		// battleState again.
		if(battleState == BATTLESTATE_WIN)
		{
			if(!EventQueue.getInstance().isBusy())
			{
				boolean allIdle =true;

				/* wait until every right unit is idle */
				for(int i = 0; i < rightRow.length; i++)
				{
					if(rightRow[i] != null && !rightRow[i].isIdle())
					{
						allIdle = false;
                        break;
					}
				}

				if(allIdle)
					listener.onFinished();
			}
		}
		else if(battleState == BATTLESTATE_ESCAPE)
		{
			if(!EventQueue.getInstance().isBusy())
			{
				// Escape completes when each remaining party unit reaches STATE_OFF_FIELD after
				// the flee action set in tryEscape.
				boolean allFled = true;
				for(int i = 0; i < rightRow.length; i++)
				{
					if(rightRow[i] != null && rightRow[i].getState()
												!=BattleUnit.STATE_OFF_FIELD)
					{
						allFled = false; 
						break;
					}
				}

				if(allFled)
                    listener.onFinished();
			}
		}
		else if(battleState == BATTLESTATE_CONTINUE)
		{
			// Finishes and removes queued actions whose isDone is true; the loop stops early if an
			// action becomes current or input gets locked, and i-- rechecks the shifted index.
			for(int i = 0; i < actions.size() 
				&& currentAction == null&&!inputLocked; i++)
			{
				BattleAction act = (BattleAction)actions.elementAt(i);
				if(act.isDone())
				{
					act.finish();
					actions.removeElement(act);
					i--;
				}
			}

			// The current action is finished, removed from the list as well and cleared, which
			// lets processTurnStart advance stamina again.
			if(currentAction!=null && currentAction.isDone())
			{
				currentAction.finish();
				actions.removeElement(currentAction);
				currentAction = null;
			}
		}
		else if(battleState == BATTLESTATE_LOSE)
		{
			// onDefeat is reached on every step where the queue is idle, since the state stays
			// LOSE.
			if(!EventQueue.getInstance().isBusy())
				/* signal lose battle */
				listener.onDefeat();
		}
    }

	/**
	 * Returns a fresh copy of the unit with the given id, served from the template cache or read
	 * from its .bin file. A hit moves the template to the end of recentUnits so it counts as
	 * newest, and loads resources on the copy.
	 */
	public final BattleUnit loadUnit(String id)
	{
        for (int i = 0; i < recentUnits.size(); i++)
        {
            BattleUnit u = (BattleUnit)recentUnits.elementAt(i);
            if (u.getId().equals(id))
            {
                /* refresh unit and copy */
                recentUnits.removeElement(u);
                recentUnits.addElement(u);
                BattleUnit copy = u.copy();
                copy.loadResources();
                return copy;
            }
        }
        /*
         * cache is full: remove the least recently used
         * template and unload its images
         */
        if (recentUnits.size() >= maxRecentUnits)
        {
            // One eviction suffices since each miss adds exactly one template: with 8 cached, the
            // front one is released and the new one becomes the eighth.
            BattleUnit oldest = (BattleUnit)recentUnits.firstElement();
            recentUnits.removeElement(oldest);
            oldest.release();
        }

        // The id must be a key from table.bin, and scriptNames exists only during initBattle.
        String dataFile = (String)scriptNames.get(id);
        InputStream stream = BloodSwordMidlet.getInputStream(new StringBuffer().append(scriptPath).append(dataFile).append(".bin").toString());
        DataReader input = new DataReader(stream);

        // Fields are read strictly in file order, and each count decides how many reads follow, so
        // reordering any step misreads everything after it.
        String imageFile = input.readString();
        String[] deadFaces = new String[input.readByte()];
        for(int i = 0; i < deadFaces.length; i++)
            deadFaces[i] = input.readString();
        /* sprite cache */
        short partToLoad = input.readShort();
        SpriteCache cache = SpriteCache.getInstance();
        // Each listed sprite part id is requested from the sprite cache now and also kept for the
        // unit.
        short[] parts = new short[partToLoad];
        for(int i = 0; i < partToLoad; i++)
        {
            parts[i] = input.readShort();
            cache.request(parts[i],null);
        }

        /// shape cache
        short[] shapePoints = new short[input.readByte()];
        // Each shape is a byte count of points followed by int x,y pairs, registered in the sprite
        // cache under its short id.
        int[][] xPoints = new int[shapePoints.length][];
        int[][] yPoints = new int[shapePoints.length][];
        for(int i = 0; i < shapePoints.length; i++)
        {
            shapePoints[i] = input.readShort();
            xPoints[i] = new int[input.readByte()];
            yPoints[i] = new int[xPoints[i].length];
            for(int k = 0; k < xPoints[i].length; k++)
            {
                xPoints[i][k] = input.readInt();
                yPoints[i][k] = input.readInt();
            }
            cache.putShape(shapePoints[i],new Shape(xPoints[i],yPoints[i]));
        }
        
        BattleUnit u = new BattleUnit(id, imageFile, deadFaces, parts,shapePoints,xPoints,yPoints);
        // Optional values below whose flag is false keep whatever the unit already holds.
        u.setMirrored(input.readBoolean());
        /* optional values, each preceded by a presence flag */
        if(input.readBoolean())u.setX(input.readShort());
        if(input.readBoolean())u.setSpecialStamina(input.readShort());
        if(input.readBoolean())u.setLife(input.readShort());
        if(input.readBoolean())u.setSpecial(input.readShort());
        if(input.readBoolean())u.setStamina(input.readShort());
        if(input.readBoolean())u.setStaminaRate(input.readShort());
        if(input.readBoolean())u.setLimit(input.readShort());
        if(input.readBoolean())u.setSpecialRate(input.readShort());

        u.setPersonality(input.readShort()); // personality
        // Exactly eight stats are read; index 6 is what initBattle's ordering sorts on.
        int[] stats = new int[8];
        for(int i = 0; i < stats.length; i++)
        {
            stats[i] = input.readSmallInt(); 
        }
        u.setStats(stats);

        // flags
        for(int i = 0; i < u.getFlags().length; i++)
            u.getFlags()[i] = input.readBoolean();
        /// can set X and Y reference for image here
        u.setOffsetX(input.readSmallInt());
        u.setOffsetY(input.readSmallInt());

        if(input.readBoolean()) /// on_hit listener
            u.setOnHit(BattleAction.read(input));
        if(input.readBoolean()) /// on_critical listener
            u.setOnCritical(BattleAction.read(input));

        // Spells and skills share one layout: a byte count, then per action its data and a flag; a
        // true flag adds a target type id and a condition.
        BattleAction[] temp = new BattleAction[input.readByte()];
        for(int i = 0; i < temp.length; i++)
        {
            temp[i] = BattleAction.read(input);
            if(input.readBoolean())
            {
				temp[i].targetType
					= TargetType.fromId(input.readByte());
                temp[i].condition
                        = ActionCondition.read(input);
            }
        }
        u.setSpells(temp);
        temp = new BattleAction[input.readByte()];
        for(int i = 0; i < temp.length; i++)
        {
            temp[i] = BattleAction.read(input); 
            if(input.readBoolean())
            {
				temp[i].targetType
					= TargetType.fromId(input.readByte());
                temp[i].condition
                        = ActionCondition.read(input);
            }
       }
        u.setSkills(temp);
        // The IOException from close is thrown on as an unchecked exception through rethrow.
        try {
            stream.close();
        } catch (IOException e) {
            throw rethrow(e);
        }
        
        // The stored object is marked as a template and kept; a miss returns a copy of it without
        // calling loadResources, unlike a hit.
        u.setTemplate(true); // template
		
        recentUnits.addElement(u);
        return u.copy();
	}

	/**
	 * Needs the party roster set and unitIDs listing enemy ids known to table.bin. Reads shared
	 * data first, then builds the party, then the enemies, then sets ordering and starting
	 * stamina.
	 */
	public final void initBattle(String[] unitIDs,event.BattleListener listener)
	{
        InputStream input = BloodSwordMidlet.getInputStream(new StringBuffer().append(scriptPath).append("table.bin").toString());
        DataReader dis = new DataReader(input);

        // table.bin begins with the id-to-file table loadUnit relies on, so it must be read before
        // any unit is loaded.
        short unitTotal = dis.readShort();      /* total units listed */
        for(int w = 0; w < unitTotal; w++)
        {
            String unitName = dis.readString();
            String dataName = dis.readString();
            scriptNames.put(unitName,dataName);
        }

        /* static unit constants */
        BattleUnit.defaultDelay = dis.readShort();
        BattleUnit.defaultRecovery = dis.readShort();
        if(dis.readBoolean()) BattleAction.defaultAttack
			= BattleAction.read(dis);
        if(dis.readBoolean()) BattleAction.defaultDefend
			= BattleAction.read(dis);
        if(dis.readBoolean()) BattleAction.defaultEscape
            = BattleAction.read(dis);
        /* a fourth shared action is read but not kept */
        if(dis.readBoolean()) BattleAction.read(dis);

        // Each status entry is duration, power and enabled flag, followed by extra fields for
        // indices 0, 1, 2, 3, 5, 7, 8 and 9 as the branches show; indices 4 and 6 have none.
        for(int i = 0; i < StatusTable.enabled.length; i++)
        {
            StatusTable.durations[i] = dis.readShort();
            StatusTable.powers[i] = dis.readShort();
            StatusTable.enabled[i] = dis.readBoolean();

            if(i == 0)
                PoisonEffect.rate
					= dis.readByte();
            else if(i == 9)
                SleepEffect.rate = dis.readByte();
            else if(i == 1)
            {
                BurnEffect.damage
					= dis.readShort();
                BurnEffect.rate = dis.readByte();
                BurnEffect.turns = dis.readByte();
            }
            else if(i == 8)
            {
                CurseEffect.damage = dis.readShort();
                CurseEffect.rate
					= dis.readByte();
            }
            else if(i == 3)
            {
                FreezeEffect.rate
					= dis.readByte();
                FreezeEffect.turns = dis.readByte();
                FreezeEffect.penalty = dis.readByte();
            }
            else if(i == 5)
            {
                BleedEffect.damage
					= dis.readShort();
                BleedEffect.rate = dis.readByte();
            }
            else if(i == 2)
                SilenceEffect.rate
					= dis.readByte();
            else if(i == 7)
            {
                ConfuseEffect.rate
					= dis.readByte();
                ConfuseEffect.turns = dis.readByte();
            }
        }

        /* cache em */
        SpriteCache cache = SpriteCache.getInstance();
        short spriteTotal = dis.readShort();
        for(int i = 0; i < spriteTotal; i++)
            cache.request(dis.readShort(),null);
        try {
            input.close();
        } catch (IOException e) {
            throw rethrow(e);
        }

		this.listener = listener;
        // listener must be non-null; its escape chance replaces the default 30.
        escapeChance = listener.getEscapeChance();

        /* insert the allies */
        int totalAllies =
            PartyRoster.getInstance().size();
        // One scratch vector serves spells and then skills for each member in turn.
        Vector usableActions = new Vector();
		for(int i = 0; i < totalAllies; i++)
		{
			PlayerCharacter p
                    = PartyRoster.getInstance().getMember(i);
			if(!PartyRoster.getInstance().isAbsent(p))
			{
				// Party units come from the member's unitId, and only members not marked absent
				// take part.
				BattleUnit u = loadUnit(p.unitId);
                
                // spellLevels[w] is the unlock level of spell w, so both lists must share one
                // order; a spell joins the usable set only when unlocked and isAvailable.
                for(int w = 0; w < u.getSpells().length; w++)
                    if(p.spellLevels[w]<=p.getLevel())
                        if(u.getSpells()[w].isAvailable())
                            usableActions.addElement(u.getSpells()[w]);

				BattleAction[] usableSpells = new BattleAction[usableActions.size()];
				for(int w = 0; w < usableSpells.length; w++)
					usableSpells[w] = (BattleAction)usableActions.elementAt(w);
                // The full list is kept in allSpells so victory messages can name spells by their
                // original index.
                u.allSpells = u.getSpells();
                u.setSpells(usableSpells);
                // usableActions is reused for skills and for the next member, so it must be emptied
                // after each copy.
                usableActions.removeAllElements();

                for(int w = 0; w < u.getSkills().length; w++)
                    if(p.skillLevels[w]<=p.getLevel())
                        if(u.getSkills()[w].isAvailable())
                            usableActions.addElement(u.getSkills()[w]);

                BattleAction[] usableSkills = new BattleAction[usableActions.size()];
                for(int w = 0; w < usableSkills.length; w++)
                    usableSkills[w] = (BattleAction)usableActions.elementAt(w);
                u.allSkills = u.getSkills();
                u.setSkills(usableSkills);
                usableActions.removeAllElements();
                
				// Links player and unit both ways; victory processing reads the unit back through
				// getUnit.
				p.setUnit(u);
				SpriteCache.getInstance().request(u.getImageId(),null);
				u.setPlayer(p);
                // Stats come from the member via getStat with true, replacing the stats read from
                // the unit file.
                int[] playerStats = new int[8];
                for(int w = 0; w <playerStats.length; w++)
                    playerStats[w] = p.getStat((byte)w,true);
				u.setStats(playerStats);
                u.setLife(p.getLife());
                u.setSpecial(p.getSpecial());
                u.setLimit(p.getLimit());
                // Restores the limit effect value saved at the last victory when the gauge is
                // full.
                if(p.getLimit()==100
                    && u.getLimitEffect(0)!=null)
                    u.getLimitEffect(0).setValue(p.getLimitEffectValue());

                u.resetCommands();
                // A member entering with 0 life is put in the dead state at once.
                if(u.getLife()==0)
                    u.setDead();
				addRightUnit(u);
			}
		}

        // Reset here so totals from an earlier initBattle on this controller do not carry over.
        expTotal = 0;
		moneyTotal = 0;
		/* insert the enemies */
		for(int i = 0; i < unitIDs.length; i++)
		{
			BattleUnit u = loadUnit(unitIDs[i]);
			
			moneyTotal += u.getMoney();
			expTotal += u.getExp();
			u.resetCommands();
			addLeftUnit(u);
		}

        // Example: enemies worth 30 and 20 exp with an exp rate of 2 give 100 to each eligible
        // member.
        expTotal *= GameData.getInstance().getExpRate();

		/* sort all units by speed stat, highest first */
		for(int i = 0; i < allUnits.length; i++)
		{
			// Exchange sort by getStats()[6], highest first; pairs involving null are skipped, so
			// nulls keep their places.
			for(int j = i+1; j < allUnits.length; j++)
			{
				if(allUnits[i]!=null && allUnits[j]!=null)
				{
					if(allUnits[i].getStats()[6]
						< allUnits[j].getStats()[6])
					{
						BattleUnit temp = allUnits[i];
						allUnits[i] = allUnits[j];
						allUnits[j] = temp;
					}
				}
			}
		}

		// After sorting, the first unit draws stamina with bound 90, the next 80, and so on down
		// to 40 for a sixth, so faster units can start closer to 100.
		int interval = 90;
        /* set their turn */
		for(int i = 0; i < allUnits.length; i++)
		{
			if(allUnits[i] != null)
			{
                allUnits[i].setStamina
						(Dice.random(interval,true));
				interval-=10;
			}
		}
		// scriptNames is dropped below, so later loadUnit calls must hit the template cache.
		battleState = BATTLESTATE_CONTINUE;
		inputLocked = false;
		/// release dataName list
		scriptNames.clear();
		scriptNames = null;
	}

	/**
	 * Leaves the controller unusable, since its arrays, points and listener become null. Releases
	 * every unit in allUnits and deadUnits, the current action and the default attack and defend
	 * actions, and unlinks each party member from its unit; templates in recentUnits stay cached.
	 */
	public final void releaseBattle()
	{
        for(int i = 0; i <allUnits.length; i++)
        {
			if(allUnits[i]!=null)
				allUnits[i].release();
			allUnits[i] = null;
        }
        allUnits = null;
		for(int i = 0; i < leftRow.length; i++)
			leftRow[i] = null;
		leftRow = null;
		for(int i = 0; i < rightRow.length; i++)
			rightRow[i] = null;
		rightRow = null;
		leftSlots = null;
		rightSlots = null;
		rightPoint = null;
		leftPoint = null;
		listener = null;

		if(currentAction != null)
		{
			currentAction.release();
			currentAction = null;
		}
		// Queued actions are removed without being released or finished.
		actions.removeAllElements();
        BattleAction.defaultAttack.release();
        BattleAction.defaultAttack = null;
        BattleAction.defaultDefend.release();
        BattleAction.defaultDefend = null;

        for(int i = 0; i < deadUnits.size(); i++)
        {
            BattleUnit u = (BattleUnit)deadUnits.elementAt(i);
            u.release();
        }
        deadUnits.removeAllElements();
        deadUnits = null;

        /* deref player character battle controller values */
        PartyRoster roster
				= PartyRoster.getInstance();
        for(int i = 0; i < roster.size(); i++)
        {
            roster.getMember(i).setUnit(null);
        }
	}
    
	/**
	 * Rolls escapeChance; success sets ESCAPE, locks input and starts each party unit's flee
	 * action in its current direction, and runBattleStep ends the battle once all are off the
	 * field. Either way a result text is queued, and the return value reports success.
	 */
	public final boolean tryEscape() 
	{
		if(Dice.roll(escapeChance))
		{
			// 逃跑成功
			battleState = BATTLESTATE_ESCAPE;
            inputLocked = true;
			for(int i = 0; i < rightRow.length; i++)
			{
				if(rightRow[i] != null)
				{
					rightRow[i].setAction
                        (Animations.FLEE+
                        rightRow[i].getDirection(),
                         rightRow[i].getFrameDelay(),
                            false);
				}
			}
			event.TextEvent e = new event.TextEvent(escapeSuccessText);
			EventQueue.getInstance().add(e);
			return true;
		}
		else
		{
			// 逃跑失败
			event.TextEvent e = new event.TextEvent(escapeFailText);
            EventQueue.getInstance().add(e);
			return false;
		}
	}
    
    /**
     * Unlike removeActionsOf, each removed action is finished and the owner's commands are reset.
     */
    public final void clearUnitActions(BattleUnit u)
    {
        for(int i = 0; i < actions.size(); i++)
        {
            BattleAction act = (BattleAction)actions.elementAt(i);
            if(act.getOwner()==u)
            {
                act.finish();
                actions.removeElement(act);
                u.resetCommands();
                i--;
            }
        }
    }

    /* passes a checked exception on unchanged */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so the checked exception passes
        // without a throws clause; the declared return type lets callers write throw rethrow(e) to
        // satisfy flow analysis, though the method never returns.
        throw (T) thrown;
    }
}
