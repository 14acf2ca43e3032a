/*
 * Holds the TCP adapter's settings: pool sizes, the server address list and an optional header
 * schema name. It creates the TcpConnectionFactory at start and closes that factory's pooled
 * sockets at stop, so start must run before connections are requested.
 */
package corelogic.adapter.io;

import fenlevex.data.ResourceException;
import fenlevex.data.schema.IOSchema;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.management.BLContextFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TcpResourceAdapter extends AbstractResourceAdapter {
    private int initPoolSize      = 0;
    private int maxPoolSize       = 0;
    private List<InetSocketAddress> sockAddressList = new ArrayList<InetSocketAddress>();
    
    private IOSchema headerSchema;
    private String headerIOSchemaName;
    
    public int getInitPoolSize() {
        return initPoolSize;
    }

    public void setInitPoolSize(int initPoolSize) {
        this.initPoolSize = initPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }
    
    /**
     * Parses a comma-separated list of host:port items and appends them, so repeated calls add to
     * the list. An item with no port throws ArrayIndexOutOfBoundsException, and a non-numeric port
     * throws NumberFormatException.
     */
    public void setServerUris(String serverUris) {
        String[] items = StringUtil.split(serverUris, ",");
        for (String addr : items) {
        	addr = addr.trim();
        	String[] info = StringUtil.split(addr, ":");
        	String ip = info[0];
        	int port  = Integer.parseInt(info[1]);
            sockAddressList.add(new InetSocketAddress(ip, port));
        }
    }
    
    public List<InetSocketAddress> getInetSocketAddressList() {
        return sockAddressList;
    }
    
    public void setHeaderIOSchemaName(String headerSchemaName) {
        headerIOSchemaName = headerSchemaName;
    }

    /**
     * Loads the header schema on first use and caches it. If loading fails, the name is cleared,
     * so later calls return null without trying again.
     */
    public IOSchema getHeaderIOSchema() {
        if (headerSchema == null && StringUtil.hasLength(headerIOSchemaName)) {
            try {
                headerSchema = BLContextFactory.getInstance().getIOSchema(headerIOSchemaName);
            } catch (ResourceException re) {
                Logger.err.println(headerIOSchemaName + " load error", re);
                headerIOSchemaName = null;
            }
        }
        return headerSchema;
    }
    
    @Override
    public void start() {
        connectionFactory = new TcpConnectionFactory(this);
        Logger.info.println("<TCP:ResourceAdapter> start");
    }

    @Override
    public void stop() {
        // The instanceof check also covers a stop before start, when no factory exists yet.
        if (connectionFactory instanceof TcpConnectionFactory) ((TcpConnectionFactory) connectionFactory).closePool();
        Logger.info.println("<TCP:ResourceAdapter> stop");
    }
}
