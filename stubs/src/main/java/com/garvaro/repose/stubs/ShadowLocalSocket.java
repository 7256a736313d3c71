// Stand-in for the phone's local sockets: a Robolectric shadow of android.net.LocalSocket over a
// UNIX-domain SocketChannel. Each socket name is a file in one folder, so JVMs on this machine meet;
// getPeerCredentials gives the peer's real uid.
package com.garvaro.repose.stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import jdk.net.ExtendedSocketOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel channel;
    int timeout;

    /** The file that stands for the socket name; its folder is made when missing. */
    public static Path path(String name) throws IOException {
        Path folder = Path.of(System.getProperty("java.io.tmpdir"), "android-sockets");
        Files.createDirectories(folder);
        return folder.resolve(name);
    }

    void attach(SocketChannel connected) throws IOException {
        channel = connected;
        channel.configureBlocking(false);
    }

    @Implementation protected void connect(LocalSocketAddress address) throws IOException {
        // The address's namespace is ignored and every name becomes a file in the shared folder,
        // where the phone's default namespace is abstract.
        attach(SocketChannel.open(UnixDomainSocketAddress.of(path(address.getName()))));
    }

    @Implementation protected void setSoTimeout(int ms) {
        timeout = ms;
    }

    /** Waits until the channel is ready for the operation, or throws after the timeout (0 waits for ever). */
    void await(int operation) throws IOException {
        try (Selector selector = Selector.open()) {
            channel.register(selector, operation);
            if (selector.select(timeout) == 0) throw new SocketTimeoutException("timeout");
        }
    }

    @Implementation protected InputStream getInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] bytes, int offset, int length) throws IOException {
                if (length == 0) return 0;
                for (int n; ; await(SelectionKey.OP_READ)) {
                    if ((n = channel.read(ByteBuffer.wrap(bytes, offset, length))) != 0) return n;
                }
            }
        };
    }

    @Implementation protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                while (buffer.hasRemaining()) if (channel.write(buffer) == 0) await(SelectionKey.OP_WRITE);
            }
        };
    }

    @Implementation protected Credentials getPeerCredentials() throws IOException {
        // The pid is always 0 and the gid is the user's primary group from /etc/passwd, where the
        // phone reports the peer's own pid and gid.
        String user = channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
        for (String line : Files.readAllLines(Path.of("/etc/passwd"))) {
            String[] fields = line.split(":");
            if (fields.length > 3 && fields[0].equals(user)) return new Credentials(0, Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
        }
        throw new IOException("unknown_peer");
    }

    @Implementation protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
