// Stand-in for the app's login server, which is not in the files. Serves on 127.0.0.1 (a free port):
// POST /login and /register with a multipart form (the user id in "userid", the passcode in the part after it,
// named ""). Users are kept in a data file, one "userid passcode private_access premium" a line, copied from
// stubs/users.txt. Answers the JSON the app reads: error, status, private_access, premuim, http_code.
package com.ixsalin.iptv.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LoginServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final Path users;
    private final HttpServer server;

    public LoginServer() throws IOException {
        users = Files.createTempFile("users", ".txt");
        Files.copy(Paths.get("stubs/users.txt"), users, StandardCopyOption.REPLACE_EXISTING);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", ex -> answer(ex, login(form(ex))));
        server.createContext("/register", ex -> answer(ex, register(form(ex))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        Files.deleteIfExists(users);
    }

    private synchronized String login(Map<String, String> form) throws IOException {
        String[] user = find(form.get("userid"));
        if (user == null) return error("Unknown user", 404);
        if (!user[1].equals(form.get(""))) return error("Wrong passcode", 401);
        return "{\"error\":false,\"status\":\"Logged in\",\"private_access\":" + user[2] + ",\"premuim\":" + user[3]
                + ",\"http_code\":\"200\"}";
    }

    private synchronized String register(Map<String, String> form) throws IOException {
        String id = form.getOrDefault("userid", ""), passcode = form.getOrDefault("", "");
        if (!id.matches("\\S+") || !passcode.matches("\\d+")) return error("Enter a user id and a numeric passcode", 400);
        if (find(id) != null) return error("User exists", 409);
        Files.writeString(users, id + " " + passcode + " 0 0\n", StandardOpenOption.APPEND);
        return "{\"error\":false,\"status\":\"Registered\",\"http_code\":\"200\"}";
    }

    private String[] find(String id) throws IOException {
        for (String line : Files.readAllLines(users)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && fields[0].equals(id)) return fields;
        }
        return null;
    }

    private static String error(String status, int code) {
        return "{\"error\":true,\"status\":\"" + status + "\",\"http_code\":\"" + code + "\"}";
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (!type.contains("boundary=")) return form;
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (start > 0 && name.find() && name.start() < start) {
                form.put(name.group(1), part.substring(start + 4, part.length() - 2));
            }
        }
        return form;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
