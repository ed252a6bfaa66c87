/*
 * Runs the game as a MIDlet: it builds the localized menu screens, sends every screen's commands
 * to one listener, and keeps the best recorded run of each level in storage. startApp creates the
 * display and the high-score list once, then showSplash shows the main menu. commandAction
 * branches on which Displayable fired and on the command type, and opens the track list, options,
 * high scores, about text or a new SpeedsterCanvas. The sound, vibration and language settings are
 * held here and exposed as public methods to the canvas, which receives this instance. Each
 * level's best track is a single record in its own record store, written by saveTrack and read by
 * isRecord and loadTrack.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SpeedsterSE extends MIDlet implements CommandListener
{
	/**
	 * Set in the constructor so the static quitApp can reach the running MIDlet.
	 */
	private static SpeedsterSE instance;
	
	private Display display;
	public SpeedsterCanvas canvas;
	public HighScoresList highScores;
	
	private List mainMenu;
	private List tracksMenu;
	/**
	 * Maps a row of tracksMenu to a level number, because only levels with a saved track get a
	 * row; it is sized to the level count, so any row index fits.
	 */
	private int[] trackLevels = new int[SpeedsterCanvas.LEVEL_WIDTH.length];
	private Form optionsForm;
	private ChoiceGroup cgOptions;
	private ChoiceGroup cgLanguage;
	private TextBox nameBox;
	private int score;
	
	private boolean sound = true;
	private boolean vibra = true;
	/**
	 * Stored straight from the language choice group's selected index; a value above 0 picks LANG
	 * entry value minus 1.
	 */
	private int language = 0;//0 - automatic
	private static final String[] LANG = {"en", "de", "fr", "es"};
	
	//0 - светофор, 1 - старт, 2 - авария, 3 - уровень пройден / победа, 4 - проигрыш
	private static final int[] SOUND_NOTE = {69, 81, 40, 76, 52};
	/**
	 * Entries pair up by event with SOUND_NOTE and are passed to Manager.playTone as tone
	 * durations in milliseconds.
	 */
	private static final int[] SOUND_DURATION = {200, 600, 500, 800, 800};
	
	public SpeedsterSE()
	{
		instance = this;
	}
	
	protected void startApp()
	{
		//после pauseApp игра продолжается как была
		if(display != null)
			return;
		display = Display.getDisplay(this);
		highScores = new HighScoresList("highscores", 10);
		showSplash();
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
	
	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
	
//------------------------------------------ language ------------------------------------------
	
	public int getLangInd()
	{
		// An explicit choice wins. Otherwise locale prefixes are matched from index 1, so "de-DE"
		// gives 1, and a null or unmatched locale falls back to index 0.
		if(language > 0)
			return language - 1;
		String locale = System.getProperty("microedition.locale");
		for(int i = 1; i < LANG.length; i++)
			if(locale != null && locale.startsWith(LANG[i]))
				return i;
		return 0;
	}
	
	public String getLang()
	{
		return LANG[getLangInd()];
	}
	
	public String getLocale(String[] text)
	{
		return text[getLangInd()];
	}
	
//------------------------------------------ sound and vibra ------------------------------------
	
	public void playSound(int index)
	{
		// Tone errors are swallowed, so a device that cannot play tones just stays silent.
		if(sound)
			try { Manager.playTone(SOUND_NOTE[index], SOUND_DURATION[index], 100); } catch(Exception e) {}
	}
	
	public void changeSound()
	{
		sound = !sound;
	}
	
	public void makeVibra()
	{
		if(vibra)
			display.vibrate(300);
	}
	
//------------------------------------------ screens -------------------------------------------
	
	private Command command(String[] text, int type)
	{
		return new Command(getLocale(text), type, 1);
	}
	
	private void show(Displayable d, Command c)
	{
		// Every screen gets this listener, so all commands reach commandAction.
		d.addCommand(c);
		d.setCommandListener(this);
		display.setCurrent(d);
	}
	
	public void showSplash()
	{
		mainMenu = new List(null, List.IMPLICIT, new String[] {getLocale(Locale.menuStart), getLocale(Locale.menuBestTracks),
				getLocale(Locale.menuHighscores), getLocale(Locale.menuOptions), getLocale(Locale.menuAbout), getLocale(Locale.menuExit)}, null);
		// The select command makes a pick in the implicit list fire commandAction with mainMenu as
		// the source.
		mainMenu.setSelectCommand(command(Locale.commandSelect, Command.OK));
		mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);
	}
	
	private void showTracks()
	{
		tracksMenu = new List(getLocale(Locale.menuBestTracks), List.IMPLICIT);
		for(int i = 0; i < trackLevels.length; i++)
			if(loadTrack(i) != null)
				trackLevels[tracksMenu.append(getLocale(Locale.menuLevel) + " " + (i + 1), null)] = i;
		// Select and Race are added only when rows exist, so commandAction never reads a selection
		// from an empty list; an empty list offers only Back.
		if(tracksMenu.size() > 0)
		{
			tracksMenu.setSelectCommand(command(Locale.commandSelect, Command.OK));
			// The SCREEN type is what commandAction uses to tell racing against the track from
			// replaying it.
			tracksMenu.addCommand(command(Locale.menuRace, Command.SCREEN));
		}
		show(tracksMenu, command(Locale.commandBack, Command.BACK));
	}
	
	private void showHighScores()
	{
		Form form = new Form(getLocale(Locale.menuHighscores));
		for(int i = 0; i < highScores.getCount(); i++)
			form.append((i + 1) + ". " + highScores.getName(i) + "  " + highScores.getResult(i) + "\n");
		show(form, command(Locale.commandBack, Command.BACK));
	}
	
	private void showOptions()
	{
		optionsForm = new Form(getLocale(Locale.menuOptions));
		cgOptions = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {getLocale(Locale.optionSound), getLocale(Locale.optionVibra)}, null);
		cgOptions.setSelectedIndex(0, sound);
		cgOptions.setSelectedIndex(1, vibra);
		cgLanguage = new ChoiceGroup(Locale.language, Choice.EXCLUSIVE, Locale.OPTIONS_LANGUAGE, null);
		cgLanguage.setSelectedIndex(language, true);
		optionsForm.append(cgOptions);
		optionsForm.append(cgLanguage);
		show(optionsForm, command(Locale.commandBack, Command.BACK));
	}
	
	private void showAbout()
	{
		Form form = new Form(getLocale(Locale.menuAbout));
		for(int i = 0; i < Locale.ABOUT[getLangInd()].length; i++)
			form.append(Locale.ABOUT[getLangInd()][i] + "\n");
		show(form, command(Locale.commandBack, Command.BACK));
	}
	
	//игра, просмотр трека (track) или гонка с ним (race)
	private void play(int level, int[][] track, boolean race)
	{
		canvas = new SpeedsterCanvas(this);
		// A fresh canvas is built for each game, and its score is initialised before the mode is
		// chosen.
		canvas.initScore();
		if(track == null)
			canvas.newGame(level);
		else if(race)
			canvas.makeRace(level, track);
		else
			canvas.showRace(level, track);
		display.setCurrent(canvas);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		// The main menu is tested first because its select command is OK, not BACK. Back on any
		// other screen is handled before the per-screen cases.
		if(d == mainMenu)
		{
			switch(mainMenu.getSelectedIndex())
			{
				case 0: play(0, null, false); break;
				case 1: showTracks(); break;
				case 2: showHighScores(); break;
				case 3: showOptions(); break;
				case 4: showAbout(); break;
				case 5: quitApp(); break;
			}
		}
		else if(c.getCommandType() == Command.BACK)
		{
			if(d == optionsForm)
			{
				// Options take effect only when the form is left with Back.
				sound = cgOptions.isSelected(0);
				vibra = cgOptions.isSelected(1);
				language = cgLanguage.getSelectedIndex();
			}
			showSplash();
		}
		else if(d == tracksMenu)
		{
			int level = trackLevels[tracksMenu.getSelectedIndex()];
			// The stored track is reloaded from storage for the level chosen.
			play(level, loadTrack(level), c.getCommandType() == Command.SCREEN);
		}
		else if(d == nameBox)
		{
			highScores.addRecord(nameBox.getString(), score);
			showHighScores();
		}
	}
	
//------------------------------------------ high scores ---------------------------------------
	
	public void saveScore(int score)
	{
		// Kept in a field so commandAction can record it once the name is entered; the name box
		// allows at most 8 characters.
		this.score = score;
		if(highScores.isRecord(score))
		{
			nameBox = new TextBox(getLocale(Locale.dialogYourName), highScores.getDefaultName(), 8, TextField.ANY);
			show(nameBox, command(Locale.commandSelect, Command.OK));
		}
		else
			showHighScores();
	}
	
//------------------------------------------ best tracks ---------------------------------------
	
	//запись трека уровня: время, число нажатий, пары (кадр, клавиша)
	private DataInputStream openTrack(int level) throws Exception
	{
		// Opening with false throws if no track was saved, and callers treat any exception as "no
		// track".
		RecordStore rs = RecordStore.openRecordStore("track" + level, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	
	public boolean isRecord(int level, int time)
	{
		try
		{
			// The stored time is the first int and lower is better. A missing or unreadable store
			// returns true, so the first finished run always counts.
			return time < openTrack(level).readInt();
		}
		catch(Exception e) {}
		return true;
	}
	
	private int[][] loadTrack(int level)
	{
		try
		{
			DataInputStream dis = openTrack(level);
			// Skips the stored time.
			dis.readInt();
			// Row 0 holds frames and row 1 holds keys, with one column per press.
			int[][] track = new int[2][dis.readInt()];
			for(int i = 0; i < track[0].length; i++)
			{
				track[0][i] = dis.readInt();
				track[1][i] = dis.readInt();
			}
			return track;
		}
		catch(Exception e) {}
		return null;
	}
	
	public void saveTrack(int level, int time, int[][] track)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(time);
			// Layout: time, press count, then that many frame/key pairs; both rows are read with
			// row 0's length.
			dos.writeInt(track[0].length);
			for(int i = 0; i < track[0].length; i++)
			{
				dos.writeInt(track[0][i]);
				dos.writeInt(track[1][i]);
			}
			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("track" + level, true);
			// In a new store the first addRecord gets record id 1, which later saves overwrite and
			// openTrack reads.
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch(Exception e) {}
	}
}
