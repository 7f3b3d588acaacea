import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet running in MicroEmulator's Headless host, as the soft keys do.
 */
class Phone {

    static Displayable start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "WeatherForecast"});
        return waitFor(null, 100);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the current screen is not old, and returns it. */
    static Displayable waitFor(Displayable old, int tries) throws InterruptedException {
        for (int n=0; n<tries; n++) {
            Displayable d = display().getCurrent();
            if (d != null && d != old) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen did not change");
    }

    static Command command(String label) {
        Enumeration e = display().getCurrentUI().getCommandsUI().elements();
        while (e.hasMoreElements()) {
            Command c = ((CommandUI)e.nextElement()).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Presses the command and returns the screen it leads to, or the same one after a moment. */
    static Displayable press(String label) throws InterruptedException {
        Displayable d = display().getCurrent();
        display().commandAction(command(label), d);
        return settle(d);
    }

    static Displayable choose(int row) throws InterruptedException {
        List list = (List)display().getCurrent();
        list.setSelectedIndex(row, true);
        display().commandAction(List.SELECT_COMMAND, list);
        return settle(list);
    }

    /** Adds a city through Add location: the letter row, then the city row. */
    static void addCity(int letter, int city) throws InterruptedException {
        press("Добавить город");
        choose(letter);
        choose(city);
    }

    private static Displayable settle(Displayable d) throws InterruptedException {
        try {
            return waitFor(d, 10);
        } catch (AssertionError e) {
            return d;
        }
    }

    static String[] rows(Displayable d) {
        List list = (List)d;
        String[] res = new String[list.size()];
        for (int n=0; n<res.length; n++) {
            res[n] = list.getString(n);
        }
        return res;
    }
}
