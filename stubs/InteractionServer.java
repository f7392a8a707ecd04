// STAND-IN for the game's interaction server (the page that 互动 / 玩家互动 opens), which cannot
// be had here. A small HTTP server on the loopback address: GET /i.asp?bs=<purchase log> answers
// a page made from the request, listing the purchase ids in bs and a link back to the same page.
// Page format (what Hud reads): UTF-8 text, a row a line, "=> url text" is a link.
// Start: java stubs/InteractionServer.java [port]   (port 8765 by default, as the game's
// Interaction-Port setting).
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class InteractionServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/i.asp", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String bs = "";
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("bs=")) {
                    bs = URLDecoder.decode(pair.substring(3), "UTF-8");
                }
            }
            StringBuilder page = new StringBuilder("玩家互动\n");
            int count = 0;
            for (String id : bs.split(",")) {
                if (!id.trim().isEmpty()) {
                    page.append("购买记录: ").append(id.trim()).append('\n');
                    count++;
                }
            }
            page.append("共").append(count).append("条记录\n");
            page.append("=> i.asp?bs=").append(bs).append(" 返回\n");
            byte[] body = page.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("interaction server on http://127.0.0.1:" + port + "/i.asp");
    }
}
