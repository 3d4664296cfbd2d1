import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap - Tile map renderer and collision detector.
 * Loads tile map data from resource files and manages rendering
 * and collision detection.
 */
public final class TileMap {
    /** Tile set image ID (index in GameUtils images array) */
    public static byte tilesetIndex = 0;

    /** Header byte */
    public static byte headerFlag = 0;

    /** Total pixel width of map */
    public static int pixelWidth = 0;

    /** Total pixel height of map */
    public static int pixelHeight = 0;

    /** Map cell data: [layer][row][column] */
    public static byte cells[][][];

    /** Number of columns in map */
    public static int columns = 0;

    /** Number of rows in map */
    public static int rows = 0;

    /** Whether second layer exists */
    public static boolean hasSecondLayer = false;

    /** Cell width in pixels */
    public static int cellWidth = 25;

    /** Cell height in pixels */
    public static int cellHeight = 25;

    /** Map rendered image */
    public static Image mapImage = null;

    /** Map graphics context */
    public static Graphics mapGraphics = null;

    /**
     * Create tile map from resource file.
     * @param mapPath Path to map resource file
     */
    public TileMap(String mapPath) {
        // A missing resource gives null. loadMap then returns without changing any map field.
        InputStream mapStream = getClass().getResourceAsStream(mapPath);
        loadMap(mapStream);
        renderMap();
    }

    /**
     * Render map to offscreen image.
     */
    private static void renderMap() {
        // Create map image and graphics
        mapImage = Image.createImage(columns * cellWidth, rows * cellHeight);
        // Image.createImage needs both sizes to be positive, so the map needs at least one row and
        // one column.
        mapGraphics = mapImage.getGraphics();

        int frameIndex = 0;

        // Fill map image with tiles
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                // Draw first layer (background)
                if ((frameIndex = cells[0][row][col] - 1) >= 0) {
                    // A cell value of 0 means empty, and value v draws sheet frame v - 1. Example:
                    // v 3 at column 2, row 1 with 25-pixel cells takes sheet x 50 and draws at
                    // (50, 25).
                    drawTile(mapGraphics, col * cellWidth, row * cellHeight,
                            frameIndex * cellWidth, 0);
                }

                // Draw second layer (foreground)
                if ((frameIndex = cells[1][row][col] - 1) >= 0) {
                    // Layer 1 is drawn after layer 0, so it covers it.
                    drawTile(mapGraphics, col * cellWidth, row * cellHeight,
                            frameIndex * cellWidth, 0);
                }
            }
        }
    }

    /**
     * Build walkability grid.
     * @param walkable 2D byte array to fill (1=blocked, 0=walkable)
     */
    public static void buildWalkable(byte walkable[][]) {
        // walkable is indexed [row][column] and must be at least rows by columns.
        int tileType = 0;

        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                // Check first layer
                tileType = cells[0][row][col];
                walkable[row][col] = (tileType == 10) ? (byte)1 : (byte)0;

                // Check second layer
                tileType = cells[1][row][col];
                // Tile 11 always marks blocked here, while in collidesAt it blocks only when the
                // pass stat is positive.
                if (tileType == 11 || tileType == 12) {
                    walkable[row][col] = 1;
                }
            }
        }
    }

    /**
     * Draw single tile to graphics.
     * @param g Graphics context
     * @param screenX Screen X position
     * @param screenY Screen Y position
     * @param tileX Tile sheet X offset
     * @param tileY Tile sheet Y offset
     */
    private static void drawTile(Graphics g, int screenX, int screenY,
                                 int tileX, int tileY) {
        // The tileset must already be retained, as loadMap does, or the slot is null and drawing
        // it throws.
        Image tileImg = GameUtils.getImage(tilesetIndex);

        g.setClip(screenX, screenY, cellWidth, cellHeight);
        g.drawImage(tileImg, screenX - tileX, screenY - tileY, 0);
    }

    /**
     * Set cell value and redraw.
     * @param layer Layer index (0-1)
     * @param col Column index
     * @param row Row index
     * @param value Cell value
     */
    public static void setCell(int layer, int col, int row, int value) {
        // The arguments come as column, row but are stored as [layer][row][column].
        cells[layer][row][col] = (byte)value;
        redrawCell(col, row);
    }

    /**
     * Redraw single cell.
     * @param col Column index
     * @param row Row index
     */
    private static void redrawCell(int col, int row) {
        int tileType;

        // The cell is first cleared to white, as a new map image starts, so a tile taken off
        // does not stay visible. Layer 0 is drawn before layer 1 so a layer-1 tile stays on top.
        mapGraphics.setClip(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
        mapGraphics.setColor(0xFFFFFF);
        mapGraphics.fillRect(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
        if ((tileType = cells[0][row][col]) > 0) {
            drawTile(mapGraphics, col * cellWidth, row * cellHeight,
                    (tileType - 1) * cellWidth, 0);
        }

        if ((tileType = cells[1][row][col]) > 0) {
            drawTile(mapGraphics, col * cellWidth, row * cellHeight,
                    (tileType - 1) * cellWidth, 0);
        }
    }

    //===== Collision Detection =====

    /**
     * Check if position collides with any tile.
     * @param x X position
     * @param y Y position
     * @param width Object width
     * @param height Object height
     * @return True if collision detected
     */
    public static final boolean collidesAt(int x, int y, int width, int height) {
        // Checking also has side effects: pickups are removed and stats and tips change. Calling
        // this twice for one move applies them twice. With no map loaded, nothing collides.
        if (cells == null) {
            return false;
        }

        // Calculate tile position
        int tileX = (x + width) / cellWidth;
        // Only the point (x + width, y + height) is tested. Example: x 40, width 10, cell width 25
        // gives column 2. Division truncates toward zero, so -24..-1 still maps to tile 0.
        int tileY = (y + height) / cellHeight;

        // Check bounds
        if (tileX >= columns) {
            // Points off the map count as free.
            return false;
        }
        if (tileY >= rows) {
            return false;
        }
        if (tileX < 0) {
            return false;
        }
        if (tileY < 0) {
            return false;
        }

        // Check first layer collision (ground)
        int tileType = cells[0][tileY][tileX];
        // Ground tile 10 blocks whatever is on layer 1.
        if (tileType == 10) {
            return true;  // Solid collision
        }

        // Check second layer
        tileType = cells[1][tileY][tileX];

        switch (tileType) {
            case 11:  // Blocks while the stat is positive
                // A positive pass stat blocks. Otherwise hitBarrier is called and the mover
                // passes.
                if (GameLoop.playerStats[GameLoop.passIndex] > 0) {
                    return true;
                }
                GameLoop.hitBarrier(tileX, tileY);
                return false;

            case 12:  // Always blocks, shows tip 2 once
                // Tip 2 is shown only the first time tipShown[2] is false. The tile blocks every
                // time.
                if (!GameLoop.tipShown[2]) {
                    // Show tip
                    GameLoop.showTip(2);
                    GameLoop.tipShown[2] = true;
                }
                return true;

            case 13:  // Lowers the stat
            case 14:  // Raises the stat
                // Remove tile
                cells[1][tileY][tileX] = 0;
                // The tile is cleared before its effect so it is picked up only once. The
                // offscreen map image is redrawn to match.
                redrawCell(tileX, tileY);

                // Apply effect
                int effectValue = GameLoop.bonusAmount(20);
                // The same bonusAmount(20) result is subtracted for tile 13 and added for tile 14.
                GameLoop.playerStats[GameLoop.pointsIndex] += (tileType == 13) ? -effectValue : effectValue;

                if (tileType == 13 && !GameLoop.tipShown[3]) {
                    GameLoop.showTip(3);
                    GameLoop.tipShown[3] = true;
                    return false;
                } else if (tileType == 14 && !GameLoop.tipShown[4]) {
                    GameLoop.showTip(4);
                    GameLoop.tipShown[4] = true;
                    return false;
                }
                // Pickups never block, whether or not a tip was shown.
                return false;

            case 15:  // Sets the mode stat to 0
            case 16:  // Sets the mode stat to 1
                // Remove tile
                cells[1][tileY][tileX] = 0;
                redrawCell(tileX, tileY);

                // Tile 15 sets the mode stat to 0 and shows tip 6 once. Tile 16 sets it to 1 and
                // shows tip 5 once.
                GameLoop.playerStats[GameLoop.modeIndex] = (tileType == 15) ? 0 : 1;

                if (tileType == 15 && !GameLoop.tipShown[6]) {
                    GameLoop.showTip(6);
                    GameLoop.tipShown[6] = true;
                    return false;
                } else if (tileType == 16 && !GameLoop.tipShown[5]) {
                    GameLoop.showTip(5);
                    GameLoop.tipShown[5] = true;
                    return false;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Load map from InputStream.
     * @param is Input stream
     */
    private static void loadMap(InputStream is) {
        // A missing stream leaves every field from the previous map in place.
        if (is == null) {
            return;
        }

        try {
            // Layout: tileset id byte, header byte, four skipped bytes, layer flag byte, rows and
            // columns as big-endian shorts, then rows * columns bytes for layer 0, then the same
            // for layer 1 if the flag is positive.
            DataInputStream dis = new DataInputStream(is);

            // Read tileset ID
            tilesetIndex = dis.readByte();

            // Read header byte
            headerFlag = dis.readByte();

            // Load tileset
            GameUtils.acquireImage(tilesetIndex);
            // A tileset that failed to load is null here. The size calls then throw, which stops
            // reading before the dimensions are touched.
            Image tileImg = GameUtils.getImage(tilesetIndex);
            // Fails early if the tileset could not be loaded
            tileImg.getWidth();
            tileImg.getHeight();

            // Skip four unused header bytes
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();

            // Read second layer flag
            hasSecondLayer = (dis.readByte() > 0);

            // Read map dimensions
            rows = dis.readShort();
            columns = dis.readShort();

            // Calculate pixel dimensions
            pixelWidth = columns * cellWidth;
            pixelHeight = rows * cellHeight;

            // Allocate cell array
            // Both layers are allocated. Without the flag layer 1 stays empty (all 0).
            cells = new byte[2][rows][columns];

            // Read first layer
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    cells[0][row][col] = dis.readByte();
                }
            }

            // Read second layer if exists
            if (hasSecondLayer) {
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < columns; col++) {
                        cells[1][row][col] = dis.readByte();
                    }
                }
            }

            is.close();
        } catch (Exception ex) {
            // A failure partway leaves the fields read so far holding the new values.
            ex.printStackTrace();
        }
    }
}
