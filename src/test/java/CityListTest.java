/*
 * Checks the city list screen of the WeatherForecast MIDlet, driven through Phone in
 * MicroEmulator's Headless host with an in-memory record store. Screens are compared by identity,
 * which shows that Back returns the very same list or letter screen rather than a new one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Start, add location and remove location, through the MIDlet in Headless.
 */
public class CityListTest {

    private Displayable cityList;

    @Before
    public void start() throws Exception {
        cityList = Phone.start("memory");
    }

    @Test
    public void startShowsEmptyCityList() {
        assertEquals("Прогноз погоды", cityList.getTitle());
        assertEquals(0, Phone.rows(cityList).length);
        // Phone.command throws AssertionError when a label is absent, so this loop on its own
        // checks that all four soft keys exist.
        for (String label : new String[] {"Обновить", "Выход", "Добавить город", "Удалить город"}) {
            Phone.command(label);
        }
    }

    @Test
    public void addLocationThroughLettersAndCities() throws Exception {
        Displayable letters = Phone.press("Добавить город");
        assertArrayEquals(new String[] {"В", "К", "М", "Н", "С"}, Phone.rows(letters));
        // Row 2 of the letters is М, and its cities come in the order shown.
        Displayable cities = Phone.choose(2);
        assertArrayEquals(new String[] {"Москва", "Мурманск"}, Phone.rows(cities));
        assertSame(letters, Phone.press("Назад"));
        Phone.choose(4);
        // Choosing a city goes straight back to the list, not to the letter screen.
        assertSame(cityList, Phone.choose(1));
        Phone.addCity(2, 1);
        assertArrayEquals(new String[] {"Самара", "Мурманск"}, Phone.rows(cityList));
        Phone.press("Добавить город");
        assertSame(cityList, Phone.press("Назад"));
    }

    @Test
    public void removeLocationRemovesHighlightedCity() throws Exception {
        Phone.press("Удалить город");
        assertSame(cityList, Phone.display().getCurrent());
        assertEquals(0, Phone.rows(cityList).length);
        // Adds the first city under К, then Москва; row 0 is the К city, and the removal must take
        // it.
        Phone.addCity(1, 0);
        Phone.addCity(2, 0);
        ((List)cityList).setSelectedIndex(0, true);
        Phone.press("Удалить город");
        assertArrayEquals(new String[] {"Москва"}, Phone.rows(cityList));
    }
}
