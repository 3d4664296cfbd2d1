import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas - Main game canvas with double buffering.
 * Handles rendering, input processing, and game loop lifecycle.
 */
public final class GameCanvas extends Canvas {
    /** Canvas width */
    public static int canvasWidth = 176;

    /** Canvas height */
    public static int canvasHeight = 208;

    /** Center X coordinate */
    public static int centerX = canvasWidth / 2;

    /** Center Y coordinate */
    public static int centerY = canvasHeight / 2;

    /** View width (full screen) */
    public static int viewWidth = 0;

    /** View height (full screen) */
    public static int viewHeight = 0;

    /** Double buffer image */
    public static Image backBuffer = Image.createImage(canvasWidth, canvasHeight);

    /** Back buffer graphics context */
    public static Graphics backGraphics = backBuffer.getGraphics();

    /** Default font */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Current and previous state */
    public static byte[] actionQueue = new byte[2];

    /** Current key state masks */
    public static int keyState = 0;

    /** Game sheet instance */
    public static GameSheet gameSheet;

    /**
     * Constructor - initializes canvas and starts game loop.
     */
    public GameCanvas() {
        // Create game sheet
        gameSheet = new GameSheet(appMIDlet.instance, "/game.png");

        // Push initial states
        pushAction((byte) 5);
        // This leaves 4 as the current state and 5 as the previous one, so a popAction returns to
        // 5.
        pushAction((byte) 4);

        // Initialize persistent storage
        GameUtils.initStorage();

        // Enable full screen mode
        setFullScreenMode(true);

        // Set font
        backGraphics.setFont(font);

        // Get view dimensions
        viewWidth = getWidth();
        // Read after full-screen mode is set. The back buffer stays 176 x 208 whatever these
        // report.
        viewHeight = getHeight();

        // Start game loop thread
        new Thread(new GameLoop(this)).start();
    }

    //===== Background =====

    /**
     * Fill background with color.
     * @param g Graphics context (null uses back buffer)
     * @param color Color to fill with
     */
    public static void fillBackground(Graphics g, int color) {
        // A null context draws into the back buffer.
        if (g == null) {
            g = backGraphics;
        }

        // The clip is reset to the whole buffer because frame and tile drawing leave a one-cell
        // clip.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    //===== Paint =====

    /**
     * Called when canvas needs repainting.
     * @param g Graphics context
     */
    public final void paint(Graphics g) {
        // Only copies the back buffer. All other drawing goes to backGraphics.
        g.drawImage(backBuffer, 0, 0, 0);
    }

    //===== Key Handling =====

    /**
     * Called when key is pressed.
     * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 soft keys.
     * @param keyCode Key code
     */
    public final void keyPressed(int keyCode) {
        // Raw codes -1 to -7 are tried first. Keys not listed fall back to getGameAction. Bits are
        // ORed, so several keys can be held at once.
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                keyState |= 1;
                break;
            case -2:
            case KEY_NUM8:
                keyState |= 2;
                break;
            case -3:
            case KEY_NUM4:
                keyState |= 4;
                break;
            case -4:
            case KEY_NUM6:
                keyState |= 8;
                break;
            case -5:
            case KEY_NUM5:
                keyState |= 16;
                break;
            case -6:
                keyState |= 32;
                break;
            case -7:
            case KEY_NUM3:
                keyState |= 0x40;
                break;
            case KEY_POUND:
                // Overwrites the current state directly without moving it into the previous slot.
                actionQueue[0] = 3;
                break;
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
                // These return early, so they never reach the getGameAction fallback.
                return;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyState |= 1;
                        break;
                    case DOWN:
                        keyState |= 2;
                        break;
                    case LEFT:
                        keyState |= 4;
                        break;
                    case RIGHT:
                        keyState |= 8;
                        break;
                    case FIRE:
                        keyState |= 16;
                        break;
                }
                break;
        }
    }

    /**
     * Called when key is released.
     * @param keyCode Key code
     */
    public final void keyReleased(int keyCode) {
        // Releasing a key clears only its own bit. Other held keys stay set.
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                keyState &= ~1;
                break;
            case -2:
            case KEY_NUM8:
                keyState &= ~2;
                break;
            case -3:
            case KEY_NUM4:
                keyState &= ~4;
                break;
            case -4:
            case KEY_NUM6:
                keyState &= ~8;
                break;
            case -5:
            case KEY_NUM5:
                keyState &= ~16;
                break;
            case -6:
                keyState &= ~32;
                break;
            case -7:
            case KEY_NUM3:
                keyState &= ~0x40;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyState &= ~1;
                        break;
                    case DOWN:
                        keyState &= ~2;
                        break;
                    case LEFT:
                        keyState &= ~4;
                        break;
                    case RIGHT:
                        keyState &= ~8;
                        break;
                    case FIRE:
                        keyState &= ~16;
                        break;
                }
                break;
        }
    }

    //===== Input State =====

    /**
     * Check if key combination is held.
     * @param keyMask Key mask to check
     * @return True if all keys in mask are held
     */
    public static boolean isKeyHeld(int keyMask) {
        // Every bit in the mask must be held. Example: mask 5 needs both up and left. Mask 0 is
        // always true.
        if ((keyState & keyMask) == keyMask) {
            return true;
        }
        return false;
    }

    /**
     * Check if key combination is pressed.
     * @param keyMask Key mask to check
     * @param release If true, clear all keys after press
     * @return True if keys are pressed
     */
    public static boolean pollKey(int keyMask, boolean release) {
        if (isKeyHeld(keyMask)) {
            if (release) {
                // Clears all keys, not just the mask, so a key that is still held reads as up
                // until it is pressed again.
                clearKeys();
            }
            return true;
        }
        return false;
    }

    /**
     * Clear all key states.
     */
    public static void clearKeys() {
        keyState = 0;
    }

    //===== Action Queue =====

    /**
     * Push single action to queue.
     * @param action Action to push
     */
    public static void pushAction(byte action) {
        // Keeps a two-slot history, and the older previous state is discarded. Example: pushing 5
        // then 4 gives [4, 5].
        actionQueue[1] = actionQueue[0];
        actionQueue[0] = action;
    }

    /**
     * Push two actions to queue.
     * @param action1 First action
     * @param action2 Second action
     */
    public static void pushActions(byte action1, byte action2) {
        // action2 becomes the current state and action1 the previous one.
        pushAction(action1);
        pushAction(action2);
    }

    /**
     * Peek at action in queue.
     * @param second If true, peek at second action
     * @return Action value
     */
    public static byte peekAction(boolean second) {
        if (second) {
            return actionQueue[1];
        }
        return actionQueue[0];
    }

    /**
     * Pop top action from queue.
     */
    public static void popAction() {
        // Slot 1 is left unchanged, so popping twice gives the same state.
        actionQueue[0] = actionQueue[1];
    }

    //===== Text Drawing =====

    /**
     * Draw single character.
     * @param ch Character to draw
     * @param x X position
     * @param y Y position
     */
    public static void drawChar(char ch, int x, int y) {
        // An anchor of 0 means top-left. The current clip and colour of backGraphics apply.
        backGraphics.drawChar(ch, x, y, 0);
    }
}
