/*
 * Acts for the user of the WeatherForecast MIDlet in the Headless host. start launches it, and
 * press and choose fire commands at the current screen through DisplayAccess, as the soft keys and
 * the select key would. Each of these returns the screen shown afterwards. Screen changes are
 * queued on the display, so every step that returns a screen first waits through current(). rows
 * and texts read lists and forms back as strings.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet running in MicroEmulator's Headless host, as the soft keys do.
 */
class Phone {

    /**
     * rms is passed as the --rms option; the tests use memory and file.
     */
    static Displayable start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "WeatherForecast"});
        return current();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The current screen, once the screen changes queued so far have landed. */
    static Displayable current() throws InterruptedException {
        // callSerially runs the countdown after the events queued before it, so awaiting it lets
        // earlier screen changes land. After 5 seconds the wait gives up, and whatever screen is
        // current is returned.
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        return display().getCurrent();
    }

    static Command command(String label) {
        // Searches only the commands of the screen shown now, so a label that belongs to another
        // screen is not found.
        Enumeration e = display().getCurrentUI().getCommandsUI().elements();
        while (e.hasMoreElements()) {
            Command c = ((CommandUI)e.nextElement()).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static Displayable press(String label) throws InterruptedException {
        // Fires the command against the current displayable, as the key would.
        display().commandAction(command(label), display().getCurrent());
        return current();
    }

    static Displayable choose(int row) throws InterruptedException {
        List list = (List)display().getCurrent();
        // The selection is set first, so the MIDlet sees the chosen row when SELECT_COMMAND
        // arrives.
        list.setSelectedIndex(row, true);
        display().commandAction(List.SELECT_COMMAND, list);
        return current();
    }

    /** Adds a city through Add location: the letter row, then the city row. */
    static void addCity(int letter, int city) throws InterruptedException {
        press("Добавить город");
        // letter indexes the letter list, and city indexes the city list of that letter.
        choose(letter);
        choose(city);
    }

    /** Presses Refresh and returns the screen shown when the download has ended. */
    static Displayable refresh() throws Exception {
        press("Обновить");
        // dldThread is read as a static field, since get is called with null. Joining it waits up
        // to 5 seconds for the download to end before the screen is read.
        Field thread = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField("dldThread");
        thread.setAccessible(true);
        ((Thread)thread.get(null)).join(5000);
        return current();
    }

    static String[] rows(Displayable d) {
        List list = (List)d;
        String[] res = new String[list.size()];
        for (int n=0; n<res.length; n++) {
            res[n] = list.getString(n);
        }
        return res;
    }

    /** The texts of the unlabelled StringItems of a form. */
    static String[] texts(Displayable d) {
        Form form = (Form)d;
        ArrayList<String> res = new ArrayList<String>();
        for (int n=0; n<form.size(); n++) {
            // Skips labelled items, such as the update time, and any item that is not a
            // StringItem.
            if (form.get(n) instanceof StringItem && form.get(n).getLabel() == null) {
                res.add(((StringItem)form.get(n)).getText());
            }
        }
        return res.toArray(new String[0]);
    }
}
