import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameSheet - The title picture, read from the MIDlet's resources.
 */
public final class GameSheet {
    /** Title picture */
    public Image image = null;

    /**
     * Read the picture.
     * @param midlet MIDlet whose resources hold the picture
     * @param path Resource path of the picture
     */
    public GameSheet(MIDlet midlet, String path) {
        try {
            image = Image.createImage(midlet.getClass().getResourceAsStream(path));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
