/*
 * Stand-in for the provident-fund passbook portal, which these machines can't reach. It serves, over HTTPS on
 * 127.0.0.1:443 with the certificate in server.p12, the pages and calls that the two captcha screens make,
 * for the members in members.txt beside it: a captcha per session, sign-in, the member's id, the passbook
 * and the claim status. The tests start it; alone, from the project's root after a build:
 *   java -cp target/classes portal.PassbookPortal
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PassbookPortal {

    private static final String DIR = "stubs/portal/";
    private static final char[] PASSWORD = "portal".toCharArray();
    private static final String CAPTCHA_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String PASSBOOK_PATH = "/passbook/ajax/get-passbook";
    private static final String CLAIM_STATUS_PATH = "/passbook/ajax/claims/get-claim-status";

    /** A browser session: the captcha it was shown, and the UAN once signed in. */
    private static class Session {
        String captcha;
        String uan;
    }

    private final List<String[]> records = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastCaptcha;
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new PassbookPortal().start();
        System.out.println("Passbook portal stand-in serving https://127.0.0.1:443/MemberPassBook/Login");
    }

    public void start() throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(Paths.get(DIR + "members.txt"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                records.add(line.split("\\|"));
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/MemberPassBook/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The text of the captcha most recently issued: no test can read the picture. */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/MemberPassBook".length());
        Map<String, String> form = form(exchange);
        Session session = sessions.get(cookie(exchange));
        String[] member = session == null || session.uan == null ? null : record("member", session.uan);

        if (path.equals("/Login")) {
            login(exchange);
        } else if (path.equals("/passbook/api/ajax/checkLogin")) {
            send(exchange, 200, "application/json", checkLogin(session, form));
        } else if (member == null) {
            send(exchange, 403, "text/html", "<html><body>Session expired, please sign in again.</body></html>");
        } else if (path.equals("/passbook")) {
            send(exchange, 200, "text/html", "<html><body><select id='selectmid'>"
                    + "<option value=''>Select Member Id</option>"
                    + "<option value='" + member[4] + "'>" + member[3] + "</option></select>\n"
                    + "<script>\nvar passbookUrl = '" + PASSBOOK_PATH + "';\n"
                    + "var claimStatusUrl = '" + CLAIM_STATUS_PATH + "';\n</script></body></html>");
        } else if (!member[3].equals(form.get("mid")) || !member[4].equals(form.get("midToken"))) {
            send(exchange, 403, "text/html", "<html><body>Unknown member id.</body></html>");
        } else if (path.equals(PASSBOOK_PATH)) {
            send(exchange, 200, "application/json", json(passbook(member)));
        } else if (path.equals(CLAIM_STATUS_PATH)) {
            send(exchange, 200, "application/json", json(claims(member)));
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Session session = new Session();
        StringBuilder captcha = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            captcha.append(CAPTCHA_LETTERS.charAt(random.nextInt(CAPTCHA_LETTERS.length())));
        }
        session.captcha = captcha.toString();
        String id = new BigInteger(64, random).toString(16);
        sessions.put(id, session);
        lastCaptcha = session.captcha;

        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 150, 50);
        graphics.setColor(Color.DARK_GRAY);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        graphics.drawString(session.captcha, 18, 36);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/MemberPassBook; Secure");
        send(exchange, 200, "text/html", "<html><body><form><img name='imgCaptcha' src='data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "'>"
                + "<input name='captcha'></form></body></html>");
    }

    private String checkLogin(Session session, Map<String, String> form) {
        if (session == null || !session.captcha.equals(form.get("captcha"))) {
            return "{\"status\":\"failed\",\"message\":\"Invalid Captcha code !\"}";
        }
        String[] member = record("member", form.get("username"));
        // the app sends SHA-512 of "kr9rk" + MD5 of the password + "kr9rk", in lower-case hex
        if (member == null || !hex("SHA-512", "kr9rk" + hex("MD5", member[2]) + "kr9rk").equals(form.get("password"))) {
            return "{\"status\":\"failed\",\"message\":\"Invalid User Name or Password\"}";
        }
        session.uan = member[1];
        return "{\"status\":\"success\",\"message\":\"Login successful\"}";
    }

    private String passbook(String[] member) {
        StringBuilder rows = new StringBuilder();
        long employee = 0;
        long employer = 0;
        long interest = 0;
        long transfer = 0;
        for (String[] c : records("contribution", member[1])) {
            employee += Long.parseLong(c[3]);
            employer += Long.parseLong(c[4]);
            interest += Long.parseLong(c[5]);
            transfer += Long.parseLong(c[6]);
            rows.append(row("td", c[2], "Cont. For Due-Month " + c[2], c[3], c[4], c[5], employee, employer, c[6]));
        }
        long total = employee + employer + interest + transfer;
        return "<div id='div_pb_data_start'><table>" + row("td", "Employee Share", employee)
                + row("td", "Employer Share", employer) + row("td", "Total Balance", total) + "</table></div>"
                + "<table id='tbl_" + member[3] + "'><thead>" + row("th", "Passbook of " + member[3])
                + row("th", "Wage Month", "Particulars", "Employee Share", "Employer Share", "Interest",
                        "Employee Balance", "Employer Balance", "Transfer")
                + "</thead><tbody>" + rows + "</tbody><tfoot class='tfooter'>"
                + row("td", "Total", employee, employer, interest, transfer, total) + "</tfoot></table>";
    }

    private String claims(String[] member) {
        if (records("claim", member[1]).isEmpty()) {
            return "<div class='claims'>No Record(s) Found</div>";
        }
        StringBuilder table = new StringBuilder("<div class='claims'><table id='claim_" + member[3] + "'>");
        table.append(row("th", "Claim Id", "Form", "Received On", "Status"));
        for (String[] c : records("claim", member[1])) {
            table.append(row("td", c[2], c[3], c[4], c[5]));
        }
        return table.append("</table></div>").toString();
    }

    private List<String[]> records(String kind, String uan) {
        List<String[]> found = new ArrayList<>();
        for (String[] record : records) {
            if (record[0].equals(kind) && record[1].equals(uan)) {
                found.add(record);
            }
        }
        return found;
    }

    private String[] record(String kind, String uan) {
        List<String[]> found = records(kind, uan);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String row(String tag, Object... cells) {
        StringBuilder row = new StringBuilder("<tr>");
        for (Object cell : cells) {
            row.append('<').append(tag).append('>').append(cell).append("</").append(tag).append('>');
        }
        return row.append("</tr>").toString();
    }

    /** The portal answers its ajax calls with an array of one object whose "html" holds the fragment. */
    private static String json(String html) {
        return "[{\"html\":\"" + html.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]";
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";\\s*")) {
                if (pair.startsWith("JSESSIONID=")) {
                    return pair.substring("JSESSIONID=".length());
                }
            }
        }
        return "";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
