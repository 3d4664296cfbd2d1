import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * GameUtils - Central utility class for the game.
 * Provides image management, random numbers, frame rendering,
 * collision detection, and persistent storage utilities.
 */
public final class GameUtils {
    /** Array of cached image resources */
    public static final Image[] images = new Image[33];

    /** Array of image resource file paths */
    public static final String[] imagePaths = new String[] {
        "/back.png",        // 0:  Background image
        "/menuback.png",    // 1:  Menu background
        "/menubar.png",     // 2:  Menu bar
        "/menubox.png",     // 3:  Menu box
        "/menufont.png",    // 4:  Menu font
        "/menuselect.png",  // 5:  Menu selection
        "/updownbar.png",   // 6:  Up/down bar
        "/girlhead.png",    // 7:  Girl head portrait
        "/command.png",     // 8:  Command buttons
        "/0.png",           // 9
        "/hero.png",        // 10: Hero image
        "/tip.png",         // 11: Tip image
        "/xman.png",        // 12
        "/dog.png",         // 13: Dog image
        "/herohead.png",    // 14: Hero head portrait
        "/numbercount.png", // 15: Number counter
        "/g0.png",          // 16
        "/g1.png",          // 17
        "/g2.png",          // 18
        "/g3.png",          // 19
        "/g4.png",          // 20
        "/g5.png",          // 21
        "/g6.png",          // 22
        "/over.png",        // 23: Game over screen
        "/level.png",       // 24: Level display
        "/levelfont.png",   // 25: Level font
        "/money0.png",      // 26: Money 0
        "/money1.png",      // 27: Money 1
        "/msg.png",         // 28: Message screen
        null, null, null, null // 29-32: unused slots
    };

    /** Reference count for each image */
    public static final byte[] refCounts = new byte[33];

    /** Random number generator */
    public static final Random random = new Random();

    /**
     * Load image if not already cached.
     * @param imageId Image ID
     * @return True if image was loaded, false if already cached
     */
    public static boolean loadIfAbsent(byte imageId) {
        // A cached slot means nothing is retained and false is returned, so only a true result
        // leaves a reference that the caller must release.
        if (getImage(imageId) == null) {
            retainImage(imageId);
            return true;
        }
        return false;
    }

    /**
     * Get cached image by ID.
     * @param imageId Image ID
     * @return Image object or null
     */
    public static Image getImage(byte imageId) {
        // The id must be 0 to 32. A negative byte or a larger id throws
        // ArrayIndexOutOfBoundsException.
        return images[imageId];
    }

    /**
     * Retain image (increment reference count).
     * Loads image from file if not cached.
     * @param imageId Image ID
     */
    public static final void acquireImage(byte imageId) {
        // Byte ids share the same cache slots and reference counts as the int overload.
        retainImage(imageId);
    }

    /**
     * Retain image (increment reference count).
     * Loads image from file if not cached.
     * @param imageId Image ID
     */
    public static final void retainImage(int imageId) {
        try {
            // Only the first retain of an id reads the file. Later retains reuse the cached Image
            // and only raise the count.
            if (images[imageId] == null) {
                // Slots 29 to 32 have null paths. Retaining them, or a missing file, ends in the
                // catch with the slot still null.
                images[imageId] = Image.createImage(imagePaths[imageId]);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // The count is raised even when loading failed, so every retain still needs exactly one
        // matching release.
        refCounts[imageId]++;
    }

    /**
     * Release image (decrement reference count).
     * Frees image when reference count reaches 0.
     * @param imageId Image ID
     */
    public static final void releaseImage(int imageId) {
        refCounts[imageId]--;
        // At zero the cache slot is dropped, and the next retain reloads the image from its file.
        if (refCounts[imageId] <= 0) {
            images[imageId] = null;
            // Requests a collection so the dropped image's memory can be reclaimed before the next
            // load.
            System.gc();
        }
    }

    //===== Random Number Generation =====

    /**
     * Generate random 32-bit integer.
     * @return Random integer value
     */
    private static int nextRandom() {
        return random.nextInt();
    }

    /**
     * Generate random number in specified range [min, max).
     * @param min Minimum value (inclusive)
     * @param max Maximum value (exclusive)
     * @return Random number in range
     */
    public static final int randomInRange(int min, int max) {
        // Equal bounds return early because max - min would be zero and the % would throw
        // ArithmeticException.
        if (min == max) {
            return min;
        }

        int rand = Math.abs(nextRandom());

        // Example: min 3, max 7 gives rand % 4 in 0..3, so the result is 3..6.
        return rand % (max - min) + min;
    }

    //===== Geometry and Collision =====

    /**
     * Test if two rectangles overlap.
     * Rectangles are defined by their top-left corner and dimensions.
     *
     * @param x1 First object X position (top-left)
     * @param y1 First object Y position (top-left)
     * @param width1 First object width
     * @param height1 First object height
     * @param x2 Second object X position (top-left)
     * @param y2 Second object Y position (top-left)
     * @param width2 Second object width
     * @param height2 Second object height
     * @return True if the rectangles overlap
     */
    public static final boolean centersOverlap(int x1, int y1, int width1, int height1,
                                               int x2, int y2, int width2, int height2) {
        // Integer halves drop a pixel on odd sizes, for example width 5 gives 2.
        int halfWidth1 = width1 / 2;
        int halfHeight1 = height1 / 2;
        int halfWidth2 = width2 / 2;
        int halfHeight2 = height2 / 2;

        // Check if center distance is not more than sum of half-sizes
        if (Math.abs(x1 + halfWidth1 - x2 - halfWidth2) <= halfWidth1 + halfWidth2 &&
            Math.abs(y1 + halfHeight1 - y2 - halfHeight2) <= halfHeight1 + halfHeight2) {
            // Uses <=, so rectangles that only touch count as overlapping. Example: x1 0, w1 10,
            // x2 10, w2 10 gives centres 5 and 15, and distance 10 <= 10.
            return true;
        }

        return false;
    }

    //===== Frame Rendering =====

    /**
     * Parse frame code string into frame indices array.
     * @param frameCode Frame code string (digits 1-9 map to frames 0-8, '-' to frame 10, anything else to frame 9)
     * @return Array of frame indices
     */
    private static byte[] parseFrameCodes(String frameCode) {
        // An empty string gives an empty array, so callers draw nothing.
        byte[] frameIndices = new byte[frameCode.length()];

        for (int i = 0; i < frameIndices.length; i++) {
            // Frame n sits at x = n * frameWidth on the sheet. '0' falls to the default and maps
            // to frame 9.
            switch (frameCode.charAt(i)) {
                case '1':
                    frameIndices[i] = 0;
                    break;
                case '2':
                    frameIndices[i] = 1;
                    break;
                case '3':
                    frameIndices[i] = 2;
                    break;
                case '4':
                    frameIndices[i] = 3;
                    break;
                case '5':
                    frameIndices[i] = 4;
                    break;
                case '6':
                    frameIndices[i] = 5;
                    break;
                case '7':
                    frameIndices[i] = 6;
                    break;
                case '8':
                    frameIndices[i] = 7;
                    break;
                case '9':
                    frameIndices[i] = 8;
                    break;
                case '-':
                    frameIndices[i] = 10;
                    break;
                default:
                    frameIndices[i] = 9;
                    break;
            }
        }

        return frameIndices;
    }

    /**
     * Draw a row of frames from tile sheet.
     *
     * @param tileSheet Source image
     * @param g Graphics context
     * @param frameCode Frame code string
     * @param startX Starting X position
     * @param startY Starting Y position
     * @param frameWidth Width of each frame
     * @param frameHeight Height of each frame
     */
    public static final void drawFrameRow(Image tileSheet, Graphics g, String frameCode,
                                          int startX, int startY, int frameWidth, int frameHeight) {
        byte[] frameIndices = parseFrameCodes(frameCode);

        for (int i = 0; i < frameIndices.length; i++) {
            // Clips to one cell and shifts the sheet left so only the chosen frame shows. Example:
            // width 8, index 3, startX 20 draws the sheet at -4, so sheet pixels 24..31 land at
            // 20..27.
            g.setClip(startX, startY, frameWidth, frameHeight);
            g.drawImage(tileSheet, startX - frameIndices[i] * frameWidth, startY, 0);
            // The clip is still set to the last cell when this returns.
            startX += frameWidth;
        }
    }

    /**
     * Draw a padded row of frames (adds padding frames at start if needed).
     *
     * @param tileSheet Source image
     * @param g Graphics context
     * @param frameCode Frame code string
     * @param startX Starting X position
     * @param startY Starting Y position
     * @param frameWidth Width of each frame
     * @param frameHeight Height of each frame
     * @param totalFrames Total expected frame count
     * @param drawEmpty Whether to draw frame 9 for the padding slots
     */
    public static final void drawPaddedRow(Image tileSheet, Graphics g, String frameCode,
                                           int startX, int startY, int frameWidth, int frameHeight,
                                           int totalFrames, boolean drawEmpty) {
        byte[] frameIndices = parseFrameCodes(frameCode);

        // Draw padding frames
        for (int i = 0; i < (totalFrames - frameIndices.length); i++) {
            if (drawEmpty) {
                // Draw padding frame (frame index 9)
                g.setClip(startX, startY, frameWidth, frameHeight);
                g.drawImage(tileSheet, startX - 9 * frameWidth, startY, 0);
            }
            // Advances even when nothing is drawn, so the frames stay right-aligned whether or not
            // padding is shown.
            startX += frameWidth;
        }

        // Draw actual frames
        for (int i = 0; i < frameIndices.length; i++) {
            g.setClip(startX, startY, frameWidth, frameHeight);
            g.drawImage(tileSheet, startX - frameIndices[i] * frameWidth, startY, 0);
            startX += frameWidth;
        }
    }

    //===== Persistent Storage (RMS) =====

    /** Record store instance */
    public static RecordStore recordStore = null;

    /**
     * Initialize persistent storage.
     */
    public static void initStorage() {
        // readRecords needs an open store. The store is closed again so that writeRecords can
        // delete it.
        openStore();
        readRecords();
        closeStore();
    }

    /**
     * Save game data to persistent storage.
     */
    public static void saveStorage() {
        writeRecords();
    }

    /**
     * Open record store.
     */
    private static void openStore() {
        try {
            // Passing true creates the store if it does not exist. A failure is only logged, and
            // recordStore keeps its previous value.
            recordStore = RecordStore.openRecordStore("rwuCamping", true);
        } catch(Exception ex) {
            System.out.println("openRMS: " + ex);
        }
    }

    /**
     * Close record store.
     */
    private static void closeStore() {
        try {
            // Any exception is caught here, including one from a store that never opened.
            recordStore.closeRecordStore();
        } catch(Exception ex) {
            System.out.println("closeRMS: " + ex);
        }
    }

    /**
     * Delete record store.
     */
    private static void deleteStore() {
        // listRecordStores returns null when this suite owns no stores, so deleting is only tried
        // when some exist.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore("rwuCamping");
            } catch(Exception ex) {
                System.out.println("deleteRMS: " + ex);
            }
        }
    }

    /**
     * Write game data to records.
     */
    private static void writeRecords() {
        // Recreating the store makes record ids start at 1 in the order readRecords expects:
        // settings, then each score, then each name, then lastScore. deleteRecordStore fails
        // while the store is open.
        deleteStore();
        openStore();

        try {
            // Write settings data
            recordStore.addRecord(GameLoop.settingsData, 0, GameLoop.settingsData.length);

            // Write high scores
            int i;
            for (i = 0; i < GameLoop.rankScores.length; i++) {
                // Scores are stored as decimal text, and readRecords parses them with
                // Integer.parseInt.
                byte[] scoreData = String.valueOf(GameLoop.rankScores[i]).getBytes();
                recordStore.addRecord(scoreData, 0, scoreData.length);
            }

            // Write high score names
            for (i = 0; i < GameLoop.rankScores.length; i++) {
                // A null name still gets a record, so the later ids stay aligned.
                if (GameLoop.rankNames[i] == null) {
                    byte[] nameData = GameLoop.defaultRankName.getBytes();
                    recordStore.addRecord(nameData, 0, nameData.length);
                } else {
                    byte[] nameData = GameLoop.rankNames[i].getBytes();
                    recordStore.addRecord(nameData, 0, nameData.length);
                }
            }

            // Write last score
            byte[] scoreData = String.valueOf(GameLoop.lastScore).getBytes();
            recordStore.addRecord(scoreData, 0, scoreData.length);

            System.gc();
        } catch(Exception ex) {
            // A failure stops writing. The records added so far stay in the store, and it is still
            // closed below.
            System.out.println("writeRMS is err");
        }

        closeStore();
    }

    /**
     * Read game data from records.
     */
    private static void readRecords() {
        // Every score, name and saved-value record must fit in 7 bytes. getRecord throws on a
        // longer record, which ends reading in the catch.
        byte[] recordBuffer = new byte[7];
        // Record ids in a new store start at 1 and follow the order used by writeRecords.
        int recordId = 1;

        try {
            int i;
            // Clear buffer
            for (i = 0; i < recordBuffer.length; i++) {
                recordBuffer[i] = 0;
            }

            // Check if records exist
            if (recordStore.getNumRecords() <= 0) {
                // Initialize default data
                for (i = 0; i < GameLoop.rankScores.length; i++) {
                    GameLoop.rankNames[i] = GameLoop.defaultRankName;
                }
                // An empty store only defaults the names. Settings, scores and lastScore keep
                // their current values.
                return;
            }

            // Read settings data
            recordStore.getRecord(recordId++, GameLoop.settingsData, 0);

            // Read high scores
            for (i = 0; i < GameLoop.rankScores.length; i++) {
                // Clear buffer
                for (int j = 0; j < recordBuffer.length; j++) {
                    recordBuffer[j] = 0;
                }

                // Only recordLength bytes are decoded, so the cleared tail never reaches parseInt.
                int recordLength = recordStore.getRecord(recordId++, recordBuffer, 0);
                GameLoop.rankScores[i] = Integer.parseInt(new String(recordBuffer, 0, recordLength));
            }

            // Read high score names
            for (i = 0; i < GameLoop.rankScores.length; i++) {
                // Clear buffer
                for (int j = 0; j < recordBuffer.length; j++) {
                    recordBuffer[j] = 0;
                }

                int recordLength = recordStore.getRecord(recordId++, recordBuffer, 0);
                GameLoop.rankNames[i] = new String(recordBuffer, 0, recordLength);
            }

            // Read last score
            for (i = 0; i < recordBuffer.length; i++) {
                recordBuffer[i] = 0;
            }

            // recordId is not advanced here because this is the last record.
            int recordLength = recordStore.getRecord(recordId, recordBuffer, 0);
            GameLoop.lastScore = Integer.parseInt(new String(recordBuffer, 0, recordLength));

            System.gc();
        } catch(Exception ex) {
            // A failure keeps the fields already read and leaves the rest at their old values.
            System.out.println("readRMS: " + ex);
        }
    }

    /**
     * Draw cached image at position.
     * @param imageId Image ID
     * @param g Graphics context
     * @param x X position
     * @param y Y position
     */
    public static void drawImageAt(int imageId, Graphics g, int x, int y) {
        // An unloaded id draws nothing instead of throwing.
        if (images[imageId] != null) {
            g.drawImage(images[imageId], x, y, 0);
        }
    }

}
