/*
 * Drives the skill menu opened with key 9. An empty set or a set whose first slot is not an aid
 * skill is refused with a message. A full set locks and plays its slots in order, and cancel
 * empties a locked set to 6 in every slot. The menu also has a description page and closes by
 * itself. A forced four-hit chain then triggers a finisher that strikes the visible walkers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillMenuTest {
	/**
	 * 57 is the key code of the 9 key, its ASCII digit.
	 */
	static final int NINE = 57;

	/** Picks skill k from the list and puts it in slot k, for k = 0..5, starting on the bottom row. */
	static void fillSlots() {
		// UP moves from the bottom row into the list. For each k, RIGHT and DOWN move to the next
		// skill, FIRE picks it, LEFT crosses to the slots and FIRE places it. The final DOWN
		// returns to the bottom row, menuState 0.
		Emulator.press(Emulator.UP);
		for (int k = 0; k < 6; k++) {
			if (k > 0) {
				Emulator.press(Emulator.RIGHT);
				Emulator.press(Emulator.DOWN);
			}
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.LEFT);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.press(Emulator.DOWN);
	}

	@Test
	public void aFullSetStartingWithAnAidSkillLocksAndPlaysInSlotOrder() {
		GameScreen w = Emulator.newGame();
		Emulator.press(NINE);
		assertTrue(w.inMenu);
		// The first FIRE tries to lock the empty set and leaves a message; the second FIRE only
		// clears that message.
		Emulator.press(Emulator.FIRE);
		assertNotNull("locking an empty set is refused", w.message);
		assertFalse(w.skillsSet);
		Emulator.press(Emulator.FIRE);
		assertNull(w.message);

		fillSlots();
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, w.skillSlots);
		assertEquals(0, w.menuState);
		Emulator.press(Emulator.FIRE);
		assertTrue(w.skillsSet);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, w.lockedSkills);

		Emulator.press(Emulator.RIGHT_SOFT);
		assertFalse(w.inMenu);
		// With the set 0 to 5 locked, each FIRE plays the next slot, so slots 0, 1 and 2 set
		// attack flags 1, 2 and 3.
		for (int slot = 0; slot < 3; slot++) {
			Emulator.press(Emulator.FIRE);
			assertTrue("skill " + slot, w.attackFlags[slot + 1]);
			Emulator.settle();
		}
	}

	@Test
	public void aSetWhoseFirstSlotIsNoAidSkillIsRefused() {
		GameScreen w = Emulator.newGame();
		Emulator.press(NINE);
		fillSlots();
		// Moves the list cursor to skill 3, picks it, crosses to the slots and goes up to slot 0.
		// Placing it there gives {3, 1, 2, 3, 4, 5}, a set the test expects to be refused.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.DOWN, 3);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.UP, 3);
		Emulator.press(Emulator.FIRE);
		assertArrayEquals(new int[] {3, 1, 2, 3, 4, 5}, w.skillSlots);
		Emulator.press(Emulator.DOWN, 6);
		assertEquals(0, w.menuState);
		Emulator.press(Emulator.FIRE);
		assertNotNull(w.message);
		assertFalse(w.skillsSet);
	}

	@Test
	public void cancelEmptiesALockedSetDescriptionsOpenAndTheMenuCloses() {
		GameScreen w = Emulator.newGame();
		Emulator.press(NINE);
		fillSlots();
		Emulator.press(Emulator.FIRE);
		assertTrue(w.skillsSet);

		// RIGHT then FIRE on the bottom row cancels the locked set; after the cancel, both the
		// locked set and the slots hold 6 in all six places.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertTrue(w.skillCancel);
		Emulator.waitFor("the cancel", () -> !w.skillsSet, 3000);
		assertEquals(4, w.skillCount);
		assertArrayEquals(new int[] {6, 6, 6, 6, 6, 6}, w.lockedSkills);
		assertArrayEquals(new int[] {6, 6, 6, 6, 6, 6}, w.skillSlots);

		// Another RIGHT reaches the descriptions, menuState 3, where DOWN moves the cursor; the
		// right soft key returns to state 0, and LEFT then FIRE closes the menu.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, w.menuState);
		Emulator.press(Emulator.DOWN);
		assertEquals(1, w.menuCursor);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(w.inMenu);
		assertEquals(0, w.menuState);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		assertFalse(w.inMenu);

		Emulator.press(NINE);
		assertTrue(w.inMenu);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertFalse(w.inMenu);
	}

	@Test
	public void theFinisherAfterFourChainedHitsStrikesEveryVisibleWalker() {
		GameScreen w = Emulator.newGame();
		Emulator.follow("x48 r22 x96 r17 x160");
		Walker walker = w.walkers[5];
		int hp = walker.hp;
		int score = w.score;
		// Setting the combo step to 4 with the hit flag set makes the next FIRE the finisher. It
		// takes 40 hp from the nearby walker, leaves walker 0 (off screen) at 10 and adds at least
		// 5 points.
		w.comboStep = 4;
		w.hitFlag = true;
		Emulator.press(Emulator.FIRE);
		assertTrue(w.stunned);
		assertEquals(hp - 40, walker.hp);
		assertEquals(10, w.walkers[0].hp);
		assertTrue(w.score >= score + 5);
		Emulator.waitFor("the end of the finisher", () -> !w.stunned, 3000);
		assertEquals(0, w.comboStep);
	}
}
