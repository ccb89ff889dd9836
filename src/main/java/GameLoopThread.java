public final class GameLoopThread extends Thread
{
    private GameCanvas canvas;

    public GameLoopThread( GameCanvas canvas )
    {
        this.canvas = canvas;
    }

    public final void run( )
    {
        // Loads the resources on their own thread, while the repaint timer animates the loading bar.
        canvas.loadResources( );
    }
}
