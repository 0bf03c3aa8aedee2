import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows GameCanvas and starts its game loop.
public final class AlphaProject extends MIDlet {
    public static AlphaProject instance;

    public AlphaProject() {
        instance = this;
    }

    private GameCanvas canvas;

    // A phone calls startApp again after pauseApp; the running canvas stays as it is.
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
