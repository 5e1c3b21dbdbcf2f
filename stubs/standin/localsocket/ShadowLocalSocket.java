package localsocket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android.net.LocalSocket, whose native socket Robolectric lacks: a real
 * Unix-domain socket at the same filesystem path, through Java's UNIX channels. Java's channels
 * cannot pass a descriptor to another process: setFileDescriptorsForSend only keeps what it is
 * given, and the write goes out without it.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Bound sockets by the descriptor getFileDescriptor hands out, for LocalServerSocket. */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = Collections.synchronizedMap(new IdentityHashMap<>());

    /** Every set of descriptors given to be sent with a write, in order. */
    public static final List<FileDescriptor[]> SENT = Collections.synchronizedList(new ArrayList<>());

    private ServerSocketChannel server;
    private SocketChannel channel;
    private FileDescriptor descriptor;
    private InputStream input;
    private OutputStream output;

    /**
     * Binds like Android does for a filesystem name: an old socket file there is replaced. A path
     * too long for a Unix socket (Robolectric's folders are deep) becomes a link to a short one.
     */
    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path path = Paths.get(address.getName());
        Files.deleteIfExists(path);
        Path socket = path;
        if (path.toString().length() > 100) {
            socket = Files.createTempFile("mgmt", ".sock");
            Files.delete(socket);
            Files.createSymbolicLink(path, socket);
        }
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        descriptor = new FileDescriptor();
        BOUND.put(descriptor, server);
    }

    @Implementation
    protected boolean isBound() {
        return server != null || channel != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return output;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        if (fds != null) {
            SENT.add(fds);
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            BOUND.remove(descriptor);
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }

    void accepted(SocketChannel connection) {
        channel = connection;
        input = new ChannelInput(connection);
        output = Channels.newOutputStream(connection);
    }

    /**
     * Reads a socket channel; available() looks ahead without blocking, as the app polls it.
     */
    private static class ChannelInput extends InputStream {
        private final SocketChannel channel;
        private final ByteBuffer ahead = ByteBuffer.allocate(65536);

        ChannelInput(SocketChannel channel) {
            this.channel = channel;
            ahead.flip();
        }

        @Override
        public synchronized int available() throws IOException {
            if (!ahead.hasRemaining()) {
                ahead.clear();
                channel.configureBlocking(false);
                try {
                    channel.read(ahead);
                } finally {
                    channel.configureBlocking(true);
                    ahead.flip();
                }
            }
            return ahead.remaining();
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (ahead.hasRemaining()) {
                int count = Math.min(length, ahead.remaining());
                ahead.get(buffer, offset, count);
                return count;
            }
            return channel.read(ByteBuffer.wrap(buffer, offset, length));
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
