/*
 * Replacement for the Pusher service, which can't be had here: a WebSocket server on loopback
 * (org.java-websocket, which pusher-java-client brings) speaking the part of the Pusher protocol
 * the client uses. It greets each connection with pusher:connection_established, answers
 * pusher:subscribe with pusher_internal:subscription_succeeded and pusher:ping with pusher:pong,
 * and trigger() sends an event to a channel's subscribers.
 *
 * Without TLS the client connects to ws://<pusher_host>:80, so that is the default port. Run from
 * the command line, then type "channel event data" lines to trigger events:
 *   java -cp target/test-classes:<Java-WebSocket>:<slf4j-api>:<gson> com.allenix.stubs.PusherServer [port]
 */
package com.allenix.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PusherServer extends WebSocketServer {

    public static final int DEFAULT_PORT = 80;

    private final Map<String, Set<WebSocket>> mSubscribers = new ConcurrentHashMap<>();

    public PusherServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        PusherServer server = new PusherServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length == 3) {
                server.trigger(parts[0], parts[1], parts[2]);
            }
        }
        server.stop();
    }

    /**
     * Channels that have at least one subscriber.
     */
    public Set<String> getSubscribedChannels() {
        Set<String> channels = ConcurrentHashMap.newKeySet();
        for (Map.Entry<String, Set<WebSocket>> entry : mSubscribers.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                channels.add(entry.getKey());
            }
        }
        return channels;
    }

    /**
     * Sends an event with its data (a JSON text) to every subscriber of the channel.
     */
    public void trigger(String channel, String event, String data) {
        Set<WebSocket> sockets = mSubscribers.get(channel);
        if (sockets != null) {
            for (WebSocket socket : sockets) {
                socket.send(message(event, channel, data));
            }
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        JsonObject connection = new JsonObject();
        // Unlike Pusher's server-issued ids, this socket id is the client's port followed by ".1",
        // for example "51234.1".
        connection.addProperty("socket_id", socket.getRemoteSocketAddress().getPort() + ".1");
        connection.addProperty("activity_timeout", 120);
        socket.send(message("pusher:connection_established", null, connection.toString()));
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        // Only subscribe, unsubscribe and ping are answered; other events, such as client- events
        // that Pusher relays to a channel's other members, are dropped.
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        String event = message.get("event").getAsString();
        JsonElement data = message.get("data");
        if (data != null && data.isJsonPrimitive()) {
            data = JsonParser.parseString(data.getAsString());
        }
        // Any channel is joined at once: the auth that Pusher checks for private- and presence-
        // channels is ignored, and presence member data is never sent.
        if ("pusher:subscribe".equals(event)) {
            String channel = data.getAsJsonObject().get("channel").getAsString();
            mSubscribers.computeIfAbsent(channel, key -> ConcurrentHashMap.newKeySet()).add(socket);
            socket.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
        } else if ("pusher:unsubscribe".equals(event)) {
            Set<WebSocket> sockets = mSubscribers.get(data.getAsJsonObject().get("channel").getAsString());
            if (sockets != null) {
                sockets.remove(socket);
            }
        } else if ("pusher:ping".equals(event)) {
            socket.send(message("pusher:pong", null, "{}"));
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (Set<WebSocket> sockets : mSubscribers.values()) {
            sockets.remove(socket);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    private static String message(String event, String channel, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) {
            message.addProperty("channel", channel);
        }
        message.addProperty("data", data);
        return message.toString();
    }
}
