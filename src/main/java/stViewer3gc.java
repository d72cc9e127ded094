/*
 * Entry point: builds the view at construction and saves its config when destroyed.
 */
import javax.microedition.midlet.MIDlet;

public final class stViewer3gc extends MIDlet
{
	view vv;
	public stViewer3gc()
	{
		vv=new view(this); 
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
	}

	public void destroyApp(
		 boolean unconditional ) {
		vv.saveConfig();
	}

}
