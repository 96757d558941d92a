// Stand-in for the vendor's OS-risk service, which can't be reached here: JDK only, listening on
// 127.0.0.1 at /osrisk. Start it as `java stubs/OsRiskServer.java [port]` (default 8080).
// A request with "cve_mode" is a vulnerability lookup: it is answered with every row of the small
// bulletin table below whose patch date is later than the request's "patch_date", as
// {"data":[[title, cve, severity], ...]}. Any other request is a report: printed on one line, answered OK.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OsRiskServer {
    // patch date (yyyymmdd) that fixes it, title, CVE, severity
    static final String[][] BULLETIN = {
        {"20150801", "Remote code execution in libstagefright MPEG-4 parsing", "CVE-2015-1538", "Critical"},
        {"20150801", "Integer overflow in libstagefright tx3g atoms", "CVE-2015-3824", "Critical"},
        {"20151001", "Remote code execution in libutils ID3 parsing", "CVE-2015-6602", "Critical"},
        {"20160301", "Elevation of privilege in Mediaserver", "CVE-2016-0815", "High"},
        {"20240901", "Remote code execution in Media Framework", "CVE-2024-40660", "Critical"},
        {"20250301", "Elevation of privilege in Media Framework", "CVE-2025-0087", "High"},
        {"20250601", "Information disclosure in Media Framework", "CVE-2025-26450", "Moderate"},
    };

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String answer(String request) {
        if (field(request, "cve_mode") == null) {
            System.out.println("report: " + request.replaceAll("\\s*\\n\\s*", " "));
            return "OK";
        }
        String patchDate = field(request, "patch_date");
        StringBuilder data = new StringBuilder();
        for (String[] row : BULLETIN) {
            if (patchDate == null || row[0].compareTo(patchDate) > 0) {
                data.append(data.length() == 0 ? "" : ",")
                    .append("[\"").append(row[1]).append("\",\"").append(row[2]).append("\",\"").append(row[3]).append("\"]");
            }
        }
        return "{\"data\":[" + data + "]}";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/osrisk", exchange -> {
            byte[] body = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("OS-risk stand-in on http://127.0.0.1:" + port + "/osrisk");
    }
}
