/*
 * Host stand-in for LocalServerSocket (see ShadowUnixLocalSocket): listens on the Unix-domain
 * socket a LocalSocket was bound to, given that socket's descriptor, and accepts connections as
 * LocalSockets. Registered in src/test/resources/robolectric.properties.
 */
package cymetix;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowUnixLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        // Only a descriptor that ShadowUnixLocalSocket.bind handed out is accepted, and anything
        // else fails here with IOException; Android's LocalServerSocket(FileDescriptor) takes any
        // bound socket descriptor and listens on it.
        server = ShadowUnixLocalSocket.boundTo(fd);
        if (server == null) {
            throw new IOException("not a bound local socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowUnixLocalSocket) Shadow.extract(socket)).adopt(server.accept());
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
