// Stand-in for the METAR data server (an outside server), for runs and tests on this machine.
package com.belvalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the METAR data server (aviation weather CSV), used by runs and tests in place of the
 * outside server. Answers BarometricAltitude's query (point ContextSettings.metar_url at url()):
 *   GET /adds/dataserver_current/httpparam?dataSource=metars&requestType=retrieve&format=csv
 *       &stationString=ID&hoursBeforeNow=N&mostRecent=true
 * with a few status lines, the CSV header and the station's latest report, if it holds one.
 * Reports are kept in memory and put with putReport.
 */
public class MetarStub {

    private static final String HEADER = "raw_text,station_id,observation_time,latitude,longitude,temp_c,dewpoint_c,"
            + "wind_dir_degrees,wind_speed_kt,wind_gust_kt,visibility_statute_mi,altim_in_hg,sea_level_pressure_mb,"
            + "corrected,auto,auto_station,maintenance_indicator_on,no_signal,lightning_sensor_off,"
            + "freezing_rain_sensor_off,present_weather_sensor_off,wx_string,sky_cover,cloud_base_ft_agl,"
            + "sky_cover,cloud_base_ft_agl,sky_cover,cloud_base_ft_agl,sky_cover,cloud_base_ft_agl,flight_category,"
            + "three_hr_pressure_tendency_mb,maxT_c,minT_c,maxT24hr_c,minT24hr_c,precip_in,pcp3hr_in,pcp6hr_in,"
            + "pcp24hr_in,snow_in,vert_vis_ft,metar_type,elevation_m";

    private final HttpServer server;
    private final Map<String, String> reports = new HashMap<>(); // station id -> CSV line

    public MetarStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/adds/dataserver_current/httpparam", this::handle);
    }

    public int start() {
        server.start();
        return getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Value for ContextSettings.metar_url. */
    public String url() {
        return "http://127.0.0.1:" + getPort()
                + "/adds/dataserver_current/httpparam?dataSource=metars&requestType=retrieve&format=csv";
    }

    /** Puts the station's latest report, observed now; it replaces an earlier one. */
    public synchronized void putReport(String stationId, float altimInHg, float tempC, float elevationM) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = f.format(new Date());
        // raw_text holds only the station, time group and altimeter group, and most CSV fields
        // stay empty, unlike a real report.
        String raw = stationId + " " + time.substring(8, 10) + time.substring(11, 13) + time.substring(14, 16)
                + "Z A" + Math.round(altimInHg * 100);
        String[] v = new String[HEADER.split(",").length];
        java.util.Arrays.fill(v, "");
        v[0] = raw;
        v[1] = stationId;
        v[2] = time;
        v[5] = String.valueOf(tempC);
        v[11] = String.valueOf(altimInHg);
        v[v.length - 2] = "METAR";
        v[v.length - 1] = String.valueOf(elevationM);
        reports.put(stationId, String.join(",", v));
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getQuery();
        for (String p : (query == null ? "" : query).split("&")) {
            int i = p.indexOf('=');
            if (i > 0) params.put(p.substring(0, i), p.substring(i + 1));
        }
        String reply;
        int code = 200;
        if (!"metars".equals(params.get("dataSource")) || !"retrieve".equals(params.get("requestType"))
                || !"csv".equals(params.get("format")) || params.get("stationString") == null) {
            code = 400;
            reply = "Query must have dataSource=metars, requestType=retrieve, format=csv and stationString\n";
        } else {
            String line;
            synchronized (this) {
                // The whole stationString is looked up as one key, so a list of several stations
                // finds nothing here, while the real server accepts a comma- or space-separated
                // list.
                line = reports.get(params.get("stationString"));
            }
            // hoursBeforeNow and mostRecent are never read, so a stored report comes back however
            // old it is, unlike the real server, which filters by observation time; the timing
            // line is always 1 ms.
            reply = "No errors\nNo warnings\n1 ms\ndata source=metars\n" + (line == null ? 0 : 1) + " results\n"
                    + HEADER + "\n" + (line == null ? "" : line + "\n");
        }
        byte[] out = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/csv");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Usage: MetarStub [port [stationId altimInHg tempC elevationM]...]. */
    public static void main(String[] args) throws IOException {
        MetarStub stub = new MetarStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i + 3 < args.length; i += 4)
            stub.putReport(args[i], Float.parseFloat(args[i + 1]), Float.parseFloat(args[i + 2]), Float.parseFloat(args[i + 3]));
        stub.start();
        System.out.println("METAR stub at " + stub.url());
    }
}
