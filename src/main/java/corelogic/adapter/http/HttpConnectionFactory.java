/*
 * Creates HttpConnection objects; the no-argument form delegates with a null spec.
 */
package corelogic.adapter.http;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

public class HttpConnectionFactory  implements ConnectionFactory {


    public HttpConnectionFactory() {

    }



    public Connection getConnection() throws ResourceException {

        return getConnection(null);

    }



    /**
     * The spec is ignored and each call builds a fresh connection, since connections carry no
     * state to share.
     */
    public Connection getConnection(ConnectionSpec spec) throws ResourceException {

        return new HttpConnection();

    }
}
