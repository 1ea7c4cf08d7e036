/*
 * Runs the game as a MIDlet: startApp shows the single GameScreen, and pauseApp sets
 * GameState.pauseRequested only in game modes 1 and 8 before reporting the pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
    GameScreen screen = new GameScreen(this);

    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
        if (GameState.gameMode == 1 || GameState.gameMode == 8) {
            GameState.pauseRequested = true;
        }

        this.notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void shutdown() {
        this.screen = null;
        // destroyApp does nothing, so notifyDestroyed is what actually ends the MIDlet.
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}
