/*
 * Checks ScoreManager's arithmetic, its encrypted copy in the "spname" preferences, the restore
 * from the SD card, and the wall setting that blocks changes. newScoreManager clears the static
 * singleton so the next getInstance reads storage afresh. The static wall flag is reset after each
 * test so that it does not leak into later ones.
 */
package cn.melvono.vip.feng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.utils.ScoreCipher;
import cn.melvono.vip.feng.utils.ScoreManager;

import org.junit.After;
import org.junit.Test;

public class ScoreManagerTest extends StandInTest {

	private ScoreManager newScoreManager() {
		ScoreManager.instance = null;
		return ScoreManager.getInstance(app);
	}

	@After
	public void resetConfig() {
		DevInstance.isDevIntegraWallOrNormalGE = 0;
	}

	@Test
	public void addSubtractAndSetChangeTheScore() {
		ScoreManager score = ScoreManager.getInstance(app);
		assertEquals(0, score.getScore(app));
		score.addScore(app, 30);
		score.addScore(app, 12);
		score.subtractScore(app, 2);
		// 30 + 12 - 2 = 40; subtracting 100 after that stops at 0 instead of going to -60.
		assertEquals(40, score.getScore(app));
		score.subtractScore(app, 100);
		assertEquals(0, score.getScore(app));
		score.setScore(app, 7);
		assertEquals(7, score.getScore(app));
	}

	@Test
	public void theSdCardCopyRestoresTheScoreAndWinsWhenHigher() {
		newScoreManager().addScore(app, 25);
		String stored = app.getSharedPreferences("spname", 0).getString("encrypscore", "");
		assertEquals("25", ScoreCipher.decrypt(stored));
		// The stored text is encrypted, not the plain digits.
		assertFalse(stored.matches("\\d+"));

		// app data wiped: the score comes back from the SD card
		app.getSharedPreferences("spname", 0).edit().clear().commit();
		ScoreManager score = newScoreManager();
		// A new instance with empty preferences reads 25 back from the SD-card copy.
		assertEquals(25, score.getScore(app));

		// the preferences hold less than the SD card: the SD card wins
		app.getSharedPreferences("spname", 0).edit().putString("encrypscore", ScoreCipher.encrypt("3")).commit();
		assertEquals(25, score.getScore(app));
	}

	@Test
	public void aWallWithoutScoreChangesNothing() {
		ScoreManager score = ScoreManager.getInstance(app);
		score.setScore(app, 10);
		// Wall mode 1 ignores both the add and the subtract, so the score stays at 10.
		DevInstance.isDevIntegraWallOrNormalGE = 1;
		score.addScore(app, 5);
		score.subtractScore(app, 3);
		assertEquals(10, score.getScore(app));
	}
}
