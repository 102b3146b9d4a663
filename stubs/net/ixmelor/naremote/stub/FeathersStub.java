/*
 * Stand-in of the FeathersJS-style server that the app talks to over Socket.IO. The real server
 * commands the user's devices and cannot be had here, so this one is not a part of the app: it keeps
 * users and resources in memory, seeded from stubs/seed.json, and answers the calls that the app
 * makes (authentication, refresh-tokens, resources, executes). Start it alone with a port:
 * FeathersStub [port] [seed file].
 */
package net.ixmelor.naremote.stub;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class FeathersStub {
    private final ObjectMapper mapper = new ObjectMapper();
    private final SocketIOServer server;
    private final ArrayNode users;
    private final ArrayNode resources;
    private final Map<String, JsonNode> accessTokens = new HashMap<>();
    private final Map<String, JsonNode> refreshTokens = new HashMap<>();
    private final AtomicInteger executeIds = new AtomicInteger();

    public FeathersStub(int port, File seed) throws IOException {
        JsonNode data = mapper.readTree(seed);
        users = (ArrayNode) data.get("users");
        resources = (ArrayNode) data.get("resources");

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAckMode(AckMode.MANUAL);
        server = new SocketIOServer(config);
        server.addMultiTypeEventListener("create", this::create, String.class, JsonNode.class, JsonNode.class, JsonNode.class);
        server.addMultiTypeEventListener("find", this::find, String.class, JsonNode.class, JsonNode.class, JsonNode.class);
        server.addMultiTypeEventListener("remove", this::remove, String.class, JsonNode.class, JsonNode.class, JsonNode.class);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(); }

    private synchronized void create(SocketIOClient client, MultiTypeArgs args, AckRequest ack) {
        String service = args.get(0);
        JsonNode data = args.get(1);
        if (service.equals("authentication")) {
            authenticate(client, data, ack);
        } else if (service.equals("refresh-tokens")) {
            JsonNode user = refreshTokens.get(data.path("refreshToken").asText());
            if (user == null || user.get("id").asInt() != data.path("id").asInt(-1)) {
                ack.sendAckData(error(401, "Invalid refresh token"));
                return;
            }
            ObjectNode result = mapper.createObjectNode().put("accessToken", issue(accessTokens, user));
            ack.sendAckData(null, result);
        } else if (!signedIn(client, ack)) {
            return;
        } else if (service.equals("resources")) {
            resources.add(data);
            ack.sendAckData(null, data);
            server.getBroadcastOperations().sendEvent("resources created", data);
        } else if (service.equals("executes")) {
            ObjectNode execute = ((ObjectNode) data).put("id", executeIds.incrementAndGet());
            ack.sendAckData(null, execute);
            client.sendEvent("executes patched", execute.deepCopy().set("result", run(execute)));
        } else {
            ack.sendAckData(error(404, "No service " + service));
        }
    }

    private void authenticate(SocketIOClient client, JsonNode data, AckRequest ack) {
        JsonNode user = null;
        String strategy = data.path("strategy").asText();
        if (strategy.equals("local")) {
            for (JsonNode one : users)
                if (one.get("login").asText().equals(data.path("login").asText())
                        && one.get("password").asText().equals(data.path("password").asText()))
                    user = one;
        } else if (strategy.equals("jwt")) {
            user = accessTokens.get(data.path("accessToken").asText());
        }
        if (user == null) {
            ack.sendAckData(error(401, "Invalid login"));
            return;
        }
        client.set("user", user);
        ObjectNode result = mapper.createObjectNode().put("accessToken", issue(accessTokens, user));
        if (strategy.equals("local"))
            result.put("refreshToken", issue(refreshTokens, user));
        result.putObject("user").put("id", user.get("id").asInt()).put("login", user.get("login").asText());
        ack.sendAckData(null, result);
    }

    /**
     * Ignores the query argument and returns every resource in stored order with only total and
     * data. A Feathers service applies the query's filters and $sort, and when paginated it also
     * reports limit and skip.
     */
    private synchronized void find(SocketIOClient client, MultiTypeArgs args, AckRequest ack) {
        if (!signedIn(client, ack))
            return;
        ObjectNode result = mapper.createObjectNode().put("total", resources.size());
        result.putArray("data").addAll(resources);
        ack.sendAckData(null, result);
    }

    // "remove" "resources" takes the resource's name as its id
    private synchronized void remove(SocketIOClient client, MultiTypeArgs args, AckRequest ack) {
        if (!signedIn(client, ack))
            return;
        String name = ((JsonNode) args.get(1)).asText();
        for (Iterator<JsonNode> iter = resources.iterator(); iter.hasNext(); ) {
            JsonNode resource = iter.next();
            if (resource.get("name").asText().equals(name)) {
                iter.remove();
                ack.sendAckData(null, resource);
                server.getBroadcastOperations().sendEvent("resources removed", resource);
                return;
            }
        }
        ack.sendAckData(error(404, "No resource " + name));
    }

    // The device runs the instruction when it has one of that name
    private ObjectNode run(JsonNode execute) {
        String name = execute.path("resource").path("name").asText();
        String instruction = execute.path("action").path("name").asText();
        for (JsonNode resource : resources) {
            if (!resource.get("name").asText().equals(name)
                    || !resource.get("string").asText().equals(execute.path("string").asText()))
                continue;
            for (JsonNode one : resource.get("instructions")) {
                if (one.get("name").asText().equals(instruction)) {
                    ObjectNode result = mapper.createObjectNode().put("status", "ok");
                    result.putObject("data").put("message",
                            resource.get("descript").asText() + ": " + one.get("title").asText() + " - wykonano");
                    return result;
                }
            }
        }
        return mapper.createObjectNode().put("status", "error");
    }

    private boolean signedIn(SocketIOClient client, AckRequest ack) {
        if (client.has("user"))
            return true;
        ack.sendAckData(error(401, "Not authenticated"));
        return false;
    }

    private String issue(Map<String, JsonNode> tokens, JsonNode user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /**
     * Errors carry only code and message, whereas a Feathers error sent to a client also has name
     * and className.
     */
    private ObjectNode error(int code, String message) {
        return mapper.createObjectNode().put("code", code).put("message", message);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3030;
        File seed = new File(args.length > 1 ? args[1] : "stubs/seed.json");
        new FeathersStub(port, seed).start();
        System.out.println("Server stand-in listening on http://127.0.0.1:" + port);
    }
}
