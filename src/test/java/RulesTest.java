/*
 * Checks the rules of the game on a fresh SpeedsterCanvas in each test, stepping Car.handle and
 * Enemy.handle by hand instead of through the game thread. openRoad sets up a level 0 game on an
 * empty road with no enemies and the car already running and speeding up. The drive, steerTo and
 * across helpers then step frames, place the car in a lane and lay tiles for each rule. The last
 * tests check HighScoresList, saved best tracks and the language choice, all on the shared MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, beside what JobsTest plays through. Car and Enemy are driven on a canvas that is not shown, so no game thread runs. */
public class RulesTest
{
	/**
	 * Shared across tests, so a track one test saves stays saved for the later tests.
	 */
	static SpeedsterSE midlet;
	SpeedsterCanvas canvas;
	Car car;

	@BeforeClass
	public static void launch()
	{
		midlet = Phone.start();
	}

	@Before
	public void openRoad()
	{
		canvas = new SpeedsterCanvas(midlet);
		canvas.initScore();
		// newGame(0) loads level 0, whose road and enemies are then replaced by the next two
		// lines.
		canvas.newGame(0);
		canvas.levelData = new byte[SpeedsterCanvas.LEVEL_WIDTH[0]][3];
		canvas.enemies = new Enemy[0];
		car = canvas.car;
		// Setting the state directly skips the start lights, and SPEED_UP makes the car accelerate
		// on each frame.
		car.setState(Car.STATE_RUN);
		car.setSpeedState(Car.SPEED_UP);
	}

	/** Frames of the game, car and enemies, until the car is no longer running. */
	private void drive()
	{
		// After 2000 frames the loop gives up even if the car is still running, and the test's
		// assertions then fail.
		for (int i = 0; i < 2000 && car.getState() == Car.STATE_RUN; i++)
		{
			car.handle();
			for (Enemy enemy : canvas.enemies)
				enemy.handle();
		}
	}

	private void steerTo(int y)
	{
		// The turn is set only once the car has speed, and the y loop ends only when y lands
		// exactly on the target.
		while (car.getSpeed() == 0)
			car.handle();
		car.setTurn(y > car.getY() ? Car.TURN_RIGHT : Car.TURN_LEFT);
		while (car.getY() != y)
			car.handle();
		car.setTurn(Car.NO_TURN);
	}

	private void across(int row, int tile)
	{
		for (int lane = 0; lane < 3; lane++)
			canvas.levelData[row][lane] = (byte) tile;
	}

	@Test
	public void roadEdgesCrashTheCarOnlyPastThem()
	{
		steerTo(28);
		// Tile 1 at row 20 and tile 3 at row 30 lie in lane 0, beside the car at y 28; only tile 3
		// crashes it, when x / BLOCK_SIZE is 29.
		canvas.levelData[20][0] = 1;
		canvas.levelData[30][0] = 3;
		drive();
		assertEquals(Car.STATE_CRASH, car.getState());
		assertEquals(30, car.getX() / SpeedsterCanvas.BLOCK_SIZE + 1);
	}

	@Test
	public void oilSkidsRampJumpsOverWaterWaterSinks()
	{
		// Tile 36 makes the car skid for UNCONTROL_DELAY frames, after which it runs again at y 0.
		canvas.levelData[10][1] = 36;
		drive();
		assertEquals(Car.STATE_UNCONTROL, car.getState());
		for (int i = 0; i < Car.UNCONTROL_DELAY; i++)
			car.handle();
		assertEquals(Car.STATE_RUN, car.getState());
		assertEquals(0, car.getY());

		// Tile 44 across row 20, followed by tile 43 across rows 21 and 22, makes the car jump and
		// land beyond block 23.
		across(20, 44);
		across(21, 43);
		across(22, 43);
		drive();
		assertEquals(Car.STATE_JUMP, car.getState());
		int height = 0;
		while (car.getState() == Car.STATE_JUMP)
		{
			car.handle();
			height = Math.max(height, car.getH());
		}
		assertTrue(height > 0);
		assertTrue(car.getX() > 23 * SpeedsterCanvas.BLOCK_SIZE);

		canvas.levelData[40][1] = 43;
		drive();
		assertEquals(Car.STATE_WATER, car.getState());

		// the ghost car drives on over it, and takes none of the player's lives
		canvas.shadow.setState(Car.STATE_RUN);
		canvas.shadow.setSpeedState(Car.SPEED_UP);
		for (int i = 0; i < 1000; i++)
			canvas.shadow.handle();
		assertTrue(canvas.shadow.getX() > 41 * SpeedsterCanvas.BLOCK_SIZE);
		assertEquals(3, canvas.lives);
	}

	@Test
	public void enemiesWakeNearTheCarStopAtBlocksAndCrashIt()
	{
		// The enemy built with 20 stays inactive on the first frame, while the one built with 2
		// wakes at once.
		Enemy far = new Enemy(canvas, 0, 20, 1);
		Enemy near = new Enemy(canvas, 0, 2, 0);
		far.init();
		near.init();
		// Tile 31 in lane 0, row 8, stops the near enemy, which drops with x / BLOCK_SIZE equal to
		// 7.
		canvas.levelData[8][0] = 31;
		far.handle();
		near.handle();
		assertEquals(Enemy.STATE_INACTIVE, far.getState());
		assertEquals(Enemy.STATE_ACTIVE, near.getState());
		while (near.getState() == Enemy.STATE_ACTIVE)
			near.handle();
		assertEquals(Enemy.STATE_DROP, near.getState());
		assertEquals(8, near.getX() / SpeedsterCanvas.BLOCK_SIZE + 1);

		// As the car drives on, it wakes the far enemy and then crashes into it.
		canvas.enemies = new Enemy[] {far};
		drive();
		assertEquals(Enemy.STATE_ACTIVE, far.getState());
		assertEquals(Car.STATE_CRASH, car.getState());
	}

	@Test
	public void truckDropsABoxThatStays()
	{
		Enemy truck = new Enemy(canvas, 3, 0, 1);
		truck.init();
		// A seeded Random makes the box drop the same on every run, so the loop's limit of 200 is
		// never reached.
		canvas.random = new Random(1);
		while (truck.boxType[1] == 0 && truck.getX() < 200)
			truck.handle();
		assertEquals(1, truck.boxType[1]);
		int box = truck.boxX[1];
		truck.handle();
		truck.handle();
		assertEquals(box, truck.boxX[1]);
		assertTrue(truck.boxX[0] > box + 13);
	}

	@Test
	public void highScoresKeepTheirOrderSectionsAndStore() throws Exception
	{
		HighScoresList table = new HighScoresList("rules", 3);
		table.addRecord("Ann", 10);
		table.addRecord("Bob", 30);
		table.addRecord("Cid", 20);
		// In a table of 3 holding 30, 20 and 10, 11 gets in but 10 does not; stored keeps the
		// order Bob, Cid, Dan.
		assertTrue(table.isRecord(11));
		assertFalse(table.isRecord(10));
		table.addRecord("Dan", 11);
		HighScoresList stored = new HighScoresList("rules", 3);
		assertEquals("Bob", stored.getName(0));
		assertEquals(20, stored.getResult(1));
		assertEquals("Dan", stored.getName(2));
		assertEquals("Dan", stored.getDefaultName());

		// Each section keeps its own results, so Eve's 5 is not seen in section 0, which reads 0.
		HighScoresList sections = new HighScoresList("sections", 2, 2, new String[2]);
		sections.setCurrentSection(1);
		sections.addRecord("Eve", 5);
		assertEquals(5, sections.getResult(0));
		sections.setCurrentSection(0);
		assertEquals(0, sections.getResult(0));

		RecordStore wrong = RecordStore.openRecordStore("wrong", true);
		byte[] entry = {'O', 'l', 'd', ' ', ' ', ' ', ' ', ' ', 0, 0, 0, 7};
		// Five copies of a 12-byte entry; a 3-entry list reads this store as empty and leaves 4
		// records in it.
		for (int i = 0; i < 5; i++)
			wrong.addRecord(entry, 0, entry.length);
		wrong.closeRecordStore();
		assertEquals(0, new HighScoresList("wrong", 3).getResult(0));
		wrong = RecordStore.openRecordStore("wrong", false);
		assertEquals(4, wrong.getNumRecords());
		wrong.closeRecordStore();
	}

	@Test
	public void bestTrackIsKeptUntilAFasterOneComes()
	{
		// With no track saved for level 5, any time is a record; after that, only a time strictly
		// lower than the saved one is.
		assertTrue(midlet.isRecord(5, 1000));
		midlet.saveTrack(5, 500, new int[][] {{1}, {Car.SPEED_UP}});
		assertTrue(midlet.isRecord(5, 499));
		assertFalse(midlet.isRecord(5, 500));
		midlet.saveTrack(5, 400, new int[][] {{1}, {Car.SPEED_UP}});
		assertFalse(midlet.isRecord(5, 450));
	}

	@Test
	public void automaticLanguageFollowsThePhone()
	{
		// getLang follows the property at each call: fr picks column 2 of Locale, while pt has no
		// column and falls back to en.
		System.setProperty("microedition.locale", "fr-FR");
		assertEquals("fr", midlet.getLang());
		assertEquals(Locale.menuExit[2], midlet.getLocale(Locale.menuExit));
		System.setProperty("microedition.locale", "pt-BR");
		assertEquals("en", midlet.getLang());
	}
}
