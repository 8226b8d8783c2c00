/*
 * Tests the battle controller through the shared singletons it uses: the party roster, the event
 * queue and the command menu. setUp empties the queue and marks every member left by earlier tests
 * as absent, since the roster is never cleared, then adds a fresh hero and mage. start installs a
 * new controller and calls initBattle. step runs turn starts and battle steps, and play also reads
 * each text and presses FIRE when none waits. play stops when the listener hears a finish or a
 * defeat, or after 10000 steps.
 */
package unnamed;

import static org.junit.Assert.*;

import event.BattleListener;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class BattleControllerTest
{
	/** the caller's part: what the start hands to initBattle */
	static class Listener implements BattleListener
	{
		int dropChance;
		int escapeChance = 30;
		int finished;
		int defeats;

		public int getDropChance() { return dropChance; }
		public int[] getDropItems() { return new int[]{1}; }
		public int getEscapeChance() { return escapeChance; }
		public void onFinished()
		{
			assertFalse("all texts are read first", EventQueue.getInstance().isBusy());
			finished++;
		}
		public void onDefeat() { defeats++; }
	}

	private Listener listener = new Listener();
	private BattleController controller;
	private Vector texts = new Vector();
	private PlayerCharacter hero;
	private PlayerCharacter mage;

	@Before
	public void setUp()
	{
		// Texts left by an earlier test would keep isBusy true, which holds up both the menu and
		// onFinished.
		while(EventQueue.getInstance().isBusy())
			EventQueue.getInstance().next();
		PartyRoster roster = PartyRoster.getInstance();
		for(int i = 0; i < roster.size(); i++)
			roster.setAbsent(roster.getMember(i), true);
		hero = new PlayerCharacter("亚瑟", "hero", 1, new int[]{14, 6, 4, 4, 4, 4, 8, 3}, 60, 10, new int[0], new int[]{2});
		mage = new PlayerCharacter("梅林", "mage", 1, new int[]{7, 3, 9, 7, 4, 4, 6, 3}, 40, 30, new int[]{1, 2}, new int[]{3});
		roster.add(hero);
		roster.add(mage);
	}

	private void start(String[] enemies)
	{
		controller = new BattleController();
		BattleController.setInstance(controller);
		controller.initBattle(enemies, listener);
	}

	/** runs the battle as the start does, reading each text and taking the first command of each menu */
	private void play()
	{
		// The 10000 cap ends a battle that never resolves, so the asserts fail instead of the test
		// hanging.
		for(int step = 0; step < 10000 && listener.finished + listener.defeats == 0; step++)
		{
			controller.processTurnStart();
			controller.runBattleStep();
			if(EventQueue.getInstance().isBusy())
			{
				texts.addElement(EventQueue.getInstance().getCurrent().getText());
				EventQueue.getInstance().next();
			}
			else
				CommandMenu.getInstance().keyPressed(Canvas.FIRE);
		}
	}

	private void step(int times)
	{
		for(int i = 0; i < times; i++)
		{
			controller.processTurnStart();
			controller.runBattleStep();
		}
	}

	@Test
	public void initBattleSeatsThePartyAndFiltersSpellsByLevel()
	{
		// An absent member gets no unit, while a member at 0 life still gets one, marked dead.
		PlayerCharacter away = new PlayerCharacter("x", "hero", 1, new int[8], 1, 1, new int[0], new int[]{1});
		PartyRoster.getInstance().add(away);
		PartyRoster.getInstance().setAbsent(away, true);
		hero.setLife(0);
		start(new String[]{"goblin"});

		assertNull(away.getUnit());
		assertEquals(BattleUnit.STATE_DEAD, hero.getUnit().getState());
		assertTrue(controller.isRightUnit(hero.getUnit()));
		assertTrue(controller.isRightUnit(mage.getUnit()));
		// At level 1 the mage learns only spells whose level is at most 1: of levels {1, 2} only
		// the first, while allSpells keeps both. Its one skill needs level 3, so it has none.
		assertEquals(1, mage.getUnit().getSpells().length);
		assertEquals("火球", mage.getUnit().getSpells()[0].getName());
		assertEquals(2, mage.getUnit().allSpells.length);
		assertEquals(0, mage.getUnit().getSkills().length);
		assertEquals(9, mage.getUnit().getStats()[2]);
		assertEquals(60, controller.getLeftRow()[0].getX());
	}

	@Test
	public void aCacheHitGivesASeparateCopy()
	{
		start(new String[]{"goblin", "goblin"});
		BattleUnit first = controller.getLeftRow()[0];
		first.getStats()[0] = 99;
		assertEquals(8, controller.getLeftRow()[1].getStats()[0]);
		BattleUnit later = controller.loadUnit("goblin");
		assertNotSame(first, later);
		assertEquals(8, later.getStats()[0]);
	}

	@Test
	public void anEnemyActsByItself()
	{
		PartyRoster.getInstance().setAbsent(mage, true);
		start(new String[]{"bat"});
		// With the hero's stamina rate at 0 only the bat acts; its hit takes 1 life and adds 1
		// limit.
		hero.getUnit().setStaminaRate(0);
		for(int i = 0; i < 200 && hero.getUnit().getLife() == 60; i++)
			step(1);
		assertEquals(59, hero.getUnit().getLife());
		assertEquals(1, hero.getUnit().getLimit());
	}

	@Test
	public void aMenuLocksInputUntilFireAndDefendHalvesDamage()
	{
		PartyRoster.getInstance().setAbsent(mage, true);
		start(new String[]{"goblin"});
		BattleUnit goblin = controller.getLeftRow()[0];
		hero.getUnit().setStamina(100);
		goblin.setStamina(0);
		// After ten steps the goblin's stamina has gone from 0 to 20, and the hero's open menu has
		// queued no action yet.
		step(10);
		assertEquals(20, goblin.getStamina());
		assertNull(controller.findActionFor(hero.getUnit()));

		// DOWN moves from attack to defend, the second choice of the menu.
		CommandMenu.getInstance().keyPressed(Canvas.DOWN);
		CommandMenu.getInstance().keyPressed(Canvas.FIRE);
		hero.getUnit().setStaminaRate(0);
		for(int i = 0; i < 200 && hero.getUnit().getLife() == 60; i++)
			step(1);
		assertEquals(59, hero.getUnit().getLife());   // 8 - 6 = 2, halved
	}

	@Test
	public void aSpellCostingMoreSpecialThanLeftIsNotTaken()
	{
		PartyRoster.getInstance().setAbsent(hero, true);
		mage.setSpecial(4);
		start(new String[]{"goblin"});
		controller.getLeftRow()[0].setStamina(0);
		mage.getUnit().setStamina(100);
		step(1);
		// Two DOWNs reach the mage's spell, past attack and defend; its cost is above the 4
		// special left, so FIRE takes nothing. Two UPs return to attack, which FIRE takes.
		CommandMenu.getInstance().keyPressed(Canvas.DOWN);
		CommandMenu.getInstance().keyPressed(Canvas.DOWN);
		CommandMenu.getInstance().keyPressed(Canvas.FIRE);
		assertNull(controller.findActionFor(mage.getUnit()));
		CommandMenu.getInstance().keyPressed(Canvas.UP);
		CommandMenu.getInstance().keyPressed(Canvas.UP);
		CommandMenu.getInstance().keyPressed(Canvas.FIRE);
		assertNotNull(controller.findActionFor(mage.getUnit()));
	}

	@Test
	public void aWonBattleHandsOutRewardsThenFinishes()
	{
		// The fallen hero earns nothing. The mage, with 90 of the 100 exp it needs, gains 25,
		// reaches level 2 with 15 left over and learns its level-2 spell.
		hero.setLife(0);
		mage.setExp(90);
		listener.dropChance = 100;
		start(new String[]{"bat"});
		play();

		assertEquals(1, listener.finished);
		assertEquals("战斗胜利!", texts.firstElement());
		assertTrue(texts.contains("获得金钱12"));
		assertTrue(texts.contains("获得装备 铁剑 X 1"));
		assertTrue(texts.contains("梅林获得经验25"));
		assertTrue(texts.contains("梅林升级！"));
		assertTrue(texts.contains("梅林学得法术雷击"));
		assertFalse(texts.contains("亚瑟获得经验25"));
		assertEquals(1, hero.getLife());   // a fallen member comes back with 1 life
		assertEquals(2, mage.getLevel());
		assertEquals(15, mage.getExp());
		assertEquals(40, mage.getLife());
		assertNull(mage.getUnit());
	}

	@Test
	public void aWipedPartyLosesTheBattle()
	{
		PartyRoster.getInstance().setAbsent(mage, true);
		// With 1 life the hero falls to the goblin's first hit, which deals at least 1.
		hero.setLife(1);
		start(new String[]{"goblin"});
		play();

		assertEquals(1, listener.defeats);
		assertEquals(0, listener.finished);
		assertEquals("我方全军覆灭", texts.lastElement());
	}

	@Test
	public void tryEscapeFollowsTheListenersChance()
	{
		// At 0 percent the escape always fails. The failure text is read here so it does not stay
		// in the queue for the next battle.
		listener.escapeChance = 0;
		start(new String[]{"goblin"});
		assertFalse(controller.tryEscape());
		assertEquals("逃跑失败", EventQueue.getInstance().getCurrent().getText());
		EventQueue.getInstance().next();

		// At 100 percent the escape succeeds, and each party unit ends off the field once its flee
		// animation is over.
		listener.escapeChance = 100;
		start(new String[]{"goblin"});
		assertTrue(controller.tryEscape());
		play();
		assertEquals("逃跑成功", texts.firstElement());
		assertEquals(1, listener.finished);
		assertEquals(BattleUnit.STATE_OFF_FIELD, hero.getUnit().getState());
		assertEquals(BattleUnit.STATE_OFF_FIELD, mage.getUnit().getState());
	}

	@Test
	public void aRetreatedUnitLeavesTheField()
	{
		start(new String[]{"goblin", "bat"});
		BattleUnit goblin = controller.findUnitByName("goblin");
		controller.retreatLeftUnit(goblin);

		assertFalse(controller.isInBattle(goblin));
		assertNull(controller.getSlotPosition(goblin));
		assertEquals(BattleUnit.STATE_OFF_FIELD, goblin.getState());
		assertTrue(controller.isLeftUnit(controller.findUnitByName("bat")));
	}

	@Test
	public void releaseBattleFreesTheBattleAndANewOneStarts()
	{
		start(new String[]{"goblin"});
		controller.releaseBattle();
		assertNull(hero.getUnit());
		// releaseBattle also clears the shared default actions, which the next initBattle loads
		// again.
		assertNull(BattleAction.defaultAttack);
		assertNull(controller.getAllUnits());

		start(new String[]{"bat"});
		assertEquals("攻击", BattleAction.defaultAttack.getName());
	}

	@Test
	public void aFullCacheEvictsTheLeastRecentlyUsedTemplate()
	{
		start(new String[]{"goblin", "goblin_b", "goblin_c", "goblin_d", "bat", "bat_b", "bat_d"});
		// hero, mage and seven enemies: bat_d, the ninth template, finds the cache full; bat_b is not the oldest
		assertEquals("bat_b", controller.loadUnit("bat_b").getId());
	}

	@Test
	public void noMenuOpensOnceEveryEnemyIsDown()
	{
		PartyRoster.getInstance().setAbsent(mage, true);
		start(new String[]{"goblin"});
		// With the only enemy dead, the full-stamina hero gets no menu, so FIRE finds none open
		// and queues nothing.
		controller.getLeftRow()[0].setDead();
		hero.getUnit().setStamina(100);
		controller.processTurnStart();
		CommandMenu.getInstance().keyPressed(Canvas.FIRE);
		assertNull(controller.findActionFor(hero.getUnit()));
	}
}
