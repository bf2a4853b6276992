/*
 * Persists game state in three MIDP record stores: "temp" for progress, "temp2" for scores and
 * "temp3" for the stage, each left with one record after a save. Save methods pack fields of
 * MenuCanvas.world or MenuCanvas.levelScores into a fixed byte layout, delete any existing store
 * and write a fresh record. Load methods read the first enumerated record and unpack it back into
 * the same static fields. Methods open and close their store within the call, but progress and
 * level saving need MenuCanvas.world set. Values are cut to 8 or 16 bits, so a score of 70000
 * comes back as 4464.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveStore {

	/**
	 * Each handle is set by an open and used by the matching close method; it stays non-null after
	 * closing.
	 */
	RecordStore progressStore = null, scoresStore = null, levelStore = null;
	byte[] progressBytes;
	byte[] scoresBytes;
	byte[] levelBytes;

	SaveStore(MenuCanvas menu) {
	}

	public boolean hasProgressStore() {
		boolean exists = false;
		try {
			// Opening with create true makes an empty store if none exists, so this returns true
			// only when a record is present. It closes the store again, which the delete methods
			// need because MIDP refuses to delete an open store.
			progressStore = RecordStore.openRecordStore("temp", true);
			RecordEnumeration re = progressStore.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				exists = true;
			else
				exists = false;
			closeProgressStore();
		} catch (RecordStoreException e) {
		}
		return exists;
	}

	public boolean hasScoresStore() {
		boolean exists = false;
		try {
			scoresStore = RecordStore.openRecordStore("temp2", true);
			RecordEnumeration re = scoresStore.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				exists = true;
			else
				exists = false;
			closeScoresStore();
		} catch (RecordStoreException e) {
		}
		return exists;
	}

	public boolean hasLevelStore() {
		boolean exists = false;
		try {
			levelStore = RecordStore.openRecordStore("temp3", true);
			RecordEnumeration re = levelStore.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				exists = true;
			else
				exists = false;
			closeLevelStore();
		} catch (RecordStoreException e) {
		}
		return exists;
	}

	public void saveProgress() {
		// Twenty bytes, big-endian where two are used: 0 stage, 1 coins, 2-3 energy, 4 health,
		// 5-10 lockedSkills, 11 flags, 12 lastStage, 13-14 exitX, 15-16 exitY, 17 lives, 18-19
		// score; loadProgress reads the same offsets.
		progressBytes = new byte[20];

		try {
			progressBytes[0] = (byte) (MenuCanvas.world.stage & 0xff);
			progressBytes[1] = (byte) (MenuCanvas.world.coins & 0xff);
			// An energy of 300 is stored as 0x01 then 0x2C.
			progressBytes[2] = (byte) ((MenuCanvas.world.energy >> 8) & 0xff);
			progressBytes[3] = (byte) (MenuCanvas.world.energy & 0xff);
			progressBytes[4] = (byte) (MenuCanvas.world.health & 0xff);

			for (int i = 0; i < 6; ++i)
				progressBytes[5 + i] = (byte) (MenuCanvas.world.lockedSkills[i] & 0xff);

			// bit 1: skill bar open, bit 0: skills set
			progressBytes[11] = (byte) ((MenuCanvas.world.skillBarOpen ? 2 : 0) + (MenuCanvas.world.skillsSet ? 1 : 0));

			progressBytes[12] = (byte) (MenuCanvas.world.lastStage & 0xff);
			progressBytes[13] = (byte) ((MenuCanvas.world.exitX >> 8) & 0xff);
			progressBytes[14] = (byte) (MenuCanvas.world.exitX & 0xff);
			progressBytes[15] = (byte) ((MenuCanvas.world.exitY >> 8) & 0xff);
			progressBytes[16] = (byte) (MenuCanvas.world.exitY & 0xff);

			progressBytes[17] = (byte) (MenuCanvas.world.lives & 0xff);
			progressBytes[18] = (byte) ((MenuCanvas.world.score >> 8) & 0xff);
			progressBytes[19] = (byte) (MenuCanvas.world.score & 0xff);

			// Both branches write one record; deleting first keeps the store to that single
			// record, which the loads find as the first enumerated one.
			if (hasProgressStore()) {
				deleteProgressStore();
				progressStore = RecordStore.openRecordStore("temp", true);
				progressStore.addRecord(progressBytes, 0, progressBytes.length);
				closeProgressStore();
			} else{
				progressStore = RecordStore.openRecordStore("temp", true);
				progressStore.addRecord(progressBytes, 0, progressBytes.length);
				closeProgressStore();}

			progressBytes = null;
		} catch (NullPointerException e) {
		} catch (RecordStoreException e) {
			// Reached on an open or add failure. A null world instead ends in the empty
			// NullPointerException catch before anything is opened, so nothing is written.
			closeProgressStore();
		}
	}

	public void saveLevel() {
		// One byte holding world.stage, read back by loadLevel; stages above 255 wrap.
		levelBytes = new byte[1];
		try {
			levelBytes[0] = (byte) (MenuCanvas.world.stage & 0xff);
			if (hasLevelStore()) {
				deleteLevelStore();
				levelStore = RecordStore.openRecordStore("temp3", true);
				levelStore.addRecord(levelBytes, 0, levelBytes.length);
				closeLevelStore();
			} else{
				levelStore = RecordStore.openRecordStore("temp3", true);
				levelStore.addRecord(levelBytes, 0, levelBytes.length);
				closeLevelStore();}

			levelBytes = null;
		} catch (NullPointerException e) {
		} catch (RecordStoreException e) {
			closeLevelStore();
		}
	}

	public void loadLevel() {
		try {
			levelStore = RecordStore.openRecordStore("temp3", true);
			levelBytes = new byte[1];
			RecordEnumeration re = levelStore.enumerateRecords(null, null, false);
			// An empty store makes nextRecordId throw InvalidRecordIDException, a
			// RecordStoreException, which lands in the catch and leaves savedLevel untouched.
			int recordId = re.nextRecordId();

			levelBytes = levelStore.getRecord(recordId);
			MenuCanvas.savedLevel = levelBytes[0] & 0xff;

			// unlockedLevels is only ever raised: with 1 unlocked and 3 saved it becomes 3, and
			// with 3 unlocked and 1 saved it stays 3.
			if (MenuCanvas.savedLevel > MenuCanvas.unlockedLevels)
				MenuCanvas.unlockedLevels = levelBytes[0] & 0xff;

			levelBytes = null;
			closeLevelStore();
		} catch (RecordStoreException e) {
			closeLevelStore();
		}
	}

	public void saveScores() {
		// Twelve bytes: high bytes of levelScores[0..4] at 0-4, low bytes at 5-9, and at 10-11 the
		// current world.score, which saveScoresWithExtra replaces with levelScores[5].
		scoresBytes = new byte[12];
		try {
			scoresBytes[10] = (byte) (MenuCanvas.world.score >> 8 & 0xff);
			scoresBytes[11] = (byte) (MenuCanvas.world.score & 0xff);

			for (int i = 0; i < 5; ++i) {
				// A score of 1000 splits into 0x03 at index i and 0xE8 at 5 + i.
				scoresBytes[i] = (byte) (MenuCanvas.levelScores[i] >> 8 & 0xff);
				scoresBytes[5 + i] = (byte) (MenuCanvas.levelScores[i] & 0xff);
			}

			if (hasScoresStore()) {
				deleteScoresStore();
				scoresStore = RecordStore.openRecordStore("temp2", true);
				scoresStore.addRecord(scoresBytes, 0, scoresBytes.length);
				closeScoresStore();
			} else{
				scoresStore = RecordStore.openRecordStore("temp2", true);
				scoresStore.addRecord(scoresBytes, 0, scoresBytes.length);
				closeScoresStore();}

			scoresBytes = null;
		} catch (NullPointerException e) {
		} catch (RecordStoreException e) {
			closeScoresStore();
		}
	}

	public void saveScoresWithExtra() {
		scoresBytes = new byte[12];
		try {
			scoresBytes[10] = (byte) (MenuCanvas.levelScores[5] >> 8 & 0xff);
			scoresBytes[11] = (byte) (MenuCanvas.levelScores[5] & 0xff);

			for (int i = 0; i < 5; ++i) {
				scoresBytes[i] = (byte) (MenuCanvas.levelScores[i] >> 8 & 0xff);
				scoresBytes[5 + i] = (byte) (MenuCanvas.levelScores[i] & 0xff);
			}

			if (hasScoresStore()) {
				deleteScoresStore();
				scoresStore = RecordStore.openRecordStore("temp2", true);
				scoresStore.addRecord(scoresBytes, 0, scoresBytes.length);
				closeScoresStore();
			} else{
				scoresStore = RecordStore.openRecordStore("temp2", true);
				scoresStore.addRecord(scoresBytes, 0, scoresBytes.length);
				closeScoresStore();}

			scoresBytes = null;
		} catch (NullPointerException e) {
		} catch (RecordStoreException e) {
			closeScoresStore();
		}
	}

	public void loadProgress() {
		try {

			progressStore = RecordStore.openRecordStore("temp", true);
			progressBytes = new byte[20];
			RecordEnumeration re = progressStore.enumerateRecords(null, null, false);
			int recordId = re.nextRecordId();
			progressBytes = progressStore.getRecord(recordId);

			MenuCanvas.world.stage = progressBytes[0] & 0xff;
			MenuCanvas.world.coins = progressBytes[1] & 0xff;
			// Masking with 0xff00 drops the sign the byte shift carries: bytes 0x03 and 0xE8 (-24
			// as a byte) give 0x300 + 0xE8 = 1000, so results lie in 0..65535.
			MenuCanvas.world.energy = ((progressBytes[2] << 8) & 0xff00) + (progressBytes[3] & 0xff);
			MenuCanvas.world.health = progressBytes[4] & 0xff;

			for (int i = 0; i < 6; ++i)
				MenuCanvas.world.lockedSkills[i] = progressBytes[5 + i] & 0xff;

			if ((progressBytes[11] & 0x1) == 1)
				MenuCanvas.world.skillsSet = true;
			else
				MenuCanvas.world.skillsSet = false;
			if (((progressBytes[11] >> 0x1) & 0x1) == 1)
				MenuCanvas.world.skillBarOpen = true;
			else
				MenuCanvas.world.skillBarOpen = false;

			MenuCanvas.world.lastStage = progressBytes[12] & 0xff;
			MenuCanvas.world.exitX = ((progressBytes[13] << 8) & 0xff00) + (progressBytes[14] & 0xff);
			MenuCanvas.world.exitY = ((progressBytes[15] << 8) & 0xff00) + (progressBytes[16] & 0xff);

			MenuCanvas.world.lives = progressBytes[17] & 0xff;
			MenuCanvas.world.score = ((progressBytes[18] << 8) & 0xff00) + (progressBytes[19] & 0xff);

			progressBytes = null;
			closeProgressStore();
		} catch (RecordStoreException e) {
			closeProgressStore();
		}
	}

	public void loadScores() {
		try {

			scoresStore = RecordStore.openRecordStore("temp2", true);
			scoresBytes = new byte[12];
			RecordEnumeration re = scoresStore.enumerateRecords(null, null, false);
			int recordId = re.nextRecordId();
			scoresBytes = scoresStore.getRecord(recordId);

			for (int i = 0; i < 5; ++i)
				MenuCanvas.levelScores[i] = ((scoresBytes[i] << 8) & 0xff00) + (scoresBytes[5 + i] & 0xff);

			// Index 5 comes from bytes 10-11, so it holds whatever the last save put there:
			// world.score or the sorted extra slot.
			MenuCanvas.levelScores[5] = ((scoresBytes[10] << 8) & 0xff00) + (scoresBytes[11] & 0xff);

			scoresBytes = null;
			closeScoresStore();
		} catch (RecordStoreException e) {
			closeScoresStore();
		}
	}

	public void deleteProgressStore() {
		try {
			// Failures, such as deleting a store that does not exist or is still open, are only
			// printed.
			RecordStore.deleteRecordStore("temp");
		} catch (RecordStoreException ex) {
			System.err.println(ex.getMessage());
		}

	}

	public void deleteScoresStore() {
		try {
			RecordStore.deleteRecordStore("temp2");
		} catch (RecordStoreException ex) {
			System.err.println(ex.getMessage());
		}

	}

	public void deleteLevelStore() {
		try {
			RecordStore.deleteRecordStore("temp3");
		} catch (RecordStoreException ex) {
			System.err.println(ex.getMessage());
		}
	}

	public void loadScoresIfPresent() {
		// Skips everything when the store is empty, leaving levelScores as it was; otherwise
		// decodes like loadScores into a local array.
		if (hasScoresStore()) {
			try {

				scoresStore = RecordStore.openRecordStore("temp2", true);
				byte[] scoresBytes = new byte[12];
				RecordEnumeration re = scoresStore.enumerateRecords(null, null, false);
				int recordId = re.nextRecordId();
				scoresBytes = scoresStore.getRecord(recordId);

				for (int i = 0; i < 5; ++i)
					MenuCanvas.levelScores[i] = ((scoresBytes[i] << 8) & 0xff00) + (scoresBytes[5 + i] & 0xff);

				MenuCanvas.levelScores[5] = ((scoresBytes[10] << 8) & 0xff00) + (scoresBytes[11] & 0xff);

				closeScoresStore();
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException ex) {
				closeScoresStore();
				System.err.println(ex.getMessage());
			}
		}
	}

	public void closeProgressStore() {
		try {
			// Closing a handle a second time raises RecordStoreNotOpenException, a
			// RecordStoreException, which is swallowed; a null handle is skipped.
			if (progressStore != null)
				progressStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	public void closeScoresStore() {
		try {
			if (scoresStore != null)
				scoresStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	public void closeLevelStore() {
		try {
			if (levelStore != null)
				levelStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}
}
