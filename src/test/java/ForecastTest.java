/*
 * Tests the download path. Refresh fetches pages from a local HttpServer that serves
 * stubs/forecast.txt, reached because the JVM's HTTP proxy properties point at it. The MIDlet
 * renders each city's forecast as a Form of unlabelled StringItems, which Phone.texts reads back.
 * The server is shared by every test in the class, while each test starts the MIDlet anew.
 * Temperatures arrive in degrees F and are shown in degrees C; for example, 28 F becomes -2 °C.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * Refresh, the forecast screen and Exit, with the forecast-server stand-in.
 */
public class ForecastTest {

    /** Москва in stubs/forecast.txt: 28 F now, then highs and lows 30/21, 34/27, 33/25, 27/14, 25/10. */
    private static final String[] MOSCOW = {"-2 °C , ", "Небольшой снег",
            "-6...-1 °C , ", "Снег", "-2...1 °C , ", "Облачно", "-3...0 °C , ", "Преимущественно облачно",
            "-10...-2 °C , ", "Солнечно", "-12...-3 °C , ", "Малооблачно"};

    /**
     * Started once before the class and stopped after it.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // proxy setting.
        server = ForecastServer.start("stubs/forecast.txt", 0);
        // With these properties set, the MIDlet's HTTP requests are sent to this local server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void refreshFromListShowsForecast() throws Exception {
        Displayable list = Phone.start("memory");
        Phone.addCity(2, 0);
        // Refresh from the list keeps the list current once the download thread has ended.
        assertSame(list, Phone.refresh());
        Form forecast = (Form)Phone.choose(0);
        assertEquals("Москва", forecast.getTitle());
        // Item 0 is the labelled update time, which texts() skips; its text holds the current
        // date, so it is not compared.
        assertEquals("Обновлено", forecast.get(0).getLabel());
        assertArrayEquals(MOSCOW, Phone.texts(forecast));
    }

    @Test
    public void refreshFromForecastScreenRendersItAnew() throws Exception {
        Phone.start("memory");
        Phone.addCity(2, 0);
        Form forecast = (Form)Phone.choose(0);
        assertEquals("Москва", forecast.getTitle());
        // Before any download, the city's form has no items.
        assertEquals(0, forecast.size());
        // Refresh while the form is shown keeps the same form current and fills it in place.
        assertSame(forecast, Phone.refresh());
        assertArrayEquals(MOSCOW, Phone.texts(forecast));
    }

    @Test
    public void pageLackingIconsShowsOtherValues() throws Exception {
        // HttpServer routes a request to the longest matching context path, so this handler
        // answers this page ahead of the /forecast/ context; its page carries no icon= or updated=
        // fields.
        server.createContext("/forecast/RSXX0077.html", ex -> {
            byte[] body = ("<body>\nnow: cond=Sunny| temp=50|\n" + String.join("", Collections.nCopies(5, "day: cond=Snow| temp=41| temp=32|\n"))
                    + "</body>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        Phone.start("memory");
        Phone.addCity(3, 0);
        Phone.refresh();
        // Each day line has a 41 F high and a 32 F low, shown low first: 32 F is 0 °C and 41 F is
        // 5 °C, while the current 50 F becomes 10 °C.
        String[] day = {"0...5 °C , ", "Снег"};
        assertArrayEquals(new String[] {"10 °C , ", "Солнечно", day[0], day[1], day[0], day[1], day[0], day[1], day[0], day[1], day[0], day[1]},
                Phone.texts(Phone.choose(0)));
    }

    @Test
    public void refreshOfCityMissingOnServerShowsError() throws Exception {
        Displayable list = Phone.start("memory");
        // Row 1 under М is Мурманск, which the server answers with 404.
        Phone.addCity(2, 1);
        // The download screen stays up, and its second item carries the error text.
        Form download = (Form)Phone.refresh();
        assertEquals("Загрузка", download.getTitle());
        assertEquals("Ошибка загрузки", ((StringItem)download.get(1)).getText());
        assertSame(list, Phone.press("Назад"));
    }

    @Test
    public void exitKeepsCitiesAndForecasts() throws Exception {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        if (store.exists()) {
            // Sorting the paths in reverse puts children before their directories, so each
            // directory is empty when it is deleted; this clears the file-backed record stores of
            // earlier runs.
            Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        }
        // With file, records are kept on disk under the user's home, so they outlive Exit and a
        // new start.
        Displayable list = Phone.start("file");
        Phone.addCity(2, 0);
        Phone.addCity(4, 0);
        ((List)list).setSelectedIndex(0, true);
        Phone.refresh();
        Phone.press("Выход");

        list = Phone.start("file");
        // Pausing and then resuming must leave the list as the current screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(list, Phone.current());
        assertArrayEquals(new String[] {"Москва", "Санкт-Петербург"}, Phone.rows(list));
        assertArrayEquals(MOSCOW, Phone.texts(Phone.choose(0)));
        Phone.press("Назад");
        // Москва was the selected row at Refresh and has its forecast after the restart;
        // Санкт-Петербург's form has no items.
        assertEquals(0, ((Form)Phone.choose(1)).size());
    }
}
