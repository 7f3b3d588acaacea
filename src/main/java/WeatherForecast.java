/*
 * Fetches weather forecasts over HTTP for a user-chosen list of cities and shows them on a phone
 * screen, with names, delimiters and translations read from bundled resource files. startApp
 * builds all screens once, loads the saved city codes and any saved forecasts from record stores,
 * and fills the alphabet index from the "Cities" records. commandAction then moves between
 * screens, and a refresh starts a thread whose run downloads the page, cuts the forecast section
 * out with loadData and pulls each value out with getData. The parsed values go into the shared
 * Weather table, which createForecastForm renders. Only the exit command writes the city list and
 * the cached forecasts back to record stores.
 */
import com.fendetra.PermanentStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class WeatherForecast extends MIDlet implements CommandListener, Runnable {

    private static final Font smallFont     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font mediumboldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * A page address is built as this prefix, then the city code, then ".html".
     */
    private static final String baseUrl = "http://weather.yahoo.com/forecast/";
    /**
     * Selects how getTemp shows a stored temperature: stored values are treated as Fahrenheit and
     * converted only for display.
     */
    private static boolean isCelsius = true;
    private static Hashtable Translation = new Hashtable();
    /**
     * Each element is a String[] of start, end and value delimiters, in the order of the "Delims"
     * resource records, so the P_ constants below index into it.
     */
    private static Vector Delims = new Vector();
    /**
     * Indexes into Delims; P_FORECAST_START and P_FORECAST_END use only the first string of their
     * record, as section markers in loadData.
     */
    private static final int P_CUR_TEMP = 0;
    private static final int P_CUR_ICON = 1;
    private static final int P_CUR_COND = 2;
    private static final int P_CUR_UPDATED = 3;
    private static final int P_DAY_NAME = 4;
    private static final int P_DAY_ICON = 5;
    private static final int P_DAY_TEMP_LOW = 6;
    private static final int P_DAY_TEMP_HIGH = 7;
    private static final int P_DAY_COND = 8;
    private static final int P_FORECAST_START = 9;
    private static final int P_FORECAST_END = 10;
    private static Integer Param_CurTemp;
    private static Integer Param_CurIcon;
    private static String Param_CurCond;
    private static String Param_CurUpdated;
    private static String[] Param_DayName = new String[5];
    private static Integer[] Param_DayIcon = new Integer[5];
    private static Integer[] Param_DayTempHigh = new Integer[5];
    private static Integer[] Param_DayTempLow = new Integer[5];
    private static String[] Param_DayCond = new String[5];
    /**
     * Maps a city code to a Vector of six Vectors, indexed by the W_DAY_ constants, each indexed
     * by the W_P_ constants. The W_DAY_NOW entry has only four slots and keeps its temperature in
     * the W_P_TEMP_LOW slot.
     */
    private final Hashtable Weather = new Hashtable();
    private static final int W_DAY_NOW = 0;
    private static final int W_DAY_1 = 1;
    private static final int W_DAY_2 = 2;
    private static final int W_DAY_3 = 3;
    private static final int W_DAY_4 = 4;
    private static final int W_DAY_5 = 5;

    private static final int W_P_DATE = 0;
    private static final int W_P_ICON = 1;
    private static final int W_P_COND = 2;
    private static final int W_P_TEMP_LOW = 3;
    private static final int W_P_TEMP_HIGH = 4;

    /**
     * Localized UI texts, indexed by the underscore constants below, in the order of the "Locale"
     * records.
     */
    private static String[] strings;

    private static final int _WEATHER_FORECAST = 0;
    private static final int _EXIT = 1;
    private static final int _BACK = 2;
    private static final int _CURRENT = 3;
    private static final int _UPDATED = 4;
    private static final int _REFRESH = 5;
    private static final int _ADD_LOCATION = 6;
    private static final int _REMOVE_LOCATION = 7;
    private static final int _DOWNLOADING = 8;
    private static final int _DOWNLOAD_ERROR = 9;
    /**
     * Seven weekday names from index 10, read as 10 + DAY_OF_WEEK - 1, so Calendar's 1 to 7 maps
     * to 10 to 16.
     */
    private static final int _DAY_SUNDAY = 10;
    /**
     * Twelve month names from index 17, read as 17 + MONTH, so 0 to 11 maps to 17 to 28.
     */
    private static final int _MONTH_JANUARY = 17;

    private static final PermanentStore Resources = new PermanentStore("/resource.ini");
    private static final Vector CityNames = new Vector();
    private static final Vector CityCodes = new Vector();
    /**
     * One entry per first letter, parallel to the rows of CitySearchList, so a selected row index
     * gives back its letter.
     */
    private static final Vector CitySearchAlpha = new Vector();
    private static final Vector CitySearchIndex = new Vector();
    /**
     * Kept parallel with CitySelectedNames and with the rows of SelectedCityList. A list index
     * picks the same city in all three.
     */
    private static final Vector CitySelectedCodes = new Vector();
    private static final Vector CitySelectedNames = new Vector();
    private static Thread dldThread;
    private static boolean isRunning;
    private static Form ForecastForm;
    private static List SelectedCityList;
    private static List FoundCityList;
    private static List CitySearchList;
    /**
     * Parallel to the rows of FoundCityList and rebuilt each time a letter is chosen.
     */
    private static Vector foundCityCodes;
    private static Form DownloadForm;
    /**
     * The screen shown again after a successful download, set by the refresh command before the
     * thread starts.
     */
    private static Displayable DispBack;
    private static Command stopCommand;
    private static Command editCommand;
    private static Command newCommand;
    private static Command deleteCommand;
    private static Command saveCommand;
    private static Command exitCommand;
    private static Command backCommand;
    private static Command refreshCommand;
    private static Command addlocationCommand;
    private static Command removelocationCommand;
    private static Image[] images;
    private static Display disp;
    /**
     * The city the forecast form and the download thread work on; both the UI thread and run read
     * it.
     */
    private static String currentCode;
    private static String currentName;
    /**
     * Left-pads with zeros up to length l, e.g. ("42", 4) gives "0042" and ("5", 2) gives "05"; a
     * string already l or more long is returned unchanged.
     */
    private String expand(String s, int l) {
        while (s.length() < l) {
            s = "0".concat(s);
        }
        return (s);
    }
    
    /**
     * Runs on the thread started by the refresh command and downloads and parses the forecast for
     * currentCode. The result replaces that city's entry in Weather.
     */
    public void run() {
    // This only applies to updating current weather:
        // Initialize download form:
        DownloadForm.removeCommand(backCommand);
        while (DownloadForm.size() > 0) {
            DownloadForm.delete(0);
        }
        DownloadForm.append(new StringItem(currentName, null));
        disp.setCurrent(DownloadForm);
        // Get weather and parse down into arrays:
        Date updated = new Date();
        // The calendar starts at the download time and steps one day per forecast entry below.
        Calendar ctime = Calendar.getInstance();
        ctime.setTime(updated);
        // Blocks this thread for the whole HTTP download; null means the fetch or the marker scan
        // failed.
        String data = loadData(currentCode);
        if (data == null) {
            DownloadForm.append(strings[_DOWNLOAD_ERROR]);
            DownloadForm.addCommand(backCommand);
        } else {
            Vector v = new Vector();
            // The old entry is replaced before parsing, so a failure further down leaves this
            // partly filled Vector in Weather.
            Weather.put(currentCode, v);
            Vector forecast;
            forecast = new Vector(5);  v.addElement(forecast);
            forecast.addElement(updated);
            // A value that is not found stays null in its slot.
            forecast.setSize(W_P_TEMP_LOW+1);
            // new Integer throws NumberFormatException on text that is not a whole number, and
            // nothing in run catches it.
            String sTemp = getData(data, P_CUR_ICON, 1);
            if (sTemp != null) {
                forecast.setElementAt(new Integer(sTemp), W_P_ICON);
            }
            sTemp = getData(data, P_CUR_COND, 1);
            if (sTemp != null) {
                forecast.setElementAt(sTemp, W_P_COND);
            }
            sTemp = getData(data, P_CUR_TEMP, 1);
            if (sTemp != null) {
                forecast.setElementAt(new Integer(sTemp), W_P_TEMP_LOW);
            }
            // Builds five day entries, each with five slots, so the high temperature also has a
            // slot.
            for (int n=W_DAY_1; n<=W_DAY_5; n++) {
                forecast = new Vector(5); v.addElement(forecast);
                // Day 1 gets the download time and each following day one day more: day n is the
                // download time plus n-1 days.
                forecast.addElement(new Date(ctime.getTime().getTime())); // Approximate anyway
                forecast.setSize(W_P_TEMP_HIGH+1);
                sTemp = getData(data, P_DAY_ICON, n);
                if (sTemp != null) {
                    forecast.setElementAt(new Integer(sTemp), W_P_ICON);
                }
                sTemp = getData(data, P_DAY_COND, n);
                if (sTemp != null) {
                    forecast.setElementAt(sTemp, W_P_COND);
                }
                // Temperatures appear as high, low pairs, so day n's high is occurrence 2n-1 and
                // its low is 2n. For example, day 2 uses the third and fourth matches.
                sTemp = getData(data, P_DAY_TEMP_LOW, n*2);
                if (sTemp != null) {
                    forecast.setElementAt(new Integer(sTemp), W_P_TEMP_LOW);
                }
                sTemp = getData(data, P_DAY_TEMP_HIGH, n*2-1);
                if (sTemp != null) {
                    forecast.setElementAt(new Integer(sTemp), W_P_TEMP_HIGH);
                }
                // 60*60*24*1000 = 86,400,000 ms, one day, which still fits in an int.
                ctime.setTime(new Date(ctime.getTime().getTime()+60*60*24*1000));
            }
            // If user is looking at the forecast form now - update it too:
            if (DispBack == ForecastForm) {
                // Rebuilds the form before it is shown again, so the new values appear.
                createForecastForm();
            }
            disp.setCurrent(DispBack);
        }
    }
    /**
     * Looks up the English text in the translation table and falls back to the input when there is
     * no entry.
     */
    private static String Translate(String s) {
        String value = (String)Translation.get(s);
        if (value == null) {
            value = s;
        }
        return (value);
    }
    /**
     * Rebuilds the visible list from CitySelectedNames; a null name from an unmatched code is
     * appended as it is.
     */
    private static void createSelectedCityList() {
        while (SelectedCityList.size() > 0) {
            SelectedCityList.delete(0);
        }
        for (int n=0; n<CitySelectedNames.size(); n++) {
            SelectedCityList.append((String)CitySelectedNames.elementAt(n), null);
        }
    }
    public void startApp() {
        // On a resume after pauseApp the screens and lists are already set up.
        if (disp != null) {
            return;
        }
        disp = Display.getDisplay(this);
        // Texts come from "/locale.ru": each "Locale" record's first string becomes one entry of
        // strings, in record order.
        PermanentStore ps = new PermanentStore("/locale.ru");
        Enumeration e = ps.enumerateRecords("Locale");
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        // The underscore constants assume at least 29 records here; fewer make the later
        // strings[...] reads throw.
        strings = new String[v.size()];
        for (int n=0; n<strings.length; n++) {
            strings[n] = ((String [])v.elementAt(n))[0];
        }

        ForecastForm    = new Form(strings[_WEATHER_FORECAST]);
        SelectedCityList = new List(strings[_WEATHER_FORECAST], List.IMPLICIT);
        CitySearchList  = new List(strings[_WEATHER_FORECAST], List.IMPLICIT);
        FoundCityList  = new List(strings[_WEATHER_FORECAST], List.IMPLICIT);
        DownloadForm    = new Form(strings[_DOWNLOADING]);
        exitCommand        = new Command(strings[_EXIT], Command.EXIT, 1);
        backCommand        = new Command(strings[_BACK], Command.BACK, 1);
        refreshCommand = new Command(strings[_REFRESH], Command.ITEM, 1);
        // Priorities 99 and 100 rank these commands after refresh and exit, which both have
        // priority 1.
        addlocationCommand = new Command(strings[_ADD_LOCATION], Command.ITEM, 99);
        removelocationCommand = new Command(strings[_REMOVE_LOCATION], Command.ITEM, 100);

        ForecastForm.addCommand(backCommand);
        ForecastForm.addCommand(refreshCommand);
        CitySearchList.addCommand(backCommand);
        FoundCityList.addCommand(backCommand);
        SelectedCityList.addCommand(refreshCommand);
        SelectedCityList.addCommand(exitCommand);
        SelectedCityList.addCommand(addlocationCommand);
        SelectedCityList.addCommand(removelocationCommand);
        
        ForecastForm.setCommandListener(this);
        SelectedCityList.setCommandListener(this);
        CitySearchList.setCommandListener(this);
        FoundCityList.setCommandListener(this);
        DownloadForm.setCommandListener(this);

        // Records of the two files are paired by position, the "/locale.en" text as key and the
        // "/locale.ru" text as value. Only the length of the first enumeration bounds the loop.
        Enumeration e1 = ps.enumerateRecords("Translate");
        Enumeration e2 = new PermanentStore("/locale.en").enumerateRecords("Translate");
        while (e1.hasMoreElements()) {
            Translation.put(((String [])e2.nextElement())[0], ((String [])e1.nextElement())[0]);
        }
        e = Resources.enumerateRecords("Delims");
        while (e.hasMoreElements()) {
            Delims.addElement(e.nextElement());
        }
        // The "Selected" store holds one record of consecutive UTF strings. If the store is
        // absent, opening with false throws and the saved list stays empty.
        try {
            RecordStore rs = RecordStore.openRecordStore("Selected", false);
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
            try {
                // Reads codes until the stream runs out. The resulting exception ends the loop and
                // closes the store.
                while (true) {
                    CitySelectedCodes.addElement(ds.readUTF());
                }
            } catch (Exception ex) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        try {
            Enumeration e3 = CitySelectedCodes.elements();
            while (e3.hasMoreElements()) {
                try {
                    String code = (String)e3.nextElement();
                    RecordStore rs;
                    // Throws if the city was never saved. The catch below skips the city, and the
                    // city has no weather entry.
                    rs = RecordStore.openRecordStore(code, false);
                    if (rs != null) {
                        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
                        Vector v1 = new Vector();
                        Weather.put(code, v1);
                        Vector v2;
                        v2 = new Vector();
                        v1.addElement(v2);
                        // The fields are read in the order the exit command writes them: current
                        // entry long date, int icon, UTF condition, int temperature. Five day
                        // entries follow, each with a second int for the high.
                        v2.addElement(new Date(ds.readLong()));
                        v2.addElement(new Integer(ds.readInt()));
                        v2.addElement(ds.readUTF());
                        v2.addElement(new Integer(ds.readInt()));
                        for (int n=W_DAY_1; n<=W_DAY_5; n++) {
                            v2 = new Vector();
                            v1.addElement(v2);
                            v2.addElement(new Date(ds.readLong()));
                            v2.addElement(new Integer(ds.readInt()));
                            v2.addElement(ds.readUTF());
                            v2.addElement(new Integer(ds.readInt()));
                            v2.addElement(new Integer(ds.readInt()));
                        }
                    }
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        // Names start as null and are filled in below by matching codes against the "Cities"
        // resource; a saved code with no matching record keeps a null name.
        CitySelectedNames.setSize(CitySelectedCodes.size());
        e = Resources.enumerateRecords("Cities");
        while (e.hasMoreElements()) {
            String[] elem = (String[])e.nextElement();
            String name = elem[0];
            // A city code is the fixed prefix plus the record's number padded to four digits, e.g.
            // "7" becomes "RSXX0007".
            String code = "RSXX".concat(expand(elem[1], 4));
            // A letter is added only when it differs from the previous city's first letter.
            // Records sorted by name give one row per letter, while unsorted records repeat
            // letters.
            if ((CitySearchAlpha.size() == 0) || (((String)CitySearchAlpha.lastElement()).compareTo(name.substring(0,1)) != 0)) {
                CitySearchList.append(name.substring(0,1), null);
                CitySearchAlpha.addElement(name.substring(0,1));
            }
            // Every selected slot with this code gets the name, so duplicate codes all get it.
            for (int n=0; n<CitySelectedCodes.size(); n++) {
                if (((String)CitySelectedCodes.elementAt(n)).compareTo(code) == 0) {
                    CitySelectedNames.setElementAt(name, n);
                }
            }
        }
        createSelectedCityList();
        disp.setCurrent(SelectedCityList);
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
    /**
     * Finds the first start delimiter, then skips past the end delimiter n times, and returns the
     * text from there up to the next value delimiter. For example, n=3 returns the value after the
     * third end delimiter that follows the start.
     */
    private String getData(String s, int p, int n) {
        String res = null;
        try {
            String startDelimiter = ((String [])Delims.elementAt(p))[0], endDelimiter = ((String [])Delims.elementAt(p))[1], valueDelimiter = ((String [])Delims.elementAt(p))[2];
            int idx = s.indexOf(startDelimiter);
            if (idx == -1) {
                return (null);
            }
            // When indexOf fails it returns -1, and adding the delimiter length gives exactly
            // endDelimiter.length()-1. That value serves as the stop signal here and as the "not
            // found" test below.
            while ((n > 0) && (idx != endDelimiter.length()-1)) {
                idx = s.indexOf(endDelimiter, idx) + endDelimiter.length();
                n--;
            }
            if (idx != endDelimiter.length()-1) {
                // A missing value delimiter makes indexOf return -1, and substring then throws.
                // The catch turns that, or a missing Delims entry, into a null result.
                res = s.substring(idx, s.indexOf(valueDelimiter, idx));
            }
        } catch (IndexOutOfBoundsException ioobe) {
        }
        return (res);
    }
    /**
     * Downloads the page and keeps only the bytes between a start marker and the following end
     * marker. Several such sections are joined, and the result is null on any exception.
     */
    private String loadData(String code) {
        String data = null;
        HttpConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpConnection)Connector.open(baseUrl.concat(code).concat(".html"));
            is = connection.openInputStream();
            String encoding = connection.getEncoding();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The encoding header is read but the bytes are turned into a String with the platform
            // default.
            String startMarker = ((String [])Delims.elementAt(P_FORECAST_START))[0], endMarker = ((String [])Delims.elementAt(P_FORECAST_END))[0];
            int n;
            boolean load = false;
            do {
                n = is.read();
                if (n != -1) {
                    if (load) {
                        // indexOf(n) == 0 is true only when byte n equals the marker's first
                        // character. The remaining length-1 bytes are then read in one block to
                        // test for a full match.
                        if (endMarker.indexOf(n) == 0) {
                            // readFully throws EOFException when the stream ends inside a possible
                            // marker, and the whole download then returns null.
                            byte[] buf = new byte[endMarker.length()-1];
                            new DataInputStream(is).readFully(buf);
                            if (endMarker.substring(1).compareTo(new String(buf)) == 0) {
                                load = false;
                            } else {
                                // On a partial match inside a section, the byte and all the
                                // look-ahead bytes are kept, so the body is copied unchanged.
                                bos.write(n);
                                bos.write(buf);
                            }
                        } else {
                            bos.write(n);
                        }
                    } else {
                        // Outside a section, look-ahead bytes of a failed match are dropped
                        // without being scanned again, so a marker that starts inside them is not
                        // found.
                        if (startMarker.indexOf(n) == 0) {
                            byte[] buf = new byte[startMarker.length()-1];
                            new DataInputStream(is).readFully(buf);
                            if (startMarker.substring(1).compareTo(new String(buf)) == 0) {
                                load = true;
                            }
                        }
                    }
                }
            } while (n != -1);
            is.close();
            connection.close();
            data = new String(bos.toByteArray());
            bos.close();
        } catch (Exception ez) {
            // If Connector.open itself failed, connection is null, and the inner catch absorbs the
            // resulting exception.
            try {
                connection.close();
                is.close();
            } catch (Exception ex) {
            }
        }
        return (data);
    }
    /**
     * Converts with integer arithmetic that truncates toward zero, e.g. 50 gives 18*5/9 = 10, 33
     * gives 0 and 30 gives -10/9 = -1.
     */
    private String getTemp(Integer temp) {
        if (isCelsius) {
            return (Integer.toString((temp.intValue() - 32)*5/9));
        } else {
            return (temp.toString());
        }
    }
    private String getTempPostfix() {
        if (isCelsius) {
            return ("\u00B0C");
        } else {
            return ("\u00B0F");
        }
    }
    /**
     * Rebuilds the form for currentCode from Weather; a city without an entry gets a form holding
     * only its title.
     */
    private void createForecastForm() {
        while (ForecastForm.size() > 0) {
            ForecastForm.delete(0);
        }
        ForecastForm.setTitle(currentName);
        // Create weather forecast representation:
        Vector v = (Vector)Weather.get(currentCode);
        if (v != null) {
            Calendar ctime = Calendar.getInstance();
            // Current weather:
            Vector forecast = (Vector)v.elementAt(W_DAY_NOW);
            ctime.setTime((Date)forecast.elementAt(W_P_DATE));
            // Renders as "day month, hour:minute" with minutes padded to two digits, e.g. 9 and 5
            // give "9:05".
            ForecastForm.append(new StringItem(strings[_UPDATED], Integer.toString(ctime.get(Calendar.DAY_OF_MONTH))
                                                                 .concat(" ")
                                                                 .concat(strings[_MONTH_JANUARY+ctime.get(Calendar.MONTH)])
                                                                 .concat(", ")
                                                                 .concat(Integer.toString(ctime.get(Calendar.HOUR_OF_DAY)))
                                                                 .concat(":")
                                                                 .concat(expand(Integer.toString(ctime.get(Calendar.MINUTE)), 2))
                                                                 )
                               );
            ForecastForm.append(new StringItem(strings[_CURRENT], null));
            try {
                if (forecast.elementAt(W_P_ICON) != null) {
                    // Icons are bundled images named by the icon number, e.g. 28 loads "/28.png";
                    // a missing image is skipped.
                    ForecastForm.append(new ImageItem(null, Image.createImage("/".concat(forecast.elementAt(W_P_ICON).toString()).concat(".png")), ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, null));
                }
            } catch (IOException ex) {
            }
            // Current temperature is stored in the fourth slot
            if (forecast.elementAt(W_P_TEMP_LOW) != null) {
                // Shown as e.g. "10 °C , " for a stored 50.
                ForecastForm.append(new StringItem(null, getTemp((Integer)forecast.elementAt(W_P_TEMP_LOW)).concat(" ").concat(getTempPostfix()).concat(" , ")));
            }
            if (forecast.elementAt(W_P_COND) != null) {
                ForecastForm.append(new StringItem(null, Translate((String)forecast.elementAt(W_P_COND))));
            }
            for (int d=W_DAY_1; d<=W_DAY_5; d++) {
                forecast = (Vector)v.elementAt(d);
                // An ImageItem with no image, placed with LAYOUT_NEWLINE_BEFORE, only starts a new
                // line before each day.
                ForecastForm.append(new ImageItem(null, null, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, null));
                ctime.setTime((Date)forecast.elementAt(W_P_DATE));
                ForecastForm.append(new StringItem(strings[_DAY_SUNDAY+ctime.get(Calendar.DAY_OF_WEEK)-1]
                                                                  .concat(", ")
                                                                  .concat(Integer.toString(ctime.get(Calendar.DAY_OF_MONTH)))
                                                                  .concat(" ")
                                                                  .concat(strings[_MONTH_JANUARY+ctime.get(Calendar.MONTH)])
                                   , null));
                try {
                    if (forecast.elementAt(W_P_ICON) != null) {
                        ForecastForm.append(new ImageItem(null, Image.createImage("/".concat(forecast.elementAt(W_P_ICON).toString()).concat(".png")), ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, null));
                    }
                } catch (IOException ex) {
                }
                // The range is shown only when both values are present, e.g. 50 and 68 give
                // "10...20 °C , ".
                if ((forecast.elementAt(W_P_TEMP_LOW) != null) && (forecast.elementAt(W_P_TEMP_HIGH) != null)) {
                    ForecastForm.append(new StringItem(null, getTemp((Integer)forecast.elementAt(W_P_TEMP_LOW )).concat("...")
                                                                          .concat(getTemp((Integer)forecast.elementAt(W_P_TEMP_HIGH)))
                                                                          .concat(" ")
                                                                          .concat(getTempPostfix())
                                                                          .concat(" , ")
                                                                          ));
                }
                if (forecast.elementAt(W_P_COND) != null) {
                    ForecastForm.append(new StringItem(null, Translate((String)forecast.elementAt(W_P_COND))));
                }
            }
        }
    }
    /**
     * Draws the text into a new mutable image exactly one string wide and one font line high.
     */
    private Image createGraphicsImage(String s) {
        Image img = Image.createImage(mediumboldFont.stringWidth(s), mediumboldFont.getHeight());
        Graphics gr = img.getGraphics();
        gr.setFont(mediumboldFont);
        gr.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
        return (img);
    }
    /**
     * Drives all screen changes: picking a letter, picking a city, opening a forecast, adding and
     * removing cities, refreshing and exiting. Implicit list selections arrive as
     * List.SELECT_COMMAND.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int idx = ((List)d).getSelectedIndex();
            // Scans all "Cities" records again and keeps those whose first letter equals the
            // chosen row's letter, filling FoundCityList and foundCityCodes in step.
            if (d == CitySearchList) {
                while (FoundCityList.size() > 0) {
                    FoundCityList.delete(0);
                }
                foundCityCodes = new Vector();
                Enumeration e = Resources.enumerateRecords("Cities");
                while (e.hasMoreElements()) {
                    String[] elem = (String[])e.nextElement();
                    String name = elem[0];
                    String code = "RSXX".concat(expand(elem[1], 4));
                    if (((String)CitySearchAlpha.elementAt(idx)).compareTo(name.substring(0,1)) == 0) {
                        foundCityCodes.addElement(code);
                        FoundCityList.append(name, null);
                    }
                }
                disp.setCurrent(FoundCityList);
            }
            // No duplicate check: picking a city already in the list adds it a second time.
            if (d == FoundCityList) {
                CitySelectedNames.addElement(FoundCityList.getString(idx));
                CitySelectedCodes.addElement(foundCityCodes.elementAt(idx));
                createSelectedCityList();
                disp.setCurrent(SelectedCityList);
            }
            // Shows only cached data; fetching new data needs the refresh command.
            if (d == SelectedCityList) {
                isRunning = true;
                currentCode = (String)CitySelectedCodes.elementAt(idx);
                currentName = (String)CitySelectedNames.elementAt(idx);
                createForecastForm();
                disp.setCurrent(ForecastForm);
            }
        } else if (c == backCommand) {
            if (d == ForecastForm) {
                disp.setCurrent(SelectedCityList);
            }else if (d == CitySearchList) {
                disp.setCurrent(SelectedCityList);
            } else if (d == DownloadForm) {
                disp.setCurrent(SelectedCityList);
            } else if (d == FoundCityList) {
                disp.setCurrent(CitySearchList);
            }
        } else if (c == addlocationCommand) {
            if (d == SelectedCityList) {
                disp.setCurrent(CitySearchList);
            }
        } else if (c == removelocationCommand) {
            // With nothing selected, getSelectedIndex gives -1, elementAt throws, and the outer
            // catch leaves everything unchanged.
            if (d == SelectedCityList) {
                try {
                    int idx = ((List)d).getSelectedIndex();
                    // The cached forecast and its store are removed before the names and codes,
                    // while idx still points at the right city in both Vectors.
                    Weather.remove(CitySelectedCodes.elementAt(idx));
                    try {
                        RecordStore.deleteRecordStore((String)CitySelectedCodes.elementAt(idx));
                    } catch (Exception e) {
                    }
                    CitySelectedNames.removeElementAt(idx);
                    CitySelectedCodes.removeElementAt(idx);
                    createSelectedCityList();
                    disp.setCurrent(SelectedCityList);
                } catch (Exception e) {
                }
            }
        } else if ((c == stopCommand) || (c == editCommand) || (c == newCommand) || (c == deleteCommand)) {
        } else if (c == refreshCommand) {
            // From the city list the highlighted city becomes current; from the forecast form
            // currentCode and currentName are already set.
            if (d == SelectedCityList) {
                int idx = ((List)d).getSelectedIndex();
                if (idx == -1) {
                    return;
                }
                currentCode = (String)CitySelectedCodes.elementAt(idx);
                currentName = (String)CitySelectedNames.elementAt(idx);
            }
            // Each refresh starts a new download thread, and run returns to this screen.
            DispBack = d;
            isRunning = true;
            dldThread = new Thread(this);
            dldThread.start();
        } else if (c == exitCommand) {
            // Writes all selected codes as UTF strings into the single record of "Selected",
            // replacing the first record if one exists.
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(bos);
                Enumeration e = CitySelectedCodes.elements();
                while (e.hasMoreElements()) {
                    ds.writeUTF((String)e.nextElement());
                }
                RecordStore rs = RecordStore.openRecordStore("Selected", true);
                // The first record found is overwritten, so each store keeps one record.
                if (rs.enumerateRecords(null, null, false).numRecords() == 0) {
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } else {
                    rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bos.toByteArray(), 0, bos.size());
                }
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            // Saves each cached city into a store named by its code, in the layout startApp reads
            // back. Cities with no cached entry are skipped.
            try {
                Enumeration e = CitySelectedCodes.elements();
                while (e.hasMoreElements()) {
                    try {
                        String code = (String)e.nextElement();
                        Vector v = (Vector)Weather.get(code);
                        if (v != null) {
                            Vector forecast = (Vector)v.elementAt(W_DAY_NOW);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            DataOutputStream ds = new DataOutputStream(bos);
                            ds.writeLong(((Date)forecast.elementAt(W_P_DATE)).getTime());
                            // A null slot, left by a value the download did not find, makes the
                            // unboxing or writeUTF throw. The inner catch then skips this city
                            // without saving it.
                            ds.writeInt((Integer)forecast.elementAt(W_P_ICON));
                            ds.writeUTF((String)forecast.elementAt(W_P_COND));
                            ds.writeInt((Integer)forecast.elementAt(W_P_TEMP_LOW));
                            for (int n=W_DAY_1; n<=W_DAY_5; n++) {
                                forecast = (Vector)v.elementAt(n);
                                ds.writeLong(((Date)forecast.elementAt(W_P_DATE)).getTime());
                                ds.writeInt((Integer)forecast.elementAt(W_P_ICON));
                                ds.writeUTF((String)forecast.elementAt(W_P_COND));
                                ds.writeInt((Integer)forecast.elementAt(W_P_TEMP_LOW));
                                ds.writeInt((Integer)forecast.elementAt(W_P_TEMP_HIGH));
                            }
                            RecordStore rs = RecordStore.openRecordStore(code, true);
                            if (rs.enumerateRecords(null, null, false).numRecords() == 0) {
                                rs.addRecord(bos.toByteArray(), 0, bos.size());
                            } else {
                                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bos.toByteArray(), 0, bos.size());
                            }
                            rs.closeRecordStore();
                        }
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
            // destroyApp does nothing, so the exit command is the only path in this class that
            // saves.
            destroyApp(false);
            notifyDestroyed();
        }
    }
}
