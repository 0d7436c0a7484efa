import javax.microedition.midlet.MIDlet;

// The start: the host makes this MIDlet, which makes the one canvas and hands on its life cycle.
public final class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    private PopGameCanvas canvas;

    public cMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        // The canvas's constructor takes the display and starts its thread.
        if (canvas == null) {
            canvas = new PopGameCanvas();
        } else {
            canvas.resumeDisplay();
        }
    }

    protected final void pauseApp() {
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.releaseDisplay();
        notifyDestroyed();
    }
}
