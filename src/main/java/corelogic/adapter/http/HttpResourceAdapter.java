/*
 * Sets up the http adapter as a bean. The constructor fixes its name and its HTTP connection and
 * processor factories, which the base class's bean setters may replace afterwards; start and stop
 * only write a log line.
 */
package corelogic.adapter.http;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;

/**
 * HTTP adapter; given SoapProcessorFactory as its processor factory it serves SOAP BLDs.
 * Timeouts are in milliseconds.
 */
public class HttpResourceAdapter extends AbstractResourceAdapter {

	/**
	 * Defaults are 10 seconds to connect and 30 seconds to read.
	 */
	private int connectTimeout = 10000;
	private int readTimeout = 30000;

	public HttpResourceAdapter() {
		name = "http";
		connectionFactory = new HttpConnectionFactory();
		processorFactory = new HttpProcessorFactory();
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void start() {
		Logger.info.println("<adapter> " + name + " adapter start");
	}

	public void stop() {
		Logger.info.println("<adapter> " + name + " adapter stop");
	}
}
