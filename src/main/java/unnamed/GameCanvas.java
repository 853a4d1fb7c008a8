/*
 * Runs the whole game on one canvas. A background thread repaints and advances the game state
 * every 80 ms. paint picks what to draw from the static screen and subScreen codes, and keyPressed
 * uses the same codes to route keys to the LinkGame object. Screen 2 is the splash, which itself
 * switches screen to 1 when it ends; screen 1 holds the menu pages chosen by subScreen; screen 0
 * is play. The paused flag overrides both drawing and input until a resume key arrives.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    LinkGame logic;
    /**
     * Top-level mode read by paint, keyPressed and run: 0 is play, 1 is the menu pages and 2 is
     * the splash. SplashScreen also writes it.
     */
    public static byte screen;
    private SplashScreen splash;
    /**
     * Page within screen 1. Both paint and run switch on it, so a new page needs a case in each
     * place where it draws or does work.
     */
    public static byte subScreen;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    public boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
        logic = new LinkGame();
        // The game starts on the splash with subScreen 9 already set, so when the splash hands
        // over to screen 1 the press-any-key page shows first.
        screen = 2;
        logic.loadInitialImages();
        subScreen = 9;
        splash = new SplashScreen();
        // The thread starts last because run uses logic at once; starting it earlier could reach a
        // null field.
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        // The drawing area is fixed at 128 by 160 pixels, here and in GraphicsUtil.resetClip.
        g.setClip(0, 0, 128, 160);
        // Pause wins over every screen, so the pause page is all that shows until a key clears the
        // flag.
        if (paused) {
            logic.paintPauseScreen(g);
            return;
        }
        switch (screen) {
            case 0: // In-game
                // A finished stage or an exit question takes the whole screen and skips the board.
                if (logic.stageFinished) {
                    logic.paintResultScreen(g);
                    return;
                }
                if (logic.exitRequested) {
                    logic.paintConfirmDialog(g);
                    return;
                }
                // Layers go from the board upward. Each later call draws over the earlier ones, so
                // the dialogs below end up on top.
                GraphicsUtil.resetClip(g);
                logic.paintBoard(g);
                logic.paintCursor(g);
                logic.paintToolPanel(g);
                logic.paintTimeBar(g);
                logic.paintScorePanel(g);
                logic.paintLinkLines(g);
                logic.paintEliminateEffect(g);
                if (logic.gameOver) {
                    logic.finishTransition(g);
                }
                if (logic.inMenu) {
                    logic.paintSubMenu(g);
                }
                if (logic.transitioning) {
                    logic.paintFaceSlide(g);
                }
                if (logic.helpAdvance) {
                    logic.paintHelpDialog(g);
                }
                if (logic.effectRunning) {
                    logic.paintEffect(g);
                }
                break;
            case 1: // Menu
                switch (subScreen) {
                    case -1:
                        logic.paintMainMenu(g);
                        break;
                    case 2:
                        logic.paintHelpScreen(g);
                        break;
                    case 3:
                        logic.paintAboutScreen(g);
                        break;
                    case 4:
                        logic.paintExitConfirm(g);
                        break;
                    case 6:
                        logic.paintStageSelect(g);
                        break;
                    case 7:
                        logic.paintEndingScreen(g);
                        break;
                    case 8:
                        logic.paintLoadingBar(g);
                        break;
                    case 9:
                        logic.paintPressAnyKey(g);
                        break;
                    case 12:
                        logic.paintLoadingScreenAlt(g);
                        break;
                    case 13:
                        logic.paintLoadingScreen(g);
                        break;
                    default:
                        break;
                }
                break;
            case 2: // Splash
                splash.paint(g);
                break;
        }
    }

    public void keyPressed(int keyCode) {
        // Math.abs folds negative device codes onto positive ones, so codes -5 and 5 both reach
        // the fire case.
        int key = Math.abs(keyCode);

        // While paused, only fire (5 or keypad 5, code 53) or the menu key (6) resumes. Every press
        // is used up and goes no further.
        if (paused) {
            if (key == KEY_NUM5 || key == 5 || key == 6) {
                paused = false;
            }
            return;
        }

        switch (screen) {
            case 0: // In-game controls
                // No in-game key works during the face slide.
                if (logic.transitioning) {
                    return;
                }
                switch (key) {
                    case 1: // Up
                        logic.moveCursorUp();
                        break;
                    case 2: // Down
                        logic.moveCursorDown();
                        break;
                    case 3: // Left
                        logic.moveCursorLeft();
                        break;
                    case 4: // Right
                        logic.moveCursorRight();
                        break;
                    case 5: // Fire
                        logic.handleFireKey();
                        break;
                    case 6: // Menu
                        if (logic.gameOver || logic.transitioning) {
                            return;
                        }
                        // When a result, submenu, exit question or help dialog is up, the menu key
                        // acts as fire to answer it. Otherwise it opens the submenu at its first
                        // item.
                        if (logic.stageFinished || logic.inMenu || logic.exitRequested || logic.helpAdvance) {
                            logic.handleFireKey();
                            return;
                        }
                        if (!logic.inMenu) {
                            logic.subMenuIndex = 0;
                            logic.inMenu = true;
                        }
                        break;
                    case 7: // Back
                        // Back does nothing during an effect. Otherwise it closes only one layer
                        // per press: the exit question first, then the submenu.
                        if (logic.effectRunning) {
                            return;
                        }
                        if (logic.exitRequested) {
                            logic.exitRequested = false;
                        } else {
                            if (logic.inMenu) {
                                logic.inMenu = false;
                            }
                        }
                        break;
                    case KEY_POUND: // # - Shuffle
                        // A shuffle costs one slot-2 charge and turns the hint off.
                        if (logic.toolCounts[2] > 0) {
                            logic.shuffleBoard();
                            --logic.toolCounts[2];
                            logic.hintActive = false;
                        }
                        break;
                    case KEY_STAR: // * - Hint
                        // A hint costs one slot-0 charge only when no hint is already shown, so
                        // repeated presses cost nothing more. When the board has no match, it
                        // shuffles first, and that shuffle uses no slot-2 charge.
                        if (logic.toolCounts[0] > 0) {
                            if (logic.hasAvailableMatch()) {
                                if (!logic.hintActive) {
                                    --logic.toolCounts[0];
                                }
                                logic.hintActive = true;
                            } else {
                                logic.shuffleBoard();
                                if (!logic.hintActive) {
                                    --logic.toolCounts[0];
                                }
                                logic.hintActive = true;
                            }
                        }
                        break;
                    case KEY_NUM0: // 0 - Time extension
                        if (logic.toolCounts[1] > 0) {
                            // Each slot-1 charge adds 5000 to startTime.
                            logic.startTime += 5000;
                            --logic.toolCounts[1];
                        }
                        break;
                    // The keypad digits repeat the game-key cases so both kinds of phone key work.
                    case KEY_NUM2: // Up
                        logic.moveCursorUp();
                        break;
                    case KEY_NUM4: // Left
                        logic.moveCursorLeft();
                        break;
                    case KEY_NUM5: // Fire
                        logic.handleFireKey();
                        break;
                    case KEY_NUM6: // Right
                        logic.moveCursorRight();
                        break;
                    case KEY_NUM8: // Down
                        logic.moveCursorDown();
                        break;
                }
                break;
            case 1: // Menu controls
                // On the press-any-key page, every key loads the stage images and drops the
                // background image, and no menu handling follows.
                if (subScreen == 9) { // Press any key screen
                    logic.loadStageImages();
                    logic.releaseBackgroundImage();
                    return;
                }
                switch (key) {
                    case 1: // Up
                        logic.moveMenuUp();
                        break;
                    case 2: // Down
                        logic.moveMenuDown();
                        break;
                    case 3: // Left
                        logic.moveSubMenuLeft();
                        break;
                    case 4: // Right
                        logic.moveSubMenuRight();
                        break;
                    case 5: // Fire
                        logic.activateMenuItem();
                        break;
                    case 6: // Menu
                        logic.onKeyFire();
                        break;
                    case 7: // Back
                        logic.onBackKey();
                        break;
                    case KEY_NUM2: // Up
                        logic.moveMenuUp();
                        break;
                    case KEY_NUM4: // Left
                        logic.moveSubMenuLeft();
                        break;
                    case KEY_NUM5: // Fire
                        logic.activateMenuItem();
                        break;
                    case KEY_NUM6: // Right
                        logic.moveSubMenuRight();
                        break;
                    case KEY_NUM8: // Down
                        logic.moveMenuDown();
                        break;
                }
                break;
        }
    }

    public void hideNotify() {
        // Hiding the canvas pauses it and, during play, also opens the submenu, so the player
        // comes back to the submenu after resuming.
        if (!paused) {
            paused = true;
            if (screen == 0) {
                logic.inMenu = true;
            }
        }
    }

    /**
     * Resuming needs a key press in keyPressed; this call does not clear paused.
     */
    public void showNotify() {
    }

    public void run() {
        try {
            while (true) {
                // repaint only queues a paint, so drawing runs separately from the updates below.
                repaint();
                logic.tick++;
                // tick counts loop passes and wraps at 10000, so it stays between 0 and 9999.
                logic.tick %= 10000;
                switch (screen) {
                    case 0: // In-game
                        // During the face slide only the slide animates. Pair elimination waits
                        // then, and it also waits while the help dialog is up.
                        if (logic.transitioning) {
                            logic.updateFaceAnim();
                            break;
                        }
                        if (!logic.helpAdvance) {
                            logic.tryEliminatePair();
                        }
                        break;
                    case 1: // Menu
                        switch (subScreen) {
                            // On menu pages each pass does one step of that page's work: scrolling
                            // the rules text, loading images or releasing them.
                            case 2:
                                logic.rulesBox.update();
                                break;
                            case 8:
                                logic.loadStageImages();
                                break;
                            case 12:
                                logic.loadCommonImages();
                                break;
                            case 13:
                                logic.releaseStageImages();
                                break;
                        }
                        break;
                    case 2: // Splash
                        break;
                }
                // Each pass sleeps 80 ms on top of the work above. An exception anywhere in the
                // loop ends it for good after printing its trace.
                Thread.sleep(80);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
