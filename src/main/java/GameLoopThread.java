public final class GameLoopThread extends Thread
{
    private GameCanvas canvas;

    public GameLoopThread( GameCanvas canvas )
    {
        this.canvas = canvas;
    }

    public final void run( )
    {
        // Runs the canvas loop on its own thread, separate from the repaint timer.
        canvas.runLoop( );
    }
}
