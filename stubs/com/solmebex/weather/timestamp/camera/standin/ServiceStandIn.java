// Stand-in for the web services the app names (static map, YQL place id and weather, reverse geocoding): a loopback HTTP server answering from stubs/services/*.tsv.
package com.solmebex.weather.timestamp.camera.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.solmebex.weather.timestamp.camera.data.GeocoderFallback;
import com.solmebex.weather.timestamp.camera.data.YahooWeatherClient;
import com.solmebex.weather.timestamp.camera.fetch.LocationProcessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServiceStandIn {
    /** Farthest distance in km at which a place of the table answers a reverse geocoding query. */
    static final double NEAR_KM = 50;
    static final int[] COLOURS = {0xFFD8E8C8, 0xFFC8D8E8, 0xFFE8D8C8, 0xFFE0C8E0, 0xFFD0D0D0};
    final List<String[]> places = new ArrayList<String[]>();
    final Map<String, String[]> weather = new HashMap<String, String[]>();
    HttpServer server;

    /** Reads places.tsv and weather.tsv (tab separated, '#' comments) from the directory. */
    public ServiceStandIn(File dir) throws IOException {
        for (String line : Files.readAllLines(new File(dir, "places.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) places.add(line.split("\t"));
        }
        for (String line : Files.readAllLines(new File(dir, "weather.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) weather.put(line.split("\t")[0], line.split("\t"));
        }
    }

    public ServiceStandIn() throws IOException {
        this(new File("stubs/services"));
    }

    /** Starts on a free loopback port and returns the base address, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's service addresses at this server. */
    public void pointApp() {
        String base = baseUrl();
        LocationProcessor.mapBaseUrl = base + "/maps/api/staticmap";
        YahooWeatherClient.secureBaseUrl = base + "/v1/yql";
        YahooWeatherClient.publicBaseUrl = base + "/v1/public/yql";
        GeocoderFallback.baseUrl = base + "/maps/api/geocode/json";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "text/xml; charset=utf-8";
        if (path.endsWith("/staticmap")) {
            body = map(q);
            type = "image/png";
        } else if (path.endsWith("/geocode/json")) {
            body = geocode(q.get("latlng")).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else if (path.endsWith("/yql") && q.containsKey("q")) {
            body = yql(q.get("q")).getBytes(StandardCharsets.UTF_8);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    int nearest(double lat, double lng) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < places.size(); i++) {
            double dLat = lat - Double.parseDouble(places.get(i)[1]);
            double dLng = lng - Double.parseDouble(places.get(i)[2]);
            if (dLat * dLat + dLng * dLng < bestD) {
                bestD = dLat * dLat + dLng * dLng;
                best = i;
            }
        }
        return best;
    }

    /** A plain PNG of the requested size (times scale), coloured after the nearest place. */
    byte[] map(Map<String, String> q) throws IOException {
        // Unlike the Static Maps service, which draws a real map and requires size, this answers
        // with one flat colour picked by the table row nearest the center, and uses 640x640, scale
        // 1 and center 0,0 when those parameters are missing.
        String[] size = (q.containsKey("size") ? q.get("size") : "640x640").split("x");
        int scale = q.containsKey("scale") ? Integer.parseInt(q.get("scale")) : 1;
        String[] c = (q.containsKey("center") ? q.get("center") : "0,0").split(",");
        int colour = COLOURS[nearest(Double.parseDouble(c[0]), Double.parseDouble(c[1])) % COLOURS.length];
        BufferedImage img = new BufferedImage(Integer.parseInt(size[0]) * scale, Integer.parseInt(size[1]) * scale,
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Google-style reverse geocoding answer for the nearest place, or no result when none lies within NEAR_KM. */
    String geocode(String latlng) {
        // Google's reverse geocoding returns several results from street to country, but this
        // returns at most one, built from the nearest row, and ZERO_RESULTS once that row is over
        // NEAR_KM away, counting 111.2 km per degree with longitude shrunk by the cosine of the
        // latitude.
        String[] ll = latlng == null ? new String[] {"0", "0"} : latlng.split(",");
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        String[] p = places.get(nearest(lat, lng));
        double dLat = lat - Double.parseDouble(p[1]);
        double dLng = (lng - Double.parseDouble(p[2])) * Math.cos(Math.toRadians(lat));
        if (Math.sqrt(dLat * dLat + dLng * dLng) * 111.2 > NEAR_KM) {
            return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        }
        return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + p[7] + ", " + p[6] + ", " + p[5] + ", " + p[3] + "\","
                + "\"address_components\":["
                + part(p[7], p[7], "route") + "," + part(p[6], p[6], "locality") + ","
                + part(p[5], p[5], "administrative_area_level_1") + "," + part(p[3], p[4], "country") + "]}]}";
    }

    static String part(String longName, String shortName, String type) {
        return "{\"long_name\":\"" + longName + "\",\"short_name\":\"" + shortName + "\",\"types\":[\"" + type + "\",\"political\"]}";
    }

    /** YQL: the place id for a place text, or the condition for a place id. */
    String yql(String query) {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\"><results>";
        String tail = "</results></query>\n";
        // YQL ran its own query language, but here a geo.places query only checks whether its
        // quoted text contains a row's country and city, then its country and region, and any
        // other query is treated as a weather lookup by whatever follows woeid=.
        if (query.contains("geo.places")) {
            String text = query.substring(query.indexOf('"') + 1, query.lastIndexOf('"')).toLowerCase(Locale.ROOT);
            for (String[] p : places) {
                if (text.contains(p[3].toLowerCase(Locale.ROOT)) && text.contains(p[6].toLowerCase(Locale.ROOT))) {
                    return head + "<place><woeid>" + p[0] + "</woeid></place>" + tail;
                }
            }
            for (String[] p : places) {
                if (text.contains(p[3].toLowerCase(Locale.ROOT)) && text.contains(p[5].toLowerCase(Locale.ROOT))) {
                    return head + "<place><woeid>" + p[0] + "</woeid></place>" + tail;
                }
            }
            return head + tail;
        }
        String[] w = weather.get(query.replaceAll(".*woeid\\s*=\\s*", "").trim());
        if (w == null) return head + tail;
        return head + "<channel><item><yweather:condition xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\" code=\""
                + w[1] + "\" temp=\"" + w[2] + "\" text=\"" + w[3] + "\"/></item></channel>" + tail;
    }
}
