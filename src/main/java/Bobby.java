/*
 * Runs the game as a MIDlet: each start shows the canvas and calls onStart, the first start also
 * launches a timer that ticks it, and destroy cancels that timer.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bobby extends MIDlet
{
    public Display display;

    private GameCanvas gameCanvas;
    private Timer timer;
    private RepaintTask repaintTask;
    private boolean started = false;

    public Bobby( )
    {
        display = Display.getDisplay( this );
        gameCanvas = new GameCanvas( this );
    }

    public final void startApp( )
    {
        display.setCurrent( gameCanvas );
        gameCanvas.onStart( );
        // startApp runs again after a pause, so this flag stops a second Timer from running beside
        // the first.
        if( !started )
        {
            startTimer( );
            started = true;
        }
    }

    public final void pauseApp( )
    {
    }

    public final void destroyApp( boolean unconditional )
    {
        stopTimer( );
        notifyDestroyed( );
    }

    public final void startTimer( )
    {
        timer = new Timer( );
        repaintTask = new RepaintTask( gameCanvas );
        // repaint roughly every 25 ms
        timer.schedule( repaintTask, 0, 25 );
    }

    public final void stopTimer( )
    {
        // Skipping when never started avoids cancelling a timer that is still null.
        if( started )
        {
            timer.cancel( );
            timer = null;
            started = false;
        }
    }
}
