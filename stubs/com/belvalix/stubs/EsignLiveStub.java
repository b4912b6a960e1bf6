// Stand-in for the eSignLive REST API (an outside server), for runs and tests on this machine.
package com.belvalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the eSignLive REST API, used by runs and tests in place of the outside server.
 * Serves the calls ActivityEsignLiveConsent makes, under /api (point ContextSettings.esignlive_api_base
 * at baseUrl()):
 *   GET  /api/packages?type=TEMPLATE                      templates with their roles ("results")
 *   POST /api/packages/{templateId}/clone                 new package for the signer in the body ("id")
 *   GET  /api/packages/{packageId}/signingStatus          "SIGNING_PENDING" or "COMPLETED" ("status")
 *   POST /api/packages/{packageId}/roles/{roleId}/notifications   resends the signing link ("status")
 * and one call of its own, as the signer's web page would:
 *   POST /api/packages/{packageId}/sign
 * Requests must carry "Authorization: Basic " + apiKey. State is in memory.
 */
public class EsignLiveStub {

    private static class Pkg {
        String roleId, firstName, lastName, email, status = "SIGNING_PENDING";
        int notifications = 1; // the link is emailed once when the package is sent
    }

    private final String apiKey;
    private final HttpServer server;
    private final Map<String, String> templates = new HashMap<>(); // template id -> signer role id
    private final Map<String, Pkg> packages = new HashMap<>();

    public EsignLiveStub(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/packages", this::handle);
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

    /** Value for ContextSettings.esignlive_api_base. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    /** A template whose SIGNER role "PlaceholderId1" has the given role id. */
    public synchronized void addTemplate(String templateId, String signerRoleId) {
        templates.put(templateId, signerRoleId);
    }

    /** The newest package sent to this email, or null. */
    public synchronized String packageIdFor(String email) {
        String id = null;
        for (Map.Entry<String, Pkg> e : packages.entrySet())
            if (e.getValue().email.equals(email)) id = e.getKey();
        return id;
    }

    public synchronized String signingStatus(String packageId) {
        Pkg p = packages.get(packageId);
        return p == null ? null : p.status;
    }

    /** How often the signing link was sent (first send included). */
    public synchronized int notificationsSent(String packageId) {
        Pkg p = packages.get(packageId);
        return p == null ? 0 : p.notifications;
    }

    /** Signs the package, as the signer's web page would. */
    public synchronized boolean sign(String packageId) {
        Pkg p = packages.get(packageId);
        if (p == null) return false;
        p.status = "COMPLETED";
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getPath().substring("/api/packages".length()).split("/");
        String query = ex.getRequestURI().getQuery();
        String body = read(ex.getRequestBody());
        int code = 404;
        String reply = "{\"messageKey\":\"error.notFound\"}";
        synchronized (this) {
            if (!("Basic " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                reply = "{\"messageKey\":\"error.unauthorised\"}";
            } else if (path.length <= 1 && "GET".equals(method) && "type=TEMPLATE".equals(query)) {
                StringBuilder sb = new StringBuilder("{\"count\":" + templates.size() + ",\"results\":[");
                for (Map.Entry<String, String> t : templates.entrySet()) {
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append("{\"id\":").append(q(t.getKey())).append(",\"type\":\"TEMPLATE\",\"roles\":[{\"id\":")
                      .append(q(t.getValue())).append(",\"type\":\"SIGNER\",\"name\":\"PlaceholderId1\"}]}");
                }
                code = 200;
                reply = sb.append("]}").toString();
            } else if (path.length == 3 && path[2].equals("clone") && "POST".equals(method) && templates.containsKey(path[1])) {
                Pkg p = new Pkg();
                p.roleId = field(body, "id");
                p.firstName = field(body, "firstName");
                p.lastName = field(body, "lastName");
                p.email = field(body, "email");
                if (!templates.get(path[1]).equals(p.roleId) || p.email == null || p.firstName == null || p.lastName == null) {
                    code = 400;
                    reply = "{\"messageKey\":\"error.validation\"}";
                } else {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    packages.put(id, p);
                    code = 200;
                    reply = "{\"id\":" + q(id) + "}";
                }
            } else if (path.length >= 3 && packages.containsKey(path[1])) {
                Pkg p = packages.get(path[1]);
                if (path.length == 3 && path[2].equals("signingStatus") && "GET".equals(method)) {
                    code = 200;
                    reply = "{\"status\":" + q(p.status) + "}";
                } else if (path.length == 3 && path[2].equals("sign") && "POST".equals(method)) {
                    sign(path[1]);
                    code = 200;
                    reply = "{\"status\":\"COMPLETED\"}";
                } else if (path.length == 5 && path[2].equals("roles") && path[3].equals(p.roleId)
                        && path[4].equals("notifications") && "POST".equals(method)) {
                    // Only counts the send; no email goes out, unlike the real service, whose
                    // notifications call emails the signing link again.
                    p.notifications++;
                    code = 200;
                    reply = "{\"status\":\"OK\"}";
                }
            }
        }
        byte[] out = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    /** The first string value of "name" in a JSON text, unescaped; null if absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher e = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer sb = new StringBuffer();
        while (e.find()) {
            String s = e.group(1);
            char c = s.length() > 1 ? (char) Integer.parseInt(s.substring(1), 16)
                    : s.equals("n") ? '\n' : s.equals("t") ? '\t' : s.equals("r") ? '\r'
                    : s.equals("b") ? '\b' : s.equals("f") ? '\f' : s.charAt(0);
            e.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return e.appendTail(sb).toString();
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Usage: EsignLiveStub [port [templateId [signerRoleId [apiKey]]]] (defaults: 0 and the app's values). */
    public static void main(String[] args) throws IOException {
        EsignLiveStub stub = new EsignLiveStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 3 ? args[3] : "YOUR_ESIGNLIVE_API_KEY");
        stub.addTemplate(args.length > 1 ? args[1] : "YOUR_TEMPLATE_ID", args.length > 2 ? args[2] : "signer1");
        stub.start();
        System.out.println("eSignLive stub at " + stub.baseUrl());
    }
}
