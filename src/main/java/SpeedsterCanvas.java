/*
 * Runs one screen of a side-scrolling race: a worker thread in run repeatedly calls handle to
 * advance the intro truck, start lights, player car, ghost car and enemies, then repaints, and
 * paint scrolls the road, blocks and sprites by the car's x. newGame builds the level from a
 * resource of three bytes per column and creates the enemies it encodes, and init must follow it
 * because init walks that enemies array. Driving input comes from keys in MODE_GAME, from a saved
 * list of tick/state pairs in MODE_SAVE, and that list also drives the shadow car in MODE_RACE.
 * saveState logs input events into fixed chunks that saveTrack flattens and hands to the midlet
 * when it reports a record. Play time is kept by beginTime, pauseTime and playTime across pauses.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpeedsterCanvas extends FullCn implements Runnable, CommandListener
{
	public SpeedsterSE midlet;
	
	private Thread thread;
	/**
	 * Set by endGame; the run loop checks it each pass and exits, then releases images and saves
	 * the score.
	 */
	private boolean threadStopped;
	/**
	 * While true the loop still repaints, so the pause menu is drawn, but handle is skipped and
	 * the world freezes.
	 */
	private boolean threadPaused;
	
	private long beginTime;
	private long pauseTime;
	/**
	 * Whole seconds since beginTime, updated only while playing; zero also marks a timer that has
	 * not started yet.
	 */
	private int playTime;

	private static final int ANIMATION_DELAY = 5;
	/**
	 * Game tick counter; it only advances after the car leaves STATE_INIT, so recorded and
	 * replayed events share the same tick numbering, and it doubles as the race time passed to
	 * isRecord.
	 */
	private int mainCounter;

	public Random random;
	
	private Image imMenuTop;
	private Image imMenuBottom;
	private Image imMenuLeft;
	private Image imMenuRight;
	private Image imWheel;
	private Image imDigits;
	private Image imSpeed;
	private Image imRoadBorder;
	public Image imCar;
	private Image imExplode;
	private Image imWater;
	private Image imLight;
	private Image imBanner;
	private Image imBar;
	private Image imTruck;

	public static final int BLOCK_SIZE = 31;
	/**
	 * Horizontal frame strips indexed by block value / 10; index 2 is never loaded because values
	 * 20 to 29 are drawn by code or not at all.
	 */
	private Image[] imBlocks = new Image[5];
	public Car car;
	public Car shadow;
	public Image[] imEnemy = new Image[6];
	public Image imBox;
	public Image imCarGhost;
	public Enemy[] enemies;
	
	/**
	 * Indexed [column][lane], three lanes per column; a byte value/10 picks the strip, value%10
	 * picks a 1-based frame (0 is empty), 70 and above is an enemy of type value - 70, and 25
	 * spawns a random enemy.
	 */
	public byte[][] levelData;
	/**
	 * Level length in columns of BLOCK_SIZE pixels; level 0 is 200 * 31 = 6200 pixels long.
	 */
	public static final int[] LEVEL_WIDTH = {200, 220, 240, 260, 280, 300, 320, 340, 360, 380};
	private int level;
	
	private int lightFrame;

	/**
	 * [0] holds ticks and [1] holds states, each split into 10 chunks of TRACK_PART ints allocated
	 * on demand, so at most 1000 events fit.
	 */
	private int[][][] track;
	/**
	 * Index of the last stored event; -1 means none, so the first saveState writes slot 0 and
	 * allocates chunk 0.
	 */
	private int indTrack;
	public static final int MODE_GAME = 0;
	public static final int MODE_SAVE = 1;
	public static final int MODE_RACE = 2;
	private int mode;
	
	/**
	 * -1 means no menu, 0 is the pause menu opened by the menu command, 1 is set by
	 * showFinishMenu.
	 */
	private int currentMenu = -1;
	private int currentMenuItem = 0;
	private String[] MENU = new String[3];
	/**
	 * Flattened track: row 0 is the tick of each event and row 1 its state, in order of ticks.
	 */
	private int[][] savedTrack;
	/**
	 * Next event in savedTrack to replay; reset to 0 before each run.
	 */
	private int savePoint;
	
	/**
	 * Score of the current level, copied from the car every tick and added to score by init.
	 */
	private int levelScore;
	private int score;
	
	private boolean playing;
	
	public int lives;
	
	/**
	 * Screen x of the right edge of the intro truck, advanced 5 pixels per tick.
	 */
	private int truckX;
	/**
	 * Counts down by 2 per tick while the truck waits near the right edge, giving 8 ticks of pause
	 * from 16.
	 */
	private int truckDelay;
	public static final int TRUCK_DELAY = 16;
	public static final int ROAD_CENTER = 54;
	
	/**
	 * -300 means no message plane; gameOver and levelUp set it to the screen width to start the
	 * fly-by.
	 */
	private int planeX;
	private Image imPlane;
	private int MESSAGE_GAMEOVER = 0;
	private int MESSAGE_LEVELUP = 1;
	private int MESSAGE_YOUWIN = 2;
	private int MESSAGE_YOULOST = 3;
	private String[] MESSAGE = new String[4];
	/**
	 * Index into MESSAGE chosen by gameOver or levelUp; handle reads it when the fly-by ends to
	 * decide between endGame and nextLevel.
	 */
	private int message;
	
	private int TRACK_PART = 100;
	
	/**
	 * Screen x of the score and time digits, indexed by midlet.getLangInd() so they fit each
	 * language's top bar image.
	 */
	private static final int scoreX[] = {25, 51, 25, 34};
	private static final int timeX[] = {62, 75, 60, 67};
	
	private Command cmdMenu;
	private Command cmdSelect;
	
	
	public SpeedsterCanvas(SpeedsterSE midlet)
	{
		this.midlet = midlet;
		
		//создание картинок
		try{
			imMenuTop = Image.createImage("/images/menu_top_" + midlet.getLang() + ".png");
			imMenuBottom = Image.createImage("/images/menu_bottom.png");
			imMenuLeft = Image.createImage("/images/menu_left.png");
			imMenuRight = Image.createImage("/images/menu_right.png");
			imWheel = Image.createImage("/images/wheel.png");
			imDigits = Image.createImage("/images/digits.png");
			imSpeed = Image.createImage("/images/speed.png");
			imRoadBorder = Image.createImage("/images/road_border.png");
			imCar = Image.createImage("/images/car_main.png");
			imExplode = Image.createImage("/images/explode.png");
			imWater = Image.createImage("/images/water.png");
			imLight = Image.createImage("/images/light.png");
			imBanner = Image.createImage("/images/banner.png");
			imBox = Image.createImage("/images/box.png");
			imBar = Image.createImage("/images/bar.png");
			for(int i = 0; i < imEnemy.length; i++)
				imEnemy[i] = Image.createImage("/images/car_enemy" + i + ".png");
			imTruck = imEnemy[3];
			imCarGhost = Image.createImage("/images/car_ghost.png");
		} catch (Exception e) {}
		
		random = new Random();
		
		car = new Car(this);
		shadow = new Car(this, true);
		
		mode = MODE_GAME;
		
		currentMenu = -1;
		
		//Инициализируем локали
		updateLang();
		
		cmdMenu = new Command(midlet.getLocale(Locale.commandMenu), Command.OK, 1);
		cmdSelect = new Command(midlet.getLocale(Locale.commandSelect), Command.OK, 1);
		addCommand(cmdMenu);
		setCommandListener(this);
	}

	//Комманды
	public void commandAction(Command c, Displayable d)
	{
		// Commands are ignored until the start lights have run and the car leaves STATE_INIT.
		if(car.getState() == Car.STATE_INIT)
			return;
		if(c == cmdMenu)
		{
			removeCommand(cmdMenu);
			addCommand(cmdSelect);
			if(car.getState() != Car.STATE_INIT)
			{
				pauseGame();
				currentMenu = 0;
				currentMenuItem = 0;
			}
		}
		else
		{
			// Select swaps back to the menu command; it acts only on the pause menu, so with
			// currentMenu 1 it just swaps the commands.
			removeCommand(cmdSelect);
			addCommand(cmdMenu);
			if(currentMenu == 0)
			{
				currentMenu = -1;
				if(currentMenuItem == 0)//continue
				{
					// Resuming restarts the worker only if none exists and shifts beginTime by the
					// paused time so playTime does not jump.
					continueGame();
					startTimer();	
				}
				if(currentMenuItem == 1)//finish game
					endGame();
				if(currentMenuItem == 2) //exit game
				{
					endGame();
					SpeedsterSE.quitApp();
				}
			}
		}
	}
	
	public void updateLang()
	{
		MESSAGE[MESSAGE_GAMEOVER] = midlet.getLocale(Locale.inGameMessageGameOver);
		MESSAGE[MESSAGE_LEVELUP] = midlet.getLocale(Locale.inGameMessageLevelCompleted);
		MESSAGE[MESSAGE_YOUWIN] = midlet.getLocale(Locale.inGameMessageYouWin);
		MESSAGE[MESSAGE_YOULOST] = midlet.getLocale(Locale.inGameMessageYouLost);
				
		MENU[0] = midlet.getLocale(Locale.inGameMenuContinue);
		MENU[1] = midlet.getLocale(Locale.inGameMenuEndGame);
		MENU[2] = midlet.getLocale(Locale.inGameMenuExitGame);
	}
	
//-------------------------------------------- paint ----------------------------------------------------  	
    protected void paint(Graphics g) 
    {
    	//Сбрасываем область отсечения
    	g.setClip(0, 0, getWidth(), getHeight());

    	// The road border pattern repeats every 9 pixels, so the car x modulo 9 scrolls it; with x
    	// = 100 it is drawn 1 pixel left.
    	int shiftX = car.getX() % 9;
    	g.setClip(3, 8, 122, 3); g.drawImage(imRoadBorder, 3 - shiftX, 8, Graphics.TOP | Graphics.LEFT);
    	g.setClip(3, 98, 122, 3); g.drawImage(imRoadBorder, 3 - shiftX, 95, Graphics.TOP | Graphics.LEFT);
    	
    	//Рисуем пустую дорогу
    	g.setClip(3, 11, 122, 87);
    	
    	g.setColor(0xBBBBFF);  
    	g.fillRect(3, 11, 122, 87);
    	g.setColor(0xFFFFFF);
    	
    	//Полосы
    	shiftX = car.getX() % BLOCK_SIZE;
    	// Dashed lane lines repeat every block; with x = 100 the pattern shifts by 100 % 31 = 7
    	// pixels.
    	for(int i = 0; i < 8; i++)
    	{
	        g.drawLine(i * BLOCK_SIZE - shiftX,        ROAD_CENTER - 15,  				 i * BLOCK_SIZE + 8 - shiftX,  ROAD_CENTER - 15);  
	        g.drawLine(i * BLOCK_SIZE + 16 - shiftX,   ROAD_CENTER - 15,   				 i * BLOCK_SIZE + 24 - shiftX, ROAD_CENTER - 15); 
	        g.drawLine(i * BLOCK_SIZE - shiftX,        ROAD_CENTER + 15, 		 i * BLOCK_SIZE + 8 - shiftX,  ROAD_CENTER + 15);  
	        g.drawLine(i * BLOCK_SIZE + 16 - shiftX,   ROAD_CENTER + 15,   		 i * BLOCK_SIZE + 24 - shiftX, ROAD_CENTER + 15);
      	}
    	
    	//Рисуем блоки
    	for(int i = 0; i < 5; i++)
    	{
    		// Five visible columns start at column car x / 31 (3 for x = 100); lane j sits at y =
    		// 70, 39 or 8 for j = 0, 1, 2.
    		for(int j = 0; j < 3; j++)
    		{
    			try{
    				// Near the level end the column index runs past levelData, and the exception
    				// only skips that cell.
    				byte value = levelData[car.getX() / BLOCK_SIZE + i][j];
    			
    				// Empty cells (value % 10 == 0) and enemy codes (70 and above) draw nothing
    				// here; for other values the frame is picked by shifting the strip left by
    				// (value % 10 - 1) blocks, so value 13 shows frame 3 of strip 1.
    				if(value % 10 != 0 && value < 70)
    				{
    					int x = -shiftX + i * BLOCK_SIZE;
    					int y = (ROAD_CENTER + 16 - j * BLOCK_SIZE);
    					
    					//трассы
    					if(value / 10 == 2)
    					{
    					
    						// Value 21 paints the finish area across the whole road height,
    						// outside the road clip, with gaps in its side lines between y 39 and
    						// 69.
    						if(value == 21)//Draw finish line
    						{
    							g.setClip(0, 0, getWidth(),getHeight()); 

    							g.setColor(0xBBBBFF);  
    							g.fillRect(x + 19, 8, 54, 93);
    							g.setColor(0xFFFFFF);
    							g.drawLine(x + 19, 8, x + 19, 39);
    							g.drawLine(x + 19, 69, x + 19, 101);
    							g.drawLine(x + 73, 8, x + 73, 39);
    							g.drawLine(x + 73, 69, x + 73, 101);
    						
    							for(int k = 0; k < 6; k++)
    								g.drawLine(x + 46, 8 + k * 16, 
    										x + 46, 8 + k * 16 + 8);  
    						}
    						// Every value from 20 to 29 stops here, so 25 and the other track
    						// codes are not drawn as blocks.
    						continue;
    					}
    				
    					//кадр блока из полосы картинок
    					g.setClip(x, y, BLOCK_SIZE, BLOCK_SIZE); g.drawImage(imBlocks[value / 10], x - BLOCK_SIZE * ((value % 10) - 1), y, Graphics.TOP | Graphics.LEFT);
    				}
    			}catch(Exception e){}
    		}
    	}
    	g.setClip(0, 0, getWidth(),getHeight());
     	int barWidth = imBar.getWidth();
    	int barHeight = imBar.getHeight();
    	// The start bar sits at world x 20 and scrolls off once the car passes; 20 - x is its
    	// screen x.
    	shiftX = 10 - (car.getX() - 10);
    	int shiftY = 54 - barHeight / 2;
    	if(shiftX > -barWidth)
    		g.drawImage(imBar, shiftX, shiftY, Graphics.TOP | Graphics.LEFT);
    	
    	//Рисуем врагов
    	for(int i = 0; i < enemies.length; i++)
    	{
    		if(enemies[i].getState() == Enemy.STATE_ACTIVE)
    		{
    			// Enemies are centered on a screen x equal to their world x minus car x plus 20.
    			int x = enemies[i].getX() - (car.getX() - 20);
    			int y = ROAD_CENTER + enemies[i].getY();
    		
    			g.drawImage(imEnemy[enemies[i].getType()], x, y, Graphics.HCENTER | Graphics.VCENTER);

    			// Type 3 enemies also carry boxes whose positions are kept in boxX and boxY, drawn
    			// the same way.
    			if(enemies[i].getType() == 3)
    			{
    				for(int j = 0; j < enemies[i].boxX.length; j++)
    				{
    					x = enemies[i].boxX[j] - (car.getX() - 20);
    					y = ROAD_CENTER + enemies[i].boxY[j];
    				
    					g.drawImage(imBox, x, y, Graphics.HCENTER | Graphics.VCENTER);
    				}
    			}
    		}
    	}
    	g.setClip(0, 0, getWidth(),getHeight());
    	
    	//рисуем машину-призрак
    	if(mode == MODE_RACE)
		{
    		// The ghost sheet has three stacked frames; clipping to one third and offsetting by
    		// mainCounter % 3 cycles them, and equal x values put the ghost at screen x 10 like
    		// the player car.
    		g.setClip(ROAD_CENTER - 44 + shadow.getX() - car.getX(), 
					   ROAD_CENTER - imCarGhost.getHeight() / 6 + shadow.getY(), 
					   imCarGhost.getWidth(), imCarGhost.getHeight() / 3);
    		g.drawImage(imCarGhost, ROAD_CENTER - 44 + shadow.getX() - car.getX(), 
					   ROAD_CENTER - imCarGhost.getHeight() / 6 + shadow.getY() - imCarGhost.getHeight() / 3 * (mainCounter % 3),    	
					   Graphics.TOP | Graphics.LEFT);
		}
    	
    	g.setClip(0, 0, getWidth(),getHeight());
    	
    	//Рисуем грузовик
    	if(car.getState() == Car.STATE_INIT && truckX < getWidth() + imTruck.getWidth() + 35)
    	{
    		// The truck is drawn right-anchored, then two 22-pixel slices of the same image are
    		// clipped behind it at 17-pixel steps.
    		g.drawImage(imTruck, truckX, ROAD_CENTER + 1, Graphics.VCENTER | Graphics.RIGHT);
    		
    		for(int i = 1; i < 3; i++)
    		{
    			g.setClip(truckX - imTruck.getWidth() - 17 * i - 1, ROAD_CENTER - imTruck.getHeight() / 2 + 1, 22, imTruck.getHeight());
    			g.drawImage(imTruck, truckX - imTruck.getWidth() - 17 * i - 1, ROAD_CENTER + 1, Graphics.VCENTER | Graphics.LEFT);
    		}
    		// Before the truck stops the car rides behind it; during the stop truckDelay falls 16,
    		// 14 and on to 0, so the car slides from x 26 to x 10.
    		if(truckX < getWidth() - 16 && truckDelay >= TRUCK_DELAY)
    		{
    			drawCar(g, truckX - imTruck.getWidth() - 35 + 2, ROAD_CENTER - imCar.getHeight() / 10 + car.getY(), 1);
    		}
    		else
    			drawCar(g, 10 + truckDelay, ROAD_CENTER - imCar.getHeight() / 10 + car.getY(), 1);
    		// Spare lives beyond the active car are drawn behind the truck using frame 3.
    		for(int i = 0; i < lives - 1; i++)
    			drawCar(g, truckX - imTruck.getWidth() - 35 + 2 + imCar.getWidth() * (i + 1), ROAD_CENTER - imCar.getHeight() / 10 + car.getY(), 3);
    	}
    	else
    	{
    		//Рисуем взрыв
    		if(car.getState() == Car.STATE_CRASH)
    		{
    			// Explosion and water sheets have five stacked frames chosen by the car's crash
    			// frame; dividing height by 10 centers one frame on the lane.
    			int x = 10;
    			int y = ROAD_CENTER - imExplode.getHeight() / 10 + car.getY();
    			
    			g.setClip(x, y, imExplode.getWidth(), imExplode.getHeight() / 5);
    			
    			g.drawImage(imExplode, x, y - imExplode.getHeight() / 5 * car.getCrashFrame(), Graphics.TOP | Graphics.LEFT);
    		}
    		else
    		{
    			if(car.getState() == Car.STATE_WATER)
    			{
    				int x = 10;
    				int y = ROAD_CENTER - imWater.getHeight() / 10 + car.getY();
    			
    				g.setClip(x, y, imWater.getWidth(), imWater.getHeight() / 5);
    			
    				g.drawImage(imWater, x, y - imWater.getHeight() / 5 * car.getCrashFrame(), Graphics.TOP | Graphics.LEFT);
    			}
    			else
    			{
    				if(car.getState() == Car.STATE_JUMP)
    				{
    					drawCar(g, 10, ROAD_CENTER - imCar.getHeight() / 10 + car.getY(), 4);
    					drawCar(g, 10, ROAD_CENTER - imCar.getHeight() / 10 + car.getY() - car.getH(), 3);
    				}
    				else
    				{
    					// An undead running car is drawn only on odd ticks, so it blinks.
    					if(!car.getUnDead() || mainCounter % 2 == 1 || car.getState() != Car.STATE_RUN)
    						drawCar(g, 10, ROAD_CENTER - imCar.getHeight() / 10 + car.getY(), car.getFrame());
    				}
    			}
    		}
    	}

    	//светофор и баннер старта
		int lightWidth = imLight.getWidth() / 4;
		// The light sheet holds four frames side by side and lightFrame picks one; the banner's
		// right half is the start banner.
		int lightHeight = imLight.getHeight();
		// The lights are at world x 20, so 20 - (x - 20) places them on screen until they scroll
		// out.
		shiftX = 20 - (car.getX() - 20);
    	shiftY = ROAD_CENTER   - lightHeight / 2;
    	if(shiftX > -lightWidth)
    	{
    		g.setClip(shiftX, shiftY, lightWidth, lightHeight);
        	g.drawImage(imLight, shiftX - imLight.getWidth() / 4 * lightFrame, shiftY, Graphics.TOP | Graphics.LEFT);
    	}
    	if(shiftX > -(lightWidth + imBanner.getWidth() / 2))
    	{
    		shiftX += lightWidth;
    		shiftY = ROAD_CENTER   - imBanner.getHeight() / 2;
    		g.setClip(shiftX, shiftY, imBanner.getWidth() / 2, imBanner.getHeight());
    		g.drawImage(imBanner, shiftX - imBanner.getWidth() / 2 * 1, shiftY, Graphics.TOP | Graphics.LEFT);	
    	}
    	
    	//баннер финиша
    	shiftX = LEVEL_WIDTH[level] * BLOCK_SIZE - (car.getX() - 10) - 10;
    	// The banner's left half marks the finish; it appears when the finish is within one screen
    	// width of the car.
    	if(shiftX < getWidth())
    	{
    		shiftY = ROAD_CENTER   - imBanner.getHeight() / 2;	
        	g.setClip(shiftX, shiftY, imBanner.getWidth() / 2, imBanner.getHeight());
        	g.drawImage(imBanner, shiftX - imBanner.getWidth() / 2 * 0, shiftY, Graphics.TOP | Graphics.LEFT);	
    	}
    	
    	//Рисуем навигацию
    	g.setClip(0, 0, getWidth(),getHeight());
    	g.drawImage(imMenuTop, 0, 0, Graphics.TOP | Graphics.LEFT);
    	g.drawImage(imMenuBottom, 0, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
    	g.drawImage(imMenuLeft, 0, imMenuTop.getHeight(), Graphics.TOP | Graphics.LEFT);
    	g.drawImage(imMenuRight, getWidth(), imMenuTop.getHeight(), Graphics.TOP | Graphics.RIGHT);
    	
    	//Руль
    	int wheelStep = imWheel.getHeight() / 3;
    	// The wheel sheet has three frames; the clip shows only the bottom one third and the image
    	// is raised by (frame + 1) thirds.
    	g.setClip(13, getHeight() - wheelStep , imWheel.getWidth(), wheelStep);
    	g.drawImage(imWheel, 13, getHeight() - wheelStep * (car.getWheelFrame() + 1), Graphics.TOP | Graphics.LEFT);
    	
    	// The speedometer has five frames selected by car speed.
    	int speedHeight = imSpeed.getHeight() / 5;
    	g.setClip(3, 106, imSpeed.getWidth(), speedHeight);
    	g.drawImage(imSpeed, 3, 106 - speedHeight * car.getSpeed(), Graphics.TOP | Graphics.LEFT);
  
    	//score
    	drawNumber(g, score + levelScore, scoreX[midlet.getLangInd()], 1, 5);
    	
    	//level number
    	drawNumber(g, level + 1, 120, 1, 1);
    	
    	//time
    	drawNumber(g, playTime / 60 % 10, timeX[midlet.getLangInd()], 1, 1);
    	// Two white dots form the colon; with playTime 135 the display reads 2:15, and minutes
    	// past 9 wrap to one digit.
    	g.setClip(0, 0, getWidth(),getHeight());
    	g.setColor(0xFFFFFF); 
    	g.fillRect(timeX[midlet.getLangInd()] + 6,	2, 1, 1);
    	g.fillRect(timeX[midlet.getLangInd()] + 6,	4, 1, 1);
    	drawNumber(g, playTime % 60, timeX[midlet.getLangInd()] + 8, 1, 2);
    	//пройденная часть трассы
    	g.setClip(0, 0, getWidth(),getHeight());
    	g.setColor(0xFF0000);
    	// Red progress bar up to 47 pixels wide; at x 3100 on level 0 it is 47 * 3100 / 6200 = 23
    	// pixels.
    	g.fillRect(79, 105, 47 * car.getX() / (LEVEL_WIDTH[level] * BLOCK_SIZE), 2);
    	
    	//рисуем меню
    	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL ,Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    	// Both menu values draw the same three items; the selected one gets the outlined style
    	// from drawString.
    	if(currentMenu >= 0)
    	{
    		int d = 10;
    		int y1 = 20;
    		int y2 = 20;
    	
    		// The box spans from y 20 to 20 + 20 * 3 + 10 = 90, with 10 pixels of margin at each
    		// side.
    		drawRect(g, d, y1, getWidth() - d, y2 + 20 * MENU.length + d);
    		
    		for(int i = 0; i < MENU.length; i++)
    			if(i == currentMenuItem)
    				drawString(g, MENU[i], getWidth() / 2, y2 + 5 + i * 20, Graphics.TOP | Graphics.HCENTER);    	
    			else
    			{
    				g.setColor(0x990000);
    				g.drawString(MENU[i], getWidth() / 2, y2 + 5 + i * 20, Graphics.TOP | Graphics.HCENTER);
    			}
    	}
    	
    	// In replay mode a red R blinks, shown 5 ticks out of every 10.
    	if(mode == MODE_SAVE && mainCounter % 10 < 5)
    	{
    		g.setColor(0x990000);
    		g.drawString("R", 5, 11, Graphics.TOP | Graphics.LEFT);
    	}
    	
    	//самолетик с надписью
    	int y = ROAD_CENTER;
    	// On even ticks the plane image is drawn 5 pixels left; on odd ticks its first 5 pixels
    	// are drawn unshifted and the rest shifted, so that strip alternates.
    	if(planeX > -300)
    	{
    		
    		if(mainCounter % 2 == 0)
    		{
    			g.setClip(planeX, y - imPlane.getHeight() / 2, imPlane.getWidth(), imPlane.getHeight());
    			g.drawImage(imPlane, planeX - 5, y, Graphics.VCENTER | Graphics.LEFT);
    		}
    		else
    		{
    			g.setClip(planeX, y - imPlane.getHeight() / 2, 5, imPlane.getHeight());
    			g.drawImage(imPlane, planeX, y, Graphics.VCENTER | Graphics.LEFT);
    			g.setClip(planeX + 5, y - imPlane.getHeight() / 2, imPlane.getWidth(), imPlane.getHeight());
    			g.drawImage(imPlane, planeX - 5, y, Graphics.VCENTER | Graphics.LEFT);
    		}
    		
    		g.setClip(0, 0, getWidth(),getHeight());
    		g.setColor(0x000088);
    		// The message box is the text width plus 20 pixels wide, placed right after the plane
    		// so it moves with it.
    		g.fillRect(planeX + imPlane.getWidth(), y - 9, g.getFont().charsWidth(MESSAGE[message].toCharArray(), 0, MESSAGE[message].length()) + 20, 18);
    		g.setColor(0xFFFF00);
    		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL ,Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    		g.drawString(MESSAGE[message], planeX + imPlane.getWidth() + 10, y - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    	}
    }
    
    /**
     * The car sheet has five stacked frames; the clip shows one and the image is raised by frame
     * heights.
     */
    private void drawCar(Graphics g, int x, int y, int frame)
    {
    	int height = imCar.getHeight() / 5;
    	g.setClip(x, y, imCar.getWidth(), height);
    	g.drawImage(imCar, x, y - height * frame, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws the text four times in yellow, offset one pixel diagonally, then once in dark red on
     * top, giving an outline.
     */
    private void drawString( Graphics g, String strToDraw, int x, int y, int anchor )
    {
    	g.setColor(0xFFFF00); 
    	g.drawString(strToDraw, x - 1, y - 1, anchor);
    	g.drawString(strToDraw, x + 1, y - 1, anchor);
    	g.drawString(strToDraw, x - 1, y + 1, anchor);
    	g.drawString(strToDraw, x + 1, y + 1, anchor);
    	g.setColor(0x990000); 
    	g.drawString(strToDraw, x, y, anchor);
    }
    
    /**
     * Draws exactly size digits, most significant first; digit i is number / 10^(size - i - 1) %
     * 10, so 1234 with size 5 shows 01234 and larger numbers lose their high digits.
     */
    private void drawNumber(Graphics g, int number, int x, int y, int size)
    {
    	for(int i = 0; i < size; i++)
    	{
    		int p = 1;
    		for(int j = 0; j < size - i - 1; j++)
    			p *= 10;
    		int num = number / p % 10;
    		g.setClip(x + (imDigits.getWidth() + 0) * i, y, imDigits.getWidth(), imDigits.getHeight() / 10);
    		g.drawImage(imDigits, x + (imDigits.getWidth() + 0) * i, y - imDigits.getHeight() / 10 * num, Graphics.TOP | Graphics.LEFT);
    	}
    }
    
    /**
     * Fills with white, then outlines in dark red, taking corner coordinates rather than width and
     * height.
     */
    public void drawRect(Graphics g, int x1, int y1, int x2, int y2)
    {
    	g.setColor(0xFFFFFF);
    	g.fillRect(x1, y1, x2 - x1, y2 - y1);
    	g.setColor(0x990000);
    	g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }
//----------------------------------- key pressed ----------------------------------------------

	protected void keyPressed(int keyCode)
	{
		// Sound toggles on the star key in every state, before the menu check.
		if(keyCode == KEY_STAR)
			midlet.changeSound();
		
		// An open menu takes all other keys: up and down move the selection within 0 to
		// MENU.length - 1 and driving is blocked.
		if(currentMenu >= 0)
		{
			if(keyCode == getKeyCode(UP))
			{
				if(currentMenuItem > 0)
					currentMenuItem--;
			}
			else if(keyCode == getKeyCode(DOWN))
			{
				if(currentMenuItem < MENU.length - 1)
					currentMenuItem++;
			}
			return;
		}
		
		// Replay mode feeds the car from savedTrack, so key driving is ignored.
		if(mode == MODE_SAVE)
			return;
		
    	// The road runs left to right, so left and right change speed while up and down steer
    	// between lanes.
    	if(keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4)
    		car.setSpeedState(Car.SPEED_DOWN);
		else if(keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6)
			car.setSpeedState(Car.SPEED_UP);
		else if(keyCode == getKeyCode(UP) || keyCode == KEY_NUM2)
			car.setTurn(Car.TURN_LEFT);
		else if(keyCode == getKeyCode(DOWN) || keyCode == KEY_NUM8)
			car.setTurn(Car.TURN_RIGHT);
    }
 
	/**
	 * Any release clears both speed and turn, so holding two keys and lifting one stops both.
	 */
	protected void keyReleased(int keyCode)
	{
		if(mode == MODE_SAVE)
			return;
		
    	car.setSpeedState(Car.NO_SPEED);
    	car.setTurn(Car.NO_TURN);
    }
	
//--------------------------------------------- game state ----------------------------------  	

	public void showFinishMenu()
	{
		// The finish menu opens only if no other menu is shown, and its item starts at 0.
		stopTimer();
		
		if(currentMenu == -1)
		{
			currentMenu = 1;
			currentMenuItem = 0;
		}
	}
	
	/**
	 * Sets up replay of a saved track: the player car itself is driven from it, and keys are
	 * ignored.
	 */
	public void showRace(int level, int[][] track)
	{
		newGame(level);
		
		savedTrack = track;
		car.init();
		mode = MODE_SAVE;
		savePoint = 0;
	}
	
	/**
	 * Sets up a race against the shadow car, which replays the saved track while the player
	 * drives.
	 */
	public void makeRace(int level, int[][] track)
	{
		newGame(level);
		
		savedTrack = track;
		mode = MODE_RACE;
		car.init();
		mode = MODE_RACE;
		
		savePoint = 0;
	}
	
	/**
	 * Replay and race modes end after one level; game mode may store the track as a record, then
	 * loads the next level or ends after the last of ten.
	 */
	public void nextLevel()
	{
		if(mode != MODE_GAME)
		{
			endGame();
			return;
		}
		if(getMode() != MODE_SAVE)
			saveTrack();
		if(level < LEVEL_WIDTH.length - 1)
			newGame(level + 1);
		else
			endGame();
	}
	
	/**
	 * Resets totals for a fresh game; planeX -300 hides any message plane.
	 */
	public void initScore()
	{
		score = 0;
		levelScore = 0;
		lives = 3;
		planeX = -300;
	}
	
    /**
     * Replaces the level and its enemies and puts the car back at the start; the old references
     * are cleared before reading so the collector can reclaim them first.
     */
    public void newGame(int level)
    {
    	this.level = level;
    	mode = MODE_GAME;
    	
    	levelData = null;
    	if(enemies != null)
	    {
	    	for(int i = 0; i < enemies.length; i++)
	    		enemies[i] = null;
	    	enemies = null;
	    }
	    System.gc();
	    
	    //reading level data
	    levelData = ReadByteArray(level, 3, LEVEL_WIDTH[level]);
	    
	    //Создаем врагов
	    int k = 0;
	    // First pass counts enemy cells so the array has exactly one slot per enemy, including one
	    // for each value 25.
	    for(int i = 0; i < levelData.length; i++)
	    {
	    	for(int j = 0; j < levelData[i].length; j++)
	    	{
	    		if(levelData[i][j] >= 70 || levelData[i][j] == 25)
	    			k++;
	    	}
	    }
	    
	    enemies = new Enemy[k];
	    k = 0;
	    for(int i = 0; i < levelData.length; i++)
	    {
	    	for(int j = 0; j < levelData[i].length; j++)
	    	{
	    		if(levelData[i][j] >= 70)
	    			enemies[k++] = new Enemy(this, levelData[i][j] - 70, i, j);
				// Value 25 creates a type 4 enemy one column back and one lane up when the random
				// int is even, otherwise a type 5 enemy in the same column one lane down.
				if(levelData[i][j] == 25)
				{
		   			if(random.nextInt() % 2 == 0)
		   				enemies[k++] = new Enemy(this, 4, i - 1, j + 1);
		   			else
		   				enemies[k++] = new Enemy(this, 5, i + 0, j - 1);
				}
	    	}
	    }
	    
	    //Машину на старт
	    car.init();
	    playTime = 0;
    }
    
    public int getMode()
    {
    	return mode;
    }
    
    /**
     * Prepares a run of the loaded level: carries the finished level score into score, resets the
     * event log, enemies, lights, timer and truck; it reads enemies, so newGame must come first.
     */
    public void init()
    {
    	score += levelScore;
    	
    	track = null;
    	System.gc();
    	
    	//init track
    	track = new int[2][10][];
    	indTrack = -1;
    	
    	//enemies
    	for(int i = 0; i < enemies.length; i++)
    		enemies[i].init();
    	
    	// -1 differs from the first lapse value 0, so the first light sound plays.
    	lightFrame = -1;
    	
    	beginTime = System.currentTimeMillis();
    	mainCounter = 0;
    	
    	//машина напарника в расу
    	if(mode == MODE_RACE)
    	{
    		shadow.init();
    	}
    	//начинает трек
    	savePoint = 0;
    	
    	playing = false;
    	playTime = 0;
    	truckX = 0;
    	// Full delay means the car first rides behind the truck before the stop.
    	truckDelay = TRUCK_DELAY;
    }
    
    public int getLevelWidth()
    {
    	return LEVEL_WIDTH[level] * BLOCK_SIZE;
    }
    
//----------------------------------------- level loading ------------------------------------
    public byte[][] ReadByteArray(int level, int w, int h)
    {
        // The file holds h rows of w bytes; any read error leaves the result null or partly
        // filled.
        byte[][] temp = null;
        try 
        {
        	InputStream fileItem;
        	fileItem =  getClass().getResourceAsStream("/levels/" + "level" + level + ".dat");
        	System.gc();
        	// Rows are columns of the level, each read as one 3-byte lane set.
        	temp = new byte[h][w];
        	for(int j = 0; j < h; j++)
        	{
        		fileItem.read(temp[j]);
        	}
        	fileItem.close();
        } 
        catch( Exception e ) {System.out.println(e);}
        
        return temp;
    }

//--------------------------------
       
	public void continueGame()
	{
		// A new thread starts only when none exists; after endGame clears it, the next call starts
		// a fresh one.
		threadPaused = false;
		if(thread == null)
		{
			threadStopped = false;
			thread = new Thread( this );
			thread.start();
		}
	}

	public void endGame()
	{
		// The loop stops at its next check; the thread is dropped here without waiting for it.
		threadStopped = true;
		thread = null;
	}
	
	public void pauseGame()
	{
		threadPaused = true;
		stopTimer();
	}
	
	protected void hideNotify() 
	{
		pauseGame();
	}
	
    protected void showNotify() 
    {
    	// Block strips and the plane image are loaded each time the screen is shown and released
    	// when the loop ends.
    	System.gc();
    	try 
    	{
    		for(int i = 0; i < imBlocks.length; i++)
    			if(i != 2)
    				imBlocks[i] = Image.createImage("/images/blocks" + i + ".png");
    		imPlane = Image.createImage("/images/plane.png");
    	} 
    	catch (Exception e) {}
    	System.gc();
    	
    	// Play resumes only if no menu is open; the timer restarts only once the race has started.
    	if(currentMenu == -1)
    	{
    		continueGame();
    		if(car.getState() != Car.STATE_INIT)
    			startTimer();
    	}
    }
//---------- timer
    
    public void startTimer()
    {
    	// With playTime 0 the clock restarts; otherwise beginTime moves forward by the paused span
    	// so elapsed time excludes the pause.
    	if(playTime == 0)
    		beginTime = System.currentTimeMillis();	
    	else
    		beginTime += System.currentTimeMillis() - pauseTime;
    	playing = true;
    }
    
    public void stopTimer()
    {
    	// pauseTime is kept only for a started timer, matching the check in startTimer.
    	if(playTime != 0)
    		pauseTime = System.currentTimeMillis();
    	playing = false;
    }
//---------- notifications
    
    public void gameOver()
    {
    	// The fly-by begins at the right edge; when it ends handle calls endGame for this message.
    	message = MESSAGE_GAMEOVER;
    	planeX = getWidth();
    }
    
    public void levelUp()
    {
    	// In replay and race modes the result is decided by comparing the player's x with the
    	// shadow car's x.
    	if(mode != MODE_GAME)
    	{
    		if(car.getX() >= shadow.getX())
    		{
    			message = MESSAGE_YOUWIN;
    			midlet.playSound(3);
    		}
    		else
    		{
    			message = MESSAGE_YOULOST;
    			midlet.playSound(4);
    		}
    	}
    	else
    	{
    		// After the last level the game-over message is used, so the fly-by ends the game
    		// instead of calling nextLevel.
    		if(level < LEVEL_WIDTH.length - 1)
    			message = MESSAGE_LEVELUP;
    		else
    			message = MESSAGE_GAMEOVER;
    		midlet.playSound(3);
    	}
    	planeX = getWidth();
    }
   
//--------------------------------------- traced state ---------------------------------------------    

    private void handle()
    {
    	// While the message plane flies, it moves 5 pixels per tick and nothing else updates; once
    	// past its width plus 200 pixels it ends the game or moves to the next level.
    	if(planeX > -300 && planeX >= -(imPlane.getWidth() + 200))
    	{
    		planeX -= 5;
    		if(planeX < -(imPlane.getWidth() + 200))
    		{
    			if(message == MESSAGE_GAMEOVER)
    				endGame();
    			else
    				nextLevel();
    		}
    		mainCounter++;
    		return;
    	}
    	//обновление времени
		if(playing)
			playTime = (int)(System.currentTimeMillis() - beginTime) / 1000;
    	
    	// Seconds since beginTime; beginTime is reset when the truck leaves the screen, so lapse
    	// counts 0, 1, 2, 3 for the lights.
    	int lapse = (int)(System.currentTimeMillis() - beginTime)  / 1000;
    	//показ трека
    	try{
	    	// Replays every event stamped with the current tick, several per tick if needed;
	    	// states up to SPEED_DOWN are speed states and larger ones are turns offset by
	    	// SPEED_DOWN + 1.
	    	if(mode == MODE_SAVE && savePoint < savedTrack[0].length)
	    	{
	    		while(savePoint < savedTrack[0].length && savedTrack[0][savePoint] == mainCounter)
			    {
			    	if(savedTrack[1][savePoint] <= Car.SPEED_DOWN)
			    		car.setSpeedState(savedTrack[1][savePoint]);
			    	else
			    		car.setTurn(savedTrack[1][savePoint] - Car.SPEED_DOWN - 1);
			    	savePoint++;
			   }
	    	}
	    	// Same decoding as above, but applied to the shadow car so the player races against
	    	// it.
	    	if(mode == MODE_RACE && savePoint < savedTrack[0].length)
	    	{
	    		while(savePoint < savedTrack[0].length && savedTrack[0][savePoint] == mainCounter)
			    {
			    	if(savedTrack[1][savePoint] <= Car.SPEED_DOWN)
			    		shadow.setSpeedState(savedTrack[1][savePoint]);
			    	else
			    		shadow.setTurn(savedTrack[1][savePoint] - Car.SPEED_DOWN - 1);
			    	savePoint++;
			   }
	    	}
    	}catch(Exception e){System.out.println(e);}
		
		//грузовик и старт
		if(car.getState() == Car.STATE_INIT)
		{
			// The truck crosses the screen first; near the right edge it holds while truckDelay
			// counts down, and when it is fully off screen beginTime restarts the light countdown.
			if(truckX < getWidth() + imTruck.getWidth() + 35)
			{
				truckX += 5;
				if(truckX >= getWidth() - 16 && truckDelay > 0)
				{
					truckX -= 5;
					truckDelay -= 2;
				}
				if(truckX >= getWidth() + imTruck.getWidth() + 35)
					beginTime = System.currentTimeMillis();
			}
			else
			{
				//лайтсы
				int temp = lightFrame;
				// Each change of lightFrame plays one sound: sound 0 for the first three lights
				// and sound 1 for the fourth.
				lightFrame = lapse;
				if(temp != lightFrame)
				{
					if(lightFrame == 0)
					{
						midlet.playSound(0);
					}
					else if(lightFrame == 1)
					{
						midlet.playSound(0);
					}
					else if(lightFrame == 2)
					{
						midlet.playSound(0);
					}
					else if(lightFrame == 3)
					{
						midlet.playSound(1);
					}
				}
				// From the fourth light on, both cars run and the play timer starts from zero.
				if(lightFrame >= 3)//после третьего сигнала стартуем
				{
					car.setState(Car.STATE_RUN);
					if(mode == MODE_RACE)
						shadow.setState(Car.STATE_RUN);
					playTime = 0;
					startTimer();
				}
			}
		}
		else
			mainCounter++;
		//Обновляем машину
			
		car.handle();
		if(mode == MODE_RACE)
			shadow.handle();
		
		//Обновляем врагов
		for(int i = 0; i < enemies.length; i++)
			enemies[i].handle();
		
		// The car keeps the running level score; paint shows it added to the total.
		levelScore = car.getScore();
    }
    
//----------------------------------------- saving track ---------------------------------------
    
    public void saveState(int state)
    {
    	// Each event takes the next index; index 250 goes to chunk 2, slot 50.
    	indTrack++;
    	
    	try{
	    	// A chunk is allocated when the index reaches a multiple of 100; past 1000 events or
	    	// with no buffer the write fails and indTrack is stepped back so it keeps pointing at
	    	// the last stored event.
	    	if(indTrack % TRACK_PART == 0)
	    	{
	    		track[0][indTrack / TRACK_PART] = new int[TRACK_PART];
	    		track[1][indTrack / TRACK_PART] = new int[TRACK_PART];
	    	}
	    	track[0][indTrack / TRACK_PART][indTrack % TRACK_PART] = mainCounter;
	    	track[1][indTrack / TRACK_PART][indTrack % TRACK_PART] = state;
    	}catch(Exception e){indTrack--;}
    	System.gc();
    }
    
    public void saveTrack()
    {
    	// track is null after a previous save, so only the first call per run does anything.
    	if(track == null)
    		return;

    	savedTrack = null;
    	System.gc();
    	//Устсновлен ли рекорд
    	if(midlet.isRecord(level, mainCounter))
    	{
    		// Only a record run is copied out, flattening indTrack + 1 events from the chunks in
    		// order before passing them to the midlet.
    		savedTrack = new int[2][indTrack+ 1];
    		for(int i = 0; i < savedTrack[0].length; i++)
    		{
    			savedTrack[0][i] = track[0][i / TRACK_PART][i % TRACK_PART];
    			savedTrack[1][i] = track[1][i / TRACK_PART][i % TRACK_PART];
    		}
    		midlet.saveTrack(level, mainCounter, savedTrack);
    	}
    	
    	track = null;
    	System.gc();
	}
    
//----------------------------------------  canvas thread ---------------------------------------------------------------  

    public void run()
    {
    	beginTime = System.currentTimeMillis();
    	// Each pass runs one tick, then repaints and waits for the paint to finish so ticks and
    	// frames stay in step, then sleeps ANIMATION_DELAY milliseconds.
    	while(!threadStopped)
    	{
    		if(!threadPaused)
    		{
    			handle();
    			if(mainCounter % 10 == 0)
    				System.gc();
    		}
    		repaint();
    		serviceRepaints();

			Thread.currentThread().yield();
			try { Thread.currentThread().sleep( ANIMATION_DELAY ); }catch(Exception e){}
		}
    	// After the loop ends the level images and event buffer are released; they are loaded
    	// again by showNotify.
    	System.gc();
    	try
    	{
    		for(int i = 0; i < imBlocks.length; i++)
    			imBlocks[i] = null;
    		imPlane = null;
    		track = null;
        	System.gc();
    	}catch(Exception e){}
    	System.gc();
    	// Game mode reports the final score including the current level; replay and race modes go
    	// back to the splash screen.
    	if(mode == MODE_GAME)
    		midlet.saveScore(score + levelScore);
    	else
    		midlet.showSplash();
	}
}
