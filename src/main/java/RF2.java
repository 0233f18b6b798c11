/*
 * MIDlet entry point that creates GameEngine when built and passes the start, pause and destroy
 * callbacks on to it. startApp also makes GameEngine.screen the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RF2 extends MIDlet
{
    static RF2 instance;
    
	public RF2()
	{
          instance = this;
          
	  GameEngine.create();
          
	}
    
    void reset(){}
        
    protected void destroyApp(boolean flag)
    {         
          GameEngine.destroy();
    }
    
    void exitApp()
    {         
          // destroyApp runs first so GameEngine.destroy also happens when the user exits.
          destroyApp(false);
          notifyDestroyed();
    }


    protected void startApp() throws MIDletStateChangeException
    {
	  GameEngine.start();
          
          Display.getDisplay(this).setCurrent(GameEngine.screen);
    }

    protected void pauseApp()
    {
	  GameEngine.pause();
    }
}
