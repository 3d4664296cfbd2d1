import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a game in a running appMIDlet, and the map's rules that play rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Whether the hero's centre would be stopped in a cell. */
    static boolean collidesInCell(int col, int row) {
        return TileMap.collidesAt(col * 25, row * 25, 12, 12);
    }

    @Test
    public void a_fireStartsGameAndHeroStopsAtWall() throws Exception {
        Phone.fire(6);
        assertEquals(30, GameLoop.heroY);
        assertEquals(GameLoop.tipTexts[0], GameLoop.tipText);
        appMIDlet.gameCanvas.keyPressed(Canvas.KEY_NUM2);
        // The centre may go up to the last pixel row of the top inner cell.
        Phone.await(() -> GameLoop.heroY == 20);
        Thread.sleep(200);
        appMIDlet.gameCanvas.keyReleased(Canvas.KEY_NUM2);
        assertEquals(20, GameLoop.heroY);
        assertEquals(30, GameLoop.heroX);
    }

    @Test
    public void b_dogCatchingHeroEndsGame() throws Exception {
        GameLoop.playerStats[GameLoop.pointsIndex] = 0;
        Phone.catchHero(7);
        assertEquals(0, GameLoop.lastScore);
        assertNull(appMIDlet.rankForm);
    }

    @Test
    public void c_tileEffects() {
        new TileMap("/map.dat");
        GameLoop.tipText = null;
        assertTrue(collidesInCell(0, 0));

        // Tile 12 always blocks, and shows tip 2 only the first time
        assertTrue(collidesInCell(2, 2));
        assertSame(GameLoop.tipTexts[2], GameLoop.tipText);
        GameLoop.tipText = null;
        assertTrue(collidesInCell(2, 2));
        assertNull(GameLoop.tipText);

        // Tiles 13 and 14 change the points by 1 to 20 and are taken off the map
        GameLoop.playerStats[GameLoop.pointsIndex] = 100;
        assertFalse(collidesInCell(3, 1));
        int lowered = GameLoop.playerStats[GameLoop.pointsIndex];
        assertTrue(lowered >= 80 && lowered <= 99);
        assertFalse(collidesInCell(5, 1));
        int raised = GameLoop.playerStats[GameLoop.pointsIndex] - lowered;
        assertTrue(raised >= 1 && raised <= 20);
        assertEquals(0, TileMap.cells[1][1][3] + TileMap.cells[1][1][5]);

        // Tile 11 blocks with a positive pass stat, and opens with a zero one
        GameLoop.playerStats[GameLoop.passIndex] = 1;
        assertTrue(collidesInCell(1, 3));
        GameLoop.playerStats[GameLoop.passIndex] = 0;
        assertFalse(collidesInCell(1, 3));
        assertEquals(0, TileMap.cells[1][3][1]);
        assertSame(GameLoop.tipTexts[1], GameLoop.tipText);

        // Tiles 16 and 15 set the mode stat
        assertFalse(collidesInCell(3, 4));
        assertEquals(1, GameLoop.playerStats[GameLoop.modeIndex]);
        assertFalse(collidesInCell(4, 3));
        assertEquals(0, GameLoop.playerStats[GameLoop.modeIndex]);
    }

    @Test
    public void d_buildWalkableBlocksWallsRocksAndBarriers() {
        new TileMap("/map.dat");
        byte[][] walkable = new byte[7][7];
        TileMap.buildWalkable(walkable);
        assertEquals(1, walkable[0][3]);
        assertEquals(1, walkable[2][2]);
        assertEquals(1, walkable[3][1]);
        assertEquals(0, walkable[1][3]);
        assertEquals(0, walkable[5][5]);
    }

    @Test
    public void e_mapWithoutSecondLayerDrawsWalksAndCollides() {
        new TileMap("/single.dat");
        byte[][] walkable = new byte[2][2];
        TileMap.buildWalkable(walkable);
        assertEquals(1, walkable[0][0]);
        assertEquals(0, walkable[1][1]);
        assertFalse(collidesInCell(1, 1));
    }
}
