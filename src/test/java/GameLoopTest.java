/*
 * Runs one MIDlet that Phone.start launches once before every test. The tests run in name order
 * because each leaves the game in the state the next one needs, and the last one quits it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start, pause and resume, keys and quitting, in a running appMIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameLoopTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_startShowsTitleWithEmptyRecordsAsDefaultNames() {
        assertSame(appMIDlet.gameCanvas, appMIDlet.display.getCurrent());
        for (int i = 0; i < GameLoop.rankNames.length; i++) {
            assertSame(GameLoop.defaultRankName, GameLoop.rankNames[i]);
        }
        // The title screen's images include image 15, which holdImages retains once when the loop
        // enters state 5.
        assertEquals(1, GameUtils.refCounts[15]);
    }

    @Test
    public void b_resumeReturnsToPausedState() throws Exception {
        appMIDlet.instance.pauseApp();
        // Pausing makes 2 the current state, and resuming brings back the title's 5.
        assertEquals(2, GameCanvas.peekAction(false));
        appMIDlet.instance.startApp();
        assertEquals(5, GameCanvas.peekAction(false));
    }

    @Test
    public void c_keysSetAndClearTheirBitsAndPoundQuits() throws Exception {
        appMIDlet.gameCanvas.keyPressed(Canvas.KEY_NUM2);
        appMIDlet.gameCanvas.keyPressed(-4);
        // KEY_NUM2 sets bit 1 and key code -4 sets bit 8, and each release clears only its own
        // bit.
        assertEquals(1 | 8, GameCanvas.keyState);
        appMIDlet.gameCanvas.keyReleased(Canvas.KEY_NUM2);
        assertEquals(8, GameCanvas.keyState);
        appMIDlet.gameCanvas.keyReleased(-4);
        appMIDlet.gameCanvas.keyPressed(Canvas.KEY_NUM3);
        // KEY_NUM3 must leave no bit set after its press and release.
        appMIDlet.gameCanvas.keyReleased(Canvas.KEY_NUM3);
        assertEquals(0, GameCanvas.keyState);

        appMIDlet.gameCanvas.keyPressed(Canvas.KEY_POUND);
        // The game thread quits through notifyDestroyed, so the test waits until the emulator no
        // longer runs this MIDlet.
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != appMIDlet.instance);
        // On state 3 the loop releases the title screen's images, which drops image 15's count to
        // zero.
        assertEquals(0, GameUtils.refCounts[15]);
    }
}
