/*
 * Exercises library classes of the suite directly. Each class is loaded through the running
 * MIDlet's own class loader and called by reflection, so it links against the emulator's MIDP
 * classes and the suite's resources. The MIDlet is started once for the whole class, and the
 * locale property that a test may set is cleared after each test. The tests cover the ini-style
 * PermanentStore, the choice of locale resource, and the slicing of icon strips into images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * The com.fendetra classes as the suite's class loader loads them in the phone host.
 */
public class LibraryTest {

    /**
     * Runs once; the MIDlet must be running before suiteClass can reach its class loader.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory");
        // The suite's loader finds the test data, such as sections.ini, too.
        ((MIDletClassLoader)MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()).addURL(LibraryTest.class.getResource("/"));
    }

    @After
    public void clearLocale() {
        // Clears the property so that a locale set by one test does not carry into later lookups.
        MIDletSystemProperties.clearProperty("microedition.locale");
    }

    /**
     * Returns a raw Class because members are reached only by name, through getMethod and
     * getConstructor.
     */
    private static Class suiteClass(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    @Test
    public void permanentStoreListsSectionsAndEnumeratesRecords() throws Exception {
        Class store = suiteClass("com.fendetra.PermanentStore");
        // The constructor argument is a resource path, and listRecordStores returns the names of
        // its sections.
        Object ini = store.getConstructor(String.class).newInstance("/resource.ini");
        String[] sections = (String[])store.getMethod("listRecordStores").invoke(ini);
        // Sorting makes the check independent of the order in which the store yields sections.
        Arrays.sort(sections);
        assertArrayEquals(new String[] {"Cities", "Delims"}, sections);

        ArrayList<String[]> delims = records(store, ini, "Delims");
        // Each record comes back as a String[] of its fields; Delims has 11 records, the first
        // with three fields and the last with the closing tag alone.
        assertEquals(11, delims.size());
        assertArrayEquals(new String[] {"now:", "temp=", "|"}, delims.get(0));
        assertArrayEquals(new String[] {"</body>"}, delims.get(10));
        ArrayList<String[]> cities = records(store, ini, "Cities");
        assertEquals(8, cities.size());
        assertArrayEquals(new String[] {"Волгоград", "8"}, cities.get(0));
        assertArrayEquals(new String[] {"Самара", "89"}, cities.get(7));

        // sections.ini, found through the URL added in start, has an Empty section that yields no
        // records and a Data section whose first record is a, b.
        Object emptyFirst = store.getConstructor(String.class).newInstance("/sections.ini");
        assertEquals(0, records(store, emptyFirst, "Empty").size());
        assertArrayEquals(new String[] {"a", "b"}, records(store, emptyFirst, "Data").get(0));
    }

    /**
     * Drains the Enumeration from enumerateRecords into a list, keeping the order in which it
     * yields records.
     */
    private static ArrayList<String[]> records(Class store, Object ini, String section) throws Exception {
        Enumeration e = (Enumeration)store.getMethod("enumerateRecords", String.class).invoke(ini, section);
        ArrayList<String[]> res = new ArrayList<String[]>();
        while (e.hasMoreElements()) {
            res.add((String[])e.nextElement());
        }
        return res;
    }

    @Test
    public void existingLocaleFallsBackToLanguageThenEnglish() throws Exception {
        // getExistingLocale maps microedition.locale to a resource path: ru-RU gives /locale.ru,
        // while de-AT and the one-letter value e both end at /locale.en.
        Class utils = suiteClass("com.fendetra.Utils");
        MIDletSystemProperties.setProperty("microedition.locale", "ru-RU");
        assertEquals("/locale.ru", utils.getMethod("getExistingLocale").invoke(null));
        MIDletSystemProperties.setProperty("microedition.locale", "de-AT");
        assertEquals("/locale.en", utils.getMethod("getExistingLocale").invoke(null));
        MIDletSystemProperties.setProperty("microedition.locale", "e");
        assertEquals("/locale.en", utils.getMethod("getExistingLocale").invoke(null));
    }

    @Test
    public void getImagesSlicesIconStrip() throws Exception {
        Image[] images = (Image[])suiteClass("com.fendetra.Utils").getMethod("getImages").invoke(null);
        // A 64-pixel strip cut into 16-pixel frames gives 4 images, plus one more, the fifth,
        // which the later assertion matches against icon.png.
        assertEquals(64 / 16 + 1, images.length);
        for (Image image : images) {
            assertEquals(16, image.getWidth());
            assertEquals(16, image.getHeight());
        }
        // Frames are drawn on DirectUtils' opaque fill; icon.png keeps its own pixels.
        assertArrayEquals(pixels(Image.createImage("/icon.png")), pixels(images[4]));
        // Frame 0 differs from the icon in its first pixel, so the strip frames are not copies of
        // icon.png.
        assertNotEquals(pixels(images[4])[0], pixels(images[0])[0]);
    }

    @Test
    public void getImagesByNameSlicesDeltaSquareFrames() throws Exception {
        // The named overload takes a resource and a frame size; 24-pixel frames of /icons.png give
        // two images.
        Image[] images = (Image[])suiteClass("com.fendetra.Utils").getMethod("getImages", String.class, int.class)
                .invoke(null, "/icons.png", 24);
        assertEquals(2, images.length);
        assertEquals(24, images[1].getWidth());
        assertEquals(24, images[1].getHeight());
    }

    private static int[] pixels(Image image) {
        int[] res = new int[image.getWidth() * image.getHeight()];
        // Offset 0 with a scan length equal to the width fills res row by row, one ARGB int per
        // pixel.
        image.getRGB(res, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return res;
    }
}
