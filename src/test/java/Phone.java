import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real appMIDlet in MicroEmulator's headless phone, and plays it as a player would.
 */
public class Phone {
    /** Starts the MIDlet and waits for the title. */
    static void start() throws Exception {
        // The system class loader lets the test read the game's static state.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "appMIDlet"});
        await(() -> GameLoop.screen == 5);
    }

    /** Waits up to five seconds for a condition of the running game. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Presses and releases the centre key, and waits for the state it leads to. */
    static void fire(int nextState) throws InterruptedException {
        appMIDlet.gameCanvas.keyPressed(-5);
        await(() -> GameCanvas.peekAction(false) == nextState);
        appMIDlet.gameCanvas.keyReleased(-5);
    }

    /** Puts the hero on the dog, and waits for the state the catch leads to. */
    static void catchHero(int nextState) throws InterruptedException {
        GameLoop.heroX = GameLoop.dogX;
        GameLoop.heroY = GameLoop.dogY;
        await(() -> GameCanvas.peekAction(false) == nextState);
    }
}
