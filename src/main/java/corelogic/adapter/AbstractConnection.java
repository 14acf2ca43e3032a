package corelogic.adapter;

import fenlevex.data.cci.Connection;

/**
 * Base of the adapter connections.
 */
public abstract class AbstractConnection implements Connection {
}
