/*
 * For each of the 7 stages, counts the records in the five data files and compares each count with
 * the table a new game holds. It then parses every file with a spare GameScreen and checks that
 * each parsed slot is filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class LevelDataTest {

	@Test
	public void everyDataFileHoldsItsStageCountAndParses() throws IOException {
		GameScreen w = Emulator.newGame();
		// A second GameScreen does the parsing, so the running game's arrays stay untouched; it
		// shares the game's count tables and has its stage set on each pass.
		GameScreen reader = new GameScreen(Emulator.game);
		reader.monsterCounts = w.monsterCounts;
		reader.creatureCounts = w.creatureCounts;
		reader.platformCounts = w.platformCounts;
		reader.shooterCounts = w.shooterCounts;
		reader.pickupCounts = w.pickupCounts;
		for (int stage = 0; stage < 7; stage++) {
			reader.stage = stage;
			assertEquals("sp" + stage, w.monsterCounts[stage], records("sp", stage));
			assertEquals("dr" + stage, w.creatureCounts[stage], records("dr", stage));
			assertEquals("pf" + stage, w.platformCounts[stage], records("pf", stage));
			assertEquals("hs" + stage, w.shooterCounts[stage], records("hs", stage));
			assertEquals("jb" + stage, w.pickupCounts[stage], records("jb", stage));
			reader.readEnemies(open("sp", stage));
			reader.readCreatures(open("dr", stage));
			reader.readPlatforms(open("pf", stage));
			reader.readShooters(open("hs", stage));
			reader.readPickups(open("jb", stage));
			for (Object o : reader.enemies) assertNotNull(o);
			for (Object o : reader.walkers) assertNotNull(o);
			for (Object o : reader.platforms) assertNotNull(o);
			for (Object o : reader.shooters) assertNotNull(o);
			for (Object o : reader.pickups) assertNotNull(o);
		}
	}

	static InputStream open(String kind, int stage) {
		// Resources sit at the class-path root and are named by kind and stage, for example
		// /sp3.txt.
		return LevelDataTest.class.getResourceAsStream("/" + kind + stage + ".txt");
	}

	static int records(String kind, int stage) throws IOException {
		int n = 0;
		try (InputStream in = open(kind, stage)) {
			// Each '*' closes one record and every other byte must be a digit, so "12*3*" counts
			// as 2 records, and any space or newline fails the file.
			for (int b; (b = in.read()) != -1;) {
				if (b == '*')
					n++;
				else if (b < '0' || b > '9')
					throw new AssertionError(kind + stage + " holds " + (char) b);
			}
		}
		return n;
	}
}
