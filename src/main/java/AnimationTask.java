/*
 * Timer step that slides the menu one offset unit per tick, forward or back by `scrolling`, and
 * hands input back to the canvas when the slide ends, so ticks do nothing while `inputEnabled` is
 * true.
 */
import java.util.TimerTask;

public class AnimationTask extends TimerTask {
	public MenuCanvas canvas;	

	public AnimationTask(MenuCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		if (canvas.inputEnabled) return;
		
		if (!canvas.scrolling)
			canvas.scrollOffset++;
		else
			canvas.scrollOffset--;

		// A forward slide ends at offset 19 and advances `menuIndex` through 0 to 6, wrapping 6
		// back to 0; a backward slide ends at 0 and keeps the index.
		if (canvas.scrollOffset >= 19 && !canvas.scrolling) {
			if (canvas.menuIndex < 6)
				canvas.menuIndex++;
			else
				canvas.menuIndex = 0;
			canvas.inputEnabled = true;			
			canvas.scrollOffset=0;			
		} else if (canvas.scrollOffset <= 0 && canvas.scrolling) {		
			canvas.inputEnabled = true;
			canvas.scrollOffset=0;
		}
		canvas.repaint();	
		canvas.serviceRepaints();
	}	
}
