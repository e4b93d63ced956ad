/*
 * Plays Pairs through the screen dump. cardTexts lists the words drawn, turn taps a card and
 * returns the one new word, and pair asks the words table whether two words translate each other
 * in either order. The test turns every card once and checks that only matching pairs stay up and
 * score. It then matches the remaining known pairs and checks that each revision is written.
 * Finally it checks the next grid, that grid's points after the app is recreated, and the round's
 * end when the clock runs out.
 */
package com.mobile.bizo.fiszki.pairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.TestScreen;
import com.mobile.bizo.fiszki.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairs from the learning games menu: the first grid is 4 rows of 2 cards (265x72) at x 90 and 445. */
@RunWith(RobolectricTestRunner.class)
public class PairsGameTest {
	private static final Pattern TEXT = Pattern.compile("text \"([^\"]*)\" at (\\d+),(\\d+)");

	/** The words shown on turned cards (the score and points texts are numbers). */
	static List<String> cardTexts(String screen) {
		List<String> texts = new ArrayList<String>();
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			// Numbers, signed or not, are dropped, so the score and the +points labels never count
			// as card words.
			if (!text.group(1).matches("[+-]?\\d+")) {
				texts.add(text.group(1));
			}
		}
		return texts;
	}

	static int score(String screen) {
		// The score is the number drawn at x 600..699 and y 440..449.
		Matcher text = Pattern.compile("text \"(\\d+)\" at 6\\d\\d,44\\d").matcher(screen);
		assertTrue(screen, text.find());
		return Integer.parseInt(text.group(1));
	}

	/** Turns card i and returns the word it shows. */
	static String turn(AppDriver app, int card) {
		List<String> before = cardTexts(app.screen());
		// Even cards are tapped at x 222 and odd ones at 577, with rows 101 px apart from y 65;
		// card 5 is tapped at 577,267.
		app.tap(card % 2 == 0 ? 222 : 577, 65 + 101 * (card / 2));
		TestScreen.run(600);
		List<String> after = cardTexts(app.screen());
		for (String text : before) {
			after.remove(text);
		}
		assertEquals(app.screen(), 1, after.size());
		return after.get(0);
	}

	/** Whether the two shown words are a Spanish word and its English translation. */
	static boolean pair(AppDriver app, String one, String other) {
		// AND binds tighter than OR, so either order of the two words matches.
		return !"0".equals(app.sql("SELECT count(*) FROM words WHERE word = ? AND EN = ? OR word = ? AND EN = ?", one, other, other, one));
	}

	@Test
	public void matchedPairsScoreAndStayWrongOnesTurnBack() {
		AppDriver app = new AppDriver().toMenu();
		app.setUserAccess(User.UserAccess.FULL);
		// Games, the next page of tiles, Pairs, its tutorial page and tap-to-start
		app.openGame(1200, 2, 540, 210, 760, 200, 200, 200);
		assertEquals(8, app.screen().split("hidden_card.png").length - 1);
		assertEquals(0, score(app.screen()));

		// each card is turned once, two at a time; a wrong pair turns back, a right one stays
		String[] words = new String[8];
		int score = 0;
		for (int card = 0; card < 8; card += 2) {
			words[card] = turn(app, card);
			TestScreen.run(600);
			words[card + 1] = turn(app, card + 1);
			TestScreen.run(1200);
			List<String> shown = cardTexts(app.screen());
			boolean matched = pair(app, words[card], words[card + 1]);
			assertEquals(app.screen(), matched, shown.contains(words[card]) && shown.contains(words[card + 1]));
			// The score rises exactly when the pair matched.
			assertEquals(app.screen(), matched, score(app.screen()) > score);
			score = score(app.screen());
		}
		// then the pairs the player has seen: each scores and is written as revised
		for (int card = 0; card < 8; card++) {
			for (int other = card + 1; other < 8; other++) {
				// Pairs at 2k and 2k+1 were matched in the first pass and stay up, so they are
				// skipped.
				if (pair(app, words[card], words[other]) && (other != card + 1 || card % 2 == 1)) {
					turn(app, card);
					TestScreen.run(600);
					turn(app, other);
					TestScreen.run(1200);
					assertTrue(app.screen(), score(app.screen()) > score);
					score = score(app.screen());
					// The Spanish word is whichever of the two appears in the word column; its
					// repetitions count must now be 1.
					String spanish = "0".equals(app.sql("SELECT count(*) FROM words WHERE word = ?", words[card])) ? words[other] : words[card];
					assertEquals("1", app.sql("SELECT repetitions FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.word = ?", spanish));
				}
			}
		}
		// all pairs found: the next grid, 5 rows of 2; the clock ends the round
		String screen = app.screen();
		assertEquals(screen, 10, screen.split("hidden_card.png").length - 1);
		assertFalse(screen, screen.contains("ResultDialog"));
		// a pair is worth the second level's points (120, falling), also in a recreated app
		app.recreateAndResume();
		TestScreen.run(300);
		screen = app.screen();
		// The points label is a + number at an x starting with 7; a value above 100 marks the
		// second level.
		Matcher points = Pattern.compile("text \"\\+(\\d+)\" at 7").matcher(screen);
		assertTrue(screen, points.find() && Integer.parseInt(points.group(1)) > 100);
		TestScreen.run(55000);
		screen = app.screen();
		assertTrue(screen, screen.contains("ResultDialog") && screen.contains("Score: " + score) && screen.contains("Best: " + score));
	}
}
