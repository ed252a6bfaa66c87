import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** SpeedsterSE in MicroEmulator, headless, in the test's own JVM, played by its keys. */
public class Phone
{
	static SpeedsterSE start()
	{
		// The system class loader makes the MIDlet's classes the test's own, so the cast and field
		// access below work; record stores are kept in memory only.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "SpeedsterSE"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof SpeedsterSE && current() instanceof List);
		return (SpeedsterSE) MIDletBridge.getCurrentMIDlet();
	}

	/** The screen shown, once the emulator has handled the keys and screen changes before. */
	static Displayable current()
	{
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so waiting on it lets pending keys
		// and screen changes take effect.
		display.callSerially(handled::countDown);
		try { handled.await(); } catch (InterruptedException e) {}
		return display.getCurrent();
	}

	/** Presses (down) or releases a button of the phone: SOFT1, SOFT2, SELECT, UP, RIGHT, 2, ASTERISK... */
	static void key(String name, boolean down)
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// A name no button has leaves this null.
		J2SEButton button = null;
		for (Object each : DeviceFactory.getDevice().getButtons().toArray())
			if (((J2SEButton) each).getName().equals(name))
				button = (J2SEButton) each;
		if (down)
			input.buttonPressed(button, '\0');
		else
		{
			input.buttonReleased(button, '\0');
			// the emulator hands a release on 50 ms later, so that a held key can repeat
			try { Thread.sleep(100); } catch (InterruptedException e) {}
		}
		// Returns only once the key has been handled.
		current();
	}

	static void press(String name)
	{
		key(name, true);
		key(name, false);
	}

	/** Chooses an entry of the current list, as the player does with the select key. */
	static void choose(int index)
	{
		((List) current()).setSelectedIndex(index, true);
		press("SELECT");
	}

	static void waitFor(BooleanSupplier condition)
	{
		// A condition never met fails the test after 60 seconds instead of hanging.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
	}
}
