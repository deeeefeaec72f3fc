// Stand-in for the web pages the app opens in its browser and web views (feedback form, links
// such as the privacy policy, plug-in asset pages, promotion pages) and for the images they and the
// plug-in load: a GET returns a plain page naming what was asked, a POST a page listing the fields
// it received, and /img/... a small solid PNG whose colour follows the path.
package standin;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

final class PageRoutes {

    void page(HttpExchange ex, String method, String path, Map<String, String> params, String body) throws IOException {
        if (path.startsWith("/img/") || path.endsWith(".png")) {
            Http.send(ex, 200, "image/png", png(path));
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>").append(Http.escape(title(path, params)))
                .append("</title></head><body><h1>").append(Http.escape(title(path, params))).append("</h1>");
        html.append("<p id=\"path\">").append(Http.escape(path)).append("</p>");
        if (!params.isEmpty()) {
            html.append("<ul id=\"query\">");
            for (Map.Entry<String, String> e : params.entrySet()) {
                html.append("<li>").append(Http.escape(e.getKey())).append(" = ").append(Http.escape(e.getValue())).append("</li>");
            }
            html.append("</ul>");
        }
        if ("POST".equals(method)) {
            html.append("<h2>Received</h2><ul id=\"form\">");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("json")) {
                html.append("<li>").append(Http.escape(body)).append("</li>");
            } else {
                for (Map.Entry<String, String> e : Http.parseQuery(body).entrySet()) {
                    html.append("<li>").append(Http.escape(e.getKey())).append(" = ").append(Http.escape(e.getValue())).append("</li>");
                }
            }
            html.append("</ul>");
        } else if (path.startsWith("/feedback")) {
            html.append("<form method=\"post\" action=\"/feedback\"><textarea name=\"comment\"></textarea>")
                    .append("<input type=\"submit\" value=\"Send\"></form>");
        }
        html.append("</body></html>");
        Http.sendHtml(ex, 200, html.toString());
    }

    private static String title(String path, Map<String, String> params) {
        if (path.endsWith("ws_getLinks.aspx")) {
            String item = params.get("item");
            return "privacy".equals(item) ? "Privacy Policy" : "cardLogin".equals(item) ? "Card Login" : "cardApply".equals(item) ? "Apply for a Card" : "Link " + item;
        }
        if (path.startsWith("/feedback")) {
            return "Feedback" + (params.containsKey("brand") ? " (" + params.get("brand") + ")" : "");
        }
        String[] parts = path.split("/");
        String last = parts.length == 0 ? "" : parts[parts.length - 1];
        return last.isEmpty() ? "Home" : last.replace('_', ' ');
    }

    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(48, 30, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
