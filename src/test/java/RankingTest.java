import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a game, the ranking form and the saved records, in a running appMIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Plays a game that ends with these points, and waits for the form where it is asked. */
    static void endGameWith(int points, int nextState) throws Exception {
        Phone.fire(6);
        GameLoop.playerStats[GameLoop.pointsIndex] = points;
        Phone.catchHero(nextState);
        if (nextState == 15) {
            Phone.await(() -> appMIDlet.display.getCurrent() == appMIDlet.rankForm);
        }
    }

    @Test
    public void a_placingPointsAskForNameThatIsSaved() throws Exception {
        GameLoop.rankScores = new int[] {50, 40, 20, 10, 5};
        GameLoop.rankNames = new String[] {"A", "B", "C", "D", "E"};
        endGameWith(30, 15);
        assertEquals(2, GameLoop.rankIndex);
        // A pause and resume keep the form, and the state under it
        appMIDlet.instance.pauseApp();
        appMIDlet.instance.startApp();
        Phone.await(() -> appMIDlet.display.getCurrent() == appMIDlet.rankForm);

        appMIDlet.nameField.setString("ABCD");
        appMIDlet.instance.commandAction(new Command("确定", Command.BACK, 1), appMIDlet.rankForm);
        Phone.await(() -> GameCanvas.peekAction(false) == 7);

        // A fresh read of the store gives the ranking and the last score back
        GameLoop.rankScores = new int[5];
        GameLoop.rankNames = new String[5];
        GameLoop.lastScore = 0;
        GameUtils.initStorage();
        assertArrayEquals(new int[] {50, 40, 30, 20, 10}, GameLoop.rankScores);
        assertArrayEquals(new String[] {"A", "B", "ABCD", "C", "D"}, GameLoop.rankNames);
        assertEquals(30, GameLoop.lastScore);
        Phone.fire(5);
    }

    @Test
    public void b_cancelKeepsDefaultName() throws Exception {
        endGameWith(60, 15);
        appMIDlet.instance.commandAction(new Command("取消", Command.SCREEN, 2), appMIDlet.rankForm);
        Phone.await(() -> appMIDlet.display.getCurrent() == appMIDlet.gameCanvas);
        assertEquals(7, GameCanvas.peekAction(false));
        assertSame(GameLoop.defaultRankName, GameLoop.rankNames[0]);
        assertEquals(60, GameLoop.rankScores[0]);
        Phone.fire(5);
    }

    @Test
    public void c_pointsThatOnlyTieDoNotPlace() throws Exception {
        appMIDlet.rankForm = null;
        int[] before = GameLoop.rankScores.clone();
        endGameWith(before[4], 7);
        assertNull(appMIDlet.rankForm);
        assertArrayEquals(before, GameLoop.rankScores);
        assertEquals(before[4], GameLoop.lastScore);
    }
}
