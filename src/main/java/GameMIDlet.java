import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one Game canvas, shows it and runs its loop.
 */
public class GameMIDlet extends MIDlet {

    /** The running MIDlet; resources are read from the jar through its class. */
    public static GameMIDlet instance;
    public static Display display;

    Game game;
    private boolean destroyed;

    protected void startApp() {
        // startApp runs again after a pause. Only the first call builds the Game and starts its
        // thread; later calls just show it again.
        if (game == null) {
            instance = this;
            display = Display.getDisplay(this);
            game = new Game();
            display.setCurrent(game);
            new Thread(game).start();
        } else {
            display.setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // destroyApp may be called more than once, but notifyDestroyed is sent only once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        notifyDestroyed();
    }

    /** Called when a popup that asks for another mode ends: puts the battle map in that state. */
    public void switchMode(byte mode) {
        game.setState(mode);
    }
}
