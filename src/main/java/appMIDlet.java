import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * appMIDlet - Main entry point for the MIDlet application.
 * Manages canvas initialization and application lifecycle.
 */
public class appMIDlet extends MIDlet implements CommandListener {
    /** Game canvas instance */
    public static GameCanvas gameCanvas = null;

    /** Application instance */
    public static appMIDlet instance = null;

    /** Rank form instance */
    public static Form rankForm = null;

    /** Name input text field */
    public static TextField nameField = null;

    /** Display instance */
    public static Display display = null;

    /** First start flag */
    public static boolean firstStart = true;

    /**
     * Default constructor
     */
    public appMIDlet() {
        // The instance must be set before startApp creates the canvas, because the canvas
        // constructor reads appMIDlet.instance.
        instance = this;
        display = Display.getDisplay(this);
    }

    /**
     * Called when application is destroyed.
     * @param unconditional Whether destruction is unconditional
     * @throws MIDletStateChangeException if destruction cannot be completed
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Called when application is paused.
     */
    public void pauseApp() {
        // Pushing 2 moves the interrupted state into the second slot, so the popAction in startApp
        // can restore it. The name form's state 15 stays on top, so startApp shows the form again
        // and the state under it is kept.
        if (gameCanvas != null && GameCanvas.peekAction(false) != 15) {
            // Enter state 2 while paused
            GameCanvas.pushAction((byte) 2);
        }
    }

    /**
     * Called when application starts or resumes.
     * @throws MIDletStateChangeException if application cannot start
     */
    public void startApp() throws MIDletStateChangeException {
        // The canvas is built once, and that also reads storage and starts the game loop thread.
        // Resuming reuses it.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
        }

        // State 15 shows the name entry form
        if (GameCanvas.peekAction(false) == 15) {
            // Show rank form
            display.setCurrent(rankForm);
        } else {
            // Show game canvas
            display.setCurrent(gameCanvas);
            // The first start has no pause state on top, so it must not pop.
            if (firstStart) {
                firstStart = false;
            } else {
                // Return to the previous state
                GameCanvas.popAction();
            }
        }
    }

    /**
     * Handle command actions.
     * @param command The command
     * @param displayable The displayable
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getLabel() == "确定") {  // "OK"
            // rankIndex must name a valid slot in rankNames.
            GameLoop.rankNames[GameLoop.rankIndex] = nameField.getString();
            display.setCurrent(gameCanvas);
            // Popping and then pushing 4 leaves 4 as the current state and the pre-form state as
            // the previous one.
            GameCanvas.popAction();
            GameCanvas.pushAction((byte) 4);
            // Both references are dropped so the form can be collected. showNameEntry builds new
            // ones each time.
            nameField = null;
            rankForm = null;
            System.gc();
        } else if (command.getLabel() == "取消") {  // "Cancel"
            display.setCurrent(gameCanvas);
            GameCanvas.popAction();
        }
    }

    /**
     * Show high score name input form.
     */
    public final void showNameEntry() {
        rankForm = new Form("排行榜");  // "Ranking"
        Command okCommand = new Command("确定", Command.BACK, 1);  // "OK"
        Command cancelCommand = new Command("取消", Command.SCREEN, 2);  // "Cancel"
        // The maximum size of 4 limits the entered name to 4 characters.
        nameField = new TextField("请输入名字(4个):", "", 4, TextField.URL);  // "Please enter name (4 characters):"
        rankForm.addCommand(okCommand);
        rankForm.addCommand(cancelCommand);
        rankForm.append(nameField);
        display.setCurrent(rankForm);
        rankForm.setCommandListener(this);
    }
}
