/*
 * A canvas that paints nothing and calls resumeGame on its GameMidlet each time it is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvasView
        extends Canvas
{

    GameMidlet game;


    GameCanvasView(GameMidlet game)
    {
        this.game = game;
    }


    public void paint(Graphics g)
    {
    }

    public void showNotify()
    {
        game.resumeGame();

    }
}
