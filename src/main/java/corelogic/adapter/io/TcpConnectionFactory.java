/*
 * Hands out TcpConnections, taking an idle one from a concurrent queue or opening a new socket
 * when the queue is empty, and takes them back on close up to the adapter's max pool size. New
 * sockets pick servers in turn through getInetSocketAddress. A failed setup is retried up to three
 * times, and each try takes the next address. TcpResourceAdapter creates one factory at start and
 * empties its pool at stop.
 */
package corelogic.adapter.io;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TcpConnectionFactory implements ConnectionFactory {
    private final static String LOG_ID = "<TCP:ConnectionFactory> ";

    private TcpResourceAdapter               resourceAdapter;
    private Queue<TcpConnection>    connPool = new ConcurrentLinkedQueue<TcpConnection>();
    private int serverSelectSeq = 0;
    private int                     retryCount = 3;

    TcpConnectionFactory(TcpResourceAdapter adapter) {
        this.resourceAdapter = adapter;
    }
    
    @Override
    public Connection getConnection() throws ResourceException {
        return getConnection(null);
    }
    
    @Override
    public Connection getConnection(ConnectionSpec spec) throws ResourceException {
        // A pooled connection is returned as it is. The spec is only passed on when a new
        // connection is built.
        TcpConnection conn = connPool.poll();
        if (conn == null) {
            conn = createConnection(spec);
        } else {
        	Logger.debug.println(LOG_ID + "reuse connection " + conn.getId());
        }
        return conn;
    }
    
    private TcpConnection createConnection(ConnectionSpec spec) throws ResourceException {
        IOException ioe = null;
        // Each attempt builds a fresh TcpConnection, so a retry after a failed connect goes to the
        // next server in the rotation.
        for (int i = 0; i < retryCount; i++) {
            try {
                TcpConnection conn = new TcpConnection(this, spec);

                // An IOException from init counts as a failed attempt, just like a failed connect.
                TcpInteraction interact = (TcpInteraction)conn.createInteraction();
                interact.init();
                interact.close();
                
                return conn;
            } catch (IOException ie) {
                ioe = ie;
            }
        }
       
        // Only the last attempt's IOException is kept as the cause; earlier ones are dropped.
        throw new ResourceException(ioe);
    }

    void releaseConnection(TcpConnection conn) {
        // With the adapter's default max pool size of 0, nothing is ever pooled, and every close
        // ends the socket.
        if (connPool.size() < resourceAdapter.getMaxPoolSize()) {
        	connPool.add(conn);
        } else {
            conn.closeSocket(true);
        }
    }

    /**
     * Closes the pooled connections; the adapter calls it at stop.
     */
    void closePool() {
        for (TcpConnection conn = connPool.poll(); conn != null; conn = connPool.poll()) {
            conn.closeSocket(true);
        }
    }

    // Picks the next configured server; falls back to the first one once past the end of the list.
    synchronized InetSocketAddress getInetSocketAddress() {
        try {
        	// With two servers, calls return index 0 and then 1. The third call's get(2) throws
        	// and resets the counter, so it returns 0, and the next call returns 0 again; the
        	// order is 0,1,0,0,1,0,... An empty list makes get(0) throw out of the method.
        	int seq = serverSelectSeq;
        	serverSelectSeq++;
            return resourceAdapter.getInetSocketAddressList().get(seq);
        } catch (Exception e) {
        	serverSelectSeq = 0;
            return resourceAdapter.getInetSocketAddressList().get(0);
        }
    }
}
