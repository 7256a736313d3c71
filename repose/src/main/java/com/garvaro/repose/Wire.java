/*
 * Talks to the engine over a local socket using frames made of a 4-byte big-endian length followed
 * by UTF-8 JSON. Each public call opens a new socket, rejects a peer whose uid is not 0, and sends
 * one request and reads one reply under a timeout. call turns any reply without ok into an
 * IOException carrying the engine's error. The power menu path works differently: it lets the
 * action proceed when no trusted engine is reachable, or when the engine does not support the
 * operation.
 */
package com.garvaro.repose;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Wire {
    static final String SOCKET = "com.garvaro.repose.engine.v1";
    static final int LIMIT = 32_768;
    /** The hook capabilities that "capabilities" reports and "status" hands on in "hooks". */
    static final String[] CAPABILITIES = {"credential", "panic", "fingerprint", "face", "power_menu"};

    public static JSONObject read(InputStream inputStream) throws Exception {
        DataInputStream stream = new DataInputStream(inputStream);
        int length = stream.readInt();
        // "{}" is the smallest JSON object at 2 bytes, so shorter lengths are rejected, and
        // lengths above LIMIT are refused before any buffer is allocated.
        if (length < 2 || length > LIMIT) {
            throw new IOException("invalid_frame");
        }
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    public static void write(OutputStream outputStream, JSONObject object) throws Exception {
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        // Both ends use the same LIMIT, so a frame that this side writes is never larger than what
        // read accepts.
        if (bytes.length > LIMIT) {
            throw new IOException("invalid_frame");
        }
        DataOutputStream stream = new DataOutputStream(outputStream);
        stream.writeInt(bytes.length);
        stream.write(bytes);
        stream.flush();
    }

    private static void connect(LocalSocket socket) throws IOException {
        socket.connect(new LocalSocketAddress(SOCKET));
        // The peer must be running as uid 0. Any other uid fails with SecurityException, whose
        // message matches the error_untrusted_engine string.
        if (socket.getPeerCredentials().getUid() != 0) {
            throw new SecurityException("untrusted_engine");
        }
    }

    private static JSONObject exchange(LocalSocket socket, JSONObject request,
                                       int timeoutMillis) throws Exception {
        // The timeout covers the blocking read of the reply. If it expires, the exception
        // propagates to the caller.
        socket.setSoTimeout(timeoutMillis);
        write(socket.getOutputStream(), request);
        return read(socket.getInputStream());
    }

    private static JSONObject checked(JSONObject response) throws IOException {
        if (!response.optBoolean("ok")) {
            // Uses the engine's error code as the message, falling back to engine_error when the
            // reply has none.
            throw new IOException(response.optString("error", "engine_error"));
        }
        return response;
    }

    public static JSONObject call(JSONObject request) throws Exception {
        try (LocalSocket socket = new LocalSocket()) {
            connect(socket);
            return checked(exchange(socket, request, 5000));
        }
    }

    // Proceeds when no trusted engine can be reached; otherwise the engine is
    // asked and its reply decides.
    static boolean powerMenu(String action) throws Exception {
        try (LocalSocket socket = new LocalSocket()) {
            try {
                // Only failures to connect are caught. Once connected, timeouts and frame errors
                // during the 40-second exchange propagate instead of proceeding.
                connect(socket);
            } catch (IOException | SecurityException absent) {
                return true;
            }
            return powerMenuReply(exchange(socket,
                    new JSONObject().put("op", "power_menu").put("action", action),
                    40_000));
        }
    }

    // Proceeds when the engine rejects the operation as forbidden or unknown;
    // otherwise a successful reply decides by its "proceed" answer.
    static boolean powerMenuReply(JSONObject response) throws Exception {
        String error = response.optString("error");
        if (!response.optBoolean("ok")
                && (error.equals("forbidden") || error.equals("unknown_operation"))) {
            return true;
        }
        // Any other failed reply throws through checked. A successful reply without a "proceed"
        // boolean throws JSONException.
        return checked(response).getBoolean("proceed");
    }

    private Wire() {}
}
