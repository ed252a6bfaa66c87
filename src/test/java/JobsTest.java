/*
 * Plays SpeedsterSE through the emulator, one scenario per test, on a single MIDlet that is
 * started once for the class and shared by every test. Tests that play reach the game through
 * drive: it waits for the canvas, swaps in an empty road with no enemies, and waits until the car
 * runs. Keys go through Phone, and Phone.waitFor polls for the effects of the game thread instead
 * of relying on timing. After each test, backToTheMainMenu ends any game still shown and returns
 * the MIDlet to its splash screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md: SpeedsterSE in the emulator, played by its keys and soft keys. */
public class JobsTest
{
	static SpeedsterSE midlet;
	/**
	 * Set by drive; it stays null in tests that never call it, since JUnit makes a new instance
	 * for each test.
	 */
	SpeedsterCanvas canvas;

	@BeforeClass
	public static void launch()
	{
		midlet = Phone.start();
	}

	@After
	public void backToTheMainMenu()
	{
		// endGame runs only while a game is on screen, and the wait lets the screen it leaves for
		// settle before showSplash.
		if (Phone.current() instanceof SpeedsterCanvas)
		{
			((SpeedsterCanvas) Phone.current()).endGame();
			Phone.waitFor(() -> !(Phone.current() instanceof SpeedsterCanvas));
		}
		midlet.showSplash();
	}

	/** Starts a run from a menu, clears its road and waits for the start lights to let it go. */
	private void drive(Runnable start)
	{
		start.run();
		Phone.waitFor(() -> Phone.current() instanceof SpeedsterCanvas);
		canvas = (SpeedsterCanvas) Phone.current();
		// Rows of all-zero tiles, the cleared road the tests rely on; the row count is kept, so
		// the level keeps its length and can still be finished.
		canvas.levelData = new byte[canvas.levelData.length][3];
		canvas.enemies = new Enemy[0];
		// Callers press keys only after this, once the start lights have let the car go.
		Phone.waitFor(() -> canvas.car.getState() == Car.STATE_RUN);
	}

	private void speedUp()
	{
		// The car must be moving, so that the pause checks can see its x stand still.
		Phone.key("RIGHT", true);
		Phone.waitFor(() -> canvas.car.getSpeed() > 0);
		Phone.key("RIGHT", false);
	}

	/** The seconds on the game's clock. */
	private int playTime()
	{
		try
		{
			// playTime is private to the canvas, so it is read by reflection, and the field name
			// must match.
			java.lang.reflect.Field field = SpeedsterCanvas.class.getDeclaredField("playTime");
			field.setAccessible(true);
			return field.getInt(canvas);
		}
		catch (ReflectiveOperationException e)
		{
			// A missing or unreadable field fails the test.
			throw new AssertionError(e);
		}
	}

	private static void sleep(int ms)
	{
		// An interrupt only shortens the wait, and callers only use these sleeps to give the game
		// thread time.
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}

	@Test
	public void startOpensTheMainMenu()
	{
		// Column 0 of each Locale array is compared, which is the language the menu shows at this
		// point.
		String[][] items = {Locale.menuStart, Locale.menuBestTracks, Locale.menuHighscores, Locale.menuOptions, Locale.menuAbout, Locale.menuExit};
		List menu = (List) Phone.current();
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i][0], menu.getString(i));
	}

	@Test
	public void playSpeedsUpSlowsDownAndChangesLane()
	{
		drive(() -> Phone.choose(0));
		Phone.key("RIGHT", true);
		Phone.waitFor(() -> canvas.car.getSpeed() == Car.MAX_SPEED);
		Phone.key("RIGHT", false);
		Phone.key("UP", true);
		// Holding UP steers the car sideways until its y reaches -36.
		Phone.waitFor(() -> canvas.car.getY() == -36);
		Phone.key("UP", false);
		Phone.key("4", true);
		// Key 4 held brakes the car down to zero, and the car stays running, so braking never
		// counts as a crash.
		Phone.waitFor(() -> canvas.car.getSpeed() == 0);
		Phone.key("4", false);
		assertEquals(Car.STATE_RUN, canvas.car.getState());
	}

	@Test
	public void crashesCostTheLivesUntilGameOver()
	{
		drive(() -> Phone.choose(0));
		// Tile 4 in the middle lane, row 12, stands in the car's way, so holding RIGHT crashes it
		// and lives go from 3 to 2.
		canvas.levelData[12][1] = 4;
		Phone.key("RIGHT", true);
		Phone.waitFor(() -> canvas.car.getState() == Car.STATE_CRASH);
		Phone.key("RIGHT", false);
		Phone.waitFor(() -> canvas.lives == 2 && canvas.car.getState() == Car.STATE_INIT && canvas.car.getX() == 0);
		// With the tile still on the road, the next crash costs the last life, which ends the game
		// and leaves the canvas.
		canvas.lives = 1;
		Phone.waitFor(() -> canvas.car.getState() == Car.STATE_RUN);
		Phone.key("RIGHT", true);
		Phone.waitFor(() -> !(Phone.current() instanceof SpeedsterCanvas));
		Phone.key("RIGHT", false);
		assertEquals(0, canvas.lives);
	}

	@Test
	public void finishedLevelLeadsToTheNextAndKeepsItsTrack()
	{
		drive(() -> Phone.choose(0));
		Phone.key("RIGHT", true);
		// Holding RIGHT through level 0 loads level 1, whose width is LEVEL_WIDTH[1] blocks of
		// BLOCK_SIZE pixels.
		Phone.waitFor(() -> canvas.getLevelWidth() == SpeedsterCanvas.LEVEL_WIDTH[1] * SpeedsterCanvas.BLOCK_SIZE);
		Phone.key("RIGHT", false);
		// Finishing level 0 saved its track, so not even Integer.MAX_VALUE counts as a faster time
		// for it.
		assertTrue(!midlet.isRecord(0, Integer.MAX_VALUE));
	}

	@Test
	public void bestTrackIsWatchedAndRaced()
	{
		// A slow track for level index 1, which the best-tracks list shows last as level 2.
		midlet.saveTrack(1, 100000, new int[][] {{1}, {Car.SPEED_UP}});
		Phone.choose(1);
		List tracks = (List) Phone.current();
		int item = tracks.size() - 1;
		assertEquals(Locale.menuLevel[0] + " 2", tracks.getString(item));
		drive(() -> Phone.choose(item));
		// Choosing the item replays the saved track, which moves the car past x 100 with no key
		// pressed.
		assertEquals(SpeedsterCanvas.MODE_SAVE, canvas.getMode());
		Phone.waitFor(() -> canvas.car.getX() > 100);
		canvas.endGame();
		Phone.waitFor(() -> Phone.current() instanceof List);

		Phone.choose(1);
		((List) Phone.current()).setSelectedIndex(item, true);
		// SOFT2 on the selected item starts a race against the saved track, driven by the shadow
		// car.
		drive(() -> Phone.press("SOFT2"));
		assertEquals(SpeedsterCanvas.MODE_RACE, canvas.getMode());
		Phone.waitFor(() -> canvas.shadow.getX() > 100);
		Phone.key("RIGHT", true);
		// Size 6 is the main menu, shown again once the raced level is finished.
		Phone.waitFor(() -> Phone.current() instanceof List && ((List) Phone.current()).size() == 6);
		Phone.key("RIGHT", false);
	}

	@Test
	public void inGameMenuPausesContinuesAndEndsTheGame()
	{
		drive(() -> Phone.choose(0));
		speedUp();
		Phone.press("SOFT2");
		// The sleep lets any frame still in progress finish before x is sampled.
		sleep(50);
		int x = canvas.car.getX();
		sleep(100);
		assertEquals(x, canvas.car.getX());
		Phone.press("DOWN");
		// DOWN and then UP lands on the first entry of the in-game menu again, and SOFT2 chooses
		// it to continue.
		Phone.press("UP");
		Phone.press("SOFT2");
		Phone.waitFor(() -> canvas.car.getX() > x);
		Phone.press("SOFT2");
		Phone.press("DOWN");
		Phone.press("SOFT2");
		// Ending the game asks for a name when the score is a record, and shows the high-score
		// form otherwise.
		Phone.waitFor(() -> Phone.current() instanceof TextBox || Phone.current() instanceof Form);
	}

	@Test
	public void highScoreAsksTheNameAndShowsTheTable()
	{
		// A score of 0 is no record, so the table is shown directly.
		midlet.saveScore(0);
		assertEquals(Locale.menuHighscores[0], Phone.current().getTitle());
		// One point above the top result is a record, so this time the name box opens.
		int score = midlet.highScores.getResult(0) + 1;
		midlet.saveScore(score);
		TextBox name = (TextBox) Phone.current();
		assertEquals(Locale.dialogYourName[0], name.getTitle());
		assertEquals(midlet.highScores.getDefaultName(), name.getString());
		name.setString("Ann");
		Phone.press("SOFT2");
		Form table = (Form) Phone.current();
		assertEquals("1. Ann  " + score, ((StringItem) table.get(0)).getText().trim());
	}

	@Test
	public void optionsSwitchLanguageAndSound()
	{
		Phone.choose(3);
		Form options = (Form) Phone.current();
		((ChoiceGroup) options.get(0)).setSelectedIndex(0, false);
		((ChoiceGroup) options.get(1)).setSelectedIndex(2, true);
		// Group 1 index 2 selects the language whose strings sit in column 1 of Locale, reported
		// as "de".
		Phone.press("SOFT1");
		assertEquals(Locale.menuBestTracks[1], ((List) Phone.current()).getString(1));
		assertEquals("de", midlet.getLang());

		drive(() -> Phone.choose(0));
		// ASTERISK in the game turns on choice 0 of the first group again, as the reopened form
		// shows.
		Phone.press("ASTERISK");
		backToTheMainMenu();
		Phone.choose(3);
		options = (Form) Phone.current();
		assertTrue(((ChoiceGroup) options.get(0)).isSelected(0));
		((ChoiceGroup) options.get(1)).setSelectedIndex(0, true);
		Phone.press("SOFT1");
		assertEquals("en", midlet.getLang());
	}

	@Test
	public void aboutShowsItsTextAndGoesBack()
	{
		Phone.choose(4);
		Form about = (Form) Phone.current();
		// The form holds one item for each line of Locale.ABOUT[0].
		assertEquals(Locale.ABOUT[0].length, about.size());
		assertEquals(Locale.ABOUT[0][3], ((StringItem) about.get(3)).getText().trim());
		Phone.press("SOFT1");
		assertEquals(6, ((List) Phone.current()).size());
	}

	@Test
	public void hiddenGamePausesAndGoesOnWhenShown() throws Exception
	{
		drive(() -> Phone.choose(0));
		speedUp();
		// Showing another screen hides the canvas, and the car's x must stop changing while it is
		// hidden.
		Display.getDisplay(midlet).setCurrent(new Form(null));
		Phone.waitFor(() -> !canvas.isShown());
		sleep(50);
		int x = canvas.car.getX();
		sleep(100);
		assertEquals(x, canvas.car.getX());
		Display.getDisplay(midlet).setCurrent(canvas);
		Phone.waitFor(() -> canvas.car.getX() > x);
		int time = playTime();
		Phone.waitFor(() -> playTime() > time);

		// SOFT2 pauses the game with its menu, and hiding and reshowing the canvas does not resume
		// it.
		Phone.press("SOFT2");
		Display.getDisplay(midlet).setCurrent(new Form(null));
		Phone.waitFor(() -> !canvas.isShown());
		Display.getDisplay(midlet).setCurrent(canvas);
		Phone.waitFor(() -> canvas.isShown());
		int paused = canvas.car.getX();
		sleep(100);
		assertEquals(paused, canvas.car.getX());
		Phone.press("SOFT2");
		Phone.waitFor(() -> canvas.car.getX() > paused);
		// The emulator's pause and restart keep the canvas current and keep the progress the car
		// has made.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(canvas, Phone.current());
		assertTrue(canvas.car.getX() > x);
	}
}
