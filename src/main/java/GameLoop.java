import javax.microedition.lcdui.Graphics;

/**
 * GameLoop - The game thread: acts on the current state, draws each frame
 * into the back buffer and repaints the canvas.
 * States: 2 paused, 3 quit, 4 save records, 5 title, 6 play, 7 game over,
 * 15 name entry form.
 */
public final class GameLoop implements Runnable {
    /** Canvas that shows the frames */
    public static GameCanvas canvas = null;

    /** Milliseconds between frames */
    public static int frameTime = 50;

    /** Names in the ranking */
    public static String[] rankNames = new String[5];

    /** Scores in the ranking, highest first */
    public static int[] rankScores = new int[5];

    /** Ranking slot of the last game's points */
    public static int rankIndex = 0;

    /** Name stored before the player types one */
    public static String defaultRankName = "----";

    /** Settings record */
    public static byte[] settingsData = new byte[1];

    /** Points of the last game */
    public static int lastScore = 0;

    /** Stats of the current game */
    public static int[] playerStats = new int[3];

    /** Stat slot that makes barrier tile 11 block when positive */
    public static final int passIndex = 0;

    /** Stat slot of the points */
    public static final int pointsIndex = 1;

    /** Stat slot of the mode set by tiles 15 and 16 */
    public static final int modeIndex = 2;

    /** Whether each tip 0 to 6 was shown in this game */
    public static boolean[] tipShown = new boolean[7];

    /** Tip texts, one for each tip 0 to 6 */
    public static final String[] tipTexts = {
        "Collect points, flee the dog!",
        "The barrier opened.",
        "A rock blocks the way.",
        "Ouch, points lost!",
        "Bonus points!",
        "Mode 1 is on.",
        "Mode 0 is back."
    };

    /** Text of the last tip shown */
    public static String tipText = null;

    /** Frames the last tip stays on screen */
    public static int tipFrames = 0;

    /** Screen whose images are retained: 5 title, 6 play, 7 game over, 0 none */
    public static byte screen = 0;

    /** Images each screen draws: title, play, game over */
    public static final byte[][] screenImages = { {15}, {10, 13, 15}, {23, 15} };

    /** Column step for each direction: up, down, left, right */
    public static final int[] stepX = {0, 0, -1, 1};

    /** Row step for each direction: up, down, left, right */
    public static final int[] stepY = {-1, 1, 0, 0};

    /** Pixels a sprite moves each frame */
    public static int stepSize = 5;

    /** Width and height of the hero and the dog */
    public static int spriteSize = 15;

    /** Hero position in map pixels */
    public static int heroX = 0;

    /** Hero position in map pixels */
    public static int heroY = 0;

    /** Dog position in map pixels */
    public static int dogX = 0;

    /** Dog position in map pixels */
    public static int dogY = 0;

    /** Position of the cell the dog walks to */
    public static int dogTargetX = 0;

    /** Position of the cell the dog walks to */
    public static int dogTargetY = 0;

    /** Cells the dog may enter: [row][column], 0 free */
    public static byte[][] walkable = null;

    /**
     * Create the loop for a canvas.
     * @param gameCanvas Canvas that shows the frames
     */
    public GameLoop(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    /**
     * Run frames until the quit state.
     */
    public void run() {
        while (true) {
            byte state = GameCanvas.peekAction(false);
            // Pause, saving and the form keep the screen's images
            if (state != screen && (state == 3 || (state >= 5 && state <= 7))) {
                holdImages(screen, false);
                holdImages(state, true);
                screen = state;
            }
            switch (state) {
                case 3:
                    appMIDlet.instance.notifyDestroyed();
                    return;
                case 4:
                    GameUtils.saveStorage();
                    GameCanvas.popAction();
                    break;
                case 5:
                    title();
                    break;
                case 6:
                    play();
                    break;
                case 7:
                    gameOver();
                    break;
            }
            // States 2 and 15 draw nothing new
            canvas.repaint();
            try {
                Thread.sleep(frameTime);
            } catch(InterruptedException ex) {
            }
        }
    }

    /**
     * Retain or release the images that a screen draws.
     * @param state Screen state
     * @param retain True to retain, false to release
     */
    private static void holdImages(byte state, boolean retain) {
        if (state < 5 || state > 7) {
            return;
        }
        byte[] ids = screenImages[state - 5];
        for (int i = 0; i < ids.length; i++) {
            if (retain) {
                GameUtils.acquireImage(ids[i]);
            } else {
                GameUtils.releaseImage(ids[i]);
            }
        }
        // The tileset was retained by TileMap when the game started
        if (state == 6 && !retain) {
            GameUtils.releaseImage(TileMap.tilesetIndex);
        }
    }

    /**
     * Draw a text into the back buffer, one character at a time.
     * @param text Text to draw
     * @param x X position
     * @param y Y position
     */
    private static void drawText(String text, int x, int y) {
        // Frame rows leave a one-cell clip behind
        GameCanvas.backGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.backGraphics.setColor(0xFFFFFF);
        for (int i = 0; i < text.length(); i++) {
            GameCanvas.drawChar(text.charAt(i), x, y);
            x += GameCanvas.font.charWidth(text.charAt(i));
        }
    }

    /**
     * Title: the picture, the ranking and the last score; FIRE starts a game.
     */
    private static void title() {
        Graphics g = GameCanvas.backGraphics;
        GameCanvas.fillBackground(null, 0);
        g.drawImage(GameCanvas.gameSheet.image, 0, 0, 0);
        for (int i = 0; i < rankNames.length; i++) {
            drawText(rankNames[i], 40, 60 + i * 20);
            GameUtils.drawPaddedRow(GameUtils.images[15], g, String.valueOf(rankScores[i]),
                    90, 60 + i * 20, 8, 10, 7, false);
        }
        GameUtils.drawFrameRow(GameUtils.images[15], g, String.valueOf(lastScore), 60, 170, 8, 10);

        if (GameCanvas.pollKey(16, true)) {
            startGame();
        }
    }

    /**
     * Start a game: reset the stats and tips, read the map, place the hero and the dog.
     */
    private static void startGame() {
        playerStats[passIndex] = 0;
        playerStats[pointsIndex] = 0;
        playerStats[modeIndex] = 0;
        for (int i = 0; i < tipShown.length; i++) {
            tipShown[i] = false;
        }
        new TileMap("/map.dat");
        walkable = new byte[TileMap.rows][TileMap.columns];
        TileMap.buildWalkable(walkable);

        // The hero starts in the top-left inner cell and the dog in the bottom-right one,
        // each centred in its cell.
        int offset = (TileMap.cellWidth - spriteSize) / 2;
        heroX = TileMap.cellWidth + offset;
        heroY = TileMap.cellHeight + offset;
        dogX = dogTargetX = (TileMap.columns - 2) * TileMap.cellWidth + offset;
        dogY = dogTargetY = (TileMap.rows - 2) * TileMap.cellHeight + offset;

        showTip(0);
        GameCanvas.pushAction((byte) 6);
    }

    /**
     * Play one frame: move the hero and the dog, end the game on a catch, draw.
     */
    private static void play() {
        // One step for each held direction, taken only where the hero's centre is free
        for (int dir = 0; dir < 4; dir++) {
            if (GameCanvas.isKeyHeld(1 << dir)) {
                int x = heroX + stepX[dir] * stepSize;
                int y = heroY + stepY[dir] * stepSize;
                if (!TileMap.collidesAt(x, y, spriteSize / 2, spriteSize / 2)) {
                    heroX = x;
                    heroY = y;
                }
            }
        }

        // In a cell the dog picks a random direction, and walks there if the cell is free
        if (dogX == dogTargetX && dogY == dogTargetY) {
            int dir = GameUtils.randomInRange(0, 4);
            int col = dogX / TileMap.cellWidth + stepX[dir];
            int row = dogY / TileMap.cellHeight + stepY[dir];
            if (walkable[row][col] == 0) {
                dogTargetX += stepX[dir] * TileMap.cellWidth;
                dogTargetY += stepY[dir] * TileMap.cellHeight;
            }
        }
        if (dogX != dogTargetX) {
            dogX += (dogX < dogTargetX) ? stepSize : -stepSize;
        }
        if (dogY != dogTargetY) {
            dogY += (dogY < dogTargetY) ? stepSize : -stepSize;
        }

        if (GameUtils.centersOverlap(heroX, heroY, spriteSize, spriteSize,
                dogX, dogY, spriteSize, spriteSize)) {
            endGame();
            return;
        }

        Graphics g = GameCanvas.backGraphics;
        GameCanvas.fillBackground(null, 0);
        g.drawImage(TileMap.mapImage, 0, 0, 0);
        GameUtils.drawImageAt(10, g, heroX, heroY);
        GameUtils.drawImageAt(13, g, dogX, dogY);
        if (tipFrames > 0) {
            tipFrames--;
            drawText(tipText, 4, 192);
        }
        GameUtils.drawPaddedRow(GameUtils.images[15], g, String.valueOf(playerStats[pointsIndex]),
                4, 178, 8, 10, 7, false);
    }

    /**
     * End the game: keep the points, and ask for a name where they place in the ranking.
     */
    private static void endGame() {
        int points = playerStats[pointsIndex];
        lastScore = points;
        for (int i = 0; i < rankScores.length; i++) {
            if (points > rankScores[i]) {
                // The entries below move down one, and the last drops out
                for (int j = rankScores.length - 1; j > i; j--) {
                    rankScores[j] = rankScores[j - 1];
                    rankNames[j] = rankNames[j - 1];
                }
                rankScores[i] = points;
                rankNames[i] = defaultRankName;
                rankIndex = i;
                GameCanvas.pushActions((byte) 7, (byte) 15);
                appMIDlet.instance.showNameEntry();
                return;
            }
        }
        GameCanvas.pushAction((byte) 7);
    }

    /**
     * Game over: the picture and the points; FIRE saves the records and goes to the title.
     */
    private static void gameOver() {
        GameCanvas.fillBackground(null, 0);
        GameUtils.drawImageAt(23, GameCanvas.backGraphics, 0, 0);
        GameUtils.drawFrameRow(GameUtils.images[15], GameCanvas.backGraphics,
                String.valueOf(lastScore), 60, 100, 8, 10);

        if (GameCanvas.pollKey(16, true)) {
            GameCanvas.pushActions((byte) 5, (byte) 4);
        }
    }

    /**
     * Show a tip for a while.
     * @param n Tip number, 0 to 6
     */
    public static void showTip(int n) {
        tipText = tipTexts[n];
        tipFrames = 40;
    }

    /**
     * Open a barrier that the hero walked into.
     * @param col Column of the barrier
     * @param row Row of the barrier
     */
    public static void hitBarrier(int col, int row) {
        TileMap.setCell(1, col, row, 0);
        if (!tipShown[1]) {
            showTip(1);
            tipShown[1] = true;
        }
    }

    /**
     * Random amount for a points tile.
     * @param n Largest amount
     * @return Amount from 1 to n
     */
    public static int bonusAmount(int n) {
        return GameUtils.randomInRange(1, n + 1);
    }
}
