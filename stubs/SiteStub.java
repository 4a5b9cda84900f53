/*
 * Stand-in web site for runs and tests: the real emoji, GlitterFlick and WallHaven sites can't be
 * reached here. It serves pages in the shape each scrapper reads, and real image bytes.
 * Start: java stubs/SiteStub.java PORT   (listens on 127.0.0.1 only)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class SiteStub {
    private static final List<String> EMOJI_CODES = List.of("U+1F600", "U+1F60D", "U+1F1E6 U+1F1E8");
    public static final int GALLERY_SIZE = 12;
    public static final int PAGE_COUNT = 3;
    private static final Pattern FULL_IMAGE = Pattern.compile("/full/(\\w\\w)/wallhaven-(p\\d+n(\\d+))\\.(png|jpg)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in site on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the site on the port, or on a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SiteStub::handle);
        server.start();
        return server;
    }

    /** The id of the nth wallpaper on a search page; even n are PNG, odd n JPEG. */
    public static String wallpaperId(int page, int n) {
        return "p" + page + "n" + n;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder html = new StringBuilder("<html><body>");
        if (path.equals("/emoji")) {
            html.append("<table>");
            EMOJI_CODES.forEach(code -> html.append("<tr><td class=\"code\"><a href=\"#\">").append(code)
                    .append("</a></td><td class=\"name\"><a href=\"#\">U+0000</a></td></tr>"));
            html.append("</table>");
        } else if (path.equals("/gallery")) {
            for (int i = 1; i <= GALLERY_SIZE; i++) {
                html.append("<img data-src=\"").append(site).append("/glitter/glitter-").append(i)
                        .append(".gif\" alt=\"glitter-").append(i).append(".gif\">");
            }
        } else if (path.equals("/search") && query != null && query.contains("q=")) {
            Matcher pageParam = Pattern.compile("page=(\\d+)").matcher(query);
            int page = pageParam.find() ? Integer.parseInt(pageParam.group(1)) : 1;
            if (query.contains("slow=" + page + "&")) {
                pause(); // "&slow=3" delays page 3 (asked as "...&slow=3&page=3") by 5 seconds
            }
            html.append("<header class=\"thumb-listing-page-header\"><h2>").append(page).append(" / ")
                    .append(PAGE_COUNT).append("</h2></header>");
            for (int n = 0; page <= PAGE_COUNT && n < 2; n++) {
                html.append("<figure data-wallpaper-id=\"").append(wallpaperId(page, n)).append("\">")
                        .append(n % 2 == 0 ? "<span class=\"png\">PNG</span>" : "<span>JPG</span>").append("</figure>");
            }
        } else {
            sendImage(exchange, path);
            return;
        }
        send(exchange, 200, "text/html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void pause() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sendImage(HttpExchange exchange, String path) throws IOException {
        Matcher full = FULL_IMAGE.matcher(path);
        String format = path.substring(path.lastIndexOf('.') + 1);
        boolean known = path.startsWith("/glitter/") ? format.equals("gif") : full.matches()
                && full.group(2).startsWith(full.group(1))
                && format.equals(Integer.parseInt(full.group(3)) % 2 == 0 ? "png" : "jpg");
        if (!known) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/" + format.replace("jpg", "jpeg"), image(path));
    }

    /** Real image bytes of the format that the path's extension names, coloured by the path. */
    public static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 8, 8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, path.substring(path.lastIndexOf('.') + 1), bytes);
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
