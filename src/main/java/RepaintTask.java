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
        // Skips the frame while the canvas is inactive or not ready to paint.
        if( canvas.active )
        {
            if( canvas.readyToPaint( ) )
            {
                canvas.repaint( );
                canvas.serviceRepaints( );
            }
        }
    }
}
