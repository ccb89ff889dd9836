import java.util.TimerTask;

public final class RepaintTask extends TimerTask
{
    private GameCanvas canvas;

    public RepaintTask( GameCanvas canvas )
    {
        this.canvas = canvas;
    }

    public final void run( )
    {
        // Runs one game tick while the canvas is shown, and repaints when the tick asks for it.
        if( canvas.canvasVisible )
        {
            if( canvas.nextTick( ) )
            {
                canvas.repaint( );
                canvas.serviceRepaints( );
            }
        }
    }
}
