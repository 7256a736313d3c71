// Stand-in for the phone's local server socket: a Robolectric shadow of android.net.LocalServerSocket
// listening on a UNIX-domain socket file named after the socket (see ShadowLocalSocket).
package com.garvaro.repose.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    ServerSocketChannel server;

    @Implementation protected void __constructor__(String name) throws IOException {
        Path path = ShadowLocalSocket.path(name);
        // A stale file of the same name is removed first; the phone binds the name in the abstract
        // namespace, which leaves no file.
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).attach(server.accept());
        return socket;
    }

    @Implementation protected void close() throws IOException {
        server.close();
    }
}
