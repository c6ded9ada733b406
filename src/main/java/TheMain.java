/*
 * Runs the game as a MIDlet: the constructor shows the game canvas and starts a worker thread
 * whose loop updates the game state, renders, then pads each frame to 80 ms. Calling stop clears
 * the running flag, which ends the loop; destroyApp also clears worker first, so the loop then
 * exits without calling notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TheMain extends MIDlet implements CommandListener, Runnable {
	
    private GameScreen canvas;
    
    public boolean running = true;
    
    private Thread worker;
    
    public long frameTime = 0;
    
    public TheMain() {
        this.canvas = new GameScreen(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.worker = new Thread(this);
        this.worker.start();
    }

    public String appVersion;
    
    public void startApp() {
    	this.appVersion = getAppProperty("MIDlet-Version");
    }

    public void pauseApp() {
    	// Pausing opens the game menu.
    	canvas.gameState.openGameMenu();
    }

    public void destroyApp(boolean unconditional) {
    	Display.getDisplay(this).setCurrent(null);
    	this.worker = null;
    	stop();
    }

    public void commandAction(Command c, Displayable d) {}
    
    public final void stop() { this.running = false; }
    
    public void run() {
        GolfScreen game = canvas.gameState;
        while (this.running) {
            long now = System.currentTimeMillis();
            game.update();
            canvas.render();
            this.frameTime = System.currentTimeMillis() - now;
            // Fast frames wait out the remainder, e.g. 30 ms of work waits 50 ms, and frameTime is
            // then recorded as 80.
            if (frameTime < 80) {
                synchronized (this) {
                    try {
                        this.wait(80 - frameTime);
                    } catch (Exception e) { }
                }
                frameTime = 80;
            } else {
            	Thread.yield();
            }
        }
        // Worker is null here only after destroyApp cleared it.
        if (this.worker == null) {
            //destroyed by the platform (destroyApp): it is not to be told again
            return;
        }
        this.worker = null;
        notifyDestroyed();
    }

}
