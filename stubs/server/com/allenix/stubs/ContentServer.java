/*
 * Replacement for the app's content server, which can't be had here: a small HTTP server on
 * loopback over a data folder.
 *
 *   POST /get_events             {"company_key": K} -> {"success":true,"events":[...]} from
 *                                <data>/K/company.json, or {"success":false} for an unknown K
 *   POST /get_min_app_versions   {"company_key": K} -> {"success":true,"min_app_version_android":...}
 *   GET  /<path>                 the file <data>/<path>; for <path>.zip with no such file, the
 *                                folder <data>/<path> zipped, so packs stay readable in the repo
 *
 * "${server}" in company.json is replaced with this server's base URL. Run from the command line:
 *   java -cp target/test-classes:target/classes:<gson> com.allenix.stubs.ContentServer [data] [port]
 */
package com.allenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    public static final int DEFAULT_PORT = 8808;
    public static final File DEFAULT_DATA = new File("stubs/content-server/data");

    private final File mDataFolder;
    private HttpServer mServer;
    private String mBaseUrl;

    public ContentServer(File dataFolder) {
        mDataFolder = dataFolder;
    }

    public static void main(String[] args) throws IOException {
        File data = args.length > 0 ? new File(args[0]) : DEFAULT_DATA;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        System.out.println("Content server at " + new ContentServer(data).start(port));
    }

    /**
     * Starts serving on the loopback port and returns the base URL, ending in '/'.
     */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://localhost:" + mServer.getAddress().getPort() + "/";
        mServer.createContext("/", this::handle);
        mServer.start();
        return mBaseUrl;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonObject request = JsonParser.parseReader(new InputStreamReader(
                        exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                answerCompany(exchange, path.substring(1), request.get("company_key").getAsString());
            } else {
                answerFile(exchange, new File(mDataFolder, path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerCompany(HttpExchange exchange, String call, String companyKey) throws IOException {
        File companyFile = new File(new File(mDataFolder, companyKey), "company.json");
        JsonObject answer = new JsonObject();
        if (!companyKey.contains("..") && companyFile.isFile()) {
            String text = new String(Files.readAllBytes(companyFile.toPath()), StandardCharsets.UTF_8)
                    .replace("${server}/", mBaseUrl);
            JsonObject company = JsonParser.parseString(text).getAsJsonObject();
            if ("get_events".equals(call)) {
                answer.addProperty("success", true);
                answer.add("events", company.has("events") ? company.get("events") : new JsonArray());
            } else if ("get_min_app_versions".equals(call)) {
                answer.addProperty("success", true);
                answer.add("min_app_version_android", company.get("min_app_version_android"));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        } else {
            answer.addProperty("success", false);
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerFile(HttpExchange exchange, File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(mDataFolder.getCanonicalPath() + File.separator)) {
            send(exchange, 403, "text/plain", new byte[0]);
        } else if (file.isFile()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            File folder = new File(file.getPath().replaceFirst("\\.zip$", ""));
            if (file.getName().endsWith(".zip") && folder.isDirectory()) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    addToZip(out, folder, "");
                }
                send(exchange, 200, "application/zip", zip.toByteArray());
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private static void addToZip(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + child.getName() + "/"));
                out.closeEntry();
                addToZip(out, child, prefix + child.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + child.getName()));
                out.write(Files.readAllBytes(child.toPath()));
                out.closeEntry();
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
