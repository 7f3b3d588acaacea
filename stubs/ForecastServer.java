/*
 * Stand-in for the forecast server (weather.yahoo.com no longer serves these pages). It answers
 * GET .../forecast/<code>.html on this machine with a page rendered from a forecast data file, one
 * city a line: code;temp;icon;condition then five times icon;condition;high;low (temperatures in
 * degrees F). A code that the file lacks gets 404. main(file) serves it on a free port and starts
 * MicroEmulator's window with the proxy pointed at it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;

public class ForecastServer {

    public static HttpServer start(String file, int port) throws IOException {
        final Hashtable cities = new Hashtable();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split(";");
            cities.put(f[0], f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/forecast/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/forecast/".length());
                String[] f = (String[])cities.get(name.replace(".html", ""));
                if (f == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                // Layout cut by the Delims records of resource.ini: the forecast part lies
                // between <body> and </body> and holds no other '<'.
                StringBuffer page = new StringBuffer("<html>\n<body>\nnow: updated=").append(new Date())
                        .append("| icon=").append(f[2]).append("| cond=").append(f[3]).append("| temp=").append(f[1]).append("|\n");
                for (int d=0; d<5; d++) {
                    page.append(String.format("day: name=%ta| icon=%s| cond=%s| temp=%s| temp=%s|\n",
                            System.currentTimeMillis() + d*86400000L, f[4+d*4], f[5+d*4], f[6+d*4], f[7+d*4]));
                }
                byte[] body = page.append("</body>\n</html>\n").toString().getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args[0], 0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        org.microemu.app.Main.main(new String[] {"WeatherForecast"});
    }
}
