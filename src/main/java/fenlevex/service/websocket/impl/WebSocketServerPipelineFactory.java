/*
 * Assembles a fresh pipeline for each accepted connection. It holds an optional SSL handler, then
 * FlexDecoder, HTTP request decoding and aggregation, response encoding and a new
 * WebSocketServerHandler. Every handler gets the same session class, managers and comet-session
 * map, so comet state outlives single connections. setSSLContext affects only pipelines built
 * after it is called.
 */
package fenlevex.service.websocket.impl;

import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;
import fenlevex.service.websocket.ssl.OnDemandSslHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

public class WebSocketServerPipelineFactory implements ChannelPipelineFactory {
	private WebSocketSessionManager[] wsSessionManager;
	private Class wsSessionClass;
	private SSLContext sslContext;
	private boolean onlySsl=false;
	private Map<String, WebSocketSession> wsMap = new ConcurrentHashMap<String, WebSocketSession>();
	private String[] pickedCipher;

	public WebSocketServerPipelineFactory(Class wsSessionClass, String[] pickedCipher,
			WebSocketSessionManager... wsSessionManager) {
		this.wsSessionManager = wsSessionManager;
		this.wsSessionClass = wsSessionClass;
		this.pickedCipher = pickedCipher;
	}

	public void setSSLContext(SSLContext sslContext, boolean onlySsl) {
		this.sslContext = sslContext;
		this.onlySsl = onlySsl;
	}

	public ChannelPipeline getPipeline() throws Exception {

		ChannelPipeline pipeline = Channels.pipeline();
		 // Each connection gets its own SSLEngine in server mode, and pickedCipher, when given,
		 // limits the enabled cipher suites.
		 if (sslContext != null) {
			 SSLEngine engine = sslContext.createSSLEngine();
			 engine.setUseClientMode(false);
			 if (pickedCipher != null) {
				 engine.setEnabledCipherSuites(pickedCipher);
			 }
			 OnDemandSslHandler sslHandler = new OnDemandSslHandler(engine);
			 sslHandler.setOnlySsl(onlySsl);
			 
			 pipeline.addLast("ssl", sslHandler);
			 
		 }
		// FlexDecoder sits ahead of the HTTP decoder, so it sees each incoming message first.
		pipeline.addLast("txtdecoder", new FlexDecoder());
		
		pipeline.addLast("decoder", new HttpRequestDecoder());
		// Chunked requests are merged into one message of at most 65536 bytes, so comet POST
		// bodies reach the handler whole.
		pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", new WebSocketServerHandler(wsMap, wsSessionClass, wsSessionManager));
		return pipeline;
	}

	/**
	 * Handlers already built keep their own manager array; only pipelines built later get the
	 * null.
	 */
	public void clear() {
		this.wsSessionManager = null;
		wsMap.clear();
	}

}
