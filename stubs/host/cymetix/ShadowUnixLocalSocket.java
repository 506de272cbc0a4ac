/*
 * Host stand-in for Android's local (Unix-domain) sockets, which Robolectric cannot create
 * ("socket not created"): a Robolectric shadow of LocalSocket over the JDK's Unix-domain socket
 * channels, for filesystem-namespace addresses. The tunnel engine's stats service binds one and
 * listens through LocalServerSocket(FileDescriptor) (see ShadowUnixLocalServerSocket); the screens
 * connect, write "/api/stats" and read the answer within the socket's timeout.
 * Registered in src/test/resources/robolectric.properties.
 */
package cymetix;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowUnixLocalSocket {
    /** Bound sockets by the descriptor handed to LocalServerSocket. */
    private static final Map<FileDescriptor, ServerSocketChannel> BOUND =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SocketChannel channel;
    private ServerSocketChannel server;
    private FileDescriptor serverFd;
    private int timeout;

    static ServerSocketChannel boundTo(FileDescriptor fd) {
        return BOUND.get(fd);
    }

    /** Makes this the accepted end of a connection. */
    void adopt(SocketChannel accepted) throws IOException {
        accepted.configureBlocking(false);
        channel = accepted;
    }

    private static UnixDomainSocketAddress unix(LocalSocketAddress address) throws IOException {
        // Abstract and reserved names are refused with an IOException, so connect and bind work
        // only for filesystem paths; Android's LocalSocket also supports the abstract and reserved
        // namespaces.
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only filesystem-namespace local sockets on the host");
        }
        return UnixDomainSocketAddress.of(address.getName());
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        SocketChannel c = SocketChannel.open(unix(endpoint));
        c.configureBlocking(false);
        channel = c;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        // The timeout is ignored, and this connects just as the one-argument form does; Android's
        // LocalSocket throws UnsupportedOperationException from this overload.
        connect(endpoint);
    }

    @Implementation
    protected void bind(LocalSocketAddress bindpoint) throws IOException {
        if (server != null) {
            throw new IOException("already bound");
        }
        ServerSocketChannel s = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        s.bind(unix(bindpoint));
        server = s;
        // A blank FileDescriptor that refers to no open socket and serves only as the key in
        // BOUND; on Android, getFileDescriptor gives the socket's own descriptor.
        serverFd = new FileDescriptor();
        BOUND.put(serverFd, s);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        // For a socket that was connected or accepted rather than bound, this is null, while
        // Android returns that socket's descriptor.
        return serverFd;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected boolean isBound() {
        return server != null || channel != null;
    }

    @Implementation
    protected void setSoTimeout(int n) {
        timeout = n;
    }

    @Implementation
    protected int getSoTimeout() {
        return timeout;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel c = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                int n = c.read(buffer);
                if (n != 0) {
                    return n;
                }
                try (Selector selector = Selector.open()) {
                    c.register(selector, SelectionKey.OP_READ);
                    if (selector.select(timeout) == 0) {
                        throw new SocketTimeoutException("read timed out");
                    }
                }
                return c.read(buffer);
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel c = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    if (c.write(buffer) == 0) {
                        try (Selector selector = Selector.open()) {
                            c.register(selector, SelectionKey.OP_WRITE);
                            selector.select(timeout);
                        }
                    }
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            BOUND.remove(serverFd);
            server.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        return channel;
    }
}
