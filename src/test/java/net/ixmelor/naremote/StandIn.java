package net.ixmelor.naremote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.ixmelor.naremote.stub.FeathersStub;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in of stubs/ once, points the app at it and talks to it as another connection. */
final class StandIn {
    private static String host;

    static void start() throws Exception {
        if (host != null)
            return;
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new FeathersStub(port, new File("stubs/seed.json")).start();
        host = "http://127.0.0.1:" + port;
        System.setProperty("naremote.host", host);
    }

    static Socket connect() throws Exception {
        IO.Options opts = new IO.Options();
        opts.transports = new String[]{"websocket"};
        return IO.socket(host, opts).connect();
    }

    /** Emits a Feathers call and returns the ack's arguments. */
    static Object[] call(Socket socket, String method, Object... args) throws Exception {
        CompletableFuture<Object[]> reply = new CompletableFuture<>();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = (Ack) reply::complete;
        socket.emit(method, all);
        return reply.get(5, TimeUnit.SECONDS);
    }

    /** Signs the connection in as the seed's first user: {accessToken, refreshToken, user}. */
    static JSONObject signIn(Socket socket) throws Exception {
        JSONObject local = new JSONObject().put("strategy", "local").put("login", "jan").put("password", "tajne1");
        return (JSONObject) call(socket, "create", "authentication", local)[1];
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Runs the UI thread until the condition holds, five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the next activity that the app starts. */
    static Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
