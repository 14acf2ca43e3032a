/*
 * Connection handed out by HttpConnectionFactory. It holds no state, creates an HttpInteraction
 * bound to itself, and does nothing on close or on any transaction call.
 */
package corelogic.adapter.http;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

public class HttpConnection  implements Connection  {

    HttpConnection() {
    	
    	
    }

    public Interaction createInteraction() throws ResourceException {
    	return new HttpInteraction(this);
    }

    public void close() throws ResourceException {
    }

    public void beginTransaction() throws ResourceException {
    	
    }

    public void commitTransaction() throws ResourceException {
    	
    }

    public void rollbackTransaction() throws ResourceException {
    	
    }
    
 	public void setBaseConnection(Connection conn) { 	
 	}

    public Connection getBaseConnection() { 
    	// There is no underlying connection: setBaseConnection ignores its argument and this
    	// returns null.
    	return null;
    }

}
