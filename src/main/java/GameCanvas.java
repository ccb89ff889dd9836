/*
 * Runs a tile puzzle game on a MIDP Canvas as one state machine: nextTick dispatches on state to
 * an update method, and paint dispatches on the same state to a draw method, so each screen is a
 * pair of update and draw methods that move on by changing state. Key and command callbacks set
 * flags such as upPressed, fireCopy, actionPressed and backPressed, which the update methods read
 * and clear. A level is a 16x16 grid of tile bytes read into tileMap; tryMove and canMove decide
 * each step, applyTileAction reacts halfway into it, and traceBeam with the melt timer runs the
 * crystal beam. Tiles are drawn into a wrapping off-screen buffer whose caches cellTile and
 * cellFlags let repaintDirty and repaintArea redraw only changed cells. The sound option, last
 * name, per-level best times, the top ten list and a saved game live in five records of one
 * RecordStore, which initRecordStore must create before the other storage methods open it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements CommandListener {

	// state constants
	private static final int GS_STARTINIT = 0;
	private static final int GS_LOADING = 1;
	private static final int GS_TITLEINIT = 2;
	private static final int GS_MAINMENU = 3;
	private static final int GS_PLAYING = 4;
	private static final int GS_PAUSED = 5;
	private static final int GS_LEVELMENU = 6;
	private static final int GS_LEVELCLEAR = 7;
	private static final int GS_BESTTIMES = 8;
	private static final int GS_NEWRECORD = 9;
	private static final int GS_HIGHSCORES = 10;
	private static final int GS_ENDING = 11;
	private static final int GS_TEXT = 12;
	private static final int GS_HELP = 13;
	/**
	 * GS_PAUSEDQUESTION and GS_MENUQUESTION both run updateExitQuestion and drawExitQuestion; the
	 * state value alone tells them whether the question came from a level or from the main menu.
	 */
	private static final int GS_PAUSEDQUESTION = 14;
	private static final int GS_MENUQUESTION = 15;
	private static final int GS_ENTERNAME = 16;

	// MIDlet-reference
	private Bobby midlet;
	
	// splash
	private Image splashImage;

	// images
	private Image titleImage;
	private Image endImage;
	private Image tileset;
	private Image exitTile;
	private Image blendImage;

	// bobby images
	private Image[] bobbyFrames = null; // 0 = left, 1 = right, 2 = up, 3 = down, 4 = idle, 5 = death, 6 = fade

	// map data
	private byte[][] tileMap;
	/**
	 * Beam overlay bits per cell, set by traceBeam and cleared whenever the beam goes off.
	 */
	private byte[][] tileFlags;

	// screen size
	private int screenHeight;
	private int screenWidth;

	// state machine
	private int state; // see constants
	/**
	 * State to go back to when the in-level menu is left; showPauseMenu stores GS_PLAYING or
	 * GS_PAUSED here before switching to GS_LEVELMENU.
	 */
	private int returnState; // return state

	private Random random;
	private Image clearedImage;
	private Image twinkleImage;
	private Image flakeImage;
	/**
	 * Persisted as the single byte of record 1, where 1 means on; loadOptions reads it and both
	 * menus toggle and save it.
	 */
	private boolean soundEnabled;
	/**
	 * Holds at most one player at a time, because playMusic calls stopMusic before creating a new
	 * one and stopMusic sets this back to null.
	 */
	private Player player = null;
	/**
	 * keyPressed sets these and keyReleased clears them, so during play they mean held down;
	 * menus, name entry and text screens clear them on use so that one press moves one step.
	 */
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	/**
	 * Set by the FIRE game action or key 5; during play it toggles the free camera, in name entry
	 * it types the chosen character, and pollMenu treats it as select.
	 */
	private boolean fireCopy;
	/**
	 * Set by the OK-type commands (menu, select, continue, yes); the update method of the current
	 * state clears it once it has acted on it.
	 */
	private boolean actionPressed;
	/**
	 * Set by the back, erase and no commands and cleared by the screen that consumes it.
	 */
	private boolean backPressed;
	// commands and input
	private Command menuCommand; // world
	private Command selectCommand; // title/menus
	private Command continueCommand; // cleared/highscore
	private Command backCommand; // menus
	private Command eraseCommand; // name entry
	private Command yesCommand; // exit question
	private Command noCommand; // exit question

	/**
	 * Level number read from record 5 by loadGame; zero means no saved game, which is what leaves
	 * the continue entry out of the main menu.
	 */
	private int savedLevel;
	private int savedSteps;
	private int savedTime;
	/**
	 * Best packed time per level, indexed by level minus one; zero marks a level that has no best
	 * time yet, as initRecordStore writes zeros.
	 */
	private int[] levelTimes;
	private int[] levelSteps;
	/**
	 * Six-character names per level best time, stored one byte per character in record 3.
	 */
	private char[][] levelNames;
	/**
	 * Levels completed for each of the ten high score entries, which rank by this first, then by
	 * packed total time, then by steps.
	 */
	private byte[] scoreLevels;
	private int[] scoreTimes;
	private int[] scoreSteps;
	private char[][] scoreNames;
	/**
	 * Largest camera position that keeps the view inside the map, clamped to zero when the map is
	 * no larger than the screen; centerCamera, traceBeam and handleCameraMove clamp against it.
	 */
	private int maxCameraX;
	private int maxCameraY;
	// camera position
	private int cameraX;
	private int cameraY;

	// bobby
	private int bobbyDir; // 0 = left, 1 = right, 2 = up, 3 = down, 4 = idle, 5 = exploding, 6 = level start/clear
	/**
	 * Walking direction saved when the exit is reached, so animateMove can keep moving Bobby that
	 * way while bobbyDir is 6.
	 */
	private int lastWalkDir;
	private int bobbyCol;
	private int bobbyRow;
	private int bobbyPixelX;
	private int bobbyPixelY;
	/**
	 * A step sets this to 16, the tile size, and animateMove lowers it by one pixel per tick; at 8
	 * Bobby is halfway and the tile action runs.
	 */
	private int moveAnim; // pixels left to walk, 0 = standing

	/**
	 * Sum of stepCount over cleared levels, kept across levels and saved with the game.
	 */
	private int totalSteps;
	/**
	 * Counts a step only when a move goes in a different direction from bobbyDir, so a straight
	 * walk of several cells adds one.
	 */
	private int stepCount;
	// keys held, by colour: tiles 32, 34 and 36
	private int firstKeys;
	private int secondKeys;
	private int thirdKeys;
	/**
	 * Ticks spent standing; during play it reaches 160 before Bobby switches to the idle
	 * animation, on the title screen 64.
	 */
	private int idleCounter;
	/**
	 * While above zero updateGame skips input and movement and only counts down; resetLevel sets
	 * 16 for the level start pause and updateAnimation sets 32 once the death frames have played.
	 */
	private int deathAnim;
	/**
	 * What the countdown in deathAnim leads to: 0 restarts the level, 1 goes to the high score
	 * check, and -1 does nothing.
	 */
	private int deathOrNext;

	/**
	 * Cell of the unarmed spike Bobby is on, or -1; applyTileAction arms it on the next step.
	 */
	private int spikeCol;
	private int spikeRow;
	/**
	 * Cell of the platform or glass Bobby is on, or -1; applyTileAction turns it once Bobby steps
	 * off it.
	 */
	private int turnCol;
	private int turnRow;
	/**
	 * Cell of the crystal Bobby stands on, or -1; the beam exists only while this is set.
	 */
	private int crystalCol;
	private int crystalRow;
	/**
	 * Ice block hit by the beam, or -1; while set, updateGame melts it step by step and tryMove
	 * ignores the direction keys.
	 */
	private int meltCol;
	private int meltRow;
	private int exitCol;
	private int exitRow;
	/**
	 * Set by canMove when the target cell is ice (38) and by tryMove while a slide continues; it
	 * picks the slide pose and stops the walking frames.
	 */
	private boolean slideEnabled;
	/**
	 * True from the start of a step until applyTileAction has run for it at the halfway point.
	 */
	private boolean moveQueued;
	private int currentLevel;
	/**
	 * Stars still to collect; the exit opens and animates only once this is zero.
	 */
	private int starsLeft;
	private boolean showHud;
	/**
	 * When true the arrow keys scroll the camera by 4 pixels per tick instead of moving Bobby, and
	 * the HUD shows the scope icon.
	 */
	private boolean cameraFree;
	/**
	 * Whether the menu command currently opens the pause menu; it is false during death, level
	 * clear and while a menu is already open.
	 */
	private boolean menuActive;
	/**
	 * Shows the level number over the playfield until 2.5 seconds after startMillis.
	 */
	private boolean levelTitleShown;
	/**
	 * Set when an exit is reached and cleared when a game starts or continues; checkHighScore
	 * offers a high score only when it is set.
	 */
	private boolean levelCleared;
	/**
	 * Pixel positions of crystals for the twinkle.
	 */
	private int[] crystalX;
	private int[] crystalY;
	/**
	 * Screen-independent pixel position of the current twinkle; -1 means no twinkle is running.
	 */
	private int twinkleX;
	private int twinkleY;
	/**
	 * Frame in the twinkle strip, 8 pixels per frame; it runs 0 to 4 and back down, and the
	 * twinkle ends below 0.
	 */
	private int twinkleFrame;
	/**
	 * Counts ticks so the twinkle frame changes on every second tick.
	 */
	private byte twinkleTick;
	/**
	 * Number of crystal tiles in the level, filled by scanLevel and sizing crystalX and crystalY.
	 */
	private byte crystalTotal;
	private boolean twinkleGrowing;
	/**
	 * Column in the current sprite strip; drawBobby multiplies it by 18 pixels for normal frames
	 * and by 22 for death frames.
	 */
	private int bobbyFrame;

	/**
	 * Direction flag for the back-and-forth idle frames; for bobbyDir 6 it picks counting up
	 * (level clear) or down (level start).
	 */
	private boolean flashToggle;
	/**
	 * Toggles on each call of updateAnimation so sprite frames advance on every second tick.
	 */
	private boolean animSkip;
	/**
	 * Toggles on each call of animateExit so the exit frame advances on every second tick.
	 */
	private boolean ambientToggle;
	/**
	 * Frame 0 to 3 of the open exit strip drawn by drawTile.
	 */
	private int ambientFrame;
	/**
	 * Time the running timer started; pauseTimer banks the span since then into pausedMillis.
	 */
	private long startMillis;
	/**
	 * Milliseconds of play banked before the current start, added back when time is read.
	 */
	private long pausedMillis;
	/**
	 * Packed time of the last attempt, the value shown on the level clear screen and compared with
	 * levelTimes.
	 */
	private int elapsedTime;
	/**
	 * Raw milliseconds over all attempts of the current game.
	 */
	private int totalTime;
	/**
	 * totalTime in packTime format, used for the high score ranking.
	 */
	private int totalTimePacked;
	/**
	 * Counts ticks between melt stages of the ice block in the beam.
	 */
	private byte meltTick;
	/**
	 * Camera y of the previous tick; comparing it with cameraY sets the snowflake speed.
	 */
	private int lastCamY;
	/**
	 * Screen positions of five snowflakes, drawn on top of the playfield.
	 */
	private int[] flakeX = new int[5];
	private int[] flakeY = new int[5];
	private Image numbersImage;
	private Image hudImage;
	/**
	 * Scratch buffer reused by the text building in loadResources, appendTime and the draw
	 * methods; each user clears it with delete first.
	 */
	private StringBuffer textBuilder;

	// size of a tile in px and as a power of two
	private final int tileSize;
	/**
	 * tileShift must equal log2 of the tile size, since positions are shifted rather than
	 * multiplied.
	 */
	private final int tileShift;

	/**
	 * Map size in tiles: the screen size in tiles rounded up, but at least 16 so a whole level
	 * fits.
	 */
	private int mapCols;
	private int mapRows;
	/**
	 * Size of the shown playfield in pixels; setViewport sets it to the screen size.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * View size in tiles, rounded up, so a partly visible tile counts.
	 */
	private int viewCols;
	private int viewRows;

	/**
	 * Pixel size of the off-screen ring buffer, a whole number of tiles.
	 */
	private int bufWidth;
	private int bufHeight;
	// size of the ring buffer in cells
	private int ringCols;
	private int ringRows;
	/**
	 * Tile last drawn into each ring buffer cell; -1 means unknown, which makes drawCell redraw
	 * that cell.
	 */
	private byte[][] cellTile;
	/**
	 * Beam flags last drawn into each ring buffer cell, compared alongside cellTile.
	 */
	private byte[][] cellFlags;
	/**
	 * Off-screen image holding the drawn tiles; map cell (col, row) lives at buffer cell (col mod
	 * ringCols, row mod ringRows).
	 */
	private Image playfieldBuffer;
	private Graphics bufferGraphics;
	/**
	 * True gives the ring one spare cell each way and redraws no padding; false gives three spare
	 * cells and redraws one padding cell around the view.
	 */
	private boolean exactFit;
	/**
	 * loadProgress value at the last loading repaint, so animateLoading can repaint when progress
	 * changes.
	 */
	private int lastRendered;
	/**
	 * Percentage from 0 to 100 shown by the loading bar; loadResources raises it as resources
	 * arrive.
	 */
	private int loadProgress;
	/**
	 * Frame 0 to 7 of the running sprite on the loading bar.
	 */
	private int loadAnimFrame;
	/**
	 * Toggles on each loading tick so the loading animation advances on every second tick.
	 */
	private boolean blinkToggle;
	// stuff for title screen
	private int menuIdleTimer;
	/**
	 * X position the title screen Bobby walks towards.
	 */
	private int idleTargetX;
	
	// gfx
	private Font font;
	/**
	 * Index of the highlighted menu item.
	 */
	private int menuSelect;
	/**
	 * Index of the first menu item shown, kept so that menuSelect stays on screen.
	 */
	private int menuScroll;
	/**
	 * Number of valid entries in menuItems for the current menu.
	 */
	private int menuCount;
	/**
	 * Rows of font height plus 2 that fit on screen below a 20 pixel margin, shared by menus, text
	 * screens and tables.
	 */
	private int visibleRows;
	private String[] menuItems;
	private Image arrowDownImage;
	private Image arrowUpImage;
	private Image arrowLeftImage;
	private Image arrowRightImage;

	// stuff for new highscore
	private int clearStage;
	/**
	 * Number of characters typed in nameBuffer; the rest of the buffer holds spaces.
	 */
	private int nameLength;
	/**
	 * Cycles 0 to 3; values below 2 draw the cursor white, the others dark blue.
	 */
	private int nameBlink;
	/**
	 * Six characters, space padded, saved as record 2 and reused as the default for the next name
	 * entry.
	 */
	private char[] nameBuffer;

	// stuff for highscores
	private int levelScroll;
	/**
	 * Lines in the shown table, two per entry.
	 */
	private int levelCount;
	/**
	 * Cycles 0 to 3 so a held arrow scrolls the table by one line every fourth tick.
	 */
	private int scrollTimer;
	/**
	 * Position in the top ten where the new result will be inserted.
	 */
	private int scoreSlot;
	/**
	 * State that name entry returns to when continue is pressed.
	 */
	private int prevStateName;
	/**
	 * Left and top pixel of the name entry layout, set by setupNameEntry.
	 */
	private int nameLeft;
	private int nameTop;
	/**
	 * Size of one character cell in the name entry grid, the font size plus 4 pixels.
	 */
	private int charCellW;
	private int charCellH;
	/**
	 * Cursor position in the 37-cell character grid: letters, a space, then digits.
	 */
	private int nameCol;
	private int nameRow;
	/**
	 * Previous cursor cell, redrawn unhighlighted on the next paint; -1 means there is none to
	 * erase.
	 */
	private int nameColOld;
	private int nameRowOld;
	/**
	 * Columns of the name entry grid, as many cells as fit within 8 pixels of each screen edge.
	 */
	private int menuCols;
	/**
	 * For the new record and best time screens: false until continue has opened name entry, true
	 * after, which tells the state to store the result.
	 */
	private boolean nameEntryDone;
	/**
	 * True until the first paint of name entry has cleared the screen and drawn the full grid.
	 */
	private boolean nameNeedsRedraw;

	/**
	 * Guards hideNotify and showNotify so the timer is paused and resumed once per visibility
	 * change.
	 */
	public boolean canvasVisible;
	
	private String helpText;
	private String aboutText;
	/**
	 * Text shown on the text and help screens; wrapText splits it into lines.
	 */
	private String textCopy;
	private char[] creditsChars;
	/**
	 * End index into textCopy of each wrapped line, as Integer objects.
	 */
	private Vector creditsWrapped;
	/**
	 * First wrapped line shown.
	 */
	private int creditsScroll;
	private int creditsLines;
	/**
	 * True when the high score list was opened from the main menu, so back returns there instead
	 * of the title.
	 */
	private boolean fromRecords;
	/**
	 * Keeps the title music from restarting each time the title screen is shown again.
	 */
	private boolean titleMusicPlaying;

	/**
	 * Help page from 0 to 10, indexing helpPages and helpButtons together.
	 */
	private int helpIndex;
	/**
	 * Number of tile icons on the current help page, counted up to the first -1 in helpButtons.
	 */
	private int helpCount;
	/**
	 * Up to four tile numbers per help page, shown above the text; -1 ends a row early.
	 */
	private byte[][] helpButtons;
	private String[] helpPages;

	// constructor
	public GameCanvas(Bobby midlet) {  
		// Every pixel-to-cell conversion shifts by tileShift, so these two values must change
		// together.
		this.tileSize = 16;
		this.tileShift = 4; // log_2(tileSize)
		this.blinkToggle = true;
		this.canvasVisible = false;
		this.titleMusicPlaying = false;
		this.midlet = midlet;
		this.loadProgress = 0;
		this.loadAnimFrame = 0;
		// just load the splash image - show other resources later
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		// If the logo fails to load splashImage stays null and paint draws nothing during
		// GS_STARTINIT.
		try {
			this.splashImage = Image.createImage("/logo.png");
		} catch (Exception ex) {
			showError("BobbyCanvas(): " + ex.toString());
		}
		this.state = GS_STARTINIT;
	}

	public final void onStart() {
	}
	
	// shows message alert
	public final void showError(String message) {
		// Shows a modal alert with fixed text that stays until dismissed, then returns to this
		// canvas; the message argument does not appear in it.
		Alert alert = new Alert("Программная ошибка", "КОСЯК.Перезайди в игру.", null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		midlet.display.setCurrent(alert, this);
	}

	// initializes resources
	public final void loadResources() {
		// Creates fonts, commands, texts, arrays and images in order, raising loadProgress between
		// steps so the loading bar moves, then prepares storage and ends on the title screen.
		try {
			this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			this.loadProgress = 4;
			this.menuCommand = new Command("Меню", Command.OK, 0);
			this.selectCommand = new Command("Выбор", Command.OK, 0);
			this.continueCommand = new Command("Продолжить", Command.OK, 0);
			this.yesCommand = new Command("Да", Command.OK, 0);
			this.backCommand = new Command("Назад", Command.BACK, 0);
			this.eraseCommand = new Command("Стереть", Command.BACK, 0);
			this.noCommand = new Command("Нет", Command.BACK, 0);
			// Commands reach the game only through commandAction, which turns them into the
			// actionPressed and backPressed flags.
			this.setCommandListener(this);
			this.soundEnabled = true;
			this.random = new Random();
			this.loadProgress = 8; // help and about
			this.textBuilder = new StringBuffer(128);
			// generate help string with key names
			textBuilder.append("Бамбака отправляется в путь за своим счастьем! Прекрасненькую и зелененькую Коноплю изъяли ГосНаркоКонтроль!\n");
			textBuilder.append("Помоги Бамбаке , пройти через 30 мучительных уровней . И спаси Коноплю,\n которая находится в волшебной стране Конопляндия.\n");
                        textBuilder.append("Чтобы достигнуть этого, Бамбака должен собрать все звезды\n" );
			textBuilder.append("в каждом уровне чтобы оставатся в здравом уме.Помоги Бамбаке пройти до конца.");
			textBuilder.append("пути и открыть склад с счастьем.\nВы сделает это? \n");
			textBuilder.append("Управление: ну как обычно.2/4/6/8 ");
			// The help text includes the device's own names for the up, down, left, right and fire
			// keys.
			textBuilder.append(this.getKeyName(this.getKeyCode(UP)));
			textBuilder.append(", ");
			textBuilder.append(this.getKeyName(this.getKeyCode(DOWN)));
			textBuilder.append(", ");
			textBuilder.append(this.getKeyName(this.getKeyCode(LEFT)));
			textBuilder.append(" и ");
			textBuilder.append(this.getKeyName(this.getKeyCode(RIGHT)));
			textBuilder.append(".\n");
			textBuilder.append("Нажми");
			textBuilder.append(this.getKeyName(this.getKeyCode(FIRE)));
			textBuilder.append(" управление конечно же"
					+ " как и везде 2/4/6/8 или джойстик.");
			
			this.helpText = textBuilder.toString();
			this.aboutText = "Bambaka 2.0: Путь за счастьем! v2.0 \u00a9Author \nВконтакте: www.profile.example/author, Майл: author@mail.example\n\nГрафика: Pipyaki Pro(Бамбака)\nМузыка: Pipyaki Pro , Covert Ops 1943 , Happy Tree Friends , Gladiator by FISHLABS , Tanchiki Pro .\nПрограммист: John Doe\nПеревод и сюжет Author\n";
                        // Example: a 320 pixel screen with a 16 pixel font gives (320 - 20) / 18 =
                        // 16 rows.
                        this.visibleRows = (this.screenHeight - 20) / (this.font.getHeight() + 2);
			this.loadProgress = 12; // title and menu components
			this.menuItems = new String[12];
			this.bobbyFrames = new Image[7];

			// Screen size in tiles rounded up: 240 pixels gives (240 + 15) >> 4 = 15 columns,
			// raised to 16 below; 320 gives 20 rows.
			this.mapCols = (this.screenWidth + this.tileSize - 1) >> this.tileShift;
			this.mapRows = (this.screenHeight + this.tileSize - 1) >> this.tileShift;

			// A level is 16x16 cells, so the map is never smaller than that even on small screens.
			if (this.mapCols < 16) {
				this.mapCols = 16;
			}

			if (this.mapRows < 16) {
				this.mapRows = 16;
			}

			
			// Both grids share the map size; tileFlags holds beam bits for the same cells.
			this.tileMap = new byte[mapRows][this.mapCols];
			this.tileFlags = new byte[this.mapRows][this.mapCols];
			this.nameBuffer = new char[6];
			this.levelSteps = new int[30];
			this.levelTimes = new int[30];
			this.levelNames = new char[30][6];
			this.scoreLevels = new byte[10];
			this.scoreSteps = new int[10];
			this.scoreTimes = new int[10];
			this.scoreNames = new char[10][6];

			// Row order matches helpPages; each row lists tile numbers from the tileset drawn by
			// drawHelp.
			this.helpButtons = new byte[][] { { 19, -1, -1, -1 },	// star
					{ 44, -1, -1, -1 }, // exit
					{ 49, 50, 51, 52 },	// magic crystal
					{ 45, 46, 47, 48 },	// glass
					{ 59, -1, -1, -1 },	// ice block
					{ 34, 35, -1, -1 },	// key and lock
					{ 30, 31, -1, -1 }, // spikes
					{ 38, -1, -1, -1 },	// ice
					{ 24, 25, 26, 27 },	// rotating platforms
                                        { 28, 29, -1, -1 },	// platforms
					{ 22, 23, -1, -1 } }; // buttons
					
			// Eleven pages, matching the 0 to 10 range that updateHelp and drawHelp allow for
			// helpIndex.
			this.helpPages = new String[] { 
					"Звезды: Короче нужно собрать звездочки.Чтобы быть в здравом уме.",
					"Выход с уровня: Что бы выйти с уровня тебе нужно собрать звездочки ",
					"Магический Кристал : Эта Вещь типо помогает вам растопить лед и всякое такое.Своего рода это лазер.:)\n",
                                        "Стекло: Вот это стекло помогает вам направить лазер и растопить лед.Встань на него и оно повернется на 90 градусов." ,
                                        "Ледяной - Блок:\nЭта хрень не дает тебе пройти.Растопить ее можно лазером.\n" ,
                                        "Ключи и Замок: Собери ключи одинаковых цветов и вставь их в такие же замочные скважины.Пример: Красный ключ - Красный замок." ,
                                        "Шипы: На них можно встать только 1 раз.Потом они активируются и на них нельзя встать.Иначе сдохнеш:)" ,
                                        "Лед:\nТы покатишся по льду в том направлении в котором шол.Остановится можно только когда он кончится или будет какое нибудь препятствие." ,
                                        "Платформа: Ты сможеш пройти ее только когда она стоит в твоем направлении. Как только ты пройдеш по ней она повернется на 90 градусов." ,
					"Платформа: Ты сможеш пройти ее только когда она стоит в твоем направлении. Как только ты пройдеш по ней она повернется на 90 градусов." ,
					"Кнопки: \n Эти кнопки переворачивают все платформы которые нужно.Сразу же после нажатия все другие кнопки меняют положение, в зависимости от предыдущего положения. Нажимание на неактивные кнопки ни чего не даст.",
                                        };

			this.loadProgress = 16;
			// Sprite strips go into bobbyFrames at the index equal to bobbyDir, so drawBobby can
			// pick the strip directly.
			bobbyFrames[1] = Image.createImage("/bobby_right.png");
			this.loadProgress = 20;
			bobbyFrames[0] = Image.createImage("/bobby_left.png");
			this.loadProgress = 24;
			bobbyFrames[2] = Image.createImage("/bobby_up.png");
			this.loadProgress = 28;
			bobbyFrames[3] = Image.createImage("/bobby_down.png");
			this.loadProgress = 32;
			this.blendImage = Image.createImage("/blend.png");
			this.loadProgress = 36;
			bobbyFrames[4] = Image.createImage("/bobby_idle.png");
			this.loadProgress = 40;
			bobbyFrames[5] = Image.createImage("/bobby_death.png");
			this.loadProgress = 44;
			bobbyFrames[6] = Image.createImage("/bobby_fade.png");
			this.loadProgress = 48;
			this.exitTile = Image.createImage("/tile_finish.png");
			
			this.loadProgress = 68;
			this.arrowDownImage = Image.createImage("/arrow_d.png");
			this.arrowUpImage = Image.createImage("/arrow_u.png");
			this.arrowLeftImage = Image.createImage("/arrow_l.png");
			this.arrowRightImage = Image.createImage("/arrow_r.png");
			this.numbersImage = Image.createImage("/numbers.png");
			this.twinkleImage = Image.createImage("/twinkle.png");
			this.flakeImage = Image.createImage("/flake.png");
			this.loadProgress = 72;
			this.hudImage = Image.createImage("/hud.png");
			this.loadProgress = 76;
			this.tileset = Image.createImage("/tileset.png");
                        
			this.clearedImage = Image.createImage("/cleared.png");
			this.loadProgress = 80;
                        
		} catch (Exception ex) {
			ex.printStackTrace();
			this.showError("init(): " + ex.toString());
		}
		// Snowflakes start at random positions across the screen.
		for (int i = 0; i < 5; ++i) {
			this.flakeX[i] = Math.abs(this.random.nextInt()) % this.screenWidth;
			this.flakeY[i] = Math.abs(this.random.nextInt()) % this.screenHeight;
		}
		// Sizes the viewport and ring buffer for the full screen with one spare cell.
		this.setViewport(this.screenWidth, this.screenHeight, true);
		// Example: 16 columns make a 256 pixel wide map, so a 240 pixel view can move 16 pixels;
		// 20 rows on a 320 pixel screen leave 0.
		this.maxCameraX = (this.mapCols << this.tileShift) - this.viewWidth;
		this.maxCameraY = (this.mapRows << this.tileShift) - this.viewHeight;
		if (this.maxCameraX < 0) {
			this.maxCameraX = 0;
		}
		if (this.maxCameraY < 0) {
			this.maxCameraY = 0;
		}
		this.loadProgress = 84;
		// The store must exist before loadOptions reads record 1.
		this.initRecordStore(); // initialize storage
		this.loadOptions(); // load settings
		this.loadProgress = 88;
		// Requests collection after the large allocations above, before the title image is loaded.
		System.gc(); // throw away old images
		this.loadProgress = 92;
		// No playfield or title image exists yet, so this loads the title image.
		this.loadTitleImage(); // load the title image
		this.loadProgress = 96;
		this.loadProgress = 100; // done
		// Switches to GS_TITLEINIT and starts the title music when sound is on.
		this.showTitle(true); // show the title
	}

	// drops the playfield and loads the title image
	private final void loadTitleImage() {
		// Loads the title only when a playfield is held or no title exists; it first drops the
		// playfield buffer and end image so both large images are not held at once.
		if ((this.playfieldBuffer != null) || (this.titleImage == null)) {
			this.playfieldBuffer = null;
			this.bufferGraphics = null;
			this.endImage = null;
			this.titleImage = null;
			System.gc();
			try {
				this.titleImage = Image.createImage("/title.png");
			} catch (Exception ex) {
				this.showError("destroyPlayfieldAndCreateTitle(): " + ex.toString());
			}
		}
	}

	// drops the playfield and loads the end image
	private final void loadEndImage() {
		// Same as loadTitleImage but for the end image; it also drops the title image before
		// loading.
		if ((this.playfieldBuffer != null) || (this.endImage == null)) {
			this.playfieldBuffer = null;
			this.bufferGraphics = null;
			this.endImage = null;
			this.titleImage = null;
			System.gc();
			try {
				this.endImage = Image.createImage("/end.png");
			} catch (Exception ex) {
				this.showError("destroyPlayfieldAndCreateEnd(): " + ex.toString());
			}
		}
	}

	// drops the title image and creates the playfield
	private final void createPlayfield() {
		// Builds a new buffer when a title image is held or no buffer exists, dropping the title
		// first to free its memory.
		if (this.titleImage != null || (this.playfieldBuffer == null)) {
			this.titleImage = null;
			System.gc();
			try {
				this.createPlayfieldBuffer();
			} catch (Exception ex) {
				this.showError("destroyTitleAndCreatePlayfield(): " + ex.toString());
			}
		}
	}

	// callback for commands
	public final void commandAction(Command command, Displayable disp) {
		// Each OK-type command removes itself so it is not shown twice; the screen that needs it
		// again adds it with showCommand.
		if (command == this.menuCommand) {
			this.hideCommand(this.menuCommand);
			this.actionPressed = true;
		} else if (command == this.selectCommand) {
			this.hideCommand(this.selectCommand);
			this.actionPressed = true;
		} else if (command == this.continueCommand) {
			this.hideCommand(this.continueCommand);
			this.actionPressed = true;
		} else if (command == this.yesCommand) {
			// The yes, erase and no commands stay visible. updateExitQuestion and updateNameInput
			// remove them.
			this.actionPressed = true;
		} else if (command == this.backCommand) {
			this.hideCommand(this.backCommand);
			this.backPressed = true;
		} else if (command == this.eraseCommand) {
			this.backPressed = true;
		} else if (command == this.noCommand) {
			this.backPressed = true;
		}
	}

	// shows command
	private final void showCommand(Command command) {
		this.addCommand(command);
	}

	// hides command
	private final void hideCommand(Command command) {
		this.removeCommand(command);
	}

	// callback for keypresses
	public final void keyPressed(int keyCode) {
		// Key code 0 carries no key, so it is ignored.
		if (keyCode == 0) {
			return;
		}
		// Game actions are checked first; keys 2, 8, 4, 6 and 5 are matched by code when the
		// device maps them to no game action.
		int gameAction = this.getGameAction(keyCode);
		if (gameAction == UP) {
			this.upPressed = true;
		} else if (gameAction == DOWN) {
			this.downPressed = true;
		} else if (gameAction == LEFT) {
			this.leftPressed = true;
		} else if (gameAction == RIGHT) {
			this.rightPressed = true;
		} else if (gameAction == FIRE) {
			this.fireCopy = true;
		} else if (keyCode == Canvas.KEY_NUM2) {
			this.upPressed = true;
		} else if (keyCode == Canvas.KEY_NUM8) {
			this.downPressed = true;
		} else if (keyCode == Canvas.KEY_NUM4) {
			this.leftPressed = true;
		} else if (keyCode == Canvas.KEY_NUM6) {
			this.rightPressed = true;
		} else if (keyCode == Canvas.KEY_NUM5) {
			this.fireCopy = true;
		}
	}

	// callback for keyrelease
	public final void keyReleased(int keyCode) {
		// Mirrors keyPressed so that releasing a key clears the same flag its press set.
		if (keyCode == 0) {
			return;
		}
		int gameAction = this.getGameAction(keyCode);
		if (gameAction == UP) {
			this.upPressed = false;
		} else if (gameAction == DOWN) {
			this.downPressed = false;
		} else if (gameAction == LEFT) {
			this.leftPressed = false;
		} else if (gameAction == RIGHT) {
			this.rightPressed = false;
		} else if (gameAction == FIRE) {
			this.fireCopy = false;
		} else if (keyCode == Canvas.KEY_NUM2) {
			this.upPressed = false;
		} else if (keyCode == Canvas.KEY_NUM8) {
			this.downPressed = false;
		} else if (keyCode == Canvas.KEY_NUM4) {
			this.leftPressed = false;
		} else if (keyCode == Canvas.KEY_NUM6) {
			this.rightPressed = false;
		} else if (keyCode == Canvas.KEY_NUM5) {
			this.fireCopy = false;
		}
	}

	// renders the current frame
	public final void paint(Graphics graphics) {
		// Each case draws the screen for the state that nextTick updates; some states layer a menu
		// or question over another background.
		switch (this.state) {
		case GS_STARTINIT:
			if (this.splashImage != null) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.splashImage, this.screenWidth >> 1,
						this.screenHeight >> 1, Graphics.HCENTER
								| Graphics.VCENTER);
			}
			break;
		case GS_LOADING:
			this.drawLoading(graphics);
			break;
		case GS_TITLEINIT:
			this.drawTitleScreen(graphics, true);
			break;
		case GS_MAINMENU:
			this.drawTitleScreen(graphics, false);
			// Resets the clip before the menu so it is drawn over the whole screen.
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.drawMenuScreen(graphics, false);
			break;
		case GS_PLAYING:
		// GS_PAUSED also draws the full playfield. drawPlayfield adds the pause text for it.
		case GS_PAUSED:
			this.drawPlayfield(graphics, true);
			break;
		case GS_LEVELMENU:
			// Draws the playfield buffer and then covers the screen with the tiled blend image,
			// behind the menu.
			this.drawPlayfield(graphics, false);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.drawMenuScreen(graphics, false);
			break;
		case GS_LEVELCLEAR:
			this.drawLevelClear(graphics);
			break;
		case GS_BESTTIMES:
			this.drawBestTimes(graphics);
			break;
		case GS_NEWRECORD:
			this.drawNewRecord(graphics);
			break;
		case GS_HIGHSCORES:
			this.drawHighScores(graphics);
			break;
		case GS_ENDING:
			this.drawEndImage(graphics);
			break;
		case GS_TEXT: // info screen
			this.drawCredits(graphics);
			break;
		case GS_HELP:
			this.drawHelp(graphics);
			break;
		case GS_PAUSEDQUESTION:
			// The question is drawn over the covered playfield, as for the in-level menu.
			this.drawPlayfield(graphics, false);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.drawExitQuestion(graphics);
			break;
		case GS_MENUQUESTION:
			this.drawTitleScreen(graphics, false);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.drawExitQuestion(graphics);
			break;
		case GS_ENTERNAME:
			this.drawNameEntry(graphics);
			break;
		}
	}

	/**
	 * With showStuff the layers go buffer, twinkle, Bobby, snowflakes, HUD and then pause or level
	 * text; without it the buffer is covered by the tiled background.
	 */
	private final void drawPlayfield(Graphics graphics, boolean showStuff) {
		this.drawPlayfieldBuffer(graphics, this.cameraX, this.cameraY);
		if (showStuff) {
			if (this.twinkleX != -1) {
				// The twinkle image is a strip of 8x8 frames; the clip shows the one at
				// twinkleFrame.
				graphics.setClip(this.twinkleX - this.cameraX,
						this.twinkleY - this.cameraY, 8, 8);
				graphics.drawImage(this.twinkleImage, this.twinkleX
						- this.cameraX - (this.twinkleFrame << 3), this.twinkleY
						- this.cameraY, Graphics.LEFT | Graphics.TOP);
			}
			this.drawBobby(graphics, this.cameraX, this.cameraY);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			for (int i = 0; i < 5; ++i) {
				graphics.drawImage(this.flakeImage, this.flakeX[i],
						this.flakeY[i], Graphics.LEFT | Graphics.TOP);
			}
			// showHud is false during death and level clear, which hides the HUD.
			if (this.showHud) {
				this.drawHud(graphics);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			// The pause text takes the place of the level title while paused.
			if (this.state == GS_PAUSED) {
				this.drawPaused(graphics);
			} else if (this.levelTitleShown) {
				this.drawLevelTitle(graphics);
				// The level title hides 2500 ms after startMillis, which resetLevel sets when the
				// level begins.
				if (System.currentTimeMillis() - this.startMillis > 2500L) {
					this.levelTitleShown = false;
				}
			}
		} else {
			this.drawTiledBackground(graphics);
		}
	}

	// loads a level
	private final boolean loadLevel() {
		// Reads the level file into the middle of tileMap, zeroes the cells around it, and clears
		// the beam flags; it returns false after an error alert.
		try {
			InputStream inputStream = this.getClass().getResourceAsStream(
					(this.currentLevel < 10 ? "0" : "") + this.currentLevel
							+ ".blm");
			DataInputStream dataStream = new DataInputStream(inputStream);
			// The level file has a 4-byte header before the 256 tile bytes.
			dataStream.skip(4L);
			int startCol = 0;
			int startRow = 0;
			int mapWidth = 0;
			// center the 16x16 level inside a larger map
			if (this.mapRows > 16 || this.mapCols > 16) {
				startCol = (this.mapCols - 16) >> 1;
				startRow = (this.mapRows - 16) >> 1;
				for (int row = 0; row < startRow; ++row) {
					for (int col = 0; col < this.mapCols; ++col) {
						this.tileMap[row][col] = 0;
					}
				}
			}
			// For each level row, mapWidth first walks the left padding, then the 16 bytes are
			// read at that column, then it walks the right padding.
			for (int row = 0; row < 16; ++row) {
				for (mapWidth = 0; mapWidth < startCol; ++mapWidth) {
					this.tileMap[startRow][mapWidth] = 0;
				}
				// readFully fills 16 tile bytes of the current map row starting at the left
				// padding edge.
				dataStream.readFully(this.tileMap[startRow], mapWidth, 16);
				for (mapWidth += 16; mapWidth < this.mapCols; ++mapWidth) {
					this.tileMap[startRow][mapWidth] = 0;
				}
				++startRow;
			}
			// Zeroes the rows below the level; startRow has reached the row after the level.
			while (startRow < this.mapRows) {
				for (int col = 0; col < this.mapCols; ++col) {
					this.tileMap[startRow][col] = 0;
				}
				++startRow;
			}
			inputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.showError("loadCurrentLevel(): " + ex.toString());
			return false;
		}
		// Clears the beam flags so no beam from the previous level remains.
		this.clearFlags();
		return true;
	}

	private final void clearFlags() {
		for (int row = 0; row < this.mapRows; ++row) {
			for (int col = 0; col < this.mapCols; ++col) {
				this.tileFlags[row][col] = 0;
			}
		}
	}

	// analyzes a loaded level
	private final void scanLevel() {
		// The start tile (21) places Bobby at the centre of its tile: column 3 gives pixel x 56.
		// The exit (44) goes into exitCol and exitRow. Stars (19) are counted in starsLeft
		// and crystals (49 to 52) in crystalTotal.
		for (int row = 0; row < this.mapRows; ++row) {
			for (int col = 0; col < this.mapCols; ++col) {
				byte tile = this.tileMap[row][col];
				if (tile == 21) { // start
					this.bobbyCol = col;
					this.bobbyRow = row;
					this.bobbyPixelX = (this.bobbyCol << this.tileShift) + 8;
					this.bobbyPixelY = (this.bobbyRow << this.tileShift) + 8;
				} else if (tile == 44) { // exit
					this.exitCol = col;
					this.exitRow = row;
				} else if (tile == 19) { // star
					++this.starsLeft;
				} else if (tile >= 49 && tile <= 52) { // crystal
					++this.crystalTotal;
				}
			}
		}
		// The second pass stores crystal pixel positions in the same row-major order as the count;
		// updateGame picks twinkle spots from them.
		int idx = 0;
		this.crystalX = null;
		this.crystalY = null;
		this.crystalX = new int[this.crystalTotal];
		this.crystalY = new int[this.crystalTotal];
		for (int row = 0; row < this.mapRows; ++row) {
			for (int col = 0; col < this.mapCols; ++col) {
				byte tile = this.tileMap[row][col];
				if (tile >= 49 && tile <= 52) {
					this.crystalX[idx] = col << this.tileShift;
					this.crystalY[idx] = row << this.tileShift;
					++idx;
				}
			}
		}
	}

	// writes a 4-byte integer
	private final void writeInt(byte[] buffer, int off, int value) {
		// Big-endian: 300 is written as 00 00 01 2C.
		int shiftAmount = 24;
		for (int i = 0; i < 4; ++i) {
			buffer[off + i] = (byte) (0xff & (value >>> shiftAmount));
			shiftAmount -= 8;
		}
	}

	// reads a 4-byte integer
	private final int readInt(byte[] buffer, int off) {
		// Rebuilds a big-endian int written by writeInt from four bytes.
		int shiftAmount = 24;
		int result = 0;
		int value = 255;
		for (int i = 0; i < 4; ++i) {
			// The byte is sign-extended when shifted, so the mask keeps only its 8 bits: byte 0xFF
			// at shift 0 gives 0xFFFFFFFF & 0xFF = 0xFF.
			result |= (value << shiftAmount) & (buffer[off + i] << shiftAmount);
			shiftAmount -= 8;
		}
		return result;
	}

	// saves the ingame-state
	private final void saveGame(int levelIncrement) {
		// Writes record 5 as 12 bytes: level, total raw time and total steps; a levelIncrement of
		// 1 saves the next level, so continue starts after the cleared one.
		RecordStore recordStore = null;

		try {
			// The store is opened without create, so initRecordStore must already have made it.
			byte[] data = new byte[12];
			recordStore = RecordStore.openRecordStore("Bobby2Data", false);
			this.writeInt(data, 0, this.currentLevel + levelIncrement);
			this.writeInt(data, 4, this.totalTime);
			this.writeInt(data, 8, this.totalSteps);
			recordStore.setRecord(5, data, 0, data.length);
		} catch (Exception ex) {
			this.showError("saveGame(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// removes the saved game
	private final void deleteSave() {
		// Overwrites record 5 with zeros, so loadGame reads level 0 and the main menu shows no
		// continue entry.
		RecordStore recordStore = null;
		try {
			byte[] data = new byte[12];
			recordStore = RecordStore.openRecordStore("Bobby2Data", false);
			recordStore.setRecord(5, data, 0, data.length);
		} catch (Exception ex) {
			this.showError("removeSaveGame(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// loads the ingame-state
	private final void loadGame() {
		// Reads record 5 into savedLevel, savedTime and savedSteps.
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Bobby2Data", false);
			byte[] data = recordStore.getRecord(5);
			this.savedLevel = this.readInt(data, 0);
			// The Continue branch of updateMainMenu copies the saved total time and steps back into
			// totalTime and totalSteps.
			this.savedTime = this.readInt(data, 4);
			this.savedSteps = this.readInt(data, 8);
			this.totalTimePacked = this.packTime(this.totalTime);
		} catch (Exception ex) {
			this.showError("loadGame(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// loads the highscores
	private final void loadHighScores() {
		// Reads the last name from record 2, per-level bests from record 3 and the top ten from
		// record 4.
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Bobby2Data", false);
			int idx;
			int pos;
			// Each byte becomes one character, which holds the letters, digits and spaces that
			// name entry writes.
			byte[] nameData = recordStore.getRecord(2);
			for (idx = 0; idx < 6; ++idx) {
				this.nameBuffer[idx] = (char) nameData[idx];
			}
			pos = 0;
			// Record 3 holds 30 entries of 14 bytes: time, steps, then 6 name bytes; level 3
			// starts at byte 28.
			byte[] levelData = recordStore.getRecord(3);
			for (idx = 0; idx < 30; ++idx) {
				this.levelTimes[idx] = this.readInt(levelData, pos);
				this.levelSteps[idx] = this.readInt(levelData, pos + 4);
				for (int t = 0; t < 6; ++t) {
					// Offset 8 within the entry skips the time and step ints.
					this.levelNames[idx][t] = (char) levelData[pos + 4 + 4 + t];
				}
				pos += 14;
			}
			pos = 0;
			// Record 4 holds 10 entries of 15 bytes: a level byte, time, steps, then 6 name bytes.
			byte[] scoreData = recordStore.getRecord(4);
			for (idx = 0; idx < 10; ++idx) {
				this.scoreLevels[idx] = scoreData[pos];
				this.scoreTimes[idx] = this.readInt(scoreData, pos + 1);
				this.scoreSteps[idx] = this.readInt(scoreData, pos + 1 + 4);
				for (int t = 0; t < 6; ++t) {
					this.scoreNames[idx][t] = (char) scoreData[pos + 1 + 4 + 4 + t];
				}
				pos += 15;
			}
		} catch (Exception ex) {
			this.showError("loadHighScore(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// saves highscores
	private final void saveHighScores() {
		// Writes records 2, 3 and 4 in the same layouts that loadHighScores reads.
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Bobby2Data", false);

			byte[] nameData = new byte[6];
			for (int i = 0; i < 6; ++i) {
				nameData[i] = (byte) this.nameBuffer[i];
			}
			recordStore.setRecord(2, nameData, 0, nameData.length);
			int pos = 0;
			// 30 levels of 4 + 4 + 6 bytes gives 420 bytes.
			byte[] levelData = new byte[30 * (4 + 4 + 6)];
			for (int level = 0; level < 30; ++level) {
				this.writeInt(levelData, pos, this.levelTimes[level]);
				this.writeInt(levelData, pos + 4, this.levelSteps[level]);
				for (int t = 0; t < 6; ++t) {
					levelData[pos + 4 + 4 + t] = (byte) this.levelNames[level][t];
				}
				pos += 14;
			}
			recordStore.setRecord(3, levelData, 0, levelData.length);
			pos = 0;
			// 10 entries of 1 + 4 + 4 + 6 bytes gives 150 bytes.
			byte[] scoreData = new byte[10 * (1 + 4 + 4 + 6)];
			for (int i = 0; i < 10; ++i) {
				scoreData[pos] = this.scoreLevels[i];
				this.writeInt(scoreData, pos + 1, this.scoreTimes[i]);
				this.writeInt(scoreData, pos + 1 + 4, this.scoreSteps[i]);
				for (int t = 0; t < 6; ++t) {
					scoreData[pos + 1 + 4 + 4 + t] = (byte) this.scoreNames[i][t];
				}
				pos += 15;
			}
			recordStore.setRecord(4, scoreData, 0, scoreData.length);
		} catch (Exception ex) {
			this.showError("saveHighScore(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stores the sound option as record 1: a single byte, 1 for on and 0 for off.
	 */
	private final void saveOptions() {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Bobby2Data", false);
			byte[] data = new byte[1];
			if (this.soundEnabled) {
				data[0] = 1;
			} else {
				data[0] = 0;
			}
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception ex) {
			this.showError("saveOptions(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads record 1; any byte other than 1 turns sound off.
	 */
	private final void loadOptions() {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Bobby2Data", false);
			byte[] data = recordStore.getRecord(1);
			if (data[0] == 1) {
				this.soundEnabled = true;
			} else {
				this.soundEnabled = false;
			}
		} catch (Exception ex) {
			this.showError("loadOptions(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// initializes the recordstore
	private final void initRecordStore() {
		// Creates the store if needed and makes sure it holds exactly five records in the order
		// the other storage methods expect.
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Bobby2Data", true); // create
			int numRecords = recordStore.getNumRecords();
			// Any record count other than 0 or 5 means an unknown layout, so the store is deleted
			// and created empty.
			if (numRecords != 0 && numRecords != 5) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("Bobby2Data");
				recordStore = RecordStore.openRecordStore("Bobby2Data", true);
			}
			// A fresh store gets its records in this order, so they take IDs 1 to 5 as addRecord
			// hands them out.
			if (recordStore.getNumRecords() == 0) {
				
				byte[] data = new byte[1];
				// loadResources has set soundEnabled to true before this runs, so a new store
				// starts with sound on.
				if (this.soundEnabled) {
					data[0] = 1;
				} else {
					data[0] = 0;
				}
				recordStore.addRecord(data, 0, data.length);
				
				// The default name is six spaces, also copied into every level and top ten entry
				// below.
				byte[] nameData = new byte[] { ' ', ' ', ' ', ' ', ' ', ' ' };
				recordStore.addRecord(nameData, 0, nameData.length);
				
				int pos = 0;
				// Zero times mark every level as having no best time yet.
				byte[] levelData = new byte[30 * (4 + 4 + 6)];
				int dummyValue = 0;
				for (int i = 0; i < 30; ++i) {
					this.writeInt(levelData, pos, dummyValue);
					this.writeInt(levelData, pos + 4, dummyValue);
					System.arraycopy(nameData, 0, levelData, pos + 4 + 4, 6);
					pos += 14;
				}
				recordStore.addRecord(levelData, 0, levelData.length);
				
				pos = 0;
				byte[] scoreData = new byte[10 * (1 + 4 + 4 + 6)];
				for (int i = 0; i < 10; ++i) {
					scoreData[pos] = 0; // level reached
					this.writeInt(scoreData, pos + 1, dummyValue); // time
					this.writeInt(scoreData, pos + 1 + 4, dummyValue); // steps
					System.arraycopy(nameData, 0, scoreData, pos + 1 + 4 + 4, 6);
					pos += 15;
				}
				recordStore.addRecord(scoreData, 0, scoreData.length);
				
				// Twelve zero bytes mean no saved game, level 0.
				byte[] saveGameData = new byte[12];
				recordStore.addRecord(saveGameData, 0, saveGameData.length);
			}
		} catch (Exception ex) {
			this.showError("initRMS(): " + ex.toString());
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// resets all statistics and starts the game
	private final void startNewGame() {
		// Starts at level 1 with zero totals, then builds the level.
		this.currentLevel = 1;
		this.totalTime = 0;
		this.totalSteps = 0;
		this.resetLevel();
	}

	// resets a level
	private final void resetLevel() {
		// Counters are zeroed before scanLevel, which adds to starsLeft and crystalTotal.
		this.stepCount = 0;
		this.starsLeft = 0;
		this.crystalTotal = 0;
		this.showHud = true;
		this.cameraFree = false;
		this.loadLevel(); // get level data
		// scanLevel sets Bobby's cell and pixel position from the start tile, which centerCamera
		// then uses.
		this.scanLevel(); // get statistics
		// Needs tileMap and Bobby's position, so it comes after loadLevel and scanLevel.
		this.centerCamera(); // focus camera on character
		System.gc(); // garbage collection
		// bobbyDir 6 with flashToggle false makes updateAnimation count bobbyFrame down from 9
		// past 0 and then stand Bobby facing down, the appear animation.
		this.bobbyDir = 6;
		this.flashToggle = false;
		this.animSkip = false;
		this.bobbyFrame = 9;
		this.moveAnim = 0;
		this.slideEnabled = false;
		this.moveQueued = false;
		this.idleCounter = 0;
		// Holds off input and animation for 16 ticks at the start of the level.
		this.deathAnim = 16;
		// -1 means the start countdown leads to nothing when it reaches zero.
		this.deathOrNext = -1;
		// reset collected items
		this.firstKeys = 0;
		this.secondKeys = 0;
		this.thirdKeys = 0;
		// reset objects
		this.spikeCol = -1;
		this.turnCol = -1;
		this.crystalCol = -1;
		this.meltCol = -1;
		this.twinkleX = -1;
		// reset timer settings
		this.ambientFrame = 0;
		this.ambientToggle = false;
		// Clearing the cell caches forces the next repaint to draw every visible cell of the new
		// level; cellTile must exist, so createPlayfield runs before the first level.
		this.clearCellMaps(); // redraw playfield
		// Draws the visible cells into the ring buffer at the new camera position.
		this.repaintDirty(this.cameraX, this.cameraY);
		if (this.soundEnabled) {
			this.stopMusic();
			this.playMusic("/ingame.mid", true);
		}
		// The level timer restarts with nothing banked.
		this.pausedMillis = 0L;
		this.startMillis = System.currentTimeMillis();
		// Shows the menu command and lets it open the pause menu again.
		this.showCommand(this.menuCommand);
		this.menuActive = true;
		this.levelTitleShown = true;
	}

	// updates the game
	private final void updateGame() {
		// Flakes fall 1 pixel per tick; 0 when the camera moved down and 2 when it moved up, so
		// they keep drifting against the scrolling view.
		int flakeSpeed = 1;
		if (this.lastCamY < this.cameraY) {
			--flakeSpeed;
		} else if (this.lastCamY > this.cameraY) {
			++flakeSpeed;
		}
		// Each flake that falls below the screen is moved to a random column just above the top.
		for (int i = 0; i < 5; ++i) {
			if (this.flakeY[i] > this.screenHeight) {
				this.flakeX[i] = Math.abs(this.random.nextInt()) % this.screenWidth;
				// The new y lies between -9 and 0.
				this.flakeY[i] = -Math.abs(this.random.nextInt()) % 10;
			}
			// Sideways jitter of -1, 0 or 1 pixel.
			this.flakeX[i] += this.random.nextInt() % 2;
			this.flakeY[i] += flakeSpeed;
		}
		this.lastCamY = this.cameraY;
		// While a twinkle runs its frame steps every second tick: up from 0 to 4, then down from
		// 3; past 0 the twinkle ends.
		if (this.twinkleX != -1) {
			// twinkle
			++this.twinkleTick;
			if (this.twinkleTick >= 2) {
				this.twinkleTick = 0;
				if (twinkleGrowing) {
					// grow
					++this.twinkleFrame;
					if (this.twinkleFrame > 4) {
						this.twinkleFrame = 3;
						this.twinkleGrowing = false;
					}
				} else {
					// shrink
					--this.twinkleFrame;
					if (this.twinkleFrame < 0) {
						this.twinkleX = -1;
					}
				}
			}
		} else if (this.crystalTotal > 0 && this.random.nextInt() % 80 == 0) {
			// start a twinkle on a visible crystal
			int attempt = 0;
			// Tries up to three random crystals and starts the twinkle on the first one inside the
			// view; if none is visible no twinkle starts this time.
			while (true) {
				int idx = Math.abs(this.random.nextInt()) % this.crystalTotal;
				if (this.crystalX[idx] >= this.cameraX
						&& this.crystalX[idx] <= this.cameraX + this.viewWidth
								- 1
						&& this.crystalY[idx] >= this.cameraY
						&& this.crystalY[idx] <= this.cameraY
								+ this.viewHeight - 1) {
					// Offset by 2 pixels into the crystal tile for the 8x8 twinkle.
					this.twinkleX = this.crystalX[idx] + 2;
					this.twinkleY = this.crystalY[idx] + 2;
					this.twinkleFrame = 0;
					this.twinkleTick = 0;
					this.twinkleGrowing = true;
					break;
				}
				++attempt;
				if (attempt >= 3) {
					break;
				}
			}
		}
		// crystalCol is set while Bobby stands on a crystal and meltCol while an ice block sits
		// in its beam. The block advances one stage every 11 ticks, from 59 through 62 to 63,
		// which takes 44 ticks in all.
		if (this.crystalCol != -1 && this.meltCol != -1) {
			// melt the ice block hit by the beam
			++this.meltTick;
			if (this.meltTick > 10) {
				this.meltTick = 0;
				// Advances the block one stage; any value past 62 becomes 63, the melted tile that
				// canMove lets Bobby walk onto.
				byte tile = (byte) (this.tileMap[this.meltRow][this.meltCol] + 1);
				if (tile > 62) {
					tile = 63;
				}
				this.tileMap[this.meltRow][this.meltCol] = tile;
				// With the block gone the beam is traced again; it may reach another ice block and
				// set meltCol anew.
				if (tile == 63) {
					this.meltCol = -1;
					this.traceBeam();
				}
				// Only when no block is left melting does the camera go back to Bobby.
				if (this.meltCol == -1) {
					this.centerCamera();
				}
				this.repaintDirty(this.cameraX, this.cameraY);
			}
		}
		// While deathAnim runs, only the exit animation updates; when it reaches zero deathOrNext
		// decides what follows.
		if (this.deathAnim > 0) {
			// explode/completed
			this.animateExit();
			--this.deathAnim;
			if (this.deathAnim == 0) {
				// explosion done
				switch (this.deathOrNext) {
				// 0: death or restart, so the level is built again after the death sound ends.
				case 0:
					this.waitForSound();
					this.resetLevel();
					break;
				case 1:
					this.checkHighScore();
					break;
				}
			}
			return;
		}
		// The camera is recorded before this tick's moves to detect scrolling at the end.
		int prevCamX = this.cameraX; // camera position for ambient
		int prevCamY = this.cameraY; // camera position for ambient
		// The menu command opens the in-level menu and ends this tick.
		if (menuActive && actionPressed) {
			this.actionPressed = false;
			this.showPauseMenu();
			return;
		}
		// A new step starts only while Bobby is walking or idle (not dying or at the exit) and has
		// finished the previous step.
		if (this.bobbyDir <= 4 && this.moveAnim == 0) {
			if (this.tryMove()) {
				// start animation
				this.moveQueued = true;
				// Frame 1 is the sliding pose; frame 3 starts the walking cycle.
				this.bobbyFrame = this.slideEnabled ? 1 : 3;
			} else {
				// idle animation or standing
				if (this.idleCounter == 0) {
					this.bobbyFrame = 3;
				}
			}
		}
		// update animation and action timing for idle
		updateAnimation();
		if (this.moveAnim != 0) {
			// At moveAnim 8 Bobby is halfway; bobbyCol and bobbyRow already point to the entered
			// cell, so applyTileAction reacts to it there.
			if (this.moveQueued && this.moveAnim == 8) {
				this.moveQueued = false;
				this.applyTileAction();
			}
			this.idleCounter = 0;
			// Moves Bobby one pixel along bobbyDir.
			this.animateMove(false);
			if (this.meltCol == -1) {
				this.centerCamera();
			}
		} else if (this.bobbyDir < 4) {
			// After 160 ticks without a move, Bobby switches to the idle animation.
			if (++this.idleCounter >= 160) {
				this.bobbyDir = 4;
				this.bobbyFrame = 0;
				this.flashToggle = true;
			}
		}
		// The free camera and the fire toggle are disabled while a block melts, as the camera
		// stays on it.
		if (this.meltCol == -1) {
			this.handleCameraMove();
		}
		this.animateExit();
		// Repaints only the edges of the view after scrolling, since the camera moves a few pixels
		// per tick and new cells appear there; the limit of 999 lets all edge cells draw.
		if (this.cameraX != prevCamX || this.cameraY != prevCamY) {
			this.repaintArea(this.cameraX, this.cameraY, 999);
		}
	}

	// centers the camera on bobby
	private final void centerCamera() {
		// Does nothing while the camera is free. Example: Bobby at x 56 with a 240 pixel view
		// gives 56 - 120 = -64, clamped to 0.
		if (!this.cameraFree) {
			this.cameraX = this.bobbyPixelX - (this.viewWidth >> 1);
			this.cameraY = this.bobbyPixelY - (this.viewHeight >> 1);
			if (this.cameraX < 0) {
				this.cameraX = 0;
			} else if (this.cameraX > this.maxCameraX) {
				this.cameraX = this.maxCameraX;
			}
			if (this.cameraY < 0) {
				this.cameraY = 0;
			} else if (this.cameraY > this.maxCameraY) {
				this.cameraY = this.maxCameraY;
			}
		}
	}

	// draws a right-aligned number
	private final void drawNumber(Graphics graphics, int x, int y, int value, int width) {
		// numbersImage holds digits 0 to 9 as 5-pixel columns; the clip shows one digit, drawn
		// right to left 6 pixels apart.
		int mod = 10;
		int div = 1;
		// Example: 47 with width 2 draws 7 at x + 6 and 4 at x; higher digits are dropped, so 123
		// shows as 23.
		int drawX = x + 6 * (width - 1);
		for (int i = 0; i < width; ++i) {
			graphics.setClip(drawX, y, 5, 8);
			graphics.drawImage(this.numbersImage, drawX - value % mod / div * 5, y,
					Graphics.LEFT | Graphics.TOP);
			drawX -= 6;
			div = mod;
			mod *= 10;
		}
	}

	// draws the hud
	private final void drawHud(Graphics graphics) {
		// While not playing, the clock shows the banked time; while playing, it adds the running
		// span.
		long elapsed = this.pausedMillis;
		if (this.state == GS_PLAYING) {
			elapsed = System.currentTimeMillis() - this.startMillis
					+ this.pausedMillis;
		}
		int clockX = 2;
		int clockY = 2;
		// The cast applies to elapsed before the division.
		int minutes = (int) elapsed / 60000;
		long secs = elapsed % 60000L;
		this.drawNumber(graphics, clockX, clockY, minutes, 2);
		int seconds = (int) secs / 1000;
		this.drawNumber(graphics, clockX + 18, clockY, seconds, 2);
		// ':'
		if (this.state != GS_PLAYING || seconds % 2 == 0) {
			// The colon sits after the ten 5-pixel digits, at x 50 in the strip, so the image is
			// shifted left by 38 to place it at clockX + 12; while playing it blinks on odd
			// seconds.
			graphics.setClip(clockX + 12, clockY, 5, 8);
			graphics.drawImage(this.numbersImage, clockX - 38, clockY,
					Graphics.LEFT | Graphics.TOP);
		}
		// The star icon is the first 16x16 part of the HUD image, drawn at the top right with
		// starsLeft to its left.
		int starX = this.screenWidth - 16 - 2;
		int starY = 2;
		graphics.setClip(starX, starY, 16, 16);
		graphics.drawImage(this.hudImage, starX, starY, Graphics.LEFT
				| Graphics.TOP);
		this.drawNumber(graphics, starX - 2 - 12, starY + 5, this.starsLeft, 2);
		if (this.cameraFree) {
			int scopeX = (this.screenWidth - 21) >> 1;
			int scopeY = 2;
			// The 21x19 scope icon follows the star at x 16 in the HUD image.
			graphics.setClip(scopeX, scopeY, 21, 19);
			graphics.drawImage(this.hudImage, scopeX - 16, scopeY,
					Graphics.LEFT | Graphics.TOP);
		}
		// Keys start at x 37 in the HUD image, 11 pixels each, and are placed right to left 13
		// pixels apart, one per colour held.
		int rightX = this.screenWidth - 11 - 2;
		int rightY = 2 + 16 + 2;
		if (this.firstKeys > 0) {
			graphics.setClip(rightX, rightY, 11, 18);
			graphics.drawImage(this.hudImage, rightX - 16 - 21,
					rightY, Graphics.LEFT | Graphics.TOP);
			rightX -= 13;
		}
		if (this.secondKeys > 0) {
			graphics.setClip(rightX, rightY, 11, 18);
			graphics.drawImage(this.hudImage, rightX - 16 - 21 - 11,
					rightY, Graphics.LEFT | Graphics.TOP);
			rightX -= 13;
		}
		if (this.thirdKeys > 0) {
			graphics.setClip(rightX, rightY, 11, 18);
			graphics.drawImage(this.hudImage, rightX - 16 - 21 - 11
					- 11, rightY, Graphics.LEFT | Graphics.TOP);
			rightX -= 13;
		}
	}

	// packs milliseconds into minutes, seconds and hundredths
	private final int packTime(int ms) {
		// Packs minutes into bits 16 and up, seconds into bits 8-15 and hundredths into bits 0-7,
		// so packed values compare in the same order as the times. Example: 125430 ms gives 2
		// minutes, 5 seconds and 43 hundredths.
		int minutes = ms / 60000;
		int secs = ms % 60000;
		return (minutes << 16) | (secs / 1000 << 8)
				| secs % 1000 / 10;
	}

	// draws bobby
	private final void drawBobby(Graphics graphics, int camX, int camY) {
		// Walking, idle and exit frames are 18x25 with the feet about 8 pixels below the pixel
		// position; death frames are 22x27.
		if (this.bobbyDir != 5) {
			int drawX = this.bobbyPixelX - 9 - camX;
			int drawY = this.bobbyPixelY - 17 - camY;
			graphics.setClip(drawX, drawY, 18, 25);
			// Shift sum 16 + 2 gives 18 pixels per frame.
			graphics.drawImage(this.bobbyFrames[this.bobbyDir], drawX
					- ((this.bobbyFrame << 4) + (this.bobbyFrame << 1)), drawY,
					Graphics.LEFT | Graphics.TOP);
		} else {
			// 16 + 8 - 2 gives 22 pixels per death frame.
			int drawX = this.bobbyPixelX - 11 - camX;
			int drawY = this.bobbyPixelY - 19 - camY;
			graphics.setClip(drawX, drawY, 22, 27);
			graphics.drawImage(this.bobbyFrames[this.bobbyDir], drawX
					- ((this.bobbyFrame << 4) + (this.bobbyFrame << 3) - (this.bobbyFrame << 1)), drawY,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	// handles triggers on stepping on certain tiles
	private final void applyTileAction() {
		// Called once per step at the halfway point; the tile read is the one being entered.
		byte tile = this.tileMap[this.bobbyRow][this.bobbyCol];
		if (this.spikeCol != -1) { // left spikes become active
			// The spike just left is armed (31) only now, so the same spike cannot be stepped on twice.
			this.tileMap[this.spikeRow][this.spikeCol] = 31;
			this.repaintDirty(this.cameraX, this.cameraY);
			this.spikeCol = -1;
		} else if (this.turnCol != -1) { // rotate the platform or glass just left
			byte rot = this.rotateTile(this.tileMap[this.turnRow][this.turnCol], false);
			this.tileMap[this.turnRow][this.turnCol] = rot;
			this.repaintDirty(this.cameraX, this.cameraY);
			this.turnCol = -1;
		}
		// Leaving the crystal clears all beam flags; stepping onto another crystal below traces a
		// new beam.
		if (this.crystalCol != -1) { // switch the beam off after leaving the crystal
			this.crystalCol = -1;
			this.clearFlags();
			this.repaintDirty(this.cameraX, this.cameraY);
		}
		// A pressed button (22) turns all buttons, platforms and rotating platforms at once.
		if (tile == 22) {
			this.flipAllTiles();
		} else if (tile >= 32 && tile <= 37) {
			this.collectItem(tile);
		} else if (tile == 19) {
			--this.starsLeft;
			this.tileMap[this.bobbyRow][this.bobbyCol] = 20;
			this.repaintDirty(this.cameraX, this.cameraY);
		} else if (tile == 30) {
			this.spikeCol = this.bobbyCol;
			this.spikeRow = this.bobbyRow;
		} else if (tile >= 24 && tile <= 29) {
			this.turnCol = this.bobbyCol;
			this.turnRow = this.bobbyRow;
		} else if (tile >= 49 && tile <= 52) {
			this.crystalCol = this.bobbyCol;
			this.crystalRow = this.bobbyRow;
			this.traceBeam();
			this.repaintDirty(this.cameraX, this.cameraY);
		} else if (tile >= 45 && tile <= 48) {
			this.turnCol = this.bobbyCol;
			this.turnRow = this.bobbyRow;
		} else if (tile == 31) {
			this.hideCommand(this.menuCommand);
			this.menuActive = false;
			this.showHud = false;
			this.accumulateTime();
			this.moveAnim = 0;
			this.bobbyDir = 5; // explode
			this.deathOrNext = 0;
			this.bobbyFrame = -1;
			if (this.soundEnabled) {
				this.playMusic("/death.mid", false);
			}
		} else if (this.starsLeft == 0 && tile == 44) {
			// The exit tile works only when no stars are left; the time and steps are added to the
			// game totals.
			this.hideCommand(this.menuCommand);
			this.menuActive = false;
			this.showHud = false;
			this.accumulateTime();
			// Steps are added here, once per cleared level.
			this.totalSteps += this.stepCount;
			this.levelCleared = true;
			this.lastWalkDir = this.bobbyDir;
			this.bobbyDir = 6;
			this.bobbyFrame = -1;
			this.flashToggle = true;
			if (this.soundEnabled) {
				this.playMusic("/cleared.mid", false);
			}
		}
	}

	/**
	 * Rotates every turnable tile in the map with flip set, which leaves glass unchanged.
	 */
	private final void flipAllTiles() {
		for (int row = 0; row < this.mapRows; ++row) {
			for (int col = 0; col < this.mapCols; ++col) {
				this.tileMap[row][col] = this.rotateTile(this.tileMap[row][col], true);
			}
		}
		this.repaintDirty(this.cameraX, this.cameraY);
	}

	/**
	 * Buttons 22/23 and platforms 28/29 swap; rotating platforms 24 to 27 step to the next value
	 * and 27 wraps to 24; other tiles come back unchanged.
	 */
	private final byte rotateTile(byte tile, boolean flip) {
		if (tile == 23) {
			return 22;
		}
		if (tile == 22) {
			return 23;
		}
		if (tile == 28) {
			return 29;
		}
		if (tile == 29) {
			return 28;
		}
		// Example: 27 + 1 is 28, past 27, so it wraps to 24.
		if (tile >= 24 && tile <= 27) {
			byte rot = (byte) (tile + 1);
			if (rot > 27) {
				rot = 24;
			}
			return rot;
		}
		// Glass 45 to 48 turns only when stepped off, not when a button is pressed.
		if (!flip && tile >= 45 && tile <= 48) {
			byte rot = (byte) (tile + 1);
			if (rot > 48) {
				rot = 45;
			}
			return rot;
		}
		return tile;
	}

	// picks up a key or opens a lock
	private final void collectItem(byte tile) {
		// Even tiles 32, 34, 36 add a key of their colour; odd tiles 33, 35, 37 use one up;
		// canMove lets Bobby onto a lock only with a key of its colour.
		if (tile == 32) {
			++this.firstKeys;
		} else if (tile == 34) {
			++this.secondKeys;
		} else if (tile == 36) {
			++this.thirdKeys;
		} else if (tile == 33) {
			--this.firstKeys;
		} else if (tile == 35) {
			--this.secondKeys;
		} else if (tile == 37) {
			--this.thirdKeys;
		}
		// The picked key or opened lock becomes floor tile 18 and is redrawn.
		this.tileMap[this.bobbyRow][this.bobbyCol] = 18;
		this.repaintDirty(this.cameraX, this.cameraY);
	}

	/**
	 * Decides whether Bobby may step by (dx, dy); cells 18 to 58 may be entered subject to the
	 * checks below, melted ice 63 always may, and all other tiles block.
	 */
	private final boolean canMove(int dx, int dy) {
		boolean isOK = true;
		byte target = this.tileMap[this.bobbyRow + dy][this.bobbyCol + dx];
		// The target passes first, then the tile Bobby stands on, then any lock; the first failing
		// check returns false.
		if (target >= 18 && target < 59) {
			byte current = this.tileMap[this.bobbyRow][this.bobbyCol];
			// 28 lets Bobby through horizontally only, 29 vertically only, both when entering and
			// leaving.
			if (target == 28) {
				isOK = (dx != 0);
			} else if (target == 29) {
				isOK = (dy != 0);
			} else if (target == 24) {
				isOK = (dx == -1 || dy == -1);
			} else if (target == 25) {
				isOK = (dx == 1 || dy == -1);
			} else if (target == 26) {
				isOK = (dx == 1 || dy == 1);
			} else if (target == 27) {
				isOK = (dx == -1 || dy == 1);
			}
			if (!isOK) {
				return false;
			}
			// Leaving must go out through one of the joined sides: from 24 moving right or down,
			// the reverse of how it can be entered.
			if (current == 28) {
				isOK = (dx != 0);
			} else if (current == 29) {
				isOK = (dy != 0);
			} else if (current == 24) {
				isOK = (dx == 1 || dy == 1);
			} else if (current == 25) {
				isOK = (dx == -1 || dy == 1);
			} else if (current == 26) {
				isOK = (dx == -1 || dy == -1);
			} else if (current == 27) {
				isOK = (dx == 1 || dy == -1);
			}
			if (!isOK) {
				return false;
			}
			// A lock needs at least one key of its colour.
			if (target == 33) {
				isOK = (this.firstKeys > 0);
			} else if (target == 35) {
				isOK = (this.secondKeys > 0);
			}
			if (target == 37) {
				isOK = (this.thirdKeys > 0);
			}
			if (!isOK) {
				return false;
			}
			// Entering ice sets slideEnabled as a side effect; tryMove and updateGame read it to
			// start the slide pose.
			if (target == 38) {
				this.slideEnabled = true;
			}
			return isOK;
		}
		// 63 is a fully melted ice block, passable.
		if (target == 63) {
			return true;
		}
		return false;
	}

	// traces the crystal's beam through the glasses until it hits an ice block
	private final void traceBeam() {
		// Crystal tiles 49 to 52 point left, up, right and down as dir 0 to 3.
		int dir = this.tileMap[this.crystalRow][this.crystalCol] - 49;
		// Old beam flags are removed before the new path is marked.
		this.clearFlags();
		int curCol = this.crystalCol;
		int curRow = this.crystalRow;
		while (true) {
			int tmpX = 0;
			int tmpY = 0;
			switch (dir) {
			case 0:
				tmpX = -1;
				break;
			case 1:
				tmpY = -1;
				break;
			case 2:
				tmpX = 1;
				break;
			default:
				tmpY = 1;
				break;
			}
			curCol += tmpX;
			curRow += tmpY;
			// Leaving the map ends the beam.
			if (curCol < 0 || curCol >= this.mapCols || curRow < 0 || curRow >= this.mapRows) {
				return;
			}
			byte tile = this.tileMap[curRow][curCol];
			// ice block in the beam: start melting it
			if (tile >= 59 && tile <= 62) {
				// An ice block (59 to 62) stops the beam and starts melting; meltTick restarts so
				// the first stage takes a full 11 ticks.
				this.meltCol = curCol;
				this.meltRow = curRow;
				this.meltTick = 0;
				// If the block is not fully in view, the camera is centred on it and clamped like
				// centerCamera.
				int px = curCol << this.tileShift;
				int py = curRow << this.tileShift;
				// scroll to the ice block
				if (px < this.cameraX
						|| px + this.tileSize - 1 > this.cameraX
								+ this.viewWidth || py < this.cameraY
						|| py + this.tileSize - 1 > this.cameraY
								+ this.viewHeight) {
					// The camera jumps straight to the block and the visible cells are redrawn at
					// once.
					this.cameraX = px - (this.viewWidth >> 1);
					this.cameraY = py - (this.viewHeight >> 1);
					if (this.cameraX < 0) {
						this.cameraX = 0;
					} else if (this.cameraX > this.maxCameraX) {
						this.cameraX = this.maxCameraX;
					}
					if (this.cameraY < 0) {
						this.cameraY = 0;
					} else if (this.cameraY > this.maxCameraY) {
						this.cameraY = this.maxCameraY;
					}
					this.repaintDirty(this.cameraX, this.cameraY);
				}
				return;
			} 
			// glasses turn the beam; the flag marks the drawn beam part
			byte checkFlag;
			// Glass turns the beam by 90 degrees for two entry directions and ends it for the
			// other two. Example: tile 45 turns a left beam down and an up beam right.
			if (tile == 45) {
				checkFlag = 0x10;
				if (dir == 0) {
					dir = 3;
				} else {
					if (dir != 1) {
						return;
					}
					dir = 2;
				}
			} else if (tile == 46) {
				checkFlag = 0x20;
				if (dir == 2) {
					dir = 3;
				} else {
					if (dir != 1) {
						return;
					}
					dir = 0;
				}
			} else if (tile == 47) {
				checkFlag = 0x04;
				if (dir == 2) {
					dir = 1;
				} else {
					if (dir != 3) {
						return;
					}
					dir = 0;
				}
			} else if (tile == 48) {
				checkFlag = 0x08;
				if (dir == 0) {
					dir = 1;
				} else {
					if (dir != 3) {
						return;
					}
					dir = 2;
				}
			} else {
				// Any other tile, walls included, lets the beam pass; bit 1 marks a horizontal
				// part and bit 2 a vertical part.
				checkFlag = (byte) (tmpX != 0 ? 1 : 2);
			}
			// stop where the beam was already traced
			if ((this.tileFlags[curRow][curCol] & checkFlag) != 0) {
				break;
			}
			// Each cell keeps one bit per beam part, so drawTile can overlay several parts;
			// finding the bit already set means the beam has looped and tracing stops.
			this.tileFlags[curRow][curCol] |= checkFlag;
		}
	}

	/**
	 * In free mode one held arrow moves the camera 4 pixels per tick, with left, right, up, down
	 * in that priority.
	 */
	private final void handleCameraMove() {
		if (this.cameraFree) {
			int prevX = this.cameraX;
			int prevY = this.cameraY;
			// Four pixels per tick, then clamped to the map.
			int amount = 4;
			if (this.leftPressed) {
				this.cameraX -= amount;
			} else if (this.rightPressed) {
				this.cameraX += amount;
			} else if (this.upPressed) {
				this.cameraY -= amount;
			} else if (this.downPressed) {
				this.cameraY += amount;
			}
			if (this.cameraX < 0) {
				this.cameraX = 0;
			} else if (this.cameraX > this.maxCameraX) {
				this.cameraX = this.maxCameraX;
			}
			if (this.cameraY < 0) {
				this.cameraY = 0;
			} else if (this.cameraY > this.maxCameraY) {
				this.cameraY = this.maxCameraY;
			}
			if (prevX != this.cameraX || prevY != this.cameraY) {
				this.repaintDirty(this.cameraX, this.cameraY);
			}
		}
		// Fire toggles free mode; leaving it snaps the camera back to Bobby and redraws the view.
		if (this.fireCopy) {
			this.fireCopy = false;
			this.cameraFree = !this.cameraFree;
			if (!this.cameraFree) {
				this.centerCamera();
				this.repaintDirty(this.cameraX, this.cameraY);
			}
		}
	}

	/**
	 * Starts a step and returns true, or returns false when Bobby stays; on success the new cell
	 * is already in bobbyCol and bobbyRow.
	 */
	private final boolean tryMove() {
		byte tile = this.tileMap[this.bobbyRow][this.bobbyCol];
		// Cleared first, since canMove may set it again when the next cell is ice.
		this.slideEnabled = false;
		// On ice the slide goes on in the current direction, ignoring keys and counting no step,
		// until canMove blocks it.
		if (this.bobbyDir < 4 && tile == 38) {
			// keep sliding on ice
			int tmpX = 0;
			int tmpY = 0;
			switch (this.bobbyDir) {
			case 0:
				tmpX = -1;
				break;
			case 1:
				tmpX = 1;
				break;
			case 2:
				tmpY = -1;
				break;
			case 3:
				tmpY = 1;
				break;
			}
			// If the slide is blocked Bobby stops on the ice and the keys are read below.
			if (this.canMove(tmpX, tmpY)) {
				this.bobbyCol += tmpX;
				this.bobbyRow += tmpY;
				this.slideEnabled = true;
			}
		}
		if (this.slideEnabled) {
			this.moveAnim = 16;
			return true;
		} else if (this.meltCol == -1 && !this.cameraFree) {
			if (this.leftPressed) {
				if (this.canMove(-1, 0)) {
					// A step counts only on a change of direction; after idling bobbyDir is 4, so
					// the next move counts too.
					if (this.bobbyDir != 0) {
						++this.stepCount;
					}
					--this.bobbyCol;
					this.bobbyDir = 0;
					this.moveAnim = 16;
					return true;
				}
			} else if (this.rightPressed) {
				if (this.canMove(1, 0)) {
					if (this.bobbyDir != 1) {
						++this.stepCount;
					}
					++this.bobbyCol;
					this.bobbyDir = 1;
					this.moveAnim = 16;
					return true;
				}
			} else if (this.upPressed) {
				if (this.canMove(0, -1)) {
					if (this.bobbyDir != 2) {
						++this.stepCount;
					}
					--this.bobbyRow;
					this.bobbyDir = 2;
					this.moveAnim = 16;
					return true;
				}
			} else if (this.downPressed) {
				if (this.canMove(0, 1)) {
					if (this.bobbyDir != 3) {
						++this.stepCount;
					}
					++this.bobbyRow;
					this.bobbyDir = 3;
					this.moveAnim = 16;
					return true;
				}
			}
		}
		// No step: keys not held, target blocked, or movement disabled.
		return false;
	}

	/**
	 * Moves Bobby one pixel per call (two when fast) along bobbyDir and lowers moveAnim by the
	 * same amount.
	 */
	private final void animateMove(boolean fast) {
		int dir = this.bobbyDir;
		int moveAmount = fast ? 2 : 1;
		// On the title screen moveAnim holds the whole walk distance, so Bobby keeps walking until
		// it reaches zero.
		this.moveAnim -= moveAmount;
		// keep the last walking direction during the level-clear animation
		if (this.bobbyDir == 6) {
			dir = this.lastWalkDir;
		}
		switch (dir) {
		case 0:
			this.bobbyPixelX -= moveAmount;
			break;
		case 1:
			this.bobbyPixelX += moveAmount;
			break;
		case 2:
			this.bobbyPixelY -= moveAmount;
			break;
		case 3:
			this.bobbyPixelY += moveAmount;
			break;
		}
	}

	/**
	 * Advances Bobby's sprite frame on every second call, according to bobbyDir.
	 */
	private final void updateAnimation() {
		if (!this.animSkip) {
			// Walking frames cycle 0 to 7 while a step is running, and stay put while sliding.
			switch (this.bobbyDir) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.moveAnim != 0 && !this.slideEnabled) {
					this.bobbyFrame = (this.bobbyFrame + 1) & 0x7;
				}
				break;
			// Idle frames swing between 0 and 2: 1, 2, 1, 0, 1, 2 and so on.
			case 4:
				if (this.flashToggle) {
					++this.bobbyFrame;
					if (this.bobbyFrame >= 3) {
						this.bobbyFrame = 1;
						this.flashToggle = false;
					}
				} else {
					--this.bobbyFrame;
					if (this.bobbyFrame < 0) {
						this.bobbyFrame = 1;
						this.flashToggle = true;
					}
				}
				break;
			// Death frames run 0 to 7, then the frame stays at 7 and deathAnim starts the 32-tick
			// wait.
			case 5:
				++this.bobbyFrame;
				if (this.bobbyFrame >= 8) {
					this.bobbyFrame = 7;
					this.deathAnim = 32;
				}
				break;
			// Counting up (exit reached) reaches 9 and opens the level clear screen; counting down
			// (level start) passes 0 and lets Bobby stand facing down.
			case 6:
				if (this.flashToggle) {
					++this.bobbyFrame;
					if (this.bobbyFrame >= 9) {
						showLevelClear();
					}
				} else {
					--this.bobbyFrame;
					if (this.bobbyFrame < 0) {
						this.bobbyDir = 3;
						this.bobbyFrame = 3;
					}
				}
				break;
			}
			this.animSkip = true;
		} else {
			this.animSkip = false;
		}
	}

	// animates the open exit
	private final void animateExit() {
		// Runs on every second call and only once the exit is open.
		if (!this.ambientToggle) {
			if (this.starsLeft == 0) {
				this.ambientFrame = (this.ambientFrame + 1) & 0x3;
				// The exit is drawn straight into the ring buffer cell that holds it.
				int col = this.exitCol % this.ringCols;
				int row = this.exitRow % this.ringRows;
				// The cell is drawn only if it holds the exit now; otherwise the exit is not in
				// the buffered area.
				if (this.cellTile[row][col] == 44) {
					this.drawTile((byte) 44, this.tileFlags[this.exitRow][this.exitCol],
							col << this.tileShift, row << this.tileShift);
				}
			}
			this.ambientToggle = true;
		} else {
			this.ambientToggle = false;
		}
	}

	/**
	 * Draws one tile and its beam overlays into the ring buffer at (x, y).
	 */
	private final void drawTile(byte tile, byte flags, int x, int y) {
		this.bufferGraphics.setClip(x, y, this.tileSize, this.tileSize);
		// The open exit uses its own 4-frame strip instead of the tileset.
		if (tile == 44 && this.starsLeft == 0) {
			int tileX = this.ambientFrame << this.tileShift;
			this.bufferGraphics.drawImage(this.exitTile, x - tileX, y,
					Graphics.LEFT | Graphics.TOP);
		} else {
			// The tileset holds 8 tiles per row: tile 19 is row 2, column 3, at pixel (48, 32).
			int tileRow = tile >> 3;
			this.bufferGraphics.drawImage(this.tileset, x - ((tile - (tileRow << 3)) << this.tileShift),
					y - (tileRow << this.tileShift), Graphics.LEFT
							| Graphics.TOP);
		}
		if (flags != 0) {
			// beam overlays
			int bit = 1;
			// Beam bits 0 to 5 each overlay tileset tile 53 + bit index: bit 4 (0x10) draws tile
			// 57.
			for (int i = 0; i < 6; ++i) {
				if ((flags & bit) == bit) {
					int borderTile = 53 + i;
					int borderRow = borderTile >> 3;
					this.bufferGraphics.drawImage(this.tileset, x
							- ((borderTile - (borderRow << 3)) << this.tileShift),
							y - (borderRow << this.tileShift),
							Graphics.LEFT | Graphics.TOP);
				}
				bit <<= 1;
			}
		}
	}

	/**
	 * Sizes the ring in whole tiles: view cells rounded up, plus 1 spare cell (exact) or 3 spare
	 * cells. For a 240x320 view: viewCols 15, viewRows 20, ringCols 16, ringRows 21, buffer 256x336.
	 */
	private final void setViewport(int width, int height, boolean exactCells) {
		// set the viewport-size
		this.viewWidth = width;
		this.viewHeight = height;
		this.exactFit = exactCells;
		this.viewCols = (this.viewWidth + this.tileSize - 1) >> this.tileShift;
		this.viewRows = (this.viewHeight + this.tileSize - 1) >> this.tileShift;
		// One spare cell is enough when the view is drawn without padding; three leave room for a
		// padding cell each side.
		int cellPadding = 1;
		if (!this.exactFit) {
			cellPadding = 3;
		}
		this.ringCols = this.viewCols + cellPadding;
		this.ringRows = this.viewRows + cellPadding;
		// The buffer is a whole number of tiles, so map pixel x sits at buffer pixel x mod
		// bufWidth.
		this.bufWidth = this.ringCols << this.tileShift;
		this.bufHeight = this.ringRows << this.tileShift;
	}

	/**
	 * Allocates the ring buffer image and its cell caches; every cache entry starts unknown so the
	 * first repaint draws all cells.
	 */
	private final void createPlayfieldBuffer() {
		// creates a playfield buffer
		this.playfieldBuffer = Image.createImage(this.bufWidth, this.bufHeight);
		this.bufferGraphics = this.playfieldBuffer.getGraphics();
		this.cellTile = new byte[this.ringRows][this.ringCols];
		this.cellFlags = new byte[this.ringRows][this.ringCols];
		for (int row = 0; row < this.ringRows; ++row) {
			for (int col = 0; col < this.ringCols; ++col) {
				this.cellTile[row][col] = -1;
				this.cellFlags[row][col] = 0;
			}
		}
	}

	/**
	 * Marks every ring buffer cell as unknown so the next repaint draws all visible cells.
	 */
	private final void clearCellMaps() {
		for (int row = 0; row < this.ringRows; ++row) {
			for (int col = 0; col < this.ringCols; ++col) {
				this.cellTile[row][col] = -1;
				this.cellFlags[row][col] = 0;
			}
		}
	}

	/**
	 * Visits every map cell in the view, with one padding cell each side when exactFit is off,
	 * clamped to the map, and lets drawCell redraw those whose cache differs.
	 */
	private final void repaintDirty(int camX, int camY) {
		int tilePadding = 0;
		if (!this.exactFit) {
			++tilePadding;
		}
		// Example: camX 20 gives column 1; with 15 view columns maxCol is 16, covering the partly
		// visible last column.
		int minCol = (camX >> this.tileShift) - tilePadding;
		int minRow = (camY >> this.tileShift) - tilePadding;
		// The view spans viewCols + 1 columns from minCol, since a scrolled view straddles one
		// extra column.
		int maxCol = minCol + this.viewCols + tilePadding;
		int maxRow = minRow + this.viewRows + tilePadding;
		if (minCol < 0) {
			minCol = 0;
		}
		if (maxCol >= this.mapCols) {
			maxCol = this.mapCols - 1;
		}
		if (minRow < 0) {
			minRow = 0;
		}
		if (maxRow >= this.mapRows) {
			maxRow = this.mapRows - 1;
		}
		// Buffer positions start at the map position modulo the ring size and wrap as the loop
		// moves on.
		int bufCol = minCol % this.ringCols;
		int bufRow = minRow % this.ringRows;
		for (int row = minRow; row <= maxRow; ++row) {
			int curBufCol = bufCol;
			for (int col = minCol; col <= maxCol; ++col) {
				this.drawCell(col, row, curBufCol, bufRow);
				++curBufCol;
				if (curBufCol >= this.ringCols) {
					curBufCol = 0;
				}
			}
			++bufRow;
			if (bufRow >= this.ringRows) {
				bufRow = 0;
			}
		}
	}

	/**
	 * Redraws only the top and bottom rows and the left and right columns of the view area,
	 * stopping once limit cells have been drawn.
	 */
	private final void repaintArea(int camX, int camY, int limit) {
		int tilePadding = 0;
		if (!this.exactFit) {
			++tilePadding;
		}
		int minCol = (camX >> this.tileShift) - tilePadding;
		int minRow = (camY >> this.tileShift) - tilePadding;
		int maxCol = minCol + this.viewCols + tilePadding;
		int maxRow = minRow + this.viewRows + tilePadding;
		// Column range clamped to the map; the top and bottom rows are each drawn only if they lie
		// inside the map.
		int startCol = minCol >= 0 ? minCol : 0;
		int endCol = maxCol < this.mapCols ? maxCol : this.mapCols - 1;
		// Ring buffer rows for the top and bottom edges.
		int bufTop = minRow % this.ringRows;
		int bufBottom = maxRow % this.ringRows;
		int bufCol = startCol % this.ringCols;
		int changedCount = 0;
		// Top and bottom edge rows first, column by column.
		for (int col = startCol; col <= endCol; ++col) {
			if (minRow >= 0) {
				changedCount += this.drawCell(col, minRow, bufCol, bufTop);
			}
			if (changedCount >= limit) {
				break;
			}
			if (maxRow < this.mapRows) {
				changedCount += this.drawCell(col, maxRow, bufCol, bufBottom);
			}
			if (changedCount >= limit) {
				break;
			}
			++bufCol;
			if (bufCol >= this.ringCols) {
				bufCol = 0;
			}
		}
		// Then the left and right edge columns, unless the limit was already reached.
		if (changedCount < limit) {
			int startRow = minRow >= 0 ? minRow : 0;
			int endRow = maxRow < this.mapRows ? maxRow : this.mapRows - 1;
			int bufLeft = minCol % this.ringCols;
			int bufRight = maxCol % this.ringCols;
			int bufRow = startRow % this.ringRows;
			for (int row = startRow; row <= endRow; ++row) {
				if (minCol >= 0) {
					changedCount += this.drawCell(minCol, row, bufLeft, bufRow);
				}
				if (changedCount >= limit) {
					break;
				}
				if (maxCol < this.mapCols) {
					changedCount += this.drawCell(maxCol, row, bufRight, bufRow);
				}
				if (changedCount >= limit) {
					break;
				}
				++bufRow;
				if (bufRow >= this.ringRows) {
					bufRow = 0;
				}
			}
		}
	}

	/**
	 * Redraws one buffer cell only if its cached tile or flags differ from the map, returning 1
	 * when it drew and 0 otherwise.
	 */
	private final int drawCell(int col, int row, int bufCol, int bufRow) {
		byte tile = this.tileMap[row][col];
		byte flags = this.tileFlags[row][col];
		if (this.cellTile[bufRow][bufCol] != tile
				|| this.cellFlags[bufRow][bufCol] != flags) {
			this.cellTile[bufRow][bufCol] = tile;
			this.cellFlags[bufRow][bufCol] = flags;
			this.drawTile(tile, flags, bufCol << this.tileShift, bufRow
					<< this.tileShift);
			return 1;
		}
		return 0;
	}

	/**
	 * Copies the ring buffer to the screen so buffer position camX mod bufWidth lands at the
	 * screen's left edge; when the view runs past the buffer's end, extra copies fill the wrapped
	 * part.
	 */
	private final void drawPlayfieldBuffer(Graphics graphics, int camX, int camY) {
		if (this.playfieldBuffer != null) {
			boolean wrapX = false;
			boolean wrapY = false;
			// Example: bufWidth 256, viewWidth 240: camX 16 gives offX 16 and no wrap, camX 20
			// gives offX 20 and a second copy at x 236.
			int offX = camX % this.bufWidth;
			int offY = camY % this.bufHeight;
			// Wrap is needed when the view reaches beyond the right or bottom edge of the buffer.
			if (offX + this.viewWidth > this.bufWidth) {
				wrapX = true;
			}
			if (offY + this.viewHeight > this.bufHeight) {
				wrapY = true;
			}
			graphics.drawImage(this.playfieldBuffer, -offX, -offY,
					Graphics.LEFT | Graphics.TOP);
			// The right copy fills the screen from where the buffer's left columns repeat.
			if (wrapX) {
				graphics.drawImage(this.playfieldBuffer, this.bufWidth - offX,
						-offY, Graphics.LEFT | Graphics.TOP);
			}
			if (wrapY) {
				graphics.drawImage(this.playfieldBuffer, -offX, this.bufHeight
						- offY, Graphics.LEFT | Graphics.TOP);
			}
			if (wrapX && wrapY) {
				graphics.drawImage(this.playfieldBuffer, this.bufWidth - offX,
						this.bufHeight - offY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// game loop
	public final boolean nextTick() {
		// Runs one tick of the current state; it returns true for the splash, title, play, level
		// clear, new record and name entry states and false for the others, and after an exception
		// it shows the error alert and returns false.
		try {
			switch (this.state) {
			// The splash shows for 2 seconds; then loading begins and a GameLoopThread is started
			// with this canvas.
			case GS_STARTINIT:
				this.repaint();
				this.serviceRepaints();
				try {
					Thread.sleep(2000L);
				} catch (Exception e) {
					this.showError("GS_STARTINIT sleep(): " + e.toString());
				}
				// The splash image is dropped once it is no longer shown.
				this.state = GS_LOADING;
				this.splashImage = null;
				System.gc();
				new GameLoopThread(this).start();
				return true;
			case GS_LOADING:
				this.animateLoading();
				return false;
			case GS_TITLEINIT:
				this.updateTitle();
				return true;
			case GS_MAINMENU:
				this.updateMainMenu();
				return false;
			case GS_PLAYING:
				this.updateGame();
				return true;
			case GS_PAUSED:
				this.updatePaused();
				return false;
			case GS_LEVELMENU:
				this.updateInGameMenu();
				return false;
			case GS_LEVELCLEAR:
				this.updateLevelEnd();
				return true;
			case GS_BESTTIMES:
				this.updateBestTimes();
				return false;
			case GS_NEWRECORD:
				this.updateNewRecord();
				return true;
			case GS_HIGHSCORES:
				this.updateHighScores();
				return false;
			case GS_ENDING:
				this.updateEnding();
				return false;
			case GS_TEXT:
				this.updateCredits();
				return false;
			case GS_HELP:
				this.updateHelp();
				return false;
			case GS_PAUSEDQUESTION:
				this.updateExitQuestion();
				return false;
			case GS_MENUQUESTION:
				this.updateExitQuestion();
				return false;
			case GS_ENTERNAME:
				this.updateNameInput();
				return true;
			default:
				return false;
			}
		} catch (Exception e) {
                    e.printStackTrace();
                    showError("nextTick(): " + e.toString());
                    return false;
		}
	}

	// handles events on the new record screen
	private final void updateNewRecord() {
		// The first continue opens name entry; when name entry returns here with nameEntryDone
		// set, the result is stored.
		if (!this.nameEntryDone) {
			if (this.actionPressed) {
				this.actionPressed = false;
				this.nameEntryDone = true;
				this.setupNameEntry();
			}
		} else {
			// Shifts the entries from scoreSlot down by one, dropping the tenth. Example: for slot
			// 2, entries 2 to 8 move to 3 to 9.
			for (int i = 9; i > this.scoreSlot; --i) {
				this.scoreLevels[i] = this.scoreLevels[i - 1];
				this.scoreTimes[i] = this.scoreTimes[i - 1];
				this.scoreSteps[i] = this.scoreSteps[i - 1];
				System.arraycopy(this.scoreNames[i - 1], 0, this.scoreNames[i], 0, 6);
			}
			// The level stored is currentLevel - 1, the levels completed.
			this.scoreLevels[this.scoreSlot] = (byte) (this.currentLevel - 1);
			this.scoreTimes[this.scoreSlot] = this.totalTimePacked;
			this.scoreSteps[this.scoreSlot] = this.totalSteps;
			System.arraycopy(this.nameBuffer, 0, this.scoreNames[this.scoreSlot], 0, 6);
			this.saveHighScores();
			this.showHighScores(false);
		}
	}

	// lays out and shows the name entry screen
	private final void setupNameEntry() {
		// Lays out a grid of 37 character cells and switches to name entry, remembering the
		// current state to return to.
		this.charCellW = this.font.charWidth('X') + 4;
		this.charCellH = this.font.getHeight() + 4;
		// Example: a 10 pixel wide X gives 14 pixel cells and (240 - 16) / 14 = 16 columns.
		this.menuCols = (this.screenWidth - 16) / this.charCellW;
		this.nameLeft = (this.screenWidth - this.menuCols * this.charCellW) >> 1;
		// Rows of the grid are 37 cells rounded up to whole rows, plus three more rows for the
		// name line and prompt; the block is centred vertically.
		this.nameTop = (this.screenHeight - ((26 + 10 + 1 + this.menuCols - 1) / this.menuCols + 3) * this.charCellH) >> 1;
		this.showCommand(this.continueCommand);
		this.showCommand(this.eraseCommand);
		// The name length is the previous name without trailing spaces, so the old name is offered
		// and can be erased.
		this.nameLength = 6;
		while (this.nameLength > 0 && this.nameBuffer[this.nameLength - 1] == ' ') {
			--this.nameLength;
		}
		this.nameNeedsRedraw = true;
		this.nameRow = 0;
		this.nameCol = 0;
		this.nameColOld = -1;
		// Name entry returns to this state when continue is pressed.
		this.prevStateName = this.state;
		this.state = GS_ENTERNAME;
	}

	// handles events during name entry
	private final void updateNameInput() {
		// Arrows move the cursor one cell per press through the 37 cells and wrap at the edges.
		if (this.leftPressed) {
			this.leftPressed = false;
			this.nameColOld = this.nameCol;
			this.nameRowOld = this.nameRow;
			--this.nameCol;
			if (this.nameCol < 0) {
				this.nameCol = this.menuCols - 1;
				--this.nameRow;
				// From cell 0, left goes to the last cell, 36: with 16 columns that is row 2,
				// column 4.
				if (this.nameRow < 0) {
					this.nameRow = ((26 + 10 + 1) - 1) / this.menuCols;
					this.nameCol = ((26 + 10 + 1) - 1) - (this.nameRow * this.menuCols);
				}
			}
		} else if (this.rightPressed) {
			this.rightPressed = false;
			this.nameColOld = this.nameCol;
			this.nameRowOld = this.nameRow;
			++this.nameCol;
			// Right past the row end goes to the start of the next row, and past cell 36 back to
			// cell 0.
			if (this.nameCol >= this.menuCols) {
				this.nameCol = 0;
				++this.nameRow;
			}
			if (this.nameRow * this.menuCols + this.nameCol >= 26 + 10 + 1) {
				this.nameRow = 0;
				this.nameCol = 0;
			}
		} else if (this.downPressed) {
			this.downPressed = false;
			this.nameColOld = this.nameCol;
			this.nameRowOld = this.nameRow;
			++this.nameRow;
			// Down past the last cell goes back to row 0 in the same column.
			if (this.nameRow * this.menuCols + this.nameCol >= 26 + 10 + 1) {
				this.nameRow = 0;
			}
		} else if (this.upPressed) {
			this.upPressed = false;
			this.nameColOld = this.nameCol;
			this.nameRowOld = this.nameRow;
			--this.nameRow;
			// Up from row 0 goes to the last row, or the one above it if that column has no cell
			// in the last row.
			if (this.nameRow < 0) {
				this.nameRow = (26 + 10 + 1 - 1) / this.menuCols;
				if (this.nameRow * this.menuCols + this.nameCol >= 26 + 10 + 1) {
					--this.nameRow;
				}
			}
		} else if (this.fireCopy) {
			this.fireCopy = false;
			// Cells 0-25 are A to Z, cell 26 a space, and 27-36 the digits 0 to 9; no character is
			// added once six are typed.
			if (this.nameLength < 6) {
				int curCel = this.nameRow * this.menuCols + this.nameCol;
				if (curCel < 26) {
					this.nameBuffer[this.nameLength] = (char) ('A' + curCel);
				} else if (curCel == 26) {
					this.nameBuffer[this.nameLength] = ' ';
				} else {
					this.nameBuffer[this.nameLength] = (char) ('0' + (curCel - 26 - 1));
				}
				++this.nameLength;
			}
		} else if (this.backPressed) {
			// Erase removes the last character and puts a space back.
			this.backPressed = false;
			if (this.nameLength > 0) {
				--this.nameLength;
				this.nameBuffer[this.nameLength] = ' ';
			}
		} else if (this.actionPressed) {
			// Continue leaves name entry; commandAction has already hidden the continue command.
			this.actionPressed = false;
			this.hideCommand(this.eraseCommand);
			this.state = this.prevStateName;
			return;
		}
		// Cycles 0 to 3 for the blinking cursor and insertion mark.
		++this.nameBlink;
		if (this.nameBlink >= 4) {
			this.nameBlink = 0;
		}
	}

	// draws the name entry screen
	private final void drawNameEntry(Graphics graphics) {
		graphics.setFont(this.font);
		// The screen is cleared and the grid drawn once; later paints redraw only the old and new
		// cursor cells and the name line.
		if (this.nameNeedsRedraw) {
			this.nameNeedsRedraw = false;
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0x529AE1); // blue
			int colCount = 0;
			int x = this.nameLeft;
			int y = this.nameTop + (this.charCellH << 1);
			for (int curCel = 0; curCel < 26 + 10 + 1; ++curCel) {
				char ch;
				if (curCel < 26) {
					ch = (char) ('A' + curCel);
				} else if (curCel == 26) {
					ch = ' ';
				} else {
					ch = (char) ('0' + (curCel - 26 - 1));
				}
				graphics.drawChar(ch, x
						+ ((this.charCellW - this.font.charWidth(ch)) >> 1),
						y + 2, Graphics.LEFT | Graphics.TOP);
				if (curCel < 26 + 10 + 1) {
					++colCount;
					if (colCount >= this.menuCols) {
						colCount = 0;
						x = this.nameLeft;
						y += this.charCellH;
					} else {
						x += this.charCellW;
					}
				}
			}
			graphics.drawString("Нажми 5", this.screenWidth >> 1, y
					+ this.charCellH, Graphics.TOP | Graphics.HCENTER);
		}
		// The cell the cursor just left is redrawn in the normal colour; the space cell is drawn
		// in black, since it shows as an underscore only under the cursor.
		if (this.nameColOld != -1) {
			// clean old cursor
			graphics.setColor(0x529AE1); // blue
			int curCel = this.nameRowOld * this.menuCols + this.nameColOld;
			char ch;
			if (curCel < 26) {
				ch = (char) ('A' + curCel);
			} else if (curCel == 26) {
				ch = '_';
				graphics.setColor(0x000000);
			} else {
				ch = (char) ('0' + (curCel - 26 - 1));
			}
			int x = this.nameLeft + (this.nameColOld * this.charCellW);
			int y = this.nameTop + (this.charCellH << 1) + (this.nameRowOld * this.charCellH);
			graphics.drawChar(ch, x
					+ ((this.charCellW - this.font.charWidth(ch)) >> 1), y + 2,
					Graphics.LEFT | Graphics.TOP);
			this.nameColOld = -1;
		}
		// The cursor is drawn over its cell in white or dark blue depending on the blink phase.
		if (this.nameBlink < 2) {
			graphics.setColor(0xFFFFFF);
		} else {
			graphics.setColor(0x0D5399);
		}
		int curCel = this.nameRow * this.menuCols + this.nameCol;
		char ch;
		if (curCel < 26) {
			ch = (char) ('A' + curCel);
		} else if (curCel == 26) {
			ch = '_';
		} else {
			ch = (char) ('0' + (curCel - 26 - 1));
		}
		int x = this.nameLeft + (this.nameCol * this.charCellW);
		int y = this.nameTop + (this.charCellH << 1) + (this.nameRow * this.charCellH);
		graphics.drawChar(ch, x
				+ ((this.charCellW - this.font.charWidth(ch)) >> 1), y + 2,
				Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0x000000);
		// Clears the two rows at the top holding the name before drawing it again.
		graphics.fillRect(0, this.nameTop, this.screenWidth, this.charCellH << 1);
		int startRow = this.nameTop;
		// Centres the label and six name cells of charCellW - 2 pixels each.
		int startCol = this.screenWidth - this.font.stringWidth("Имя:  ") - ((this.charCellW - 2) * 6);
		startCol >>= 1;
		int strlen = startCol + this.font.stringWidth("Имя:  ");
		graphics.setColor(0x529AE1); // blue
		graphics.drawString("Имя:  ", startCol, startRow,
				Graphics.LEFT | Graphics.TOP);
		x = strlen;
		for (int i = 0; i < 6; ++i) {
			graphics.setColor(0x529AE1);
			graphics.drawChar(this.nameBuffer[i], x
					+ ((this.charCellW - 2 - this.font
							.charWidth(this.nameBuffer[i])) >> 1), startRow,
					Graphics.LEFT | Graphics.TOP);
			// Only the underline of the next free slot blinks; with six characters none does.
			if (i == this.nameLength) {
				if (this.nameBlink < 2) {
					graphics.setColor(0xffffff);
				} else {
					graphics.setColor(0x0d5399);
				}
			}
			graphics.drawLine(x, startRow + this.charCellH - 4, x
					+ this.charCellW - 4, startRow + this.charCellH - 4);
			x += this.charCellW - 2;
		}
	}

	// animates the loading screen
	private final void animateLoading() {
		// The running sprite advances on every second tick; the screen repaints when it advanced
		// or when loadProgress changed.
		if (!this.blinkToggle) {
			this.loadAnimFrame = (this.loadAnimFrame + 1) & 0x7;
		}
		if (!this.blinkToggle || this.loadProgress != this.lastRendered) {
			this.lastRendered = this.loadProgress;
			this.repaint();
			this.serviceRepaints();
		}
		this.blinkToggle = !this.blinkToggle;
	}

	// updates the title screen
	private final void updateTitle() {
		// Continue opens the main menu; otherwise Bobby wanders along the bottom of the title
		// screen.
		if (this.actionPressed) {
			this.actionPressed = false;
			showMainMenu();
			return;
		}
		this.updateAnimation();
		// Movement waits while bobbyDir is 6, so the appear animation finishes first.
		if (this.bobbyDir <= 4) {
			if (this.moveAnim != 0) {
    			// move
				this.animateMove(false);
	        } else {
				// menuIdleTimer -1 means a walk just ended, so a rest is chosen; 0 means the rest
				// is over, so a walk is chosen.
				if (this.menuIdleTimer <= 0) {
					// The rest lasts ((nextInt() % 6) + 1) * 32 ticks made positive, one of 0, 32
					// and so on up to 192.
					if (this.menuIdleTimer == -1) {
						// rest
						this.menuIdleTimer = ((this.random.nextInt() % 6) + 1) << 5;
						// A negative remainder gives a negative timer, which is flipped to
						// positive.
						if (this.menuIdleTimer < 0) {
							this.menuIdleTimer = -this.menuIdleTimer;
						}
						this.bobbyFrame = 3;
						this.bobbyDir = 3;
					} else {
						// move
	                	this.idleTargetX = ((this.random.nextInt() % ((this.screenWidth - 20) >> 1)) << 1) + 10;
						// The target, made positive, lies between 0 and screenWidth - 12.
						if (this.idleTargetX < 0) {
							this.idleTargetX = -this.idleTargetX;
						} 
						// moveAnim is set to the distance, so animateMove walks exactly to the
						// target.
						if (this.bobbyPixelX < this.idleTargetX) {
							this.bobbyDir = 1;
							this.moveAnim = this.idleTargetX - this.bobbyPixelX;
						} else {
							this.bobbyDir = 0;
							this.moveAnim = this.bobbyPixelX - this.idleTargetX;
						}
						this.bobbyFrame = 3;
						this.menuIdleTimer = -1;
						this.idleCounter = 0;
					}
                } else {
            		// idle delay
					--this.menuIdleTimer;
					// After 64 resting ticks Bobby switches to the idle animation.
					if (this.bobbyDir != 4) {
						// idle animation
						if (++this.idleCounter >= 64) {
							this.bobbyDir = 4;
							this.bobbyFrame = 0;
							this.flashToggle = true;
						}
					}
				}
			}
		}
	}

	// shows the main menu
	private final void showMainMenu() {
		// The continue entry is added only when record 5 holds a saved level, shifting the other
		// entries down by one.
		int offset = 0;
		this.showCommand(selectCommand);
		this.showCommand(backCommand);
		this.loadGame();
		// loadGame has just read savedLevel from record 5.
		if (this.savedLevel != 0) {
			this.menuItems[0] = "Продолжить";
			offset = 1;
		}
		this.menuItems[0 + offset] = "Старт";
		this.menuItems[1 + offset] = "Результаты";
		this.menuItems[2 + offset] = "Лучшее время";
		this.menuItems[3 + offset] = this.soundEnabled ? "Звуки: Вкл" : "Звуки: Выкл";
		++offset;
		this.menuItems[3 + offset] = "Помощь";
		this.menuItems[4 + offset] = "О игре";
		this.menuItems[5 + offset] = "Выход";
		this.menuScroll = 0;
		this.menuSelect = 0;
		// Seven entries without a saved game, eight with one.
		this.menuCount = 6 + offset;
		this.state = GS_MAINMENU;
		this.repaint();
		this.serviceRepaints();
	}

	// handles events during main menu
	private final void updateMainMenu() {
            // Entries are recognised by their text, so their order in menuItems can change without
            // breaking this dispatch.
            int result = pollMenu();
		if (result == -1) {
			this.showTitle(false);
		} else if (result >= 0) {
			// Continue copies the saved level, time and steps into the running game before the
			// level is built.
			if (this.menuItems[result].equals("Продолжить")) {
				this.currentLevel = this.savedLevel;
				this.totalTime = this.savedTime;
				this.totalSteps = this.savedSteps;
				this.showCommand(this.menuCommand);
				this.stopMusic();
				this.titleMusicPlaying = false;
				this.levelCleared = false;
				// The playfield buffer must exist before resetLevel redraws into it, and the best
				// times must be loaded for the level clear comparison.
				this.createPlayfield();
				// Loads the best times and the last name used.
				this.loadHighScores();
				this.resetLevel();
				this.state = GS_PLAYING;
			} else if (this.menuItems[result].equals("Старт")) {
				this.showCommand(this.menuCommand);
				this.stopMusic();
				this.titleMusicPlaying = false;
				this.levelCleared = false;
				this.createPlayfield();
				this.loadHighScores();
				this.startNewGame();
				this.state = GS_PLAYING;
			} else if (this.menuItems[result].equals("Результаты")) {
				this.showHighScores(true);
			} else if (this.menuItems[result].equals("Лучшее время")) {
				this.showBestTimes();
			} else if (this.menuItems[result].startsWith("Звуки")) {
				this.soundEnabled = !this.soundEnabled;
				if (!this.soundEnabled) {
					this.stopMusic();
					this.titleMusicPlaying = false;
				} else {
					this.playMusic("/title.mid", true);
					this.titleMusicPlaying = true;
				}
				// The new option is saved, and the select and back commands that pollMenu removed
				// are shown again because the menu stays open.
				this.saveOptions();
				this.showCommand(this.selectCommand);
				this.showCommand(this.backCommand);
				this.menuItems[result] = this.soundEnabled ? "Звуки: Вкл" : "Звуки: Выкл";
				this.repaint();
				this.serviceRepaints();
			} else if (this.menuItems[result].equals("Помощь")) {
				this.showText(this.helpText);
			} else if (this.menuItems[result].equals("О игре")) {
				this.showText(this.aboutText);
			} else if (this.menuItems[result].equals("Выход")) {
				// exit
				this.hideCommand(this.selectCommand);
				this.hideCommand(this.backCommand);
				this.showCommand(this.yesCommand);
				this.showCommand(this.noCommand);
				this.state = GS_MENUQUESTION;
				this.repaint();
				this.serviceRepaints();
			}
		}
	}

	// moves selection with up/down, returns the selected item, -1 for cancel or -2 for none
	private final int pollMenu() {
		// Moves the selection with up and down, wrapping at both ends; it returns the chosen
		// index, -1 for back, or -2 when nothing was chosen.
		int oldSel = this.menuSelect;
		if (this.upPressed) {
			if (this.menuSelect > 0) {
				--this.menuSelect;
			} else {
				this.menuSelect = this.menuCount - 1;
			}
			this.upPressed = false;
		} else if (this.downPressed) {
			if (this.menuSelect < this.menuCount - 1) {
				++this.menuSelect;
			} else {
				this.menuSelect = 0;
			}
			this.downPressed = false;
		} else if (this.actionPressed || this.backPressed || this.fireCopy) {
			if (this.fireCopy) {
				this.fireCopy = false;
				this.actionPressed = true;
			}
			this.hideCommand(this.selectCommand);
			this.hideCommand(this.backCommand);
			if (this.actionPressed) {
				this.actionPressed = false;
				return this.menuSelect;
			} else {
				this.backPressed = false;
				return -1;
			}
		}
		// Keeps the selection visible. Example: 5 visible rows and selection 6 give menuScroll 2.
		if (this.menuSelect < this.menuScroll) {
			this.menuScroll = this.menuSelect;
		} else if (this.menuSelect >= this.menuScroll + this.visibleRows) {
			this.menuScroll = this.menuSelect - this.visibleRows + 1;
		}
		if (this.menuSelect != oldSel) {
			this.repaint();
			this.serviceRepaints();
		}
		return -2;
	}

	/**
	 * Banks the play time when the canvas is hidden, so time away is not counted.
	 */
	public void hideNotify() {
		if (this.canvasVisible) {
			this.canvasVisible = false;
			this.pauseTimer();
		}
	}

	/**
	 * Restarts the timer when the canvas is shown again.
	 */
	public void showNotify() {
		if (!this.canvasVisible) {
			this.canvasVisible = true;
			this.resumeTimer();
		}
	}

	// pauses the timer
	public final void pauseTimer() {
		// Only GS_PLAYING has a running timer to bank.
		if (this.state == GS_PLAYING) {
			this.pausedMillis += System.currentTimeMillis() - this.startMillis;
		}
	}

	// starts the timer
	public final void resumeTimer() {
		// Restarts the timer without changing the banked time.
		if (this.state == GS_PLAYING) {
			this.startMillis = System.currentTimeMillis();
		}
	}

	// shows the in-level menu
	private final void showPauseMenu() {
		// Banks the timer, swaps the menu command for select and back, and builds a five-entry
		// menu whose first entry pauses or resumes.
		int offset = 0;
		this.pauseTimer();
		this.hideCommand(this.menuCommand);
		this.showCommand(this.selectCommand);
		this.showCommand(this.backCommand);
		this.menuActive = false;
		// From play the first entry pauses; from the pause screen it continues.
		if (this.state == GS_PLAYING) {
			this.menuItems[0] = "Пауза";
		} else {
			this.menuItems[0] = "Продолжить";
		}
		this.menuItems[1] = "Рестарт";
		this.menuItems[2] = "Помощь";
		this.menuItems[3] = this.soundEnabled ? "Звуки: Вкл" : "Звуки: Выкл";
		++offset;
		this.menuItems[3 + offset] = "Выход";
		this.menuScroll = 0;
		this.menuSelect = 0;
		this.menuCount = 4 + offset;
		// draw pause screen
		this.returnState = this.state;
		// returnState remembers where the menu was opened from.
		this.state = GS_LEVELMENU;
		this.repaint();
		this.serviceRepaints();
	}

	// handles the exit question
	private final void updateExitQuestion() {
		// Yes in a level ends the run through the death animation; yes in the main menu closes the
		// application.
		if (this.actionPressed) {
			this.actionPressed = false;
			this.hideCommand(this.yesCommand);
			this.hideCommand(this.noCommand);
			// deathOrNext 1 sends the countdown to checkHighScore instead of restarting the level.
			if (this.state == GS_PAUSEDQUESTION) { // in level
				this.bobbyDir = 5; // explode
				this.bobbyFrame = -1;
				this.moveAnim = 0;
				this.deathOrNext = 1;
				// startMillis is reset before accumulateTime, and the timer was banked when the
				// menu opened, so only the banked time is added.
				this.startMillis = System.currentTimeMillis();
				this.showHud = false;
				this.accumulateTime();
				if (this.soundEnabled) {
					this.playMusic("/death.mid", false);
				}
				this.state = GS_PLAYING;
			} else { // in main menu
				// Yes on the main menu question ends the application through the MIDlet.
				midlet.destroyApp(true);
			}
		} else if (this.backPressed) {
			this.backPressed = false;
			this.hideCommand(this.yesCommand);
			this.hideCommand(this.noCommand);
			this.showCommand(this.selectCommand);
			this.showCommand(this.backCommand);
			// The state picks which menu to return to.
			if (this.state == GS_PAUSEDQUESTION) {
				this.state = GS_LEVELMENU;
			} else {
				this.state = GS_MAINMENU;
			}
			this.repaint();
			this.serviceRepaints();
		}
	}

	// handles events during ingame-menu
	private final void updateInGameMenu() {
		// Handles the in-level menu; back returns to the state it was opened from.
		int result = pollMenu();
		if (result == -1) {
			this.showCommand(this.menuCommand);
			this.menuActive = true;
			if (this.returnState == GS_PLAYING) {
				this.startMillis = System.currentTimeMillis();
			}
			this.state = this.returnState;
			this.repaint();
			this.serviceRepaints();
		} else if (result >= 0) {
			// Pause from play goes to the pause screen with the timer still banked; continue from
			// the pause screen restarts the timer and resumes play.
			if (this.menuItems[result].equals("Пауза")
					|| this.menuItems[result].equals("Продолжить")) {
				this.showCommand(this.menuCommand);
				this.menuActive = true;
				// returnState says whether the menu came from play or from the pause screen.
				if (this.returnState == GS_PLAYING) {
					this.state = GS_PAUSED;
					this.repaint();
					this.serviceRepaints();
				} else {
					this.startMillis = System.currentTimeMillis();
					this.state = GS_PLAYING;
				}
			} else if (this.menuItems[result].equals("Рестарт")) {
				// Restart plays the death animation and rebuilds the level with deathOrNext 0; the
				// time of this attempt still counts towards the total.
				this.bobbyDir = 5; // explode
				this.bobbyFrame = -1;
				this.moveAnim = 0;
				this.deathOrNext = 0;
				this.startMillis = System.currentTimeMillis();
				this.showHud = false;
				this.accumulateTime();
				if (this.soundEnabled) {
					this.playMusic("/death.mid", false);
				}
				this.state = GS_PLAYING;
			} else if (this.menuItems[result].equals("Помощь")) {
				// The help screen returns to this menu when back is pressed.
				this.showHelp();
			} else if (this.menuItems[result].startsWith("Звуки")) {
				this.soundEnabled = !this.soundEnabled;
				this.saveOptions();
				this.showCommand(this.selectCommand);
				this.showCommand(this.backCommand);
				if (this.soundEnabled) {
					this.playMusic("/ingame.mid", true);
				} else {
					this.stopMusic();
				}
				this.menuItems[result] = this.soundEnabled ? "Звуки: Вкл" : "Звуки: Выкл";
				this.repaint();
				this.serviceRepaints();
			} else if (this.menuItems[result].equals("Выход")) {
				// Exit asks first: the yes and no commands replace select and back.
				this.hideCommand(this.selectCommand);
				this.hideCommand(this.backCommand);
				this.showCommand(this.yesCommand);
				this.showCommand(this.noCommand);
				this.state = GS_PAUSEDQUESTION;
				this.repaint();
				this.serviceRepaints();
			}
		}
	}

	// accumulates time spent
	private final void accumulateTime() {
		// elapsedTime is this attempt, packed. totalTime adds the raw milliseconds of every
		// attempt, including deaths and restarts. totalTimePacked is that total, packed.
		int activeTime = (int) (System.currentTimeMillis() - this.startMillis + this.pausedMillis);
		// The packed value of this attempt is what the level clear screen shows and compares with
		// the level best.
		this.elapsedTime = packTime(activeTime);
		this.totalTime += activeTime;
		this.totalTimePacked = packTime(this.totalTime);
	}

	// opens the in-level menu from the pause screen
	private final void updatePaused() {
		// On the pause screen the menu command reopens the in-level menu.
		if (this.actionPressed) {
			this.actionPressed = false;
			this.showPauseMenu();
		}
	}
	
	// handles events after completing a level
	private final void updateLevelEnd() {
            // Stage 0 waits for continue after the level clear overlay; the other stages handle a
            // new best time and name entry.
            switch (this.clearStage) {
                case 0:
                    if (this.actionPressed) {
                        this.waitForSound();
                        this.actionPressed = false;
                        // No new best when a best exists and is faster, or equally fast with no
                        // more steps. Example: best 1:05.00 and this attempt 1:07.00 goes straight
                        // on.
                        if (this.levelTimes[this.currentLevel - 1] != 0
                            && this.levelTimes[this.currentLevel - 1] <= this.elapsedTime
                            && (this.levelTimes[this.currentLevel - 1] != this.elapsedTime
								|| this.levelSteps[this.currentLevel - 1] <= this.stepCount)) {
                            // no new best time for this level
                            ++this.currentLevel;
                            if (this.currentLevel > 30) {
                                this.showEnding();
                                break;
                            }
                            this.resetLevel();
                            this.state = GS_PLAYING;
                            break;
                        }
                        // The first continue on a new best shows the best time screen (clearStage
                        // 1). The second opens name entry (clearStage 2), and this state is
                        // resumed when name entry returns.
                        this.clearStage = 1;
                        this.nameBlink = 0;
                        this.nameLength = 0;
                        this.nameEntryDone = false;
                        this.showCommand(this.continueCommand);
                    }
                    break;
                default:
                    if (!this.nameEntryDone) {
                        if (this.actionPressed) {
                            this.actionPressed = false;
				this.nameEntryDone = true;
				++this.clearStage;
				this.setupNameEntry();
                        }
			break;
                    }
                    // Name entry has returned: the best time, steps and name are stored for this
                    // level and saved.
                    this.waitForSound();
                    this.actionPressed = false;
                    // Arrays are indexed by level minus one.
                    this.levelTimes[this.currentLevel - 1] = this.elapsedTime;
                    this.levelSteps[this.currentLevel - 1] = this.stepCount;
                    System.arraycopy(this.nameBuffer, 0, this.levelNames[this.currentLevel - 1], 0, 6);
                    this.saveHighScores();
                    ++this.currentLevel;
                    if (this.currentLevel > 30) {
                        this.showEnding();
                        break;
                    }
                    this.resetLevel();
                    this.state = GS_PLAYING;
                    break;
                }
	}

	// shows the end image
	private final void showEnding() {
		// Frees the playfield to load the end image, then waits for continue.
		this.loadEndImage();
		this.showCommand(this.continueCommand);
		if (this.soundEnabled) {
			this.playMusic("/end.mid", false);
		}
		this.state = GS_ENDING;
		this.repaint();
		this.serviceRepaints();
	}

	// leaves the end image
	private void updateEnding() {
		// Continue on the end image goes to the high score check.
		if (this.actionPressed) {
			this.actionPressed = false;
        	this.checkHighScore();
		}
	}

	// shows a text screen
	private final void showText(String text) {
		// Wraps the given text and shows it with a back command.
		this.textCopy = text;
		this.wrapText();
		this.showCommand(this.backCommand);
		this.state = GS_TEXT;
		this.repaint();
		this.serviceRepaints();
	}

	// handles events on the text screen
	private final void updateCredits() {
		// Back returns to the main menu and drops the wrapped text.
		if (this.backPressed) {
			this.hideCommand(this.backCommand);
			this.backPressed = false;
			this.creditsChars = null;
			this.creditsWrapped = null;
			this.showMainMenu();
		}
		this.scrollCredits();
	}

	// scrolls the text screen
	private final void scrollCredits() {
		// Each press scrolls one line; the last page stops with the final line at the bottom.
		int oldScroll = this.creditsScroll;
		if (this.upPressed) {
			this.upPressed = false;
			if (this.creditsScroll > 0) {
				--this.creditsScroll;
			}
		} else if (this.downPressed) {
			this.downPressed = false;
			// The limit keeps a full screen of lines shown.
			if (this.creditsScroll < this.creditsLines - this.visibleRows) {
				++this.creditsScroll;
			}
		}
		if (this.creditsScroll != oldScroll) {
			this.repaint();
			this.serviceRepaints();
		}
	}

	// draws the text screen
	private final void drawCredits(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// draw border
		this.drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 130, 186, 243,
				13, 83, 153, graphics);
		// Text starts 16 pixels from the top, inside the border.
		this.drawText(graphics, 8 + 8, this.visibleRows);
		if (this.creditsScroll > 0) {
			graphics.drawImage(this.arrowUpImage, this.screenWidth >> 1, 6,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (this.creditsScroll < this.creditsLines - this.visibleRows) {
			graphics.drawImage(this.arrowDownImage, this.screenWidth >> 1,
					this.screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	// splits the text into lines that fit the screen
	private final void wrapText() {
		// Splits textCopy into lines no wider than screenWidth - 24, storing the end index of each
		// line in creditsWrapped.
		if (this.creditsWrapped == null) {
			System.gc();
			this.creditsWrapped = new Vector(100, 50);
		} else {
			this.creditsWrapped.removeAllElements();
		}
		this.creditsChars = this.textCopy.toCharArray();
		this.creditsLines = 0;
		this.creditsScroll = 0;
		boolean shouldContinue = true;
		boolean wordBroken = false;
		int index = 0;
		// Pixel width a line may take.
		int rightBound = this.screenWidth - 24;
		// Empty text gives zero lines.
		if (this.textCopy.length() <= 0) {
			this.creditsLines = this.creditsWrapped.size();
			return;
		}
		while (shouldContinue) {
			wordBroken = false;
			// skip whitespace
			while (index < this.textCopy.length() && this.textCopy.charAt(index) == ' ') {
				++index;
			}
			// Only trailing spaces remain, so wrapping stops.
			if (index >= this.textCopy.length()) {
				return;
			}
			// The next word ends at the next space or newline, whichever comes first, or at the
			// end of the text.
			int next1 = this.textCopy.indexOf(" ", index);
			int next2 = this.textCopy.indexOf("\n", index);
			// If one of them is missing its index is -1 and wins the min, so the other index is
			// used instead.
			int next = Math.min(next1, next2);
			if (next < 0) {
				next = Math.max(next1, next2);
			}
			if (next < 0) {
				next = this.textCopy.length();
			}
			int width = this.font.substringWidth(this.textCopy, index, next - index);
			// A single word wider than the line is cut one character at a time until it fits, and
			// the cut part goes to the next line.
			if (width > rightBound) {
				// word too long: break it
				wordBroken = true;
				// The break lands inside the word, so no separator is skipped after it.
				--next;
				while (this.font.substringWidth(this.textCopy, index, next - index) > rightBound) {
					--next;
				}
			} else if (next < this.textCopy.length()
					&& this.textCopy.charAt(next) != '\n') {
				// add words while they fit
				int lastFit = next;
				// Otherwise words are added while the line stays narrower than the bound and no
				// newline ends it; if the last word made it too wide, the line ends before it.
				while (this.font.substringWidth(this.textCopy, index, next
						- index) < rightBound
						&& next < this.textCopy.length()
						&& this.textCopy.charAt(next) != '\n') {
					lastFit = next;
					next1 = this.textCopy.indexOf(" ", next + 1);
					next2 = this.textCopy.indexOf("\n", next + 1);
					next = Math.min(next1, next2);
					if (next < 0) {
						next = Math.max(next1, next2);
					}
					if (next < 0) {
						next = this.textCopy.length();
					}
				}
				if (this.font.substringWidth(this.textCopy, index, next
						- index) > rightBound) {
					next = lastFit;
				}
			}
			// Stores this line's end; drawText starts the next line there.
			this.creditsWrapped.addElement(new Integer(next));
			// Skips the space or newline after the line, except after a broken word.
			if (!wordBroken) {
				++next;
			}
			index = next;
			if (index >= this.textCopy.length()) {
				shouldContinue = false;
			}
		}
		this.creditsLines = this.creditsWrapped.size();
	}

	// draws the wrapped text lines starting at the given y
	private final void drawText(Graphics graphics, int top, int count) {
		// Draws up to count lines from creditsScroll, each starting at the previous line's end
		// index.
		int rowCount = 0;
		int lineIdx = this.creditsScroll;
		int offsetX = 6;
		int lineHeight = this.font.getHeight();
		int charIdx = 0;
		if (lineIdx >= this.creditsLines) {
			return;
		}
		// Scrolled text starts where the line before it ended.
		if (lineIdx > 0) {
			charIdx = ((Integer) this.creditsWrapped.elementAt(lineIdx - 1)).intValue();
		}
		graphics.setColor(0xFFFFFF);
		graphics.setFont(this.font);
		for (; lineIdx < this.creditsLines && rowCount < count; ++rowCount) {
			int next = ((Integer) this.creditsWrapped.elementAt(lineIdx)).intValue();
			// A leading space or newline left by wrapping is skipped.
			char ch = this.textCopy.charAt(charIdx);
			if (ch == '\n' || ch == ' ') {
				++charIdx;
			}
			if (next > charIdx) {
				graphics.drawChars(this.creditsChars, charIdx, next - charIdx, offsetX, top, Graphics.LEFT | Graphics.TOP);
			}
			top += lineHeight + 2;
			++lineIdx;
			charIdx = next;
		}
	}

	// shows the best level times
	private final void showBestTimes() {
		// Loads the stored times, then shows the per-level table.
		this.loadHighScores();
		this.showCommand(this.backCommand);
		this.levelScroll = 0;
		// two lines per level
		this.levelCount = 30;
		// 30 levels times 2 gives 60 lines.
		this.levelCount <<= 1;
		this.scrollTimer = 0;
		this.state = GS_BESTTIMES;
		this.repaint();
		this.serviceRepaints();
	}

	// handles events during leaderboard
	private final void updateBestTimes() {
		if (this.backPressed) {
			this.hideCommand(this.backCommand);
			this.backPressed = false;
			this.showMainMenu();
		}
		this.scrollLeaderboard();
	}

	// scrolls the shown table
	private final void scrollLeaderboard() {
		// Arrows are not cleared here, so a held key scrolls one line every fourth tick.
		if (this.scrollTimer == 0) {
			int oldScroll = this.levelScroll;
			if (this.upPressed) {
				if (this.levelScroll > 0) {
					--this.levelScroll;
				}
			} else if (this.downPressed && this.levelScroll < this.levelCount - this.visibleRows) {
				++this.levelScroll;
			}
			if (this.levelScroll != oldScroll) {
				this.repaint();
				this.serviceRepaints();
			}
		}
		// scrollTimer cycles 0 to 3.
		++this.scrollTimer;
		if (this.scrollTimer >= 4) {
			this.scrollTimer = 0;
		}
	}

	// shows the highscore list
	private final void showHighScores(boolean fromRecords) {
		// Ten entries of two lines give 20 lines.
		this.fromRecords = fromRecords;
		this.loadHighScores();
		this.showCommand(this.backCommand);
		this.levelScroll = 0;
		// two lines per entry
		this.levelCount = 20;
		this.scrollTimer = 0;
		this.state = GS_HIGHSCORES;
		this.repaint();
		this.serviceRepaints();
	}

	// handles events on the highscore list
	private final void updateHighScores() {
		// Back returns to the main menu if the list was opened there, or to the title after a
		// finished game.
		if (this.backPressed) {
			this.hideCommand(this.backCommand);
			this.backPressed = false;
			if (this.fromRecords) {
				this.showMainMenu();
			} else {
				this.showTitle(true);
			}
		}
		this.scrollLeaderboard();
	}

	// appends a minutes:seconds:hundredths-time
	private final void appendTime(int ms, boolean withSeconds) {
		// Formats a packTime value: 0x0002052B gives 02:05 and then :43 when hundredths are added.
		int minutes = ms >> 16;
		if (minutes < 10) {
			this.textBuilder.append('0');
		}
		this.textBuilder.append(minutes);
		this.textBuilder.append(":");
		// Bits 8 to 15 hold the seconds.
		int seconds = (ms & 0x0000FFFF) >> 8;
		if (seconds < 10) {
			this.textBuilder.append('0');
		}
		this.textBuilder.append(seconds);
		// With false the hundredths are appended too.
		if (!withSeconds) {
			this.textBuilder.append(":");
			int hundredths = ms & 0x000000FF;
			if (hundredths < 10) {
				this.textBuilder.append('0');
			}
			this.textBuilder.append(hundredths);
		}
	}

	// shows the title screen
	private final void showTitle(boolean reset) {
		// Shows the menu command so continue opens the main menu; reset also reloads the title
		// image and restarts Bobby's walk and the title music.
		this.showCommand(this.menuCommand);
		if (reset) {
			this.loadTitleImage();
			this.cameraY = 0;
			this.cameraX = 0;
			// Bobby starts at half the screen width rounded to an even number: 240 gives 120.
			this.bobbyPixelX = this.idleTargetX = this.screenWidth >> 2 << 1;
			this.bobbyPixelY = this.screenHeight - 10;
			this.menuIdleTimer = -1;
			// With frame 9 and flashToggle false, Bobby plays the appear animation before walking.
			this.bobbyDir = 6;
			this.flashToggle = false;
			this.animSkip = false;
			this.bobbyFrame = 9;
			this.moveAnim = 0;
			this.idleCounter = 0;
			if (this.soundEnabled && !this.titleMusicPlaying) {
				this.playMusic("/title.mid", true);
				this.titleMusicPlaying = true;
			}
		}
		this.state = GS_TITLEINIT;
	}
	
	// shows the help screen
	private final void showHelp() {
		// Opens page 0 and counts its tile icons.
		this.helpIndex = 0;
		this.showCommand(this.backCommand);
		this.textCopy = this.helpPages[this.helpIndex];
		this.wrapText();
		// Counts the icons until the first -1 or four.
		for (this.helpCount = 0; this.helpCount < 4; ++this.helpCount) {
			if (this.helpButtons[this.helpIndex][this.helpCount] == -1) {
				break;
			}
		}
		this.state = GS_HELP;
		this.repaint();
		this.serviceRepaints();
	}

	// handles events during help
	private final void updateHelp() {
		// Up and down scroll the text; left and right change the page.
		int tmp = this.helpIndex;
		int oldScroll = this.creditsScroll;
		if (this.downPressed) {
			this.downPressed = false;
			// The help text shows one row fewer than other text screens, as the icons take the
			// top.
			if (this.creditsScroll < this.creditsLines - (this.visibleRows - 1)) {
				++this.creditsScroll;
			}
		} else if (this.upPressed) {
			this.upPressed = false;
			if (this.creditsScroll > 0) {
				--this.creditsScroll;
			}
		} else if (this.rightPressed) {
			this.rightPressed = false;
			// Pages run from 0 to 10.
			if (this.helpIndex < 10) {
				++this.helpIndex;
			}
		} else if (this.leftPressed) {
			this.leftPressed = false;
			if (this.helpIndex > 0) {
				--this.helpIndex;
			}
		} else if (this.backPressed) {
			// Back returns to the in-level menu, showing its commands again.
			this.backPressed = false;
			this.showCommand(this.selectCommand);
			this.showCommand(this.backCommand);
			this.state = GS_LEVELMENU;
			this.repaint();
			this.serviceRepaints();
			return;
		}
		if (tmp != this.helpIndex) {
			this.textCopy = this.helpPages[this.helpIndex];
			this.wrapText();
			for (this.helpCount = 0; this.helpCount < 4; ++this.helpCount) {
				if (this.helpButtons[this.helpIndex][this.helpCount] == -1) {
					break;
				}
			}
			this.repaint();
			this.serviceRepaints();
		} else if (oldScroll != this.creditsScroll) {
			this.repaint();
			this.serviceRepaints();
		}
	}

	// shows help
	private final void drawHelp(Graphics graphics) {
		int posY = 0;
		graphics.setFont(this.font);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// draw border
		this.drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 130, 186, 243,
				13, 83, 153, graphics);
		// Icons are 16 pixels wide with 2 pixels between, so four icons take 72 pixels, centred.
		int startCol = (this.helpCount << 4) + (this.helpCount << 1);
		int posX = (this.screenWidth - startCol) >> 1;
		posY = 2 + 5;
		for (int idx = 0; idx < this.helpCount; ++idx) {
			byte tile = this.helpButtons[this.helpIndex][idx];
			graphics.setClip(posX, posY, this.tileSize, this.tileSize);
			int row = tile >> 3;
			graphics.drawImage(this.tileset, posX - ((tile - (row << 3)) << this.tileShift),
					posY - (row << this.tileShift), Graphics.LEFT
							| Graphics.TOP);
			posX += 16 + 2;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Text starts at y 33, below the icons, one row fewer.
		this.drawText(graphics, 30 + 3, this.visibleRows - 1);
		if (this.creditsScroll > 0) {
			graphics.drawImage(this.arrowUpImage, this.screenWidth >> 1,
					8 + 16, Graphics.TOP | Graphics.HCENTER);
		}
		if (this.creditsScroll < this.creditsLines - (this.visibleRows - 1)) {
			graphics.drawImage(this.arrowDownImage, this.screenWidth >> 1,
					this.screenHeight - 7, Graphics.BOTTOM
							| Graphics.HCENTER);
		}
		if (this.helpIndex > 0) {
			graphics.drawImage(this.arrowLeftImage, 6, 15,
					Graphics.VCENTER | Graphics.LEFT);
		}
		if (this.helpIndex < 10) {
			graphics.drawImage(this.arrowRightImage, this.screenWidth - 7,
					15, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	// waits for sound to stop
	private final void waitForSound() {
		// Blocks the calling thread while the current player is in the started state, checking
		// every 25 ms; errors end the wait quietly.
		if (this.soundEnabled) {
			try {
				// When sound is on but no player exists, the exception ends the wait.
				while (this.player.getState() == Player.STARTED) {
					Thread.sleep(25L);
				}
			} catch (Exception ex) {
			}
		}
	}

	// shows the level clear screen and saves the progress
	private final void showLevelClear() {
		// Saves the next level as the continue point, except after level 30, where the saved game
		// is cleared.
		if (this.currentLevel < 30) {
			// store next level
			this.saveGame(1);
		} else {
			this.deleteSave();
		}
		this.clearStage = 0;
		this.state = GS_LEVELCLEAR;
		this.menuActive = false;
		// The overlay is drawn before waiting, so it stays on screen while the clear jingle plays.
		this.repaint();
		this.serviceRepaints();
		// The menu command stays disabled until the jingle ends.
		this.waitForSound();
		this.menuActive = true;
		this.showCommand(this.continueCommand);
	}

	// checks if a new record was achieved
	private final void checkHighScore() {
		// Waits for the sound, then finds the first top ten slot this result beats; a beaten slot
		// after a cleared level leads to the new record screen, otherwise to the title.
		this.waitForSound();
		// The loop skips entries with more levels, with the same level and a lower or equal time,
		// or with the same level and time and no more steps; ties go below existing entries.
		// Example: an empty table has level 0 everywhere, so one cleared level takes slot 0.
		int idx;
		// find the first entry this result beats
		for (idx = 0; idx < 10 && (byte) (this.currentLevel - 1) <= this.scoreLevels[idx]
				&& ((byte) (this.currentLevel - 1) != this.scoreLevels[idx] || this.totalTimePacked >= this.scoreTimes[idx])
				&& ((byte) (this.currentLevel - 1) != this.scoreLevels[idx] || this.totalTimePacked != this.scoreTimes[idx]
						|| this.totalSteps >= this.scoreSteps[idx]); ++idx) {
		}
		// A high score needs at least one cleared level in this game, a nonzero total time and a
		// slot within the ten.
		if (this.levelCleared && this.totalTime != 0 && idx < 10) {
			this.scoreSlot = idx;
			this.nameLength = 0;
			this.nameBlink = 0;
			this.nameEntryDone = false;
			this.showCommand(this.continueCommand);
			this.state = GS_NEWRECORD;
			return;
		}
		// No high score: straight back to the title.
		this.showTitle(true);
	}

	// draws the level clear screen
	private final void drawLevelClear(Graphics graphics) {
		// Stage 0 shows the overlay with this attempt's time and steps; stage 1 the best time
		// notice; later stages stay black behind name entry.
		int charH = this.font.getHeight();
		graphics.setFont(this.font);
		// clearStage 0 shows the overlay on the playfield, 1 the best time screen, and 2 or more
		// stays black while name entry takes over.
		switch (this.clearStage) {
		case 0: {
			this.drawPlayfieldBuffer(graphics, this.cameraX, this.cameraY);
			// Centres four lines of charH + 4; the image sits above the middle, then time and
			// steps follow.
			int y = (this.screenHeight - ((charH + 4) << 2)) >> 1;
			graphics.drawImage(this.clearedImage, this.screenWidth >> 1, y,
					Graphics.BOTTOM | Graphics.HCENTER);
			y += (charH + 4) << 1;
			this.textBuilder.delete(0, this.textBuilder.length());
			this.textBuilder.append("Время: ");
			this.appendTime(this.elapsedTime, false);
			graphics.setColor(0x000000);
			graphics.drawString(this.textBuilder.toString(), (this.screenWidth >> 1) + 1, y + 1,
					Graphics.BASELINE | Graphics.HCENTER);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(this.textBuilder.toString(), this.screenWidth >> 1, y,
					Graphics.BASELINE | Graphics.HCENTER);
			y += charH + 4;
			this.textBuilder.delete(0, this.textBuilder.length());
			this.textBuilder.append("Steps: ");
			this.textBuilder.append(this.stepCount);
			graphics.setColor(0x000000);
			graphics.drawString(this.textBuilder.toString(), (this.screenWidth >> 1) + 1, y + 1,
					Graphics.BASELINE | Graphics.HCENTER);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(this.textBuilder.toString(), this.screenWidth >> 1, y,
					Graphics.BASELINE | Graphics.HCENTER);
			break;
		}
		case 1: {
			int y = (this.screenHeight >> 1) - charH - (charH >> 1);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0x529AE1); // blue
			graphics.drawString("Лучшее время!", this.screenWidth >> 1, y,
					Graphics.TOP | Graphics.HCENTER);
			y = (this.screenHeight >> 1) + charH - (charH >> 1);
			this.textBuilder.delete(0, this.textBuilder.length());
			this.textBuilder.append("Время: ");
			this.appendTime(this.elapsedTime, false);
			graphics.drawString(this.textBuilder.toString(), this.screenWidth >> 1, y,
					Graphics.TOP | Graphics.HCENTER);
			break;
		}
		default:
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			break;
		}
	}

	// draws the "paused" text
	private final void drawPaused(Graphics graphics) {
		graphics.setFont(this.font);
		graphics.setColor(0x000000);
		graphics.drawString("Пауза", (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) + 1,
				Graphics.BASELINE | Graphics.HCENTER);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("Пауза", this.screenWidth >> 1, this.screenHeight >> 1,
				Graphics.BASELINE | Graphics.HCENTER);
	}

	// draws the level number
	private final void drawLevelTitle(Graphics graphics) {
		graphics.setFont(this.font);
		graphics.setColor(0x000000);
		graphics.drawString("Уровень " + this.currentLevel, (this.screenWidth >> 1) + 1,
				(this.screenHeight >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("Уровень " + this.currentLevel, this.screenWidth >> 1,
				this.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
	}

	// draws the menu, optionally on a black background
	private final void drawMenuScreen(Graphics graphics, boolean clear) {
		// With clear the menu is drawn on black; otherwise it goes over what paint has drawn
		// already.
		if (clear) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		}
		this.drawMenu(graphics, this.menuItems);
	}

	// draws the menu items with the selection bar
	private final void drawMenu(Graphics graphics, String[] items) {
		// Draws the visible part of the menu centred vertically, with a highlight bar behind the
		// selected entry and up or down arrows when entries are hidden.
		graphics.setFont(this.font);
		int charH = this.font.getHeight();
		// At most visibleRows entries are drawn.
		int rowCount = this.visibleRows > this.menuCount ? this.menuCount : this.visibleRows;
		int y = (this.screenHeight - rowCount * (charH + 2)) >> 1;
		int item = this.menuScroll;
		for (int row = 0; row < rowCount; ++row) {
			// The selected entry gets a filled bar with a lighter top-left and darker bottom-right
			// edge, and black text.
			if (this.menuSelect == item) {
				graphics.setColor(0x529AE1);
				graphics.fillRect(1, y - 1, this.screenWidth - 2, charH + 2);
				graphics.setColor(0x82BAF3);
				graphics.drawLine(1, y - 1, this.screenWidth - 2, y - 1);
				graphics.drawLine(1, y - 1, 1, y + charH + 1);
				graphics.setColor(0x0D5399);
				graphics.drawLine(2, y + charH + 1, this.screenWidth - 2, y + charH + 1);
				graphics.drawLine(this.screenWidth - 2, y, this.screenWidth - 2, y + charH + 1);
				graphics.setColor(0x000000);
			} else {
				// Other entries get a black shadow one pixel down and right under white text.
				graphics.setColor(0x000000);
				graphics.drawString(items[item], (this.screenWidth >> 1) + 1, y + 2,
						Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0xFFFFFF);
			}
			graphics.drawString(items[item], this.screenWidth >> 1, y + 1,
					Graphics.TOP | Graphics.HCENTER);
			++item;
			y += charH + 2;
		}
		if (this.menuScroll > 0) {
			graphics.drawImage(this.arrowUpImage, this.screenWidth >> 1, 1,
					Graphics.TOP | Graphics.HCENTER);
		}
		// item now points past the last drawn entry, so entries remain below.
		if (item < this.menuCount) {
			graphics.drawImage(this.arrowDownImage, this.screenWidth >> 1,
					this.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	// shows the level times screen
	private final void drawBestTimes(Graphics graphics) {
		// Both tables share drawLeaderboard; the border is drawn last, over the table.
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.drawLeaderboard(graphics, true);
		this.drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 130, 186, 243,
				13, 83, 153, graphics);
	}

	// shows the highscore list screen
	private final void drawHighScores(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.drawLeaderboard(graphics, false);
		this.drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 130, 186, 243,
				13, 83, 153, graphics);
	}

	// draws the level times or the highscore list
	private final void drawLeaderboard(Graphics graphics, boolean levelBoard) {
		// Each table entry takes two lines: the first holds number, time and name, the second the
		// steps.
		boolean leftLine = false;
		boolean nonEntry = false;
		boolean small = false;
		graphics.setFont(this.font);
		int charH = this.font.getHeight();
		// If a full line would not fit within 6 pixels of each edge, small mode moves the name to
		// the second line.
		int maxWidth = this.font.stringWidth("88 88:88:88 XXXXXX");
		if (maxWidth > this.screenWidth - 6 - 6) {
			small = true;
			maxWidth = this.font.stringWidth("88 88:88:88 XXX");
		}
		int numWidth = this.font.stringWidth("88 ");
		int left = (this.screenWidth - maxWidth) / 2;
		if (left < 6) {
			left = 6;
		}
		// At most visibleRows lines, centred vertically.
		int rowCount = this.visibleRows > this.levelCount ? this.levelCount : this.visibleRows;
		int offsetY = (this.screenHeight - (rowCount * (charH + 2))) >> 1;
		graphics.setColor(0x529AE1); // blue
		for (int row = 0; row < rowCount; ++row) {
			// Two lines per entry, so the entry index is the line number halved.
			int idx = (this.levelScroll + row) >> 1;
			this.textBuilder.delete(0, this.textBuilder.length());
			// Even lines show the level or levels reached, the time and the name.
			if (((this.levelScroll + row) & 1) == 0) {
				if (levelBoard) {
					if (this.levelTimes[idx] == 0) {
						nonEntry = true;
					}
					if (idx + 1 < 10) {
						this.textBuilder.append('0');
					}
					this.textBuilder.append(idx + 1);
				} else {
					// A level count of 0 marks an empty high score entry.
					if (this.scoreLevels[idx] > 0) {
						if (this.scoreLevels[idx] < 10) {
							this.textBuilder.append('0');
						}
						this.textBuilder.append(this.scoreLevels[idx]);
					} else {
						nonEntry = true;
						this.textBuilder.append("00");
					}
				}
				this.textBuilder.append(" ");
				if (!nonEntry) {
					this.appendTime(levelBoard ? this.levelTimes[idx] : this.scoreTimes[idx], false);
				} else {
					this.textBuilder.append("00:00:00");
				}
				this.textBuilder.append(" ");
				if (!nonEntry) {
					if (!small) {
						char[] name = levelBoard ? this.levelNames[idx] : this.scoreNames[idx];
						this.textBuilder.append(name);
					}
				} else if (!small) {
					this.textBuilder.append("FDG   ");
				}
				graphics.drawString(this.textBuilder.toString(), left, offsetY + 1,
						Graphics.LEFT | Graphics.TOP);
			} else {
				// Odd lines show the steps, and in small mode the name as well.
				if (levelBoard) {
					if (this.levelTimes[idx] == 0) {
						nonEntry = true;
					}
				} else {
					if (this.scoreLevels[idx] == 0) {
						nonEntry = true;
					}
				}
				if (!nonEntry) {
					if (small) {
						this.textBuilder.append("S:");
						int steps = levelBoard ? this.levelSteps[idx] : this.scoreSteps[idx];
						this.textBuilder.append(steps);
						this.textBuilder.append(' ');
						char[] name = levelBoard ? this.levelNames[idx] : this.scoreNames[idx];
						this.textBuilder.append(name);
					} else {
						this.textBuilder.append("Steps: ");
						int steps = levelBoard ? this.levelSteps[idx] : this.scoreSteps[idx];
						this.textBuilder.append(steps);
					}
				} else if (!small) {
					this.textBuilder.append("Steps: 0");
				} else {
					this.textBuilder.append("S:0 FDG   ");
				}
				graphics.drawString(this.textBuilder.toString(), left + numWidth,
						offsetY + 1, Graphics.LEFT | Graphics.TOP);
			}
			offsetY += charH + 2;
		}
		// draw arrows
		if (this.levelScroll > 0) {
			graphics.drawImage(this.arrowUpImage, this.screenWidth >> 1, 6,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (this.levelScroll + rowCount < this.levelCount) {
			graphics.drawImage(this.arrowDownImage, this.screenWidth >> 1,
					this.screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	// draws a 5 pixel wide frame fading from the outer to the inner color and back
	private final void drawBorder(int x1, int y1, int x2, int y2, int r1, int g1, int b1,
			int r0, int g0, int b0, Graphics graphics) {
		// Each colour channel steps by half the difference between the two colours: 13 and 130
		// give 13, 71, 129, 71, 13 from the outer rectangle inward.
		int red = r0;
		int redInc = (r1 - r0) / 2;
		int green = g0;
		int greenInc = (g1 - g0) / 2;
		int blue = b0;
		int blueInc = (b1 - b0) / 2;
		// Five nested one-pixel rectangles, each one pixel inside the last.
		for (int idx = 0; idx < 5; ++idx) {
			graphics.setColor(red, green, blue);
			graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
			// The colour rises for the first two rectangles and falls for the rest.
			if (idx < 2) {
				red += redInc;
				green += greenInc;
				blue += blueInc;
			} else {
				red -= redInc;
				green -= greenInc;
				blue -= blueInc;
			}
			++x1;
			++y1;
			--x2;
			--y2;
		}
	}

	// draws the exit question
	private final void drawExitQuestion(Graphics graphics) {
		// Two centred lines, each with a black shadow one pixel down and right.
		graphics.setFont(this.font);
		graphics.setColor(0xFFFFFF);
		int charH = this.font.getHeight();
		// Vertically centres the two lines.
		int y = (this.screenHeight - (charH << 1)) >> 1;
		graphics.setColor(0x000000);
		graphics.drawString("Бла бла бла",
				(this.screenWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Че выйти?",
				(this.screenWidth >> 1) + 1, y + charH + 1, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("Бла бла бла",
				this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Че выйти?",
				this.screenWidth >> 1, y + charH, Graphics.TOP | Graphics.HCENTER);
	}

	// shows the end image
	private final void drawEndImage(Graphics graphics) {
		// Clears to black and places the end image at the bottom centre when it loaded.
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		if (this.endImage != null) {
			graphics.drawImage(this.endImage, this.screenWidth >> 1,
					this.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * The title image fills from the top left; with showBobby the wandering sprite goes over it,
	 * otherwise the tiled background covers it for menus and the exit question.
	 */
	private final void drawTitleScreen(Graphics graphics, boolean showBobby) {
		if (this.titleImage != null) {
			graphics.drawImage(this.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		if (showBobby) {
			this.drawBobby(graphics, this.cameraX, this.cameraY);
		} else {
			this.drawTiledBackground(graphics);
		}
	}

	// draws the tiled background image
	private final void drawTiledBackground(Graphics graphics) {
		// Covers the screen in 32x32 steps with the blend image.
		for (int y = 0; y < this.screenHeight; y += 32) {
			for (int x = 0; x < this.screenWidth; x += 32) {
				graphics.drawImage(this.blendImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// draws loading screen
	private final void drawLoading(Graphics graphics) {
		// Draws a progress bar from the left edge with the running sprite at its end and the
		// loading text above.
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// Example: 240 pixels at 50% gives a bar of 111 pixels; 18 pixels are left for the sprite.
		int barW = (this.screenWidth - 18) * this.loadProgress / 100;
		int barY = (this.screenHeight - 25) >> 1;
		graphics.setColor(0x82BAF3);
		graphics.drawLine(0, barY + 17, barW - 1, barY + 17);
		graphics.setColor(0x529AE1);
		graphics.fillRect(0, barY + 18, barW, 6);
		if (this.font != null) {
			graphics.setFont(this.font);
			graphics.drawString("Загрузка...", this.screenWidth >> 1, barY - 5,
				Graphics.BASELINE | Graphics.HCENTER);
		}
		graphics.setColor(0x0D5399);
		graphics.drawLine(0, barY + 24, barW - 1, barY + 24);
		// The sprite is drawn only once its strip has loaded; frames are 18 pixels apart.
		if (this.bobbyFrames != null && this.bobbyFrames[1] != null) {
			graphics.setClip(barW, barY, 18, 25);
			graphics.drawImage(this.bobbyFrames[1], barW
				- ((this.loadAnimFrame << 4)
					+ (this.loadAnimFrame << 1)), barY, Graphics.LEFT | Graphics.TOP);
		}
	}

	// shows the new highscore message
	private final void drawNewRecord(Graphics graphics) {
		// Shows the game totals that will go into the high score entry.
		int charH = this.font.getHeight();
		graphics.setFont(this.font);
		int y = (this.screenHeight - ((charH + 4) * 3)) >> 1;
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(0x529AE1); // blue
		graphics.drawString("Новый результат!", this.screenWidth >> 1, y,
				Graphics.TOP | Graphics.HCENTER);
		y += charH + 4;
		this.textBuilder.delete(0, this.textBuilder.length());
		this.textBuilder.append("Время: ");
		this.appendTime(this.totalTimePacked, false);
		graphics.drawString(this.textBuilder.toString(), this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		y += charH + 4;
		// steps count
		this.textBuilder.delete(0, this.textBuilder.length());
		this.textBuilder.append("Steps: ");
		this.textBuilder.append(this.totalSteps);
		graphics.drawString(this.textBuilder.toString(), this.screenWidth >> 1,
				y, Graphics.TOP | Graphics.HCENTER);
	}

	// plays a midi, looping or once
	private final void playMusic(String midi, boolean loop) {
		// Stops the current tune, then creates, sets up and starts a MIDI player; errors are
		// ignored, so the game goes on without sound.
		this.stopMusic();
		try {
			this.player = Manager.createPlayer(
					this.getClass().getResourceAsStream(midi), "audio/midi");
			this.player.realize();
			// A loop count of -1 repeats without end; 1 plays once.
			this.player.setLoopCount(loop ? -1 : 1);
			try {
				// Volume control is optional; a player without one plays at its default level.
				VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(75);
				}
			} catch (Exception ex) {}
			this.player.prefetch();
			this.player.start();
			try {
				Thread.sleep(250L);
			} catch (Exception ex) {}
		} catch (Exception ex) {}
	}

	/**
	 * Stops, frees and closes the current player, then drops the reference so a new one can be
	 * created.
	 */
	private final void stopMusic() {
		if (this.player != null) {
			try {
				this.player.stop();
				// Resources are freed before close, with a short pause between the two.
				this.player.deallocate(); 
				try {
					Thread.sleep(250L);
				} catch (Exception ex) {}
				this.player.close();
			} catch (Exception ex) {}
			// Cleared even if stopping failed.
			this.player = null;
		}
	}
}
