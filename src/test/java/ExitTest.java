import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit Game in the in-game menu closes the MIDlet (in a JVM of its own: the MIDlet is gone after it). */
public class ExitTest
{
	@Test
	public void exitGameClosesTheMidlet()
	{
		SpeedsterSE midlet = Phone.start();
		Phone.choose(0);
		Phone.waitFor(() -> Phone.current() instanceof SpeedsterCanvas);
		Phone.waitFor(() -> midlet.canvas.car.getState() == Car.STATE_RUN);
		// SOFT2 opens the in-game menu; two DOWNs reach its third entry, Exit Game, which SOFT2
		// chooses.
		Phone.press("SOFT2");
		Phone.press("DOWN");
		Phone.press("DOWN");
		Phone.press("SOFT2");
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
