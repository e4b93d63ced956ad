/*
 * Plays Marmots end to end and learns which marmot says which word from the files the app plays.
 * installSounds unpacks the sound-pack zips into the app's files directory. While a marmot shows a
 * talking tile and the words directory holds exactly one file, answer records that this marmot
 * says that word. Once speaker icons are drawn, it taps a marmot whose recorded word does or does
 * not translate the question, judged by the words table. The tests cover a right answer, three
 * wrong answers down to the result, and rounds with no words, then two words, that have sounds.
 */
package com.mobile.bizo.fiszki.marmots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.TestScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Marmots from its tile; which marmot says which word is heard from the sound being played. */
@RunWith(RobolectricTestRunner.class)
public class MarmotsGameTest {
	/**
	 * A marmot drawn with tile 8 or 9 counts as talking.
	 */
	private static final Pattern TALKING = Pattern.compile("sprite gfx/marmots/(marmot\\d)\\.png tile [89] at");
	private static final Pattern MARMOT = Pattern.compile("sprite gfx/marmots/(marmot\\d)\\.png tile \\d+ at (\\d+),(\\d+)");
	private static final Pattern TEXT = Pattern.compile("text \"([^\"]*)\" at (-?\\d+),(-?\\d+)");

	/** Puts the word zips of the sound packs where the download leaves them: all words, or those named. */
	static void installSounds(AppDriver app, String... words) throws IOException {
		// Each pack zip gets a directory named after it without .zip. Its entries are copied as
		// they are, so each word's zip lands inside that directory still zipped.
		for (File pack : new File("stubs/sound-server/sounds").listFiles()) {
			File dir = new File(app.activity().getFilesDir(), pack.getName().replace(".zip", ""));
			dir.mkdirs();
			try (ZipFile zip = new ZipFile(pack)) {
				for (ZipEntry entry : Collections.list(zip.entries())) {
					// When names are given, only entries named word.zip for those words are
					// copied.
					if (words.length > 0 && !java.util.Arrays.asList(words).contains(entry.getName().replace(".zip", ""))) {
						continue;
					}
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(new File(dir, entry.getName()))) {
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
					}
				}
			}
		}
	}

	/** The menu's Games, the next page, the Marmots tile, the tutorial pages and tap-to-start. */
	static AppDriver startMarmots(AppDriver app) {
		return app.openGame(700, 4, 540, 210, 765, 200, 320, 200);
	}

	/**
	 * Skips empty texts, so a label that is drawn but blank at that y is passed over.
	 */
	static String text(String screen, int y, int maxX) {
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			if (Math.abs(Integer.parseInt(text.group(3)) - y) <= 3 && Integer.parseInt(text.group(2)) < maxX && text.group(1).length() > 0) {
				return text.group(1);
			}
		}
		return null;
	}

	/** Listens to the marmots as they come out, then taps one saying a right (or a wrong) answer; the screen before the tap. */
	static String answer(AppDriver app, boolean right) {
		Map<String, String> heard = new HashMap<String, String>();
		for (int i = 0; i < 300; i++) {
			TestScreen.run(100);
			String screen = app.screen();
			Matcher talking = TALKING.matcher(screen);
			// Only when this directory holds a single file is the talking marmot tied to that
			// word, so two sounds at once are never confused.
			String[] playing = new File(app.activity().getFilesDir(), "words").list();
			if (talking.find() && playing.length == 1) {
				heard.put(talking.group(1), playing[0].replace(".ogg", ""));
			}
			Matcher marmot = MARMOT.matcher(screen);
			while (screen.contains("speaker.png") && marmot.find()) {
				String word = heard.get(marmot.group(1));
				// The question is the text near y 2. The chosen marmot is tapped 45 px right of
				// and below its drawn position.
				if (word != null && right == !"0".equals(app.sql("SELECT count(*) FROM words WHERE word = ? AND EN = ?", word, text(screen, 2, 800)))) {
					app.tap(Integer.parseInt(marmot.group(2)) + 45, Integer.parseInt(marmot.group(3)) + 45);
					TestScreen.run(500);
					return screen;
				}
			}
		}
		// 300 polls of 100 ms give 30 s to find a suitable marmot before failing with the last
		// screen.
		throw new AssertionError(app.screen());
	}

	@Test
	public void rightMarmotScoresWrongOnesCostLivesUntilTheResult() throws IOException {
		AppDriver app = new AppDriver().toMenu();
		installSounds(app);
		startMarmots(app);
		answer(app, true);
		String screen = app.screen();
		// The answered word is the text near y 48; the score is the text near y 15 left of x 350.
		String word = text(screen, 48, 800);
		int score = Integer.parseInt(text(screen, 15, 350));
		assertTrue(screen, score > 0);
		assertEquals(screen, "1", app.sql("SELECT count(*) FROM words WHERE word = ? AND EN = ?", word, text(screen, 2, 800)));
		assertEquals("1", app.sql("SELECT r.repetitions FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.word = ?", word));

		// Each wrong answer takes a life, so the lives tile goes 2, 1, 0, and the question's word
		// gets one mistake.
		for (int lives = 2; lives >= 0; lives--) {
			answer(app, false);
			screen = app.screen();
			assertTrue(screen, screen.contains("lifes.png tile " + lives));
			assertEquals("1", app.sql("SELECT r.mistakes FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.EN = ?", text(screen, 2, 800)));
		}
		score = Integer.parseInt(text(screen, 15, 350));
		// After the last life, a 4 s wait brings the result, which must show the score from before
		// it.
		TestScreen.run(4000);
		screen = app.screen();
		assertTrue(screen, screen.contains("child scene ResultDialog") && screen.contains("Score: " + score));
	}

	/** Only words with a sound are asked: with none the round ends at once; with two learnt ones two marmots come out. */
	@Test
	public void wordPickingWithTooFewWords() throws IOException {
		AppDriver app = startMarmots(new AppDriver().toMenu());
		// No sounds are installed yet, so no word can be asked and the round ends at once with 0.
		TestScreen.run(1000);
		String screen = app.screen();
		assertTrue(screen, screen.contains("child scene ResultDialog") && screen.contains("Score: 0"));

		installSounds(app, "pan", "agua");
		// Gives both words a repetitions row with a learnt date, so they count as learnt words.
		app.exec("INSERT INTO repetitions (word_id, factor, next_date, learnt_date) SELECT id, 1, '2099-01-01', '2020-01-01' FROM words WHERE word IN ('pan', 'agua')");
		app.tap(480, 330);
		TestScreen.run(1000);
		app.tap(400, 240);
		screen = answer(app, true);
		// On the screen before the tap, exactly two speaker icons are drawn, one for each word
		// with a sound.
		assertEquals(screen, 2, screen.split("speaker.png").length - 1);
		screen = app.screen();
		assertTrue(screen, Integer.parseInt(text(screen, 15, 350)) > 0);
	}
}
