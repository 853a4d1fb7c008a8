/*
 * Runs a tile-matching game on a 7 × 4 board together with its menus, loading screens and saved
 * progress, and picks what is shown by writing GameCanvas.screen and GameCanvas.subScreen. Fire
 * presses fill a two-tile selection, and tryEliminatePair tests it through checkSelectedLink,
 * which tries a straight run, then one corner, then two corners. A hit clears both cells and moves
 * the remaining tiles in a direction set by the level. The moved tiles get new start points in
 * cellPos, which paintBoard then eases toward their cells frame by frame. Image loading and
 * freeing is split into one step per call through the counters loadStageStep and commonLoadStep.
 * Unlock flags persist through a RecordStore.
 */
package unnamed;

import ZaldaLia.GameMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 连连看游戏
 *
 */

public class LinkGame {

	/**
	 * Counts the picks of the current pair: STATE_NONE before any pick, STATE_FIRST after the
	 * first tile, STATE_SECOND when a pair waits for tryEliminatePair. handleFireKey raises it and
	 * tryEliminatePair lowers it again.
	 */
	private int selectStep = 0;
	/**
	 * The picked pair. paintEliminateEffect and paintLinkLines read these after the cells have
	 * been cleared, and hasAvailableMatch writes its trial pairs into them as well.
	 */
	private int firstRow;
	private int firstCol;
	private int secondRow;
	private int secondCol;
	/**
	 * Cursor cell; the move methods wrap it within rows 0–6 and columns 0–3.
	 */
	private int cursorRow;
	private int cursorCol;
	private final int BOARD_ROWS = 7;
	private final int BOARD_COLS = 4;
	/**
	 * Indexed [row][col]. 0 marks an empty cell, and any other value is a tile id from 1 to
	 * stage*2+2 that also selects the tile's frame in tileSheet.
	 */
	private int[][] board = new int[BOARD_ROWS][BOARD_COLS];
	/**
	 * Left pixel edge of column 0. Rows start at y 20, so paintBoard puts cell (r, c) at x 25 +
	 * 20c + 1 and y 20 + 17r + 4.
	 */
	private final int BOARD_X = 25;

	private final int CELL_W = 20;
	private final int CELL_H = 20;
	/**
	 * Vertical pitch of the rows. Each tile is clipped to CELL_W × ROW_STEP, i.e. 20 × 17 px.
	 */
	private final int ROW_STEP = 17;

	/**
	 * Path shape found by the last successful check. paintLinkLines draws it for a single frame
	 * and then sets it back to STATE_NONE.
	 */
	private int linkType;
	/**
	 * These constants serve both selectStep and link shapes: FIRST is a straight run along a row,
	 * SECOND along a column, THIRD turns at (firstRow, secondCol), FOURTH at (secondRow,
	 * firstCol), and FIFTH turns twice at the corners stored in linkPoints.
	 */
	private final int STATE_NONE = 0;
	private final int STATE_FIRST = 1;
	private final int STATE_SECOND = 2;

	private final int STATE_THIRD = 3;

	private final int STATE_FOURTH = 4;

	private final int STATE_FIFTH = 5;

	public int level = 1;
	/**
	 * Time of the last successful link. The combo bar and the combo reset after 12 s are both
	 * measured from it.
	 */
	public long lastLinkTime = 0;

	/**
	 * Origin of the round clock. While play is paused, tryEliminatePair moves it forward so the
	 * elapsed seconds stay frozen.
	 */
	public long startTime;

	/**
	 * Links made inside the current combo window. Each link scores 10 × this count after the
	 * increment.
	 */
	private short comboCount;

	private double lastComboTime;

	/**
	 * Round length in seconds; passing it ends the round with timeUp set.
	 */
	public int timeLimit = 200;

	/**
	 * Seconds left when the board was emptied, set by paintEliminateEffect and shown as the time
	 * score.
	 */
	private int remainingTime;
	/**
	 * Whole seconds since startTime. elapsedSnapshot below holds whole seconds since lastLinkTime
	 * and is refreshed by paintScorePanel.
	 */
	int elapsedSeconds;
	int elapsedSnapshot;
	/**
	 * True while the in-game pause menu is open. Left and right then move subMenuIndex instead of
	 * the cursor, and up and down are ignored.
	 */
	public boolean inMenu;
	public int stage = 1;
	/**
	 * Indexed [stage − 1][level − 1]. It is saved and loaded as 30 booleans in row order.
	 */
	private boolean[][] unlocked = new boolean[6][5];
	public int score;

	public boolean stageFinished;
	public boolean timeUp;

	public boolean hintActive;

	/**
	 * Charges of the three tools, each reset to 3 by startNewGame. paintResultScreen awards 100
	 * per charge left.
	 */
	public byte[] toolCounts = new byte[3];

	public boolean gameOver;
	private RecordStore recordStore;
	/**
	 * Corners of a two-turn path: [0] and [1] are the row and column of the first corner, [2] and
	 * [3] those of the second. A value of -1, BOARD_ROWS or BOARD_COLS stands for a lane just
	 * outside the board.
	 */
	int[] linkPoints = new int[4];

	private Image boxImage;
	private Image hLineImage;
	private Image vLineImage;
	private Image cornerImage;
	private Image cornerImageAlt;
	private Image tileSheet;
	/**
	 * Slots are filled and set to null by the step loaders as screens change. Each paint method
	 * expects its slots to be loaded before it runs.
	 */
	private Image[] uiImages = new Image[62];
	private Image[] calligraphyImages = new Image[24];
	private Image[] eliminateImages = new Image[5];
	private boolean tutorialShown = true;
	/**
	 * Nine 9 × 9 px pieces cut from uiImages[14] in a 3 × 3 grid, stored row by row: 0–2 top, 3–5
	 * middle, 6–8 bottom. paintHintFrame builds a box from them.
	 */
	private Image[] cellImages = new Image[9];
	private int CELL_SIZE = 9;
	private boolean tutorialDone;
	Random random = new Random();
	Image rotatedBoard;
	/**
	 * Frame counter that this class only reads, for blinking and for alternating frames.
	 */
	public int tick = 0;
	private boolean uiReady;
	/**
	 * Sizes used by the screen transitions: one entry per grid row for types 1, 2, 5 and 6, the
	 * sweep angles of the eight wedges for type 3, and bar lengths for type 4.
	 */
	int[] effectValues;

	/**
	 * Highest row index that types 2 and 5 currently change, so that rows join the animation one
	 * per frame.
	 */
	int effectStep;
	int effectType = 0;
	public boolean effectRunning;
	private boolean started;
	private Image loadingImage;
	private int savedTick;
	private int frameCount;
	/**
	 * Must be set to 0 before the first call to loadCommonImages, because the method does not
	 * reset it when it finishes.
	 */
	byte commonLoadStep = 0;
	/**
	 * Shake offset of the selected tile, 0–5 px, advanced by one each time the tile is drawn.
	 */
	public int animFrame = 0;
	/**
	 * Pixels per frame that paintBoard moves a tile vertically. Horizontal moves use moveSpeed / 4
	 * * 3, so 45 gives 33 and 15 gives 9.
	 */
	int moveSpeed = 50;
	/**
	 * Current drawn pixel position {x, y} of each cell. paintBoard eases it toward the cell's
	 * target position.
	 */
	public int[][][] cellPos = new int[BOARD_ROWS][BOARD_COLS][2];

	/**
	 * Frame 0–4 of the removal burst. paintEliminateEffect advances it once per call.
	 */
	private byte effectFrame = 0;
	public boolean effectActive;
	/**
	 * Set when the removed pair shared a column, or a row for alignedRow below. The collapse
	 * methods then make a second shifting pass.
	 */
	private boolean alignedCol;
	private boolean alignedRow;

	/**
	 * Pause-menu items, numbered as subMenuIndex values.
	 */
	private final int MENU_PLAY = 0;
	private final int MENU_HELP = 1;
	private final int MENU_STAGE_SELECT = 2;
	private final int MENU_EXIT = 3;
	/**
	 * Main-menu item 0–4, or the level row 0–3 on the stage select. subMenuIndex is the pause
	 * item, or the stage column 0–5 on the stage select.
	 */
	public byte menuIndex;
	public byte subMenuIndex;
	/**
	 * subScreen to open after a covering transition ends, or after releaseStageImages finishes. A
	 * value of -1 means the main menu.
	 */
	byte returnScreen;
	/**
	 * Horizontal offsets of the five main-menu bars while they slide in; 0 means a bar is in
	 * place.
	 */
	int[] menuOffsets = new int[5];
	/**
	 * Current tutorial page, 0–2. While helpAdvance is true, the next fire press turns the page
	 * instead of acting on the board.
	 */
	private byte helpIndex = 0;
	public boolean helpAdvance;
	private String[] helpTexts = {
			"将2个图案相同的方块用连线连接起来，连接线不多于3根直线，连接后图标消除。在左方游戏时间走完前消除所有图标游戏胜利。",
			"在右上方连击条时间走完之前再次消除记为连击，连击数越高得分越高。",
			"找不到相同的图标时可按*键，使用放大镜功能，系统将帮助你找到一对可消除的图标。游戏出现死局时可按#键，使用重排功能，系统将打乱从排当前图标。按0键可增加游戏时间。" };
	/**
	 * Tutorial text box that paintHelpDialog draws into an off-screen image.
	 */
	private ScrollText helpBox = new ScrollText(
			helpTexts[helpIndex], 140, 76, 18, 1,
			FontSet.smallFont);
	String instructionsText = " 游戏操作:\n方向键或2,4,6,8键控制方向\n5键确定\n左软件菜单\n右软件返回\n 游戏规则:\n将2个图案相同的方块用连线连接起来，连接线不多于3根直线，连线中间不能有图标\n 游戏道具：\n  查找功能,系统帮助找到一对可消除图标,快捷键＊\n 重排功能，系统将打乱从排当前图标,对应快捷键#。\n  增加游戏时间，对应快捷键0。";
	/**
	 * Scrolling rules text for the help screen; activateMenuItem restarts its scrolling before the
	 * screen opens.
	 */
	public ScrollText rulesBox = new ScrollText(
			instructionsText, 120, 110,
			17, 1, FontSet.smallFont);

	int bonusCount = 0;
	/**
	 * Kept within 0–2 by moveMenuUp and moveMenuDown.
	 */
	int cursorBlink;
	/**
	 * Start time of the four-step intro animation run by updateFaceAnim.
	 */
	double animStartTime;
	/**
	 * Picks calligraphyImages[19 + faceIndex] for the intro; faceX is that image's current x
	 * position.
	 */
	byte faceIndex;
	/**
	 * True from startNewGame until updateFaceAnim has shown all four intro images.
	 */
	public boolean transitioning = false;
	int faceX;
	/**
	 * Growth step 0–2 of the box drawn by paintHintFrame. The code that opens a notice resets it
	 * to 0.
	 */
	int gridRadius = 0;
	/**
	 * A notice box is up on the stage select. Arrow keys are ignored, and fire or back closes the
	 * notice.
	 */
	boolean inputBlocked;
	/**
	 * Shared by loadStageImages and releaseStageImages, and shown as progress by paintLoadingBar.
	 * Each loader resets it to 0 when it finishes.
	 */
	byte loadStageStep;
	/**
	 * Cells of the pair most recently found by hasAvailableMatch. paintBoard blinks them while
	 * hintActive is set.
	 */
	int hintRow1;
	int hintCol1;
	int hintRow2;
	int hintCol2;
	/**
	 * Set when a removal burst ends and cleared at the next pair check.
	 */
	boolean justMatched;
	ScrollText aboutBox = new ScrollText(
			"示例游戏公司\n明日在线 今日再现\n北京客服：010-55501234\nsupport@vendor.example\n版本号:1.0.0",
			128, 100, 22, 1, FontSet.smallFont);

	Image endingImage;

	/**
	 * Set by the first fire press on the pause menu's exit item; the next fire press leaves for
	 * the main menu.
	 */
	public boolean exitRequested;

	public boolean webRequested;

	private int slideMax = 240;

	private int slideMid = 125;

	private int slideOffset = -16;

	private final byte MODE_A = 1;

	private final byte MODE_B = 2;

	private byte animState = MODE_B;

	/**
	 * Stage 1 level 1 starts unlocked, so it stays playable when no saved record loads.
	 * effectValues gets 16 entries, one per transition grid row.
	 */
	public LinkGame() {
		unlocked[0][0] = true;
		effectValues = new int[16];
		effectStep = 0;
	}

	/**
	 * Saved progress is loaded before any screen reads unlocked. Control then passes to subScreen 9.
	 */
	public void loadInitialImages() {
		loadRecords();
		uiImages[4] = GraphicsUtil.loadImage("/UI/4.png");
		uiImages[5] = GraphicsUtil.loadImage("/UI/5.png");
		loadingImage = GraphicsUtil.loadImage("/UI/loading2.png");
		uiImages[15] = GraphicsUtil.loadImage("/UI/15.png");
		GameCanvas.subScreen = 9;
	}

	/**
	 * Frees the image that, in this class, only paintPressAnyKey draws.
	 */
	public void releaseBackgroundImage() {
		uiImages[4] = null;
	}

	/**
	 * Loads menu assets one step per call. Setting subScreen to 8 keeps it called on later frames, so
	 * decoding is spread over frames. After step 7 the counter is reset and the main menu opens
	 * (subScreen -1).
	 */
	public void loadStageImages() {
		switch (loadStageStep) {
		case 0:
			uiImages[1] = GraphicsUtil.loadImage("/UI/1.png");
			loadStageStep++;
			break;
		case 1:
			loadStageStep++;
			break;

		case 2:
			uiImages[10] = GraphicsUtil.loadImage("/UI/10.png");
			uiImages[11] = GraphicsUtil.loadImage("/UI/11.png");
			uiImages[12] = GraphicsUtil.loadImage("/UI/12.png");
			uiImages[13] = GraphicsUtil.loadImage("/UI/13.png");
			loadStageStep++;
			break;
		case 3:
			uiImages[14] = GraphicsUtil.loadImage("/UI/14.png");
			uiImages[15] = GraphicsUtil.loadImage("/UI/15.png");
			uiImages[16] = GraphicsUtil.loadImage("/UI/16.png");

			// Even-numbered bars start 128 px to the right and odd-numbered bars five bar widths
			// to the left. paintMainMenu slides all of them to 0.
			for (int idx = 0; idx < menuOffsets.length; idx++)
				if (idx % 2 == 0)
					menuOffsets[idx] = 128;
				else
					menuOffsets[idx] = -(uiImages[10].getWidth() * 5);
			loadStageStep++;
			break;
		case 4:
			for (int idx = 0; idx < calligraphyImages.length; idx++)
				calligraphyImages[idx] = GraphicsUtil
						.loadImage("/Calligraphy/" + (idx + 1) + ".png");
			loadStageStep++;
			break;
		case 5:

			uiImages[31] = GraphicsUtil.loadImage("/UI/31.png");
			// Cuts uiImages[14] into the nine 9 px box pieces: x = CELL_SIZE × column, y =
			// CELL_SIZE × row of the 3 × 3 grid.
			cellImages[0] = Image.createImage(uiImages[14], 0, 0, CELL_SIZE,
					CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[1] = Image.createImage(uiImages[14], CELL_SIZE, 0,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[2] = Image.createImage(uiImages[14], CELL_SIZE * 2, 0,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[3] = Image.createImage(uiImages[14], 0, CELL_SIZE,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[4] = Image.createImage(uiImages[14], CELL_SIZE,
					CELL_SIZE, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[5] = Image.createImage(uiImages[14], CELL_SIZE * 2,
					CELL_SIZE, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[6] = Image.createImage(uiImages[14], 0, CELL_SIZE * 2,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[7] = Image.createImage(uiImages[14], CELL_SIZE,
					CELL_SIZE * 2, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[8] = Image.createImage(uiImages[14], CELL_SIZE * 2,
					CELL_SIZE * 2, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			// A failed rotation is swallowed, so the field keeps its previous value and loading
			// goes on.
			try {
				rotatedBoard = Image.createImage(uiImages[1], 0, 0,
						uiImages[1].getWidth(), uiImages[1].getHeight(),
						Sprite.TRANS_ROT270);
			} catch (Exception e) {
			}
			loadStageStep++;
			break;
		case 6:
			loadStageStep++;
			break;
		case 7:
			uiImages[50] = GraphicsUtil.loadImage("/UI/50.png");
			uiImages[51] = GraphicsUtil.loadImage("/UI/51.png");
			uiImages[52] = GraphicsUtil.loadImage("/UI/52.png");
			loadStageStep++;
			break;
		// Every step above ends by setting subScreen 8, which keeps this method running on the
		// next frames. Only this branch moves on to the menu.
		default:
			loadStageStep = 0;
			GameCanvas.subScreen = -1;
			return;
		}
		GameCanvas.subScreen = 8;
	}

	/**
	 * Loads in-game assets and drops menu ones, one step per call while subScreen is 12. After
	 * step 9 it starts a new game and switches to screen 0.
	 */
	public void loadCommonImages() {
		switch (commonLoadStep) {
		case 0:
			// Steps 0–2 load the board art: the cursor box, the path pieces, the tile sheet and
			// the five burst frames.
			boxImage = GraphicsUtil.loadImage("/SelectOkBox/0.png");
			hLineImage = GraphicsUtil.loadImage("/Connection/0.png");
			vLineImage = GraphicsUtil.loadImage("/Connection/1.png");
			cornerImage = GraphicsUtil.loadImage("/Connection/2.png");
			cornerImageAlt = GraphicsUtil.loadImage("/Connection/3.png");
			commonLoadStep++;
			break;
		case 1:
			tileSheet = GraphicsUtil.loadImage("/AnimalIcons/0.png");
			commonLoadStep++;
			break;
		case 2:
			for (int idx = 0; idx < 5; idx++)
				eliminateImages[idx] = GraphicsUtil
						.loadImage("/EliminateEffects/a_0" + (idx + 1) + ".png");
			commonLoadStep++;
			break;
		case 3:
			// The lock images are only drawn by the stage select, so they are freed before play
			// starts.
			uiImages[50] = null;
			uiImages[51] = null;
			uiImages[52] = null;
			commonLoadStep++;
			break;
		case 4:
			uiImages[5] = null;
			uiImages[14] = null;
			uiImages[16] = null;
			uiImages[18] = GraphicsUtil.loadImage("/UI/18.png");
			uiImages[19] = GraphicsUtil.loadImage("/UI/19.png");
			commonLoadStep++;
			break;
		case 5:
			uiImages[0] = GraphicsUtil.loadImage("/UI/0.png");
			uiImages[2] = GraphicsUtil.loadImage("/UI/2.png");
			uiImages[3] = GraphicsUtil.loadImage("/UI/3.png");
			// Set once the slots that paintScorePanel and paintToolPanel read from uiImages[0],
			// [2] and [3] are loaded.
			uiReady = true;
			commonLoadStep++;
			break;
		case 6:
			uiImages[25] = GraphicsUtil.loadImage("/UI/25.png");
			uiImages[26] = GraphicsUtil.loadImage("/UI/26.png");
			uiImages[27] = GraphicsUtil.loadImage("/UI/27.png");
			uiImages[28] = GraphicsUtil.loadImage("/UI/28.png");
			commonLoadStep++;
			break;
		case 7:
			uiImages[32] = GraphicsUtil.loadImage("/UI/32.png");
			uiImages[33] = GraphicsUtil.loadImage("/UI/33.png");
			uiImages[34] = GraphicsUtil.loadImage("/UI/34.png");
			uiImages[35] = GraphicsUtil.loadImage("/UI/35.png");
			commonLoadStep++;
			break;
		case 8:
			uiImages[36] = GraphicsUtil.loadImage("/UI/36.png");

			uiImages[59] = GraphicsUtil.loadImage("/UI/59.png");
			uiImages[61] = GraphicsUtil.loadImage("/UI/61.png");
			commonLoadStep++;
			break;
		case 9:
			uiImages[57] = GraphicsUtil.loadImage("/UI/57.png");
			uiImages[24] = GraphicsUtil.loadImage("/UI/24.png");
			commonLoadStep++;
			break;
		// The new round starts only after all images are loaded. Its layout is dealt and then
		// shuffled, and screen 0 hands control to play.
		default:
			startNewGame();
			shuffleBoard();
			GameCanvas.screen = 0;
			return;
		}
		GameCanvas.subScreen = 12;
	}

	/**
	 * Reverse of loadCommonImages: frees in-game images and reloads the menu set, one step per
	 * call, reusing loadStageStep, which must start at 0. Callers set subScreen to 13 first. At the
	 * end it leaves for subScreen -1 after a finished stage, otherwise for returnScreen.
	 */
	public void releaseStageImages() {
		switch (loadStageStep) {
		case 0:
			boxImage = null;
			tileSheet = null;
			for (int idx = 0; idx < 5; idx++)
				eliminateImages[idx] = null;

			loadStageStep++;
			break;
		case 1:
			hLineImage = null;
			vLineImage = null;
			cornerImage = null;
			cornerImageAlt = null;
			uiImages[0] = null;
			uiImages[2] = null;
			uiImages[3] = null;
			uiImages[25] = null;
			uiImages[26] = null;
			uiImages[27] = null;
			uiImages[28] = null;
			uiImages[32] = null;
			uiImages[33] = null;
			uiImages[34] = null;
			// Cleared once the in-game images are gone. handleFireKey also clears it before
			// calling this method.
			uiReady = false;
			loadStageStep++;
			break;
		case 2:
			uiImages[24] = null;
			uiImages[35] = null;
			uiImages[36] = null;
			uiImages[59] = null;
			uiImages[57] = null;
			uiImages[61] = null;
			loadStageStep++;
			break;
		case 3:
			uiImages[19] = null;
			uiImages[18] = null;
			uiImages[1] = GraphicsUtil.loadImage("/UI/1.png");
			loadStageStep++;
			break;
		case 4:
			uiImages[5] = GraphicsUtil.loadImage("/UI/5.png");

			loadStageStep++;
			break;
		case 5:
			uiImages[10] = GraphicsUtil.loadImage("/UI/10.png");
			uiImages[11] = GraphicsUtil.loadImage("/UI/11.png");
			uiImages[12] = GraphicsUtil.loadImage("/UI/12.png");
			uiImages[13] = GraphicsUtil.loadImage("/UI/13.png");

			// The offsets are reset here as well, so the main menu slides in again after a round.
			for (int idx = 0; idx < menuOffsets.length; idx++)
				if (idx % 2 == 0)
					menuOffsets[idx] = 128;
				else
					menuOffsets[idx] = -(uiImages[10].getWidth() * 5);
			loadStageStep++;
			break;
		case 6:
			uiImages[14] = GraphicsUtil.loadImage("/UI/14.png");
			uiImages[15] = GraphicsUtil.loadImage("/UI/15.png");
			uiImages[16] = GraphicsUtil.loadImage("/UI/16.png");
			loadStageStep++;
			break;
		case 7:
			loadStageStep++;
			break;

		case 8:
			uiImages[31] = GraphicsUtil.loadImage("/UI/31.png");
			loadStageStep++;
			break;
		case 9:
			cellImages[0] = Image.createImage(uiImages[14], 0, 0, CELL_SIZE,
					CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[1] = Image.createImage(uiImages[14], CELL_SIZE, 0,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[2] = Image.createImage(uiImages[14], CELL_SIZE * 2, 0,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[3] = Image.createImage(uiImages[14], 0, CELL_SIZE,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[4] = Image.createImage(uiImages[14], CELL_SIZE,
					CELL_SIZE, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[5] = Image.createImage(uiImages[14], CELL_SIZE * 2,
					CELL_SIZE, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[6] = Image.createImage(uiImages[14], 0, CELL_SIZE * 2,
					CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[7] = Image.createImage(uiImages[14], CELL_SIZE,
					CELL_SIZE * 2, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			cellImages[8] = Image.createImage(uiImages[14], CELL_SIZE * 2,
					CELL_SIZE * 2, CELL_SIZE, CELL_SIZE, Sprite.TRANS_NONE);
			try {
				rotatedBoard = Image.createImage(uiImages[1], 0, 0,
						uiImages[1].getWidth(), uiImages[1].getHeight(),
						Sprite.TRANS_ROT270);
			} catch (Exception e) {
			}
			loadStageStep++;
			break;
		case 10:
			loadStageStep++;
			break;
		case 11:
			uiImages[50] = GraphicsUtil.loadImage("/UI/50.png");
			uiImages[51] = GraphicsUtil.loadImage("/UI/51.png");
			uiImages[52] = GraphicsUtil.loadImage("/UI/52.png");
			loadStageStep++;
			break;
		// After a completed level the stage select was already set up by handleFireKey, so control
		// goes to the main menu screen; otherwise it goes to the screen the caller chose.
		default:
			if (stageFinished) {
				GameCanvas.screen = 0;
				GameCanvas.subScreen = -1;
			} else
				GameCanvas.subScreen = returnScreen;
			loadStageStep = 0;
			return;
		}
	}

	/**
	 * Alternates every 6 ticks between two regions of loadingImage: the 43 × 21 region at its top,
	 * and a 21 × 43 region just below it, drawn 22 px higher. A text prompt is drawn underneath.
	 */
	public void paintLoadingScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		final int FRAME_W = 43;
		final int FRAME_H = 21;

		int frameX = (128 - FRAME_W) / 2;
		int frameY = 60;

		if ((tick % 12) < 6) {

			g.setClip(frameX, frameY, FRAME_W, FRAME_H);
			g.drawImage(loadingImage, frameX, frameY,
					Graphics.TOP | Graphics.LEFT);
		} else {

			g.setClip(frameX, frameY - FRAME_W + FRAME_H, FRAME_H,
					FRAME_W);
			g.drawImage(loadingImage, frameX, frameY - FRAME_W,
					Graphics.TOP | Graphics.LEFT);
		}
		GraphicsUtil.resetClip(g);
		GraphicsUtil.drawWrappedText(g, "请翻转手机", 10, frameY + 40,
				16777215, FontSet.smallFont, 128, 160);
	}

	/**
	 * Draws the same frames and text as paintLoadingScreen.
	 */
	public void paintLoadingScreenAlt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		final int FRAME_W = 43;
		final int FRAME_H = 21;

		int frameX = (128 - FRAME_W) / 2;
		int frameY = 60;

		if ((tick % 12) < 6) {

			g.setClip(frameX, frameY, FRAME_W, FRAME_H);
			g.drawImage(loadingImage, frameX, frameY,
					Graphics.TOP | Graphics.LEFT);
		} else {

			g.setClip(frameX, frameY - FRAME_W + FRAME_H, FRAME_H,
					FRAME_W);
			g.drawImage(loadingImage, frameX, frameY - FRAME_W,
					Graphics.TOP | Graphics.LEFT);
		}
		GraphicsUtil.resetClip(g);
		GraphicsUtil.drawWrappedText(g, "请翻转手机", 10, frameY + 40,
				16777215, FontSet.smallFont, 128, 160);
	}

	public void paintPressAnyKey(Graphics g) {
		g.setColor(0);

		g.drawImage(uiImages[5], 0, 0, 0);

		g.drawImage(uiImages[4], 0, 0, 0);
		// tick / 2 % 2 keeps the prompt visible for 2 ticks and hidden for the next 2.
		if (tick / 2 % 2 == 0) {
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawWrappedText(g, "按任意键继续", 6, 107, 16777215,
					g.getFont(), 128, 128);
		}
	}

	/**
	 * Resets the score, tools and timers, deals a fresh board and chooses one of six fly-in
	 * layouts. updateFaceAnim later starts the round clock once the intro ends.
	 */
	public void startNewGame() {
		transitioning = true;
		frameCount = 0;
		lastLinkTime = 0;
		// Number of tile kinds: stage 1 gives 4 and stage 6 gives 14, which matches the 14 frames
		// of tileSheet.
		byte maxTile = (byte) (stage * 2 + 2);
		for (int idx = 0; idx < toolCounts.length; idx++)
			toolCounts[idx] = 3;
		score = 0;

		byte tileId = 1;

		startTime = System.currentTimeMillis();
		for (int idx = 0; idx < toolCounts.length; idx++)
			toolCounts[idx] = 3;
		hintActive = false;
		animStartTime = System.currentTimeMillis();
		faceX = 128;
		clearLeftHalf();

		// Column c and column c + 2 of each row get the same id, so every id is laid down in
		// pairs. With maxTile 4, row 0 holds 1 2 1 2, row 1 holds 3 4 3 4, and row 2 wraps back to
		// 1 2 1 2.
		for (int row = 0; row < BOARD_ROWS; row++)
			for (int col = 0; col < BOARD_COLS / 2; col++) {
				board[row][col] = tileId;
				board[row][col + 2] = tileId;
				tileId++;
				if (tileId > maxTile)
					tileId = 1;
			}
		// random fly-in layout for the tiles
		switch (Math.abs(random.nextInt() % 6)) {
		// Start points for the fly-in: rows 0–2 begin left of their cells and rows 3–6 begin right
		// of them, each row 20 px further out than the one before.
		case 0:
			for (int row = 0; row < BOARD_ROWS; row++)
				for (int col = 0; col < BOARD_COLS; col++) {
					cellPos[row][col][1] = BOARD_X + row * ROW_STEP + 4;
					if (row < 3)
						cellPos[row][col][0] = BOARD_X + col * CELL_W - 64
								- row * 20;
					else
						cellPos[row][col][0] = BOARD_X + col * CELL_W + 64
								+ row * 20;
				}
			break;

		// Each row starts to the right with its own random extra offset of 0–40 px, and columns
		// are spread 45 px apart.
		case 1:
			for (int row = 0; row < BOARD_ROWS; row++) {
				int offset = Math.abs(random.nextInt() % 5) * 10;
				for (int col = 0; col < BOARD_COLS; col++) {
					cellPos[row][col][0] = BOARD_X + col * 45 + 64
							+ offset;
					cellPos[row][col][1] = BOARD_X + row * ROW_STEP + 4;
				}
			}
			break;

		// Rows 0–2 drop in from 80 px above and rows 3–6 rise from 97 px below.
		case 2:

			for (int row = 0; row < BOARD_ROWS; row++)
				for (int col = 0; col < BOARD_COLS; col++) {
					cellPos[row][col][0] = BOARD_X + col * CELL_W + 1;
					if (row < 3)
						cellPos[row][col][1] = BOARD_X + ROW_STEP * row - 80;
					else
						cellPos[row][col][1] = BOARD_X + ROW_STEP * row + 80
								+ 17;
				}
			break;
		// Odd columns come from above and even columns from below, with rows spaced 30 px instead
		// of 17 px so they arrive at different times.
		case 3:

			for (int col = 0; col < BOARD_COLS; col++)
				for (int row = 0; row < BOARD_ROWS; row++) {
					cellPos[row][col][0] = BOARD_X + col * CELL_W + 1;
					if (col % 2 == 1)
						cellPos[row][col][1] = BOARD_X + (ROW_STEP + 13) * row
								- 80;
					else
						cellPos[row][col][1] = BOARD_X + (ROW_STEP + 13) * row
								+ 80 + 17;
				}
			break;

		// Every tile in a column starts at the same height. The columns start at y −55, 75, 205
		// and 335.
		case 4:

			for (int col = 0; col < BOARD_COLS; col++)
				for (int row = 0; row < BOARD_ROWS; row++) {
					cellPos[row][col][0] = BOARD_X + col * CELL_W + 1;
					cellPos[row][col][1] = BOARD_X + 130 * col - 80;
				}
			break;
		// Scatter: each tile starts at a random point in a 240 × 320 area.
		case 5:

			for (int col = 0; col < BOARD_COLS; col++)
				for (int row = 0; row < BOARD_ROWS; row++) {
					cellPos[row][col][0] = Math.abs(random.nextInt() % 240);
					cellPos[row][col][1] = Math.abs(random.nextInt() % 320);
				}
			break;
		}
		// Fly-in speed. It stays at 45 until a tile is first selected, when paintBoard lowers it
		// to 15 for all later moves.
		moveSpeed = 45;
	}

	private void clearLeftHalf() {
		for (int row = 0; row < BOARD_ROWS; row++) {
			for (int col = 0; col < BOARD_COLS / 2; col++) {
				board[row][col] = 0;
			}
		}
	}

	/**
	 * Swaps each cell with a random cell, itself excluded. The values are only permuted, so every
	 * id keeps its count and empty cells stay empty in number; whether a match exists afterwards
	 * is not checked.
	 */
	public void shuffleBoard() {
		for (int row = 0; row < board.length; row++) {

			for (int col = 0; col < board[row].length; col++) {
				int randRow = Math.abs(random.nextInt() % BOARD_ROWS);
				int randCol = Math.abs(random.nextInt() % BOARD_COLS);
				if (randRow != row || randCol != col) {

					int temp = board[row][col];
					board[row][col] = board[randRow][randCol];
					board[randRow][randCol] = temp;
				}
			}
		}
	}

	/**
	 * Record 1 layout, shared with saveRecords: 30 booleans for unlocked (6 × 5, row by row), then
	 * tutorialDone, then tutorialShown, 32 bytes in all. The store is opened without create, so a
	 * missing store throws and the defaults stay, with only unlocked[0][0] set.
	 */
	public void loadRecords() {
		try {
			recordStore = RecordStore.openRecordStore("lianliank", false);

			ByteArrayInputStream stream = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream dataIn = new DataInputStream(stream);
			for (int row = 0; row < unlocked.length; row++)
				for (int col = 0; col < unlocked[row].length; col++) {
					unlocked[row][col] = dataIn.readBoolean();
				}
			tutorialDone = dataIn.readBoolean();
			tutorialShown = dataIn.readBoolean();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("数据读取失败");
		}
	}

	/**
	 * Writes the same 32-byte layout that loadRecords reads. The first save adds the record, and
	 * RecordStore gives the first record id 1; later saves overwrite record 1.
	 */
	public void saveRecords() {
		try {
			recordStore = RecordStore.openRecordStore("lianliank", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(stream);
			for (int row = 0; row < unlocked.length; row++)
				for (int col = 0; col < unlocked[row].length; col++) {
					dataOut.writeBoolean(unlocked[row][col]);
				}
			dataOut.writeBoolean(tutorialDone);
			dataOut.writeBoolean(tutorialShown);
			byte[] data = stream.toByteArray();
			if (recordStore.getNumRecords() == 0)

				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("数据写入失败");
		}
	}

	/**
	 * Moves every non-empty tile one step toward its cell and draws it. Rows and columns are drawn
	 * from the highest index down, so row 0 is drawn last and lands on top where the shaking tile
	 * overlaps a neighbour.
	 */
	public void paintBoard(Graphics g) {
		int offsetX = 1;
		int offsetY = 4;

		int halfW = tileSheet.getWidth() / 2;
		int frameH = tileSheet.getHeight() / 7;

		TextUtil.drawRegionWithTransform(g, uiImages[57], 0, 0, uiImages[57]
				.getWidth(), uiImages[57].getHeight(), Sprite.TRANS_ROT90, 0,
				0);
		for (int row = board.length - 1; row >= 0; row--) {
			for (int col = board[row].length - 1; col >= 0; col--) {
				if (board[row][col] != 0) {

					int targetX = BOARD_X + col * CELL_W + offsetX;
					int targetY = 20 + row * ROW_STEP + offsetY;
					// Each axis moves by at most one step per frame and is clamped to the target,
					// so it never overshoots. Example: y 32 with target 75 and speed 15 goes to
					// 47, 62, then 75.
					if (cellPos[row][col][1] < targetY) {
						cellPos[row][col][1] += moveSpeed;
						if (cellPos[row][col][1] > targetY)
							cellPos[row][col][1] = targetY;
					} else if (cellPos[row][col][1] > targetY) {
						cellPos[row][col][1] -= moveSpeed;
						if (cellPos[row][col][1] < targetY)
							cellPos[row][col][1] = targetY;
					}
					if (cellPos[row][col][0] < targetX) {
						cellPos[row][col][0] += moveSpeed / 4 * 3;
						if (cellPos[row][col][0] > targetX)
							cellPos[row][col][0] = targetX;
					} else if (cellPos[row][col][0] > targetX) {
						cellPos[row][col][0] -= moveSpeed / 4 * 3;
						if (cellPos[row][col][0] < targetX)
							cellPos[row][col][0] = targetX;
					}

					// Selecting a tile also lowers moveSpeed to 15, so tiles moved by collapses
					// slide slower than the fly-in.
					if (firstRow == row && firstCol == col
							&& selectStep != STATE_NONE) {

						animFrame++;
						moveSpeed = 15;
						if (animFrame > 5)
							animFrame = 0;

						// The clip shows one 20 × 17 window. The sheet is shifted so that tile v
						// shows frame column (v − 1) % 2 and frame row (v − 1) / 2; v = 5 shows
						// column 0, row 2.
						g.setClip(animFrame + cellPos[row][col][0],
								cellPos[row][col][1], CELL_W, ROW_STEP);

						g.drawImage(tileSheet, animFrame
								+ cellPos[row][col][0]
								- halfW * ((board[row][col] - 1) % 2),
								cellPos[row][col][1] - frameH
										* ((board[row][col] - 1) / 2),
								Graphics.TOP | Graphics.LEFT);
					} else if (hintActive
							&& tick % 5 == 0
							&& ((row == hintRow1 && col == hintCol1) || (row == hintRow2 && col == hintCol2)))

						GraphicsUtil.resetClip(g);
					else {

						g.setClip(cellPos[row][col][0], cellPos[row][col][1],
								CELL_W, ROW_STEP);

						g.drawImage(tileSheet, cellPos[row][col][0]
								- halfW * ((board[row][col] - 1) % 2),
								cellPos[row][col][1] - frameH
										* ((board[row][col] - 1) / 2),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			GraphicsUtil.resetClip(g);
		}
	}

	/**
	 * Draws the three tool icons stacked upward from y 133, each with a 7 px glyph and its charge
	 * count. toolCounts[2] is at the bottom, [1] in the middle and [0] at the top.
	 */
	public void paintToolPanel(Graphics g) {
		int rowGap = uiImages[34].getWidth() + 10;
		int panelX = 5;
		int panelY = 133;
		TextUtil.drawRegionWithTransform(g, uiImages[34], 0, 0, uiImages[34]
				.getWidth(), uiImages[34].getHeight(), Sprite.TRANS_ROT90,
				panelX, panelY);
		TextUtil.drawRegionWithTransform(g, uiImages[35], 0, 0,
				uiImages[35].getWidth(), uiImages[35].getHeight(),
				Sprite.TRANS_ROT90, panelX, panelY - rowGap);
		TextUtil.drawRegionWithTransform(g, uiImages[36], 0, 0,
				uiImages[36].getWidth(), uiImages[36].getHeight(),
				Sprite.TRANS_ROT90, panelX, panelY - rowGap * 2);
		TextUtil.drawRegionWithTransform(g, uiImages[61], 0, 0, 7, 7,
				Sprite.TRANS_ROT90, panelX + 2, panelY - rowGap * 2);
		TextUtil.drawRegionWithTransform(g, uiImages[61], 7, 0, 7, 7,
				Sprite.TRANS_ROT90, panelX + 2, panelY);
		TextUtil.drawRegionWithTransform(g, uiImages[61], 14, 0, 7, 7,
				Sprite.TRANS_ROT90, panelX + 2, panelY - rowGap);
		GraphicsUtil.drawNumber(g, uiImages[3], 10, toolCounts[2], panelX + 2,
				panelY + 20, 0);
		GraphicsUtil.drawNumber(g, uiImages[3], 10, toolCounts[1], panelX + 2,
				panelY - rowGap + 20, 0);
		GraphicsUtil.drawNumber(g, uiImages[3], 10, toolCounts[0], panelX + 2,
				panelY - rowGap * 2 + 20, 0);
		GraphicsUtil.resetClip(g);
	}

	/**
	 * Plays the five-frame burst over both removed cells, one frame per call. On the last frame it
	 * refills the board if no pair can link, and ends the round when the board is empty.
	 */
	public void paintEliminateEffect(Graphics g) {

		if (effectActive) {
			int width = eliminateImages[effectFrame].getWidth();
			int height = eliminateImages[effectFrame].getHeight();
			g.drawImage(eliminateImages[effectFrame], BOARD_X + firstCol
					* CELL_W + 10 - width / 2,
					20 + firstRow * ROW_STEP + 8 - height / 2,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(eliminateImages[effectFrame], BOARD_X + secondCol
					* CELL_W + 10 - width / 2,
					20 + secondRow * ROW_STEP + 8 - height / 2,
					Graphics.TOP | Graphics.LEFT);
			effectFrame++;
			if (effectFrame == 5) {
				effectFrame = 0;
				effectActive = false;
				justMatched = true;

				// hasAvailableMatch also records the hint pair. A shuffle runs only when no pair
				// can be linked.
				if (!hasAvailableMatch()) {
					shuffleBoard();
				}
				if (!tutorialDone && helpIndex < 3)
					helpAdvance = true;
				// Any remaining tile returns here, so only an empty board reaches the lines that
				// end the round.
				for (int row = 0; row < BOARD_ROWS; row++)
					for (int col = 0; col < BOARD_COLS; col++)
						if (board[row][col] != 0)
							return;
				// Seconds left, worked from the clock: with timeLimit 200 and 150 s elapsed this
				// gives 50, which paintResultScreen adds to the total.
				remainingTime = (int) (timeLimit - (System
						.currentTimeMillis() - startTime) / 1000);
				gameOver = true;
				inMenu = false;
			}
		}
	}

	/**
	 * Draws the cursor box at the cursor cell, 1 px below the top of the row.
	 */
	public void paintCursor(Graphics g) {

		g.drawImage(boxImage, BOARD_X + cursorCol * CELL_W, 20
				+ cursorRow * ROW_STEP + 1, Graphics.TOP | Graphics.LEFT);
		GraphicsUtil.resetClip(g);
	}

	/**
	 * Draws the path of the last link from the selection fields and linkPoints, each straight part
	 * with drawLinkSegment and each turn with drawLinkCorner.
	 */
	public void paintLinkLines(Graphics g) {
		if (linkType == STATE_NONE)
			return;
		switch (linkType) {
		case STATE_FIRST:
		case STATE_SECOND:
			drawLinkSegment(g, firstRow, firstCol, secondRow, secondCol);
			break;
		case STATE_THIRD:
			drawLinkSegment(g, firstRow, firstCol, firstRow, secondCol);
			drawLinkSegment(g, firstRow, secondCol, secondRow, secondCol);
			drawLinkCorner(g, firstCol, firstRow, secondCol, firstRow,
					secondCol, secondRow);
			break;
		case STATE_FOURTH:
			drawLinkSegment(g, firstRow, firstCol, secondRow, firstCol);
			drawLinkSegment(g, secondRow, firstCol, secondRow, secondCol);
			drawLinkCorner(g, firstCol, firstRow, firstCol, secondRow,
					secondCol, secondRow);
			break;
		case STATE_FIFTH:
			drawLinkSegment(g, firstRow, firstCol, linkPoints[0],
					linkPoints[1]);
			drawLinkCorner(g, firstCol, firstRow, linkPoints[1], linkPoints[0],
					linkPoints[3], linkPoints[2]);
			drawLinkSegment(g, linkPoints[0], linkPoints[1], linkPoints[2],
					linkPoints[3]);
			drawLinkSegment(g, linkPoints[2], linkPoints[3], secondRow,
					secondCol);
			drawLinkCorner(g, linkPoints[1], linkPoints[0], linkPoints[3],
					linkPoints[2], secondCol, secondRow);
		}
		// Cleared after one draw, so each path appears for a single frame.
		linkType = STATE_NONE;
		GraphicsUtil.resetClip(g);
	}

	/**
	 * Draws one straight part of a path from repeated line images placed one cell pitch apart,
	 * starting beside the first cell. Parts that are neither horizontal nor vertical draw nothing.
	 */
	private void drawLinkSegment(Graphics g, int fromRow, int fromCol,
			int toRow, int toCol) {
		final int width = hLineImage.getWidth();
		final int height = vLineImage.getHeight();

		if (fromRow == toRow) {

			// Piece count: the gap in columns times 20 px, divided by the image width. A 2-column
			// gap with a 20 px image gives 2 pieces.
			int count = (Math.abs(fromCol - toCol) * CELL_W) / width;
			if (fromCol < toCol)
				for (int k = 0; k < count; k++) {
					g.drawImage(hLineImage, BOARD_X + fromCol * CELL_W + 18
							+ 1 + k * CELL_W, 20 + fromRow
							* ROW_STEP + 1, Graphics.TOP
							| Graphics.LEFT);
				}
			else
				for (int k = 0; k < count; k++) {
					g.drawImage(hLineImage, BOARD_X + fromCol * CELL_W - 12
							+ 1 - k * CELL_W, 20 + fromRow
							* ROW_STEP + 1, Graphics.TOP
							| Graphics.LEFT);
				}
		} else if (fromCol == toCol) {

			int count = (Math.abs(fromRow - toRow) * ROW_STEP) / height;
			if (fromRow < toRow)
				for (int k = 0; k < count; k++) {
					g.drawImage(vLineImage, BOARD_X + fromCol
							* CELL_W + 1, 20 + fromRow * ROW_STEP
							+ 12 + 1 + k * ROW_STEP, Graphics.TOP
							| Graphics.LEFT);
				}
			else
				for (int k = 0; k < count; k++) {
					g.drawImage(vLineImage, BOARD_X + fromCol
							* CELL_W + 1, 20 + fromRow * ROW_STEP
							- 12 + 1 - k * ROW_STEP, Graphics.TOP
							| Graphics.LEFT);
				}
		}
	}

	/**
	 * Arguments come as column/row pairs in the order start, corner, end. The image is drawn at
	 * the middle pair.
	 */
	public void drawLinkCorner(Graphics g, int colA, int rowA, int colB,
			int rowB, int colC, int rowC) {
		// cornerType picks how the corner image is drawn: plain or mirrored, and from cornerImage
		// or cornerImageAlt. The choice follows whether the path enters the corner vertically or
		// horizontally and the side from which it leaves.
		int cornerType = 1;

		if (colA == colB)
			if (rowB > rowA)
				if (colB < colC)
					cornerType = 4;
				else
					cornerType = 3;
			else if (colB < colC)
				cornerType = 1;
			else
				cornerType = 2;
		else if (colB > colA)
			if (rowB > rowC)
				cornerType = 3;
			else
				cornerType = 2;
		else if (rowB > rowC)
			cornerType = 4;
		else
			cornerType = 1;
		switch (cornerType) {
		case 1:
			GraphicsUtil.drawRegion(
					g,
					cornerImageAlt,
					0,
					0,
					cornerImageAlt.getWidth(),
					cornerImageAlt.getHeight(),
					Sprite.TRANS_MIRROR,
					BOARD_X + colB * CELL_W + 1,
					20 + rowB * ROW_STEP + 1,
					0);
			break;

		case 2:
			g
					.drawImage(cornerImageAlt, BOARD_X + colB * CELL_W + 1,
							20 + rowB * ROW_STEP + 1, Graphics.TOP
									| Graphics.LEFT);
			break;
		case 3:
			GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerImageAlt
					.getWidth(), cornerImageAlt.getHeight(),
					Sprite.TRANS_MIRROR, BOARD_X + colB * CELL_W + 1, 20
							+ rowB * ROW_STEP + 1, 0);
			break;
		case 4:
			g.drawImage(cornerImage, BOARD_X + colB * CELL_W + 1, 20
					+ rowB * ROW_STEP + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * In the pause menu this moves to the next item. Items are laid out 27 px further left for
	 * each higher index, so a left press raises the index, wrapping at 4.
	 */
	public void moveCursorLeft() {
		if (gameOver)
			return;
		if (inMenu) {
			subMenuIndex++;
			subMenuIndex %= 4;
			return;
		}

		if (cursorCol > 0)
			cursorCol--;
		else
			cursorCol = 3;
	}

	/**
	 * In the pause menu this lowers the item index and wraps from 0 to 3. On the board the cursor
	 * column wraps from 3 to 0.
	 */
	public void moveCursorRight() {
		if (gameOver)
			return;
		if (inMenu) {
			if (subMenuIndex > 0)
				subMenuIndex--;
			else
				subMenuIndex = 3;
			return;
		}

		if (cursorCol < BOARD_COLS - 1)
			cursorCol++;
		else
			cursorCol = 0;
	}

	/**
	 * Moves the cursor one row up, wrapping from row 0 to row 6; ignored while the pause menu is
	 * open or the round is over.
	 */
	public void moveCursorUp() {
		if (inMenu || gameOver)
			return;

		if (cursorRow > 0)
			cursorRow--;
		else
			cursorRow = BOARD_ROWS - 1;
	}

	public void moveCursorDown() {
		if (inMenu || gameOver)
			return;

		if (cursorRow < BOARD_ROWS - 1)
			cursorRow++;
		else
			cursorRow = 0;
	}

	/**
	 * The fire key is checked in a fixed order: the exit confirmation first, then the pause menu,
	 * a finished level, a pending tutorial page, and only then a board pick.
	 */
	public void handleFireKey() {
		if (gameOver)
			return;
		// Second press after the exit item: frees the round's images and returns to the main menu,
		// since returnScreen is -1.
		if (exitRequested) {
			GameCanvas.screen = 1;
			GameCanvas.subScreen = 13;
			returnScreen = -1;
			subMenuIndex = 0;
			menuIndex = 0;
			uiReady = false;

			inMenu = false;
			releaseStageImages();
			exitRequested = false;
			return;
		}

		if (inMenu) {
			switch (subMenuIndex) {
			case MENU_PLAY:
				inMenu = false;
				break;

			// Covers the screen with transition 5 and then opens subScreen 2, the rules. The menu
			// background images are reloaded for that screen.
			case MENU_HELP:
				if (effectRunning)
					return;
				startEffect(5, (byte) 2);
				uiImages[5] = GraphicsUtil.loadImage("/UI/5.png");
				uiImages[16] = GraphicsUtil.loadImage("/UI/16.png");

				break;
			// Leaves the round for the stage select (returnScreen 6) while the images are
			// released.
			case MENU_STAGE_SELECT:
				GameCanvas.screen = 1;
				GameCanvas.subScreen = 13;
				returnScreen = 6;
				subMenuIndex = 0;
				uiReady = false;

				inMenu = false;
				releaseStageImages();
				break;

			case MENU_EXIT:

				exitRequested = true;
				break;
			}
			return;
		}

		// Levels run 1–4 within a stage, then the next stage starts at level 1. After stage 6
		// level 4 play ends. unlocked is indexed [stage−1][level−1]. A level that was still locked
		// is unlocked here, and inputBlocked holds the stage select on the notice frame until a
		// key clears it. The records are saved after the unlock, so they hold the new level.
		if (stageFinished) {
			if (level < 4)
				level++;
			else if (stage < 6) {
				stage++;
				level = 1;
			} else {
				started = true;
				GameCanvas.screen = 1;
				GameCanvas.subScreen = -1;
				stageFinished = false;
				return;
			}
			gridRadius = 0;

			GameCanvas.screen = 1;
			menuIndex = (byte) (level - 1);
			subMenuIndex = (byte) (stage - 1);
			GameCanvas.subScreen = 6;

			if (unlocked[stage - 1][level - 1]) {
				inputBlocked = false;
				stageFinished = false;
			} else {
				inputBlocked = true;
				unlocked[stage - 1][level - 1] = true;
			}
			saveRecords();
			lastLinkTime = 0;
			return;
		}

		// There are three tutorial pages. After the third, tutorialDone is set, and
		// paintEliminateEffect and updateFaceAnim check it before asking for more pages.
		if (helpAdvance) {
			helpIndex++;
			if (helpIndex < 3) {
				helpBox.setText(helpTexts[helpIndex]);
			} else {
				tutorialDone = true;
			}
			helpAdvance = false;
			return;
		}

		// Picks on empty cells are ignored.
		if (board[cursorRow][cursorCol] == 0)
			return;
		selectStep++;
		switch (selectStep) {
		case STATE_FIRST:

			firstRow = cursorRow;
			firstCol = cursorCol;
			break;

		case STATE_SECOND:

			// Picking the same cell twice cancels the selection.
			if (firstRow == cursorRow && firstCol == cursorCol) {

				selectStep = STATE_NONE;
				return;
			}
			secondRow = cursorRow;
			secondCol = cursorCol;

			break;
		default:
			// A press while a pair waits for tryEliminatePair is ignored.
			selectStep = STATE_SECOND;
			break;
		}
	}

	/**
	 * True when both cells lie in row row and every cell strictly between colA and colB is empty;
	 * neighbouring cells pass at once. colB may be -1 or BOARD_COLS to test the run out to an edge
	 * of the board.
	 */
	private boolean isRowClear(int row, int colA, int rowB, int colB) {

		if (row != rowB)
			return false;

		if (colA > colB) {
			for (int k = colA - 1; k > colB; k--) {
				if (board[row][k] != 0)
					return false;
			}
		} else {
			for (int k = colB - 1; k > colA; k--)
				if (board[row][k] != 0)
					return false;
		}
		return true;
	}

	/**
	 * Column counterpart of isRowClear: same column, and nothing in the rows strictly between.
	 * rowB may be -1 or BOARD_ROWS to test the run to the top or bottom edge.
	 */
	private boolean isColumnClear(int rowA, int col, int rowB, int colB) {

		if (col != colB)
			return false;

		if (rowB > rowA) {
			for (int k = rowA + 1; k < rowB; k++)
				if (board[k][col] != 0)
					return false;
		} else
			for (int k = rowB + 1; k < rowA; k++)
				if (board[k][col] != 0)
					return false;
		return true;
	}

	private boolean isEmptyCell(int row, int col) {
		return board[row][col] == 0;
	}

	/**
	 * One-turn test. THIRD turns at (rowA, colB) and FOURTH at (rowB, colA); the turning cell must
	 * be empty and both straight parts must be clear.
	 */
	private int findLinkType(int rowA, int colA, int rowB, int colB) {

		if (isEmptyCell(rowA, colB)
				&& (isRowClear(rowA, colA, rowA, colB) & isColumnClear(rowA,
						colB, rowB, colB)))
			return STATE_THIRD;
		if (isEmptyCell(rowB, colA)
				&& (isColumnClear(rowA, colA, rowB, colA) & isRowClear(rowB,
						colA, rowB, colB)))
			return STATE_FOURTH;
		return STATE_NONE;
	}

	/**
	 * Two-turn search. From A it walks through empty cells up, down, left and then right, and at
	 * each stop asks findLinkType for a one-turn path to B. The first hit stores both turning
	 * points in linkPoints.
	 */
	private boolean findCornerPath(int rowA, int colA, int rowB, int colB) {

		for (int k = rowA - 1; k >= 0; k--) {
			if (board[k][colA] != 0)
				break;
			linkPoints[0] = k;
			linkPoints[1] = colA;
			int type = findLinkType(k, colA, rowB, colB);
			if (type != STATE_NONE) {
				switch (type) {
				case STATE_THIRD: {
					linkPoints[2] = k;
					linkPoints[3] = colB;
				}
					break;
				case STATE_FOURTH: {
					linkPoints[2] = rowB;
					linkPoints[3] = colA;
				}
					break;
				}
				return true;
			}
		}

		for (int k = rowA + 1; k < BOARD_ROWS; k++) {
			if (board[k][colA] != 0)
				break;
			linkPoints[0] = k;
			linkPoints[1] = colA;
			int type = findLinkType(k, colA, rowB, colB);
			if (type != STATE_NONE) {
				switch (type) {
				case STATE_THIRD:

				{
					linkPoints[2] = k;
					linkPoints[3] = colB;

				}
					break;
				case STATE_FOURTH: {
					linkPoints[2] = rowB;
					linkPoints[3] = colA;
				}
					break;
				}
				return true;
			}
		}

		for (int k = colA - 1; k >= 0; k--) {
			if (board[rowA][k] != 0)
				break;
			linkPoints[0] = rowA;
			linkPoints[1] = k;
			int type = findLinkType(rowA, k, rowB, colB);
			if (type != STATE_NONE) {
				switch (type) {
				case STATE_THIRD: {
					linkPoints[2] = rowA;
					linkPoints[3] = colB;
				}
					break;
				case STATE_FOURTH: {
					linkPoints[2] = rowB;
					linkPoints[3] = k;
				}
					break;
				}
				return true;
			}
		}

		for (int k = colA + 1; k < BOARD_COLS; k++) {
			if (board[rowA][k] != 0)
				break;
			linkPoints[0] = rowA;
			linkPoints[1] = k;
			int type = findLinkType(rowA, k, rowB, colB);
			if (type != STATE_NONE) {
				switch (type) {
				case STATE_THIRD: {
					linkPoints[2] = rowA;
					linkPoints[3] = colB;
				}
					break;
				case STATE_FOURTH: {
					linkPoints[2] = rowB;
					linkPoints[3] = k;
				}
					break;
				}
				return true;
			}
		}

		// paths that run around the outside of the board
		if ((isColumnClear(rowA, colA, -1, colA) & isColumnClear(rowB, colB, -1,
				colB))) {
			linkPoints[0] = -1;
			linkPoints[1] = colA;
			linkPoints[2] = -1;
			linkPoints[3] = colB;
			return true;
		}
		if ((isRowClear(rowA, colA, rowA, -1) & isRowClear(rowB, colB, rowB, -1))) {
			linkPoints[0] = rowA;
			linkPoints[1] = -1;
			linkPoints[2] = rowB;
			linkPoints[3] = -1;
			return true;
		}
		if ((isColumnClear(rowA, colA, BOARD_ROWS, colA) & isColumnClear(rowB,
				colB, BOARD_ROWS, colB))) {
			linkPoints[0] = BOARD_ROWS;
			linkPoints[1] = colA;
			linkPoints[2] = BOARD_ROWS;
			linkPoints[3] = colB;
			return true;
		}
		if ((isRowClear(rowA, colA, rowA, BOARD_COLS) & isRowClear(rowB, colB,
				rowB, BOARD_COLS))) {
			linkPoints[0] = rowA;
			linkPoints[1] = BOARD_COLS;
			linkPoints[2] = rowB;
			linkPoints[3] = BOARD_COLS;
			return true;
		}

		return false;
	}

	/**
	 * Returns STATE_NONE unless both tiles have the same id. Otherwise it tries the shapes in
	 * order from fewest turns: straight row, straight column, one turn, two turns.
	 */
	private int checkSelectedLink() {

		if (board[firstRow][firstCol] != board[secondRow][secondCol])
			return STATE_NONE;

		if (isRowClear(firstRow, firstCol, secondRow, secondCol))
			return STATE_FIRST;

		if (isColumnClear(firstRow, firstCol, secondRow, secondCol))
			return STATE_SECOND;

		int type = findLinkType(firstRow, firstCol, secondRow, secondCol);
		if (type != STATE_NONE) {
			return type;
		}

		if (findCornerPath(firstRow, firstCol, secondRow, secondCol))
			return STATE_FIFTH;
		return STATE_NONE;
	}

	/**
	 * Runs once per frame. It keeps the clock, ends the round on timeout, and, when a pair is
	 * waiting, checks it, scores it, clears it and moves the remaining tiles. It returns true only
	 * when tiles were removed.
	 */
	public boolean tryEliminatePair() {
		if (inMenu || stageFinished || gameOver) {
			// Freezes both timers while paused. With elapsedSeconds 30 the clock origin becomes
			// now − 30 000 ms, so the elapsed time is still 30 on resume.
			startTime = System.currentTimeMillis() - elapsedSeconds * 1000;
			lastLinkTime = System.currentTimeMillis() - elapsedSnapshot * 1000;
			return false;
		}

		elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		if (elapsedSeconds > timeLimit) {
			timeUp = true;
			gameOver = true;
			hintActive = false;
		}
		if (selectStep != STATE_SECOND)
			return false;
		justMatched = false;

		boolean changed = false;
		linkType = checkSelectedLink();
		if (linkType != STATE_NONE) {

			// The combo count rises before scoring, so three quick links score 10, 20 and 30.
			comboCount++;
			lastComboTime = System.currentTimeMillis();

			effectActive = true;
			lastLinkTime = System.currentTimeMillis();

			score += 10 * comboCount;
			// Removing either hinted tile ends the hint.
			if ((hintRow1 == firstRow && hintCol1 == firstCol)
					|| (hintRow2 == secondRow && hintCol2 == secondCol)
					|| (hintRow2 == firstRow && hintCol2 == firstCol)
					|| (hintRow1 == secondRow && hintCol1 == secondCol)) {
				hintActive = false;
			}

			board[firstRow][firstCol] = 0;
			board[secondRow][secondCol] = 0;
			selectStep = STATE_NONE;

			// each level collapses the remaining tiles in its own direction
			switch (level) {
			case 1:
				alignedCol = firstCol == secondCol;
				changed = true;
				collapseColumnUp(firstRow, firstCol);
				collapseColumnUp(secondRow, secondCol);
				break;

			case 2:
				alignedCol = firstCol == secondCol;
				changed = true;
				collapseRowTiles(firstRow, firstCol);
				collapseRowTiles(secondRow, secondCol);
				break;

			case 3:
				alignedCol = firstCol == secondCol;
				changed = true;
				collapseColumnTiles(firstRow, firstCol);
				collapseColumnTiles(secondRow, secondCol);
				break;

			case 4:
				alignedRow = firstRow == secondRow;
				changed = true;
				collapseRowAcross(firstRow, firstCol);
				collapseRowAcross(secondRow, secondCol);
				break;
			}
		} else {

			// A failed pair keeps the second tile as the new first pick, so the next press only
			// needs one more tile.
			firstCol = secondCol;
			firstRow = secondRow;
			selectStep = STATE_FIRST;
		}
		return changed;
	}

	/**
	 * Level 1 move. Walking up from the gap, each empty cell takes the tile above it, so the whole
	 * column segment above drops by one row. The tile starts higher in cellPos so paintBoard shows
	 * it falling: row 3 starts at y 32, with its target at 75.
	 */
	private void collapseColumnUp(int row, int col) {

		for (int rowIdx = row; rowIdx >= 1; rowIdx--)
			if (board[rowIdx][col] == 0) {
				// For the second tile's call, when the pair sat in different rows, the start point
				// is one more ROW_STEP higher.
				if (secondRow == row && firstRow != secondRow) {
					cellPos[rowIdx][col][1] = 20 + (rowIdx - 2) * ROW_STEP
							- (7 - rowIdx) * 3 - 10;
				} else
					cellPos[rowIdx][col][1] = 20 + (rowIdx - 1) * ROW_STEP
							- (7 - rowIdx) * 3 - 10;
				board[rowIdx][col] = board[rowIdx - 1][col];
				board[rowIdx - 1][col] = 0;

			}
		// When the pair shared a column, one pass can leave a gap between them. Example: A, 0, B,
		// 0 becomes 0, A, 0, B, and this pass turns it into 0, 0, A, B.
		if (alignedCol)

			for (int rowIdx = row; rowIdx >= 1; rowIdx--)
				if (board[rowIdx][col] == 0) {
					cellPos[rowIdx][col][1] = 20 + (rowIdx - 2) * ROW_STEP
							- (7 - rowIdx + 1) * 3 - 10;
					board[rowIdx][col] = board[rowIdx - 1][col];
					board[rowIdx - 1][col] = 0;
				}
	}

	/**
	 * Level 2 move. Rows 0–2 close toward row 0 by taking tiles from below, and rows 3–6 close
	 * toward row 6 by taking tiles from above. Tiles never cross between the two groups.
	 */
	private void collapseRowTiles(int row, int col) {
		if (row < 3) {

			for (int rowIdx = row; rowIdx < 2; rowIdx++)
				if (board[rowIdx][col] == 0) {
					if (secondRow == row && firstRow != secondRow) {
						cellPos[rowIdx][col][1] = 20 + (rowIdx + 2)
								* ROW_STEP + rowIdx * 5 + 20;
					} else
						cellPos[rowIdx][col][1] = 20 + (rowIdx + 1)
								* ROW_STEP + rowIdx * 5 + 20;
					board[rowIdx][col] = board[rowIdx + 1][col];
					board[rowIdx + 1][col] = 0;
				}
			if (alignedCol)

				for (int rowIdx = row; rowIdx < 2; rowIdx++)
					if (board[rowIdx][col] == 0) {
						cellPos[rowIdx][col][1] = 20 + (rowIdx + 2)
								* ROW_STEP + rowIdx * 5 + 20;
						board[rowIdx][col] = board[rowIdx + 1][col];
						board[rowIdx + 1][col] = 0;
					}
		} else {

			for (int rowIdx = row; rowIdx > 3; rowIdx--)
				if (board[rowIdx][col] == 0) {
					if (secondRow == row && firstRow != secondRow) {
						cellPos[rowIdx][col][1] = 20 + (rowIdx - 2)
								* ROW_STEP - (7 - rowIdx) * 4 - 10;
					} else
						cellPos[rowIdx][col][1] = 20 + (rowIdx - 1)
								* ROW_STEP - (7 - rowIdx) * 4 - 10;
					board[rowIdx][col] = board[rowIdx - 1][col];
					board[rowIdx - 1][col] = 0;
				}
			if (alignedCol)

				for (int rowIdx = row; rowIdx > 3; rowIdx--)
					if (board[rowIdx][col] == 0) {
						cellPos[rowIdx][col][1] = 20 + (rowIdx - 2)
								* ROW_STEP - (7 - rowIdx) * 4 - 10;
						board[rowIdx][col] = board[rowIdx - 1][col];
						board[rowIdx - 1][col] = 0;
					}
		}
	}

	/**
	 * Level 3 move. Rows 3–6 close upward toward row 3 and rows 0–2 close downward toward row 2,
	 * so the tiles gather at the middle of the board.
	 */
	private void collapseColumnTiles(int row, int col) {
		if (row >= 3) {

			for (int rowIdx = row; rowIdx < 6; rowIdx++)
				if (board[rowIdx][col] == 0) {
					if (secondRow == row && firstRow != secondRow)
						cellPos[rowIdx][col][1] = 20 + (rowIdx + 2)
								* ROW_STEP + rowIdx * 3 + 10;
					else
						cellPos[rowIdx][col][1] = 20 + (rowIdx + 1)
								* ROW_STEP + rowIdx * 3 + 10;
					board[rowIdx][col] = board[rowIdx + 1][col];
					board[rowIdx + 1][col] = 0;
				}
			if (alignedCol)

				for (int rowIdx = row; rowIdx < 6; rowIdx++)
					if (board[rowIdx][col] == 0) {
						cellPos[rowIdx][col][1] = 20 + (rowIdx + 2)
								* ROW_STEP + rowIdx * 3 + 10;
						board[rowIdx][col] = board[rowIdx + 1][col];
						board[rowIdx + 1][col] = 0;
					}
		} else {

			for (int rowIdx = row; rowIdx >= 1; rowIdx--)
				if (board[rowIdx][col] == 0) {
					if (secondRow == row && firstRow != secondRow) {
						cellPos[rowIdx][col][1] = 20 + (rowIdx - 2)
								* ROW_STEP - (7 - rowIdx) * 3 - 10;
					} else
						cellPos[rowIdx][col][1] = 20 + (rowIdx - 1)
								* ROW_STEP - (7 - rowIdx) * 3 - 10;
					board[rowIdx][col] = board[rowIdx - 1][col];
					board[rowIdx - 1][col] = 0;
				}
			if (alignedCol)

				for (int rowIdx = row; rowIdx >= 1; rowIdx--)
					if (board[rowIdx][col] == 0) {
						cellPos[rowIdx][col][1] = 20 + (rowIdx - 2)
								* ROW_STEP - (7 - rowIdx) * 3 - 10;
						board[rowIdx][col] = board[rowIdx - 1][col];
						board[rowIdx - 1][col] = 0;
					}
		}
	}

	/**
	 * Level 4 move, along rows instead of columns. In rows 0–2 tiles shift toward column 0, and in
	 * rows 3–6 toward column 3. The start x values put each moved tile to one side so that it
	 * slides in.
	 */
	private void collapseRowAcross(int row, int col) {
		if (row < 3) {

			for (int colIdx = col; colIdx < 3; colIdx++)
				if (board[row][colIdx] == 0) {
					if (secondCol == col && firstCol != secondCol)
						cellPos[row][colIdx][0] = BOARD_X + (colIdx + 2)
								* CELL_W + colIdx * 4 + 10;
					else
						cellPos[row][colIdx][0] = BOARD_X + (colIdx + 1)
								* CELL_W + colIdx * 4 + 10;
					board[row][colIdx] = board[row][colIdx + 1];
					board[row][colIdx + 1] = 0;
				}
			if (alignedRow)

				for (int colIdx = col; colIdx < 3; colIdx++)
					if (board[row][colIdx] == 0) {
						cellPos[row][colIdx][0] = BOARD_X + (colIdx + 2)
								* CELL_W + colIdx * 4 + 10;
						board[row][colIdx] = board[row][colIdx + 1];
						board[row][colIdx + 1] = 0;
					}
		} else {

			for (int colIdx = col; colIdx >= 1; colIdx--)
				if (board[row][colIdx] == 0) {
					if (secondCol == col && firstCol != secondCol) {
						cellPos[row][colIdx][0] = BOARD_X + (colIdx - 2)
								* CELL_W - (4 - colIdx) * 4 - 10;
					} else
						cellPos[row][colIdx][0] = BOARD_X + (colIdx - 1)
								* CELL_W - (4 - colIdx) * 4 - 10;
					board[row][colIdx] = board[row][colIdx - 1];
					board[row][colIdx - 1] = 0;
				}
			if (alignedRow)

				for (int colIdx = col; colIdx >= 1; colIdx--)
					if (board[row][colIdx] == 0) {
						cellPos[row][colIdx][0] = BOARD_X + (colIdx - 2)
								* CELL_W - (4 - colIdx) * 4 - 10;
						board[row][colIdx] = board[row][colIdx - 1];
						board[row][colIdx - 1] = 0;
					}
		}
	}

	/**
	 * The full bar is clipped to the share of time left: width − width × elapsed / timeLimit.
	 * Width 70 at 50 s of 200 gives 70 − 17 = 53 px.
	 */
	public void paintTimeBar(Graphics g) {
		GraphicsUtil.resetClip(g);
		final int barX = 28;
		final int barY = 5;

		g.drawImage(uiImages[26], barX, barY, Graphics.TOP | Graphics.LEFT);
		final int width = uiImages[25].getWidth();
		final int height = uiImages[25].getHeight();

		g.setClip(barX, barY, width - (width * elapsedSeconds / timeLimit),
				height);
		g.drawImage(uiImages[25], barX, barY, Graphics.TOP | Graphics.LEFT);
		GraphicsUtil.resetClip(g);
	}

	public void paintScorePanel(Graphics g) {
		int offsetX = 15;
		int offsetY = 2;
		int height = calligraphyImages[17].getHeight();
		g.drawImage(calligraphyImages[17], 128 - offsetX, offsetY,
				Graphics.TOP | Graphics.LEFT);
		GraphicsUtil.drawNumber(g, uiImages[1], 10, score, 128
				- offsetX + 1, offsetY + height, 0);
		int panelX = 12;
		int panelY = 90;
		final int width = uiImages[32].getWidth();
		final int pieceH = uiImages[32].getHeight();
		// The combo ends once more than 12 s have passed since the last link.
		elapsedSnapshot = (int) ((System.currentTimeMillis() - lastLinkTime) / 1000);
		if (elapsedSnapshot > 12)
			comboCount = 0;
		GraphicsUtil.resetClip(g);
		g
				.drawImage(uiImages[27], 128 - panelX, panelY,
						Graphics.TOP | Graphics.LEFT);
		for (int k = 0; k < 4; k++)
			g.drawImage(uiImages[32], 128 - panelX, panelY
					+ (k + 1) * pieceH, Graphics.TOP | Graphics.LEFT);
		TextUtil.drawRegionWithTransform(g, uiImages[27], 0, 0, width, pieceH,
				Sprite.TRANS_MIRROR_ROT180, 128 - panelX, panelY + 5
						* pieceH);
		// The clip keeps the bar full for the first 2 s and then takes away a tenth per second, so
		// it is empty at 12 s. With 8 px pieces, after 7 s it is 40 − 5 × 40 / 10 = 20 px tall.
		g.setClip(128 - panelX, panelY, width, (pieceH * 5)
				- ((elapsedSnapshot - 2) * (pieceH * 5)) / 10);
		g.drawImage(uiImages[28], 128 - panelX, panelY,
				Graphics.TOP | Graphics.LEFT);
		for (int k = 0; k < 4; k++)
			g.drawImage(uiImages[33], 128 - panelX, panelY
					+ (k + 1) * pieceH, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[24], 128 - panelX, panelY
				+ (5 * pieceH), Graphics.TOP | Graphics.LEFT);
		if (comboCount > 0) {
			GraphicsUtil.drawNumber(g, uiImages[2], 10, comboCount,
					128 - panelX, panelY + pieceH * 4, 0);
		}
		GraphicsUtil.resetClip(g);
		// The combo count flashes for 1 s after a link. digitRows picks the label offset from the
		// count: below 10 gives 1, 10–109 gives 2, 110 and up gives 3.
		if (System.currentTimeMillis() - lastComboTime <= 1000) {
			int digitRows;
			if (comboCount / 10 > 10) {
				digitRows = 3;
			} else if (comboCount / 10 > 0) {
				digitRows = 2;
			} else
				digitRows = 1;
			GraphicsUtil.drawNumber(g, uiImages[1], 10, comboCount,
					128 - panelX - 2, panelY, 0);
			GraphicsUtil.resetClip(g);
			g

			.drawImage(calligraphyImages[18], 128
					- panelX - 3, panelY + uiImages[1].getHeight() / 10
					* digitRows, Graphics.TOP | Graphics.LEFT);
		}
		int baseX = 5;
		int baseY = 30;
		final int iconH = uiImages[0].getHeight();
		final int iconW = uiImages[0].getWidth() / 11;

		// uiImages[0] is a strip of 11 equal cells. Cell stage, then cell 10, then cell level are
		// drawn rotated and stacked down the left side.
		TextUtil.drawRegionWithTransform(g, uiImages[0], stage * iconW, 0,
				iconW, iconH, Sprite.TRANS_ROT90, baseX, baseY);
		TextUtil.drawRegionWithTransform(g, uiImages[0], 10 * iconW, 0, iconW,
				iconH, Sprite.TRANS_ROT90, baseX, baseY + iconW);
		TextUtil.drawRegionWithTransform(g, uiImages[0], level * iconW, 0,
				iconW, iconH, Sprite.TRANS_ROT90, baseX, baseY + iconW * 2);
		final int halfW = uiImages[15].getWidth() / 2;
		final int barH = uiImages[15].getHeight();
		TextUtil.drawRegionWithTransform(g, uiImages[15], 0, 0, halfW, barH,
				Sprite.TRANS_ROT90, 0, 0);
	}

	/**
	 * menuIndex is a byte and may reach -1 before wrapping. The main menu (subScreen -1) wraps over
	 * 0–4 and the stage select (subScreen 6) over 0–3. On subScreen 2 the decrement is undone.
	 * cursorBlink is kept in 0–2.
	 */
	public void moveMenuUp() {
		if (inputBlocked)
			return;
		menuIndex--;
		if (cursorBlink > 0)
			cursorBlink--;

		switch (GameCanvas.subScreen) {
		case -1:
			if (menuIndex < 0)
				menuIndex = 4;
			break;
		case 2:
			menuIndex++;
			break;
		case 6:
			if (menuIndex < 0)
				menuIndex = 3;
			break;
		}
	}

	/**
	 * On the main menu the index wraps over 0–4, and on the stage select over 0–3, where
	 * cursorBlink also climbs up to 2. Other screens ignore the key.
	 */
	public void moveMenuDown() {
		if (inputBlocked) {
			return;
		}
		switch (GameCanvas.subScreen) {
		case -1:
			menuIndex++;
			if (menuIndex == 5)
				menuIndex = 0;
			break;
		case 6:
			menuIndex++;
			if (menuIndex == 4)
				menuIndex = 0;
			if (cursorBlink < 2) {
				cursorBlink++;
			}
			break;
		}
	}

	/**
	 * Stage select only: moves to the previous stage and stops at 0.
	 */
	public void moveSubMenuLeft() {
		if (inputBlocked)
			return;
		switch (GameCanvas.subScreen) {
		case 6:
			subMenuIndex--;
			if (subMenuIndex < 0)
				subMenuIndex = 0;
			break;
		}
	}

	/**
	 * Stage select only: moves to the next stage and stops at 5, the sixth stage.
	 */
	public void moveSubMenuRight() {
		if (inputBlocked)
			return;
		switch (GameCanvas.subScreen) {
		case 6:
			subMenuIndex++;
			if (subMenuIndex == 6)
				subMenuIndex = 5;
			break;
		}
	}

	/**
	 * Fire on the menu screens, chosen by subScreen. Transition-driven screens ignore the key
	 * while a transition is running.
	 */
	public void activateMenuItem() {
		switch (GameCanvas.subScreen) {
		case -1:
			if (effectRunning) {
				return;
			}
			switch (menuIndex) {

			case 0:
				GameCanvas.subScreen = 6;
				return;
			case 1:
				openWebsite();
				break;
			// Item 2 breaks out to the code after this switch and opens the rules screen through
			// cover effect 6, which switches to subScreen 2 once the screen is covered. Item 1 reaches
			// the same code after openWebsite.
			case 2:
				break;
			case 3:
				GameCanvas.subScreen = 3;
				return;
			case 4:
				GameCanvas.subScreen = 4;
				return;
			default:
				return;
			}
			if (effectRunning) {
				return;
			}
			rulesBox.startScrolling();
			startEffect(6, (byte) 2);
			uiImages[34] = GraphicsUtil.loadImage("/UI/34.png");
			uiImages[35] = GraphicsUtil.loadImage("/UI/35.png");
			uiImages[36] = GraphicsUtil.loadImage("/UI/36.png");
			break;
		// Leaving the rules screen: with the pause menu open it returns to the round through
		// transition 2; otherwise it frees the rules images and goes back to the main menu.
		case 2:
			if (effectRunning)
				return;
			if (inMenu) {
				GameCanvas.screen = 0;
				startEffect(2, (byte) 0);
				break;
			}
			GameCanvas.subScreen = -1;

			uiImages[34] = null;
			uiImages[35] = null;
			uiImages[36] = null;
			startEffect(1, (byte) 0);
			break;

		case 3:
			if (effectRunning)
				return;
			GameCanvas.subScreen = -1;
			startEffect(1, (byte) 0);
			break;

		// Loads the ending image and shows subScreen 7.
		case 4:
			endingImage = GraphicsUtil.loadImage("/logo/last.png");
			GameCanvas.subScreen = 7;
			break;

		// Stage select: closes an open notice, starts loading an unlocked level (stage = column +
		// 1, level = row + 1), or opens the locked notice.
		case 6:
			if (inputBlocked) {
				inputBlocked = false;
				gridRadius = 0;

				menuIndex = (byte) (level - 1);
				subMenuIndex = (byte) (stage - 1);

				stageFinished = false;
			} else if (unlocked[subMenuIndex][menuIndex]) {
				commonLoadStep = 0;
				loadCommonImages();
				savedTick = tick;
				stage = subMenuIndex + 1;
				level = menuIndex + 1;
			} else
				inputBlocked = true;
			break;

		case 7:
			openWebsite();
			break;
		}
	}

	public void onKeyFire() {
		activateMenuItem();
	}

	/**
	 * Back key: leaves the rules screen as fire does, returns from screen 4 to the main menu, and
	 * on the stage select first closes a notice before leaving. On screen 7 it ends the MIDlet.
	 */
	public void onBackKey() {
		switch (GameCanvas.subScreen) {
		case 2:
			activateMenuItem();
			break;

		case 4:
			GameCanvas.subScreen = -1;
			break;
		case 6:
			if (inputBlocked) {
				inputBlocked = false;
				gridRadius = 0;
				menuIndex = (byte) (level - 1);
				subMenuIndex = (byte) (stage - 1);
				stageFinished = false;
				break;
			}
			GameCanvas.subScreen = -1;
			break;
		case 7:
			GameMain.instance.notifyDestroyed();
			break;
		}
	}

	/**
	 * Draws five bars spaced 28 px apart, starting at y 5. Each bar is a left cap, two middle
	 * pieces and a mirrored right cap, using the selected or plain set of images.
	 */
	public void paintMainMenu(Graphics g) {
		int stepY = -28;
		final int width = uiImages[10].getWidth();

		final int height = uiImages[10].getHeight();
		final int startX = (128 - width * 4) / 2;
		final int startY = 5;
		g.drawImage(uiImages[5], 0, 0, 0);
		for (int idx = 0; idx < 5; idx++) {
			if (menuIndex == idx) {
				g
						.drawImage(uiImages[10], startX + menuOffsets[idx],
								startY - stepY * idx, Graphics.TOP
										| Graphics.LEFT);

				TextUtil.drawRegionWithTransform(g, uiImages[10], 0, 0, width,
						height, Sprite.TRANS_MIRROR, startX + width * 3
								+ menuOffsets[idx], startY - stepY * idx);
				for (int idx2 = 0; idx2 < 2; idx2++)
					g.drawImage(uiImages[11], startX + width + width * idx2
							+ menuOffsets[idx], startY - stepY * idx,
							Graphics.TOP | Graphics.LEFT);
			} else {
				g
						.drawImage(uiImages[12], startX + menuOffsets[idx],
								startY - stepY * idx, Graphics.TOP
										| Graphics.LEFT);

				TextUtil.drawRegionWithTransform(g, uiImages[12], 0, 0, width,
						height, Sprite.TRANS_MIRROR, startX + width * 3
								+ menuOffsets[idx], startY - stepY * idx);
				for (int idx2 = 0; idx2 < 2; idx2++)
					g.drawImage(uiImages[13], startX + width + width * idx2
							+ menuOffsets[idx], startY - stepY * idx,
							Graphics.TOP | Graphics.LEFT);
			}
		}

		// Item labels: calligraphy 0 on bar 0, 23 on bar 1, and 1–3 on bars 2–4, each moving with
		// its bar's offset.
		final int textWidth = calligraphyImages[0].getWidth();
		g.drawImage(calligraphyImages[0], (128 - textWidth) / 2
				+ menuOffsets[0], startY + 3, Graphics.TOP | Graphics.LEFT);

		g.drawImage(calligraphyImages[23], (128 - textWidth) / 2
				+ menuOffsets[1], startY + 3 - stepY, Graphics.TOP
				| Graphics.LEFT);

		for (int idx = 1; idx < 4; idx++)
			g.drawImage(calligraphyImages[idx], (128 - textWidth)
					/ 2 + menuOffsets[idx + 1], startY + 3 - stepY * (idx + 1),
					Graphics.TOP | Graphics.LEFT);
		if (effectRunning)
			paintEffect(g);
		// The slide stops updating once bar 1 has reached 0. Each bar moves 28 px per frame toward
		// 0 and is clamped there, so a bar starting at 128 arrives after 5 frames.
		if (menuOffsets[1] == 0)
			return;
		// slide the menu bars into place
		for (int idx = 0; idx < menuOffsets.length; idx++) {
			if (menuOffsets[idx] > 0) {
				menuOffsets[idx] -= 28;
				if (menuOffsets[idx] < 0) {
					menuOffsets[idx] = 0;
				}
			} else {
				menuOffsets[idx] += 28;
				if (menuOffsets[idx] > 0) {
					menuOffsets[idx] = 0;
				}
			}
		}
	}

	/**
	 * Total = time left + 100 × level + 100 × remaining tool charges + score. Level 3 with 6
	 * charges, 50 s left and score 120 gives 50 + 300 + 600 + 120 = 1070.
	 */
	public void paintResultScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		final int baseY = 42;
		final int lineH = 22;
		int levelScore;
		int toolScore;
		int totalScore;
		levelScore = level * 100;
		toolScore = (toolCounts[0] + toolCounts[1] + toolCounts[2]) * 100;

		totalScore = (remainingTime + toolScore + levelScore + score);

		GraphicsUtil.drawWrappedText(g, "时间得分:" + remainingTime, 10, baseY,
				16777215, g.getFont(), 138,
				160);

		GraphicsUtil.drawWrappedText(g, "关卡得分:" + levelScore, 10, baseY + lineH,
				16777215, g.getFont(), 138,
				160);

		GraphicsUtil.drawWrappedText(g, "道具得分:" + toolScore, 10, baseY + lineH
				* 2, 16777215, g.getFont(), 138,
				160);

		GraphicsUtil.drawWrappedText(g, "总得分:" + totalScore, 10, baseY + lineH
				* 3, 16777215, g.getFont(), 138,
				160);

	}

	/**
	 * Builds the tutorial dialog in a new 150 × 94 image on every call and draws it rotated 90°,
	 * centred at x 17, y 5.
	 */
	public void paintHelpDialog(Graphics g) {
		helpBox.update();
		helpBox.startScrolling();
		final int W = 150;
		final int H = 94;
		Image image = Image.createImage(W, H);
		Graphics g2 = image.getGraphics();
		g2.drawImage(uiImages[59], 0, 0, 0);
		final int halfW = uiImages[15].getWidth() / 2;
		final int height = uiImages[15].getHeight();
		helpBox.paint(g2, 8, 9, 16777215, 0);
		g2.setClip(0, 0, W, H);

		TextUtil.drawRegionWithTransform(g2, uiImages[15], 0, 0, halfW,
				height, Sprite.TRANS_NONE, image.getWidth() - halfW, image
						.getHeight()
						- height + 3);
		g.setClip(0, 0, 128, 160);
		TextUtil.drawRegionWithTransform(g, image, 0, 0, image.getWidth(),
				image.getHeight(), Sprite.TRANS_ROT90,
				(128 - image.getHeight()) / 2,
				(160 - image.getWidth()) / 2);
	}

	/**
	 * Rules screen: title, the scrolling rules text in two colours, a soft-key label, and any
	 * running transition on top.
	 */
	public void paintHelpScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		GraphicsUtil.drawWrappedText(g, "帮助", 2, 6, 16777215, g
				.getFont(), 128, 160);
		rulesBox.paint(g, 4, 24, 0x5cf2ff, 0x1578ff);
		final int halfW = uiImages[15].getWidth() / 2;
		final int height = uiImages[15].getHeight();
		TextUtil.drawRegionWithTransform(g, uiImages[15], 0, 0, halfW,
				height, Sprite.TRANS_NONE, -2, 160 - height + 3);
		if (effectRunning)
			paintEffect(g);
	}

	/**
	 * About screen: advances and draws the scrolling about text under a title, with the left
	 * soft-key label.
	 */
	public void paintAboutScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		GraphicsUtil.drawWrappedText(g, "关于", 2, 6, 16777215, g
				.getFont(), 128, 160);
		aboutBox.update();
		aboutBox.startScrolling();
		aboutBox.paint(g, 4, 26, 16777215, 0);
		GraphicsUtil.resetClip(g);
		final int halfW = uiImages[15].getWidth() / 2;
		final int height = uiImages[15].getHeight();
		TextUtil.drawRegionWithTransform(g, uiImages[15], 0, 0, halfW,
				height, Sprite.TRANS_NONE, -2, 160 - height + 3);
	}

	/**
	 * Exit prompt over the menu background, with both soft-key labels at the bottom corners.
	 */
	public void paintExitConfirm(Graphics g) {
		g.drawImage(uiImages[5], 0, 0, 0);
		int width = calligraphyImages[4].getWidth();
		int height = calligraphyImages[4].getHeight();
		int rightMargin = 75;
		int bottomMargin = 260;
		GraphicsUtil.drawWrappedText(g, "是否退出游戏?", 10, 60, 0,
				FontSet.smallFont, 128, 160);
		g.drawImage(calligraphyImages[4], 128 - width
				- rightMargin, 160 - height - bottomMargin,
				Graphics.TOP | Graphics.LEFT);
		int halfW = uiImages[15].getWidth() / 2;
		int labelH = uiImages[15].getHeight();
		TextUtil.drawRegionWithTransform(g, uiImages[15], 0, 0, halfW,
				labelH, Sprite.TRANS_NONE, -2, 160 - labelH + 3);
		TextUtil.drawRegionWithTransform(g, uiImages[15], halfW, 0, halfW,
				labelH, Sprite.TRANS_NONE, 128 - halfW + 2,
				160 - labelH + 3);
	}

	/**
	 * Black pause screen with one line of text and the left soft-key label.
	 */
	public void paintPauseScreen(Graphics g) {
		GraphicsUtil.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		GraphicsUtil.drawWrappedText(g, "游戏暂停中", 8, 80, 16777215,
				FontSet.smallFont, 128, 160);
		final int halfW = uiImages[15].getWidth() / 2;
		final int height = uiImages[15].getHeight();
		TextUtil.drawRegionWithTransform(g, uiImages[15], 0, 0, halfW,
				height, Sprite.TRANS_NONE, -2, 160 - height + 3);
	}

	/**
	 * Pause menu drawn rotated. Bars stand upright and move 27 px left for each item, and the
	 * selected item uses the bright pieces.
	 */
	public void paintSubMenu(Graphics g) {
		final int stepX = -27;
		final int width = uiImages[12].getWidth();
		final int height = uiImages[12].getHeight();
		int startX = (128 + height) / 2 + 2;
		final int startY = 80 - width * 2;
		for (int idx = 0; idx < 4; idx++) {
			if (subMenuIndex == idx) {

				TextUtil.drawRegionWithTransform(g, uiImages[10], 0, 0, width,
						height, Sprite.TRANS_ROT90, startX + stepX * idx,
						startY);
				for (int idx2 = 0; idx2 < 2; idx2++)

					TextUtil.drawRegionWithTransform(g, uiImages[11], 0, 0,
							width, height, Sprite.TRANS_ROT90, startX + stepX
									* idx, startY + width * (idx2 + 1));
				g.drawImage(uiImages[18], startX + stepX * idx, startY + width
						* 3, Graphics.TOP | Graphics.LEFT);
			} else {

				TextUtil.drawRegionWithTransform(g, uiImages[12], 0, 0, width,
						height, Sprite.TRANS_ROT90, startX + stepX * idx,
						startY);
				for (int idx2 = 0; idx2 < 2; idx2++)
					TextUtil.drawRegionWithTransform(g, uiImages[13], 0, 0,
							width, height, Sprite.TRANS_ROT90, startX + stepX
									* idx, startY + width * (idx2 + 1));
				g.drawImage(uiImages[19], startX + stepX * idx, startY + width
						* 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		GraphicsUtil.resetClip(g);
		final int textWidth = calligraphyImages[4].getWidth();
		final int textHeight = calligraphyImages[4].getHeight();

		TextUtil.drawRegionWithTransform(g, calligraphyImages[4], 0, 0,
				textWidth, textHeight, Sprite.TRANS_ROT90, startX + 8, startY
						+ width);
		TextUtil.drawRegionWithTransform(g, calligraphyImages[1], 0, 0,
				textWidth, textHeight, Sprite.TRANS_ROT90, startX + stepX * 1
						+ 9, startY + width);

		TextUtil.drawRegionWithTransform(g, calligraphyImages[14], 0, 0,
				textWidth, textHeight, Sprite.TRANS_ROT90, startX + stepX * 2
						+ 9, startY + width);

		TextUtil.drawRegionWithTransform(g, calligraphyImages[3], 0, 0,
				textWidth, textHeight, Sprite.TRANS_ROT90, startX + stepX * 3
						+ 9, startY + width);
	}

	/**
	 * Stage select for the stage in subMenuIndex: four level bars spaced 27 px apart, each drawn
	 * as selected, unlocked or locked, with stage-level numbers and the stage title above.
	 */
	public void paintStageSelect(Graphics g) {
		g.drawImage(uiImages[5], 0, 0, 0);
		int stepY = -27;
		final int width = uiImages[10].getWidth();
		final int height = uiImages[10].getHeight();
		final int startX = (128 - width * 4) / 2;
		final int startY = 30;
		GraphicsUtil.resetClip(g);
		for (int idx = 0; idx < 4; idx++)
			if (menuIndex == idx) {
				g.drawImage(uiImages[10], startX, startY - stepY * idx - 3,
						Graphics.TOP | Graphics.LEFT);

				TextUtil.drawRegionWithTransform(g, uiImages[10], 0, 0, width,
						height, Sprite.TRANS_MIRROR, startX + width * 3,
						startY - stepY * idx - 3);
				for (int idx2 = 0; idx2 < 2; idx2++)
					g.drawImage(uiImages[11], startX + width + width * idx2,
							startY - stepY * idx - 3, Graphics.TOP
									| Graphics.LEFT);
			} else if (unlocked[subMenuIndex][idx]) {
				g.drawImage(uiImages[12], startX, startY - stepY * idx - 3,
						Graphics.TOP | Graphics.LEFT);

				TextUtil.drawRegionWithTransform(g, uiImages[12], 0, 0, width,
						height, Sprite.TRANS_MIRROR, startX + width * 3,
						startY - stepY * idx - 3);
				for (int idx2 = 0; idx2 < 2; idx2++)
					g.drawImage(uiImages[13], startX + width + width * idx2,
							startY - stepY * idx - 3, Graphics.TOP
									| Graphics.LEFT);
			} else {
				g.drawImage(uiImages[50], startX, startY - stepY * idx - 3,
						Graphics.TOP | Graphics.LEFT);

				TextUtil.drawRegionWithTransform(g, uiImages[50], 0, 0, width,
						height, Sprite.TRANS_MIRROR, startX + width * 3,
						startY - stepY * idx - 3);
				for (int idx2 = 0; idx2 < 2; idx2++)
					g.drawImage(uiImages[51], startX + width + width * idx2,
							startY - stepY * idx - 3, Graphics.TOP
									| Graphics.LEFT);
			}

		// uiImages[31] and the locked strip uiImages[52] are strips of 11 cells. Each level shows
		// cell stage, cell 10 and cell level + 1 counted from index 0.
		int cellW = uiImages[31].getWidth() / 11;
		int cellH = uiImages[31].getHeight();
		for (int idx2 = 0; idx2 < 4; idx2++) {
			if (unlocked[subMenuIndex][idx2]) {
				TextUtil.drawRegionWithTransform(g, uiImages[31],
						(subMenuIndex + 1) * cellW, 0, cellW, cellH,
						Sprite.TRANS_NONE, (128 - cellW * 3) / 2,
						startY - stepY * idx2 + 3);

				TextUtil.drawRegionWithTransform(g, uiImages[31], 10 * cellW,
						0, cellW, cellH, Sprite.TRANS_NONE,
						(128 - cellW * 3) / 2 + cellW, startY
								- stepY * idx2 + 3);
				TextUtil.drawRegionWithTransform(g, uiImages[31],
						(idx2 + 1) * cellW, 0, cellW, cellH, Sprite.TRANS_NONE,
						(128 - cellW * 3) / 2 + cellW * 2, startY
								- stepY * idx2 + 3);
			} else {

				TextUtil.drawRegionWithTransform(g, uiImages[52],
						(subMenuIndex + 1) * cellW, 0, cellW, cellH,
						Sprite.TRANS_NONE, (128 - cellW * 3) / 2,
						startY - stepY * idx2 + 3);

				TextUtil.drawRegionWithTransform(g, uiImages[52], 10 * cellW,
						0, cellW, cellH, Sprite.TRANS_NONE,
						(128 - cellW * 3) / 2 + cellW, startY
								- stepY * idx2 + 3);
				TextUtil.drawRegionWithTransform(g, uiImages[52],
						(idx2 + 1) * cellW, 0, cellW, cellH, Sprite.TRANS_NONE,
						(128 - cellW * 3) / 2 + cellW * 2, startY
								- stepY * idx2 + 3);
			}
		}
		GraphicsUtil.resetClip(g);

		GraphicsUtil.resetClip(g);
		// Stage titles are calligraphyImages[5] to [10].
		g.drawImage(calligraphyImages[5 + subMenuIndex],
				(128 - calligraphyImages[5 + subMenuIndex]
						.getWidth()) / 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[16], 24 - uiImages[16].getWidth(), 4,
				Graphics.TOP | Graphics.LEFT);
		TextUtil.drawRegionWithTransform(g, uiImages[16], 0, 0, uiImages[16]
				.getWidth(), uiImages[16].getHeight(), Sprite.TRANS_MIRROR,
				104, 4);
		int halfW = uiImages[15].getWidth() / 2;
		int labelH = uiImages[15].getHeight();
		TextUtil.drawRegionWithTransform(g, uiImages[15], 0, 0, halfW,
				labelH, Sprite.TRANS_NONE, -2, 160 - labelH + 3);
		TextUtil.drawRegionWithTransform(g, uiImages[15], halfW, 0, halfW,
				labelH, Sprite.TRANS_NONE, 128 - halfW + 2,
				160 - labelH + 3);
		// The notice box is drawn centred at y 90 on top of the list.
		if (inputBlocked)
			paintHintFrame(g, 90);
		if (effectRunning) {
			GraphicsUtil.resetClip(g);
			g.setColor(0);
			paintEffect(g);
		}
	}

	/**
	 * Draws the current intro image at faceX, centred vertically.
	 */
	public void paintFaceSlide(Graphics g) {
		GraphicsUtil.resetClip(g);
		g
				.drawImage(calligraphyImages[19 + faceIndex], faceX,
						(160 - calligraphyImages[19 + faceIndex]
								.getHeight()) / 2, Graphics.TOP
								| Graphics.LEFT);
	}

	/**
	 * Each 930 ms slot shows the next of the four intro images, starting at x 128 and sliding 30
	 * px per call: 128, 98, 68, then 38, where it stops. After 3720 ms the intro ends and the
	 * round clock starts.
	 */
	public void updateFaceAnim() {
		switch ((int) ((System.currentTimeMillis() - animStartTime) / 930)) {
		case 0:
			if (faceIndex == 0)
				break;
			faceIndex = 0;
			faceX = 128;
			break;
		case 1:
			if (faceIndex == 1)
				break;
			faceIndex = 1;
			faceX = 128;
			break;
		case 2:
			if (faceIndex == 2)
				break;
			faceIndex = 2;
			faceX = 128;
			break;
		case 3:
			if (faceIndex == 3)
				break;
			faceIndex = 3;
			faceX = 128;
			break;
		// After the intro the tutorial opens if it has not been completed, and the round clock
		// starts from zero.
		default:
			if (!tutorialDone) {
				helpAdvance = true;
			}
			transitioning = false;
			frameCount = 0;
			startTime = System.currentTimeMillis();
		}
		elapsedSeconds = 0;

		if (faceX > 64)
			faceX -= 30;
		frameCount++;
	}

	/**
	 * Draws a box from the nine pieces centred near x 60, y baseY. At growth step r the inside is
	 * (4r + 1) × (2r + 1) pieces, so at r = 2 the full box is 11 × 7 pieces, 99 × 63 px.
	 */
	public void paintHintFrame(Graphics g, int baseY) {
		GraphicsUtil.resetClip(g);
		int centerX = 64 - CELL_SIZE / 2;
		int radiusX = 2;
		int radiusY = 1;
		for (int dy = -gridRadius * radiusY; dy <= gridRadius * radiusY; dy++) {
			for (int dx = -gridRadius * radiusX; dx <= gridRadius * radiusX; dx++) {
				g.drawImage(cellImages[4], centerX + dx * CELL_SIZE, baseY
						+ dy * CELL_SIZE, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(cellImages[3], centerX + (-gridRadius * radiusX - 1)
					* CELL_SIZE, baseY + dy * CELL_SIZE, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(cellImages[5], centerX + (gridRadius * radiusX + 1)
					* CELL_SIZE, baseY + dy * CELL_SIZE, Graphics.TOP
					| Graphics.LEFT);
		}
		for (int dx = -gridRadius * radiusX; dx <= gridRadius * radiusX; dx++) {
			g.drawImage(cellImages[1], centerX + dx * CELL_SIZE, baseY
					+ (-gridRadius * radiusY - 1) * CELL_SIZE, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(cellImages[7], centerX + dx * CELL_SIZE, baseY
					+ (gridRadius * radiusY + 1) * CELL_SIZE, Graphics.TOP
					| Graphics.LEFT);
		}
		g
				.drawImage(cellImages[0], centerX + (-radiusX * gridRadius - 1)
						* CELL_SIZE, baseY + (-gridRadius * radiusY - 1)
						* CELL_SIZE, Graphics.TOP | Graphics.LEFT);
		g
				.drawImage(cellImages[2], centerX + (radiusX * gridRadius + 1)
						* CELL_SIZE, baseY + (-gridRadius * radiusY - 1)
						* CELL_SIZE, Graphics.TOP | Graphics.LEFT);
		g
				.drawImage(cellImages[6], centerX + (-radiusX * gridRadius - 1)
						* CELL_SIZE, baseY + (gridRadius * radiusY + 1)
						* CELL_SIZE, Graphics.TOP | Graphics.LEFT);
		g
				.drawImage(cellImages[8], centerX + (radiusX * gridRadius + 1)
						* CELL_SIZE, baseY + (gridRadius * radiusY + 1)
						* CELL_SIZE, Graphics.TOP | Graphics.LEFT);
		// The box grows one step per frame, and its text appears only at full size: the
		// stage-level numbers after a completed level, otherwise the locked notice.
		if (gridRadius < 2) {
			gridRadius++;
		} else {
			if (stageFinished) {
				int cellW = uiImages[31].getWidth() / 11;
				int height = uiImages[31].getHeight();
				g
						.drawImage(calligraphyImages[16],
								64
										- calligraphyImages[16].getWidth() + 3,
								baseY - 12, Graphics.TOP | Graphics.LEFT);
				TextUtil.drawRegionWithTransform(g, uiImages[31], stage * cellW,
						0, cellW, height, Sprite.TRANS_NONE,
						64 + 1, baseY - 8);

				TextUtil.drawRegionWithTransform(g, uiImages[31], 10 * cellW,
						0, cellW, height, Sprite.TRANS_NONE,
						64 + cellW + 1, baseY - 8);
				TextUtil.drawRegionWithTransform(g, uiImages[31], level * cellW,
						0, cellW, height, Sprite.TRANS_NONE,
						64 + cellW * 2 + 1, baseY - 8);
			} else
				g.drawImage(calligraphyImages[12], (128 - calligraphyImages[15].getWidth()) / 2,
						baseY - calligraphyImages[15].getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Progress bar with blinking text. The fill is (barW − 2) × loadStageStep / 8 px wide, so step
	 * 4 gives 49 px.
	 */
	public void paintLoadingBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(16777215);
		final int barY = 80;
		final int barW = 100;
		final int barH = 10;
		final int barX = (128 - barW) / 2;
		if (tick % 2 == 0)
			GraphicsUtil.drawWrappedText(g, "请稍后...", 8, barY - 15, 0xff0000,
					g.getFont(), 158, 160);
		else
			GraphicsUtil.drawWrappedText(g, "请稍后...", 8, barY - 15, 0xffff,
					g.getFont(), 158, 160);
		g.setColor(0xffff00);
		g.drawRect(barX, barY + 20, barW, barH);
		g.setColor(0xff0000);
		g.fillRect(barX + 1, barY + 21, (barW - 2) * loadStageStep / 8,
				barH - 2);
	}

	/**
	 * Either way play hands over to releaseStageImages with subScreen 13. Only a round not ended by
	 * time sets stageFinished; a round ended by time returns to the stage select.
	 */
	public void finishTransition(Graphics g) {
		if (timeUp) {
			timeUp = false;
			gameOver = false;
			GameCanvas.screen = 1;
			GameCanvas.subScreen = 13;
			returnScreen = 6;
			releaseStageImages();
		} else {
			stageFinished = true;
			GameCanvas.screen = 1;
			GameCanvas.subScreen = 13;
			gameOver = false;
			releaseStageImages();
		}
		gameOver = false;

		slideMax = 128;
		slideMid = 125;
		slideOffset = -16;

		animState = MODE_B;
	}

	/**
	 * Tries every pair of tiles with the second one from the same or a later row, using
	 * checkSelectedLink through the selection fields. On the first hit it stores the pair as the
	 * hint and resets the four selection fields to 0; on a miss they keep the last pair tried.
	 */
	public boolean hasAvailableMatch() {
		for (int row1 = 0; row1 < BOARD_ROWS; row1++)
			for (int col1 = 0; col1 < BOARD_COLS; col1++) {
				if (board[row1][col1] != 0) {
					for (int row2 = row1; row2 < BOARD_ROWS; row2++)
						for (int col2 = 0; col2 < BOARD_COLS; col2++) {

							if (board[row2][col2] != 0
									&& !(row1 == row2 && col1 == col2)) {

								firstRow = row1;
								firstCol = col1;
								secondRow = row2;
								secondCol = col2;
								if (checkSelectedLink() != STATE_NONE) {

									hintRow1 = row1;
									hintCol1 = col1;
									hintRow2 = row2;
									hintCol2 = col2;
									firstRow = 0;
									firstCol = 0;
									secondRow = 0;
									secondCol = 0;
									return true;
								}
							}
						}
				}
			}
		return false;
	}

	/**
	 * Full-screen transitions over a 12 × 16 grid of squares on a 20 px pitch. Types 1 and 2 start
	 * fully covered (20 px squares) and uncover. Types 5 and 6 start empty and cover, then switch
	 * subScreen to returnTo and chain into type 2 or 1. Type 3 shrinks eight 45° wedges, and type 4
	 * shrinks 16 bars of random length 200–269.
	 */
	public void startEffect(int type, byte returnTo) {
		this.effectType = type;
		returnScreen = returnTo;
		effectRunning = true;

		switch (type) {
		case 1:
		case 2:
			for (int idx = 0; idx < effectValues.length; idx++)
				effectValues[idx] = 20;
			effectStep = 0;
			break;

		case 3:
			for (int idx = 0; idx < 8; idx++) {
				// Each wedge starts at 46°, so neighbouring 45° wedges overlap by 1° and no gaps
				// show.
				effectValues[idx] = 45 + 1;
			}
			break;

		case 4:
			for (int idx = 0; idx < effectValues.length; idx++)
				effectValues[idx] = Math.abs(random.nextInt() % 70) + 200;
			break;

		case 5:
		case 6:
			for (int idx = 0; idx < effectValues.length; idx++)
				effectValues[idx] = 0;
			effectStep = effectValues.length - 1;
			break;
		}
	}

	/**
	 * Advances the running transition by one frame. It is called from the paint methods of the
	 * screens that show transitions.
	 */
	public void paintEffect(Graphics g) {
		int row, col;

		g.setColor(0);
		GraphicsUtil.resetClip(g);
		switch (effectType) {
		// All 192 squares share effectValues[15], which shrinks by 2 per frame: 20 px squares are
		// gone after 10 frames.
		case 1:

			for (row = 0; row < 16; row++)

				for (col = 0; col < 12; col++)
					g.fillRect((10 + col * 20) - effectValues[15] / 2,
							(10 + row * 20) - effectValues[15] / 2,
							effectValues[15], effectValues[15]);
			effectValues[15] -= 2;
			if (effectValues[15] <= 0)
				effectRunning = false;
			break;

		// Row k starts shrinking k frames after row 0. Row 15 starts on frame 15 and is gone 10
		// frames later, which ends the effect.
		case 2:
			for (row = 0; row < 16; row++)
				for (col = 0; col < 12; col++)
					if (effectValues[row] > 0)
						g.fillRect((10 + col * 20) - effectValues[row] / 2,
								(10 + row * 20) - effectValues[row] / 2,
								effectValues[row], effectValues[row]);
			for (int k = 0; k <= effectStep; k++)
				effectValues[k] -= 2;
			if (effectStep < 15)
				effectStep++;
			if (effectValues[15] <= 0)
				effectRunning = false;
			break;

		// The eight wedges of a 400 px circle each lose 4° per frame; the effect ends after 12
		// frames, when the angle drops below 0.
		case 3:

			for (int idx = 0; idx < 8; idx++) {
				g.fillArc(-80, -40, 400, 400, idx * 45, effectValues[idx]);
				effectValues[idx] -= 4;
			}
			if (effectValues[0] < 0)
				effectRunning = false;
			break;

		// 16 groups of 16 stripes, each 3 px tall, with stripe col having its own random length.
		// Every length shrinks 20 px per frame until stripe 0 is below −30.
		case 4:

			for (row = 0; row < 16; row++)
				for (col = 0; col < 16; col++)
					g.fillRect(-2, col * 3 + row * 48, effectValues[col], 3);
			for (int idx = 0; idx < 16; idx++) {
				effectValues[idx] -= 20;
			}
			if (effectValues[0] < -30)
				effectRunning = false;
			break;

		// Rows grow from the bottom: row 15 first, with one more row joining each frame. When row
		// 0 reaches 20 px the screen is covered, returnScreen opens, and transition 2 uncovers it.
		case 5:
			for (row = 15; row >= 0; row--)
				for (col = 0; col < 12; col++)
					if (effectValues[row] > 0)
						g.fillRect((10 + col * 20) - effectValues[row] / 2,
								(10 + row * 20) - effectValues[row] / 2,
								effectValues[row], effectValues[row]);
			for (row = 15; row >= effectStep; row--)
				effectValues[row] += 2;
			if (effectStep > 0)
				effectStep--;
			if (effectValues[0] >= 20) {
				GameCanvas.screen = 1;
				GameCanvas.subScreen = returnScreen;
				startEffect(2, (byte) 0);
			}
			break;

		// All squares grow together by 2 per frame. At 20 px (10 frames) the screen is covered,
		// returnScreen opens, and transition 1 uncovers it.
		case 6:

			for (row = 0; row < 16; row++)

				for (col = 0; col < 12; col++)
					g.fillRect((10 + col * 20) - effectValues[15] / 2,
							(10 + row * 20) - effectValues[15] / 2,
							effectValues[15], effectValues[15]);
			effectValues[15] += 2;
			if (effectValues[15] >= 20) {
				GameCanvas.screen = 1;
				GameCanvas.subScreen = returnScreen;
				startEffect(1, (byte) 0);
			}
		}
	}

	/**
	 * Ending screen: centred image, two soft-key labels and two text lines.
	 */
	public void paintEndingScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(endingImage,
				(128 - endingImage.getWidth()) / 2,
				(160 - endingImage.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		final int halfW = uiImages[15].getWidth() / 2;
		final int height = uiImages[15].getHeight();
		TextUtil.drawRegionWithTransform(g, uiImages[15], 0, 0, halfW,
				height, Sprite.TRANS_NONE, -2, 160 - height + 3);
		TextUtil.drawRegionWithTransform(g, uiImages[15], halfW, 0, halfW,
				height, Sprite.TRANS_NONE, 128 - halfW + 2,
				160 - height + 3);
		GraphicsUtil.drawWrappedText(g, "更多精彩游戏尽在游戏频道", 6, 46, 16777215,
				FontSet.smallFont, 128, 128);
		g.drawString("wap.portal.example", 19, 88, 0);
	}

	/**
	 * Draws the return-to-menu prompt into a new 160 × 128 image with its two key labels, then
	 * draws it rotated 90° to fill the 128 × 160 screen.
	 */
	public void paintConfirmDialog(Graphics g) {

		Image image = Image.createImage(160, 128);
		Graphics g2 = image.getGraphics();
		g2.setColor(0);
		g2.fillRect(0, 0, 160, 128);
		GraphicsUtil.drawWrappedText(g2, "确认返回主菜单?", 9, 64, 16777215,
				FontSet.smallFont, 160, 128);
		g2.drawString("确认", 160, 128, Graphics.RIGHT | Graphics.BOTTOM);
		g2.drawString("返回", 160, 0, Graphics.RIGHT | Graphics.TOP);

		TextUtil.drawRegionWithTransform(g, image, 0, 0, 160, 128,
				Sprite.TRANS_ROT90, 0, 0);
	}

	/**
	 * Asks the platform to open a fixed web address and then ends the MIDlet. webRequested is set
	 * first, so it stays set even if the request throws.
	 */
	private void openWebsite() {
		try {
			webRequested = true;
			GameMain.instance
					.platformRequest("http://games.portal.example/gamecms/go/jpgd");
			GameMain.instance.notifyDestroyed();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
