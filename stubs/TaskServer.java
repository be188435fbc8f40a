// Stand-in for the planner's server: GET /api/widget/today over HTTPS (stubs/localhost.p12), from a
// file of the day's tasks (token TAB done 0/1 TAB title), read on each request.
// Run alone: java stubs/TaskServer.java <port> stubs/tasks.tsv
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TaskServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("TaskServer on https://localhost:" + args[0] + "/api/widget/today");
    }

    /** Starts on the loopback address; port 0 takes a free one (see getAddress()). */
    public static HttpsServer start(int port, Path tasks) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/widget/today", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            int code = 401, total = 0, done = 0;
            StringBuilder list = new StringBuilder();
            try {
                for (String line : Files.readAllLines(tasks, StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t", 3);
                    if (f.length < 3 || !f[0].equals(token)) continue;
                    boolean d = f[1].equals("1");
                    total++;
                    if (d) done++;
                    String title = f[2].replace("\\", "\\\\").replace("\"", "\\\"");
                    list.append(list.length() == 0 ? "" : ",")
                            .append("{\"title\":\"").append(title).append("\",\"done\":").append(d).append('}');
                }
                if (total > 0) code = 200;
            } catch (IOException e) {
                code = 500;                            // the data file can't be read
            }
            String json = code != 200 ? "{}" : "{\"date\":\"" + LocalDate.now() + "\",\"total\":" + total
                    + ",\"done\":" + done + ",\"tasks\":[" + list + "]}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }
}
