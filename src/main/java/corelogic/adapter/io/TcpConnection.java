/*
 * Holds one blocking TCP socket to a server chosen by TcpConnectionFactory, plus a direct
 * 8000-byte buffer that TcpInteraction fills for each send and reuses for each receive. The
 * constructor connects at once. send and receive move bytes through the socket and dump them to
 * the packet log when that log is on. close gives a still-connected socket back to the factory's
 * pool and closes it otherwise, so a pooled connection stays open between uses.
 */
package corelogic.adapter.io;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;
import fenlevex.log.Logger;
import fenlevex.util.Hexa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

public class TcpConnection implements Connection {
    private String      LOG_ID      = "<Tcp:Conneciton> ";
    private TcpConnectionFactory connectionFactory;
    private SocketChannel       channel;
    private InputStream         inStream;
    private OutputStream        outStream;
    private ReadableByteChannel readChannel;
    private WritableByteChannel writeChannel;
    
    private int       localPort;
    private String    id;
    private ByteBuffer byteBuffer;
    private int        maxSize = 8000;
    

    /**
     * Each new connection asks the factory for the next server address, so successive connections
     * rotate through the configured list. A failed connect or socket setup is thrown as
     * IOException, which createConnection catches and retries.
     */
    TcpConnection(TcpConnectionFactory connectionFactory, ConnectionSpec spec) throws IOException {
        this.connectionFactory = connectionFactory;

        InetSocketAddress addr = connectionFactory.getInetSocketAddress();
        channel = SocketChannel.open();
        // The channel must be blocking: getInputStream on a channel's socket throws
        // IllegalBlockingModeException otherwise, and blocking mode makes connect wait until the
        // link is up.
        channel.configureBlocking(true);
        channel.connect(addr);

        Socket sock = channel.socket();
        sock.setSoTimeout(3000);

        // Reads go through the socket's own stream, where the 3000 ms read timeout above applies,
        // so a silent peer makes receive throw SocketTimeoutException. Writes go straight to the
        // channel.
        inStream = sock.getInputStream();
        readChannel = Channels.newChannel(inStream);
        writeChannel = channel;

        localPort = sock.getLocalPort();
        // The id has the form [host:port/localPort], and both this connection's and its
        // interactions' log prefixes carry it.
        id = "[" + addr.getAddress().getHostAddress() + ":" + addr.getPort() + "/" + localPort + "]";
        LOG_ID = LOG_ID + id + " ";

        // One buffer per connection is shared by every send and receive on it, which is why
        // TcpInteraction.execute locks the connection.
        byteBuffer = ByteBuffer.allocateDirect(maxSize);
    }

    @Override
    public Interaction createInteraction() throws ResourceException {
        return new TcpInteraction(this);
    }

    @Override
    public void close() throws ResourceException {
        // A connected socket goes back to the factory, which pools it or closes it depending on
        // the pool size.
        if (channel.isConnected()) {
            connectionFactory.releaseConnection(this);
        } else {
            closeSocket(true);
        }
    }

    /**
     * Closing the channel also closes the socket and the stream taken from it. An IOException is
     * only logged, so callers never see a close failure.
     */
    void closeSocket(boolean isNormal) {
        try {
            channel.close();
            Logger.info.println(LOG_ID + "socket close");
        } catch (IOException ioe) {
            Logger.info.println(LOG_ID + "socket already close");
        }
    }
    
    @Override
    public void beginTransaction() throws ResourceException {
    }

    @Override
    public void commitTransaction() throws ResourceException {
    }

    @Override
    public void rollbackTransaction() throws ResourceException {
    }
    
    public void setBaseConnection(Connection conn) {
    }

    public Connection getBaseConnection() {
        return this;
    }


    
    ByteBuffer getByteBuffer() {
    	return byteBuffer;
    }
    
    /**
     * Writes from the buffer's position to its limit and returns the count written. The dump runs
     * in finally, so it is logged even when the write throws.
     */
    int send(ByteBuffer buf) throws IOException {
    	try {
    		return writeChannel.write(buf);
    	} finally {
    		printPacket("SEND",buf);
    	}
    }
    
    /**
     * Returns the bytes read, or -1 once the peer has closed, which ends TcpInteraction.receive's
     * loop. Each call dumps the buffer from 0 to its limit, not just the bytes that just arrived.
     */
    int receive(ByteBuffer buf) throws IOException {
    	try {
    		return readChannel.read(buf);
    	} finally {
    		printPacket("RECV",buf);
    	}
    }

    public String getId() {
        return id;
    }
        
    /**
     * Dumps from position 0 up to the limit of the argument out of the shared buffer, so it only
     * matches when the caller passed getByteBuffer(); the buffer's position is left as it is.
     */
    private void printPacket(String msg, ByteBuffer byteBuffer) {
        if (!Logger.packet.isPrintMode()) {
            return;
        }
        int size = byteBuffer.limit();
        byte[] buf = new byte[size];
        this.byteBuffer.duplicate().position(0).get(buf);
        Logger.packet.println(LOG_ID + " " + msg + " " + size + "\n" + Hexa.logFormat(20, buf));
	}
}
