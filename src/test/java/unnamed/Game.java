package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import ZaldaLia.GameMain;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless runner and drives it with the
 * device's key codes.
 */
public final class Game {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
    public static final int STAR = 42, POUND = 35, ZERO = 48;

    private static boolean started;

    private Game() {
    }

    /** Starts the MIDlet if need be and waits for the press-any-key page that ends the splash. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "ZaldaLia.GameMain"})).start();
        waitFor("the splash", 10000, () -> GameCanvas.screen == 2);
        waitFor("the press-any-key page", 30000, () -> GameCanvas.screen == 1 && GameCanvas.subScreen == 9);
    }

    public static Display display() {
        return Display.getDisplay(GameMain.instance);
    }

    public static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    public static LinkGame logic() {
        return canvas().logic;
    }

    /** Collects the messages the host shows, such as the page a platformRequest asks for. */
    public static List<String> hostMessages() {
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        return messages;
    }

    public static void waitForMidletEnd() {
        waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != GameMain.instance);
    }

    /** Empties the running round's board, for a test to lay out the tiles it needs. */
    public static int[][] emptyBoard() {
        int[][] board = get("board");
        for (int[] row : board) {
            Arrays.fill(row, 0);
        }
        return board;
    }

    /** Runs code on the host's event thread, between two paints, and waits for it. */
    public static void onEventThread(Runnable code) {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            code.run();
            done.countDown();
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not run the code");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands keys to the shown canvas on the host's event thread, as keys on the phone do. */
    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            GameCanvas canvas = canvas();
            onEventThread(() -> canvas.keyPressed(keyCode));
            try {
                // Gives the game's loop a pass to act on the key.
                Thread.sleep(120);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screen
                        + ", subScreen " + GameCanvas.subScreen + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForPage(int screen, int subScreen) {
        waitFor("page " + screen + "/" + subScreen, 15000,
                () -> GameCanvas.screen == screen && GameCanvas.subScreen == subScreen);
    }

    /** Brings the game from the press-any-key page or a page left by an earlier test to the main menu. */
    public static void toMainMenu() {
        start();
        if (GameCanvas.subScreen == 9) {
            press(FIRE);
        }
        if (GameCanvas.screen == 0) {
            // The in-game menu's last entry, confirmed.
            if (!logic().inMenu) {
                press(MENU);
            }
            while (logic().subMenuIndex != 3) {
                press(LEFT);
            }
            press(FIRE, FIRE);
        }
        if (GameCanvas.screen == 1 && GameCanvas.subScreen == 6) {
            press(BACK);
        }
        waitForPage(1, -1);
        waitFor("the menu bars", 5000, () -> !logic().effectRunning && logic().menuOffsets[1] == 0);
    }

    /** From the main menu: the stage select, then fire on the chosen level, until the face slide ends. */
    public static void startRound() {
        toMainMenu();
        while (logic().menuIndex != 0) {
            press(UP);
        }
        press(FIRE);
        waitForPage(1, 6);
        press(FIRE);
        waitFor("the round", 15000, () -> GameCanvas.screen == 0 && !logic().transitioning);
    }

    /** Removes pairs found on the board, as a player who sees them does, until the board is empty. */
    public static void clearBoard() {
        while (true) {
            waitFor("the burst", 5000, () -> !logic().effectActive);
            // The paint that ends the burst may still be asking for the next tutorial page.
            onEventThread(() -> { });
            if ((Boolean) get("helpAdvance")) {
                press(FIRE);
            }
            int left = tiles();
            if (left == 0) {
                return;
            }
            int[] pair = findPair();
            pick(pair[0], pair[1], pair[2], pair[3]);
            waitFor("the pair to go", 5000, () -> tiles() == left - 2);
        }
    }

    /** Moves the cursor with the arrow keys to a cell. */
    public static void moveCursorTo(int row, int col) {
        while ((Integer) get("cursorRow") != row) {
            press((Integer) get("cursorRow") < row ? DOWN : UP);
        }
        while ((Integer) get("cursorCol") != col) {
            press((Integer) get("cursorCol") < col ? RIGHT : LEFT);
        }
    }

    /** Selects two cells with the cursor and fire. */
    public static void pick(int row1, int col1, int row2, int col2) {
        moveCursorTo(row1, col1);
        press(FIRE);
        moveCursorTo(row2, col2);
        press(FIRE);
    }

    /** A linkable pair on the board as row1, col1, row2, col2, found by the game's own search on its event thread. */
    public static int[] findPair() {
        boolean[] found = new boolean[1];
        onEventThread(() -> found[0] = logic().hasAvailableMatch());
        if (!found[0]) {
            throw new AssertionError("no linkable pair on the board");
        }
        return new int[] {get("hintRow1"), get("hintCol1"), get("hintRow2"), get("hintCol2")};
    }

    public static int tiles() {
        int count = 0;
        for (int[] row : (int[][]) get("board")) {
            for (int id : row) {
                if (id != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Reads a field of the game's logic, private ones too. */
    public static <T> T get(String name) {
        return get(logic(), name);
    }

    public static void set(String name, Object value) {
        set(logic(), name, value);
    }

    /** Reads a field of a game logic, private ones too. */
    @SuppressWarnings("unchecked")
    public static <T> T get(LinkGame game, String name) {
        try {
            Field field = LinkGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(LinkGame game, String name, Object value) {
        try {
            Field field = LinkGame.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
