/*
 * Runs a Netty NIO WebSocket server. startService looks up the session manager bean, loads the
 * session class by name and publishes the comet timeout as an application attribute. It then
 * builds the SSL context, which is null when no usable keystore exists, hands all of them to
 * WebSocketServerPipelineFactory and binds to the configured address. The setters must run before
 * startService. stopService closes all sessions, then the channel, then the bootstrap's resources.
 */
package fenlevex.service.websocket;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.service.UserDaemonService;
import fenlevex.service.websocket.impl.InternalWebSocketSesionManager;
import fenlevex.service.websocket.impl.WebSocketServerPipelineFactory;
import fenlevex.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.AbstractChannelClear;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class WebSocketServerService extends UserDaemonService {
	private String listenIp = null;
	/**
	 * Used when setListenPort is never called.
	 */
	private int listenPort = 8080;
	private ServerBootstrap bootstrap;
	private Channel channel;
	/**
	 * Default 10000; startService stores it under "websocket.comet.timeout".
	 */
	private long cometCloseTimeout = 1000 * 10;
	private String webSocketSessionManagerId;
	private String webSocketSessionClassname;
	private WebSocketServerPipelineFactory pipelineFactory;

	/**
	 * Null or blank lets createSslContext use the JVM default algorithm.
	 */
	private String sslKeyManagerFactoryAlgorithm=null;
	private String sslKeystoreType="PKCS12";
	private String sslProtocol="TLS";
	private String sslKeystoreFilepath=null;
	/**
	 * With a keystore file present, a null password makes toCharArray throw, and createSslContext
	 * then logs the error and returns null.
	 */
	private String sslKeystorePassword=null;
	private boolean onlySsl = false;
	/**
	 * Stays null unless setCiphers gets a non-empty value.
	 */
	private String[] pickedCipher = null;

	private InternalWebSocketSesionManager internalWSSessionManager = new InternalWebSocketSesionManager();
	
	/**
	 * javax.net.ssl.KeyManagerFactory 알고리즘 (java.security 참조)
	 * @param sslKeyManagerFactoryAlgorithm 
	 */
	public void setSslKeyManagerFactoryAlgorithm(String sslKeyManagerFactoryAlgorithm) {
		this.sslKeyManagerFactoryAlgorithm = sslKeyManagerFactoryAlgorithm;
	}
	
	/**
	 * 인증서 타입
	 * @param sslKeystoreType
	 */
	public void setSslKeystoreType(String sslKeystoreType) {
		this.sslKeystoreType = sslKeystoreType;
	}

	/**
	 * 인증서 파일 전체 경로
	 * @param sslKeystoreFilepath
	 */
	public void setSslKeystoreFilepath(String sslKeystoreFilepath) {
		// The value stored is whatever Configuration.getSystemValue returns for the argument.
		this.sslKeystoreFilepath = Configuration.getSystemValue(sslKeystoreFilepath);
	}
	
	/**
	 * 인증서 비밀번호
	 * @param sslKeystorePassword
	 */
	public void setSslKeystorePassword(String sslKeystorePassword) {
		this.sslKeystorePassword = sslKeystorePassword;
	}

	/**
	 * SSL 프리토콜
	 * @param sslProtocol
	 */
	public void setSslProtocol(String sslProtocol) {
		// Blank or null input keeps the current value, "TLS" by default.
		if(StringUtil.hasText(sslProtocol)) {
			this.sslProtocol = sslProtocol;
		}
	}

	/**
	 * 보안 접속만 허용 (기본값 false. 일반WebSocket and Secure WebSocket 모두 허용)
	 * @param onlySsl
	 */
	public void setOnlySsl(boolean onlySsl) {
		this.onlySsl = onlySsl;
	}

	/**
	 * 암호화 알고리즘 선택
	 * @param ciphers
	 */
	public void setCiphers(String ciphers) {
		// Example: "A,B" gives {"A","B"}; empty input leaves pickedCipher as it was.
		if(StringUtil.hasLength(ciphers)) {
			String []tmp = StringUtil.split(ciphers,",");
			if(tmp.length > 0) {
				pickedCipher = tmp;
			}
		}
	}
	
	public void setWebSocketSessionManagerId(String webSocketSessionManagerId) {
		this.webSocketSessionManagerId = webSocketSessionManagerId;
	}

	public void setWebSocketSessionClassname(String webSocketSessionClassname) {
		this.webSocketSessionClassname = webSocketSessionClassname;
	}

	public void setListenIp(String listenIp) {
		// Resolved through Configuration.getSystemValue; an empty result binds on all interfaces.
		this.listenIp = Configuration.getSystemValue(listenIp);
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public void setCometCloseTimeout(long cometCloseTimeout) {
		this.cometCloseTimeout = cometCloseTimeout;
	}

	/**
	 * Returns null when no keystore path is set, when the file is missing, or when any step fails.
	 * The algorithm is chosen in order: the configured one, the JVM default, then "SunX509".
	 */
	private SSLContext createSslContext() {
		SSLContext serverContext = null;
		FileInputStream fin = null;
		try {
			String algorithm = sslKeyManagerFactoryAlgorithm;
			if (!StringUtil.hasText(algorithm)) {
				algorithm = KeyManagerFactory.getDefaultAlgorithm();
				if (!StringUtil.hasText(algorithm)) {
					algorithm = "SunX509";
				}
			}

			Logger.info.println("<WebSocketServerService> sslKeyManagerFactoryAlgorithm:"+algorithm);

			// load keystore
			if (!StringUtil.hasLength(sslKeystoreFilepath)) {
				return null;
			} else {
				if (!(new File(sslKeystoreFilepath).exists())) {
					Logger.info
							.println("<WebSocketServerService> file not found. SSL keystore:"
									+ sslKeystoreFilepath);
					return null;
				}
				Logger.info.println("<WebSocketServerService> SSL keystore:"
						+ sslKeystoreFilepath);
			}
			KeyStore ks = KeyStore.getInstance(sslKeystoreType);
			fin = new FileInputStream(sslKeystoreFilepath);
			// The same password opens the store and its keys.
			ks.load(fin, sslKeystorePassword.toCharArray());

			// Set up key manager factory to use our key store
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			kmf.init(ks, sslKeystorePassword.toCharArray());

			// create sslcontext
			serverContext = SSLContext.getInstance(sslProtocol);
			// Only key managers are given; trust managers and the random source are left to their
			// defaults.
			serverContext.init(kmf.getKeyManagers(), null, null);
			return serverContext;
		} catch (Exception ex) {
			Logger.err.println("<WebSocketServerService> create SSL Context fail.", ex);
			return null;
		}finally{
			// Runs on every exit, the early null returns included, while fin is still null.
			StreamUtil.closeStream(fin);
		}
	}

	public void startService() throws Exception {
		// The bean is found by id; a bean of the wrong type fails the cast and aborts the start.
		WebSocketSessionManager wsSessionManager = (WebSocketSessionManager) CoreApplication
				.getInstance().getBean(webSocketSessionManagerId);

		// WebSocketSession instance to create with reflection later.
		CoreApplication.getInstance().setAttribute("websocket.comet.timeout", cometCloseTimeout);
		// A wrong class name throws ClassNotFoundException out of startService before anything is
		// bound.
		Class wsSessionClass = Class.forName(webSocketSessionClassname);

		// Configure the server.
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));

		// Called after the bootstrap exists, and its null result still goes to the factory
		// together with onlySsl.
		SSLContext sslContext = createSslContext();
		
		pipelineFactory = new WebSocketServerPipelineFactory(wsSessionClass, pickedCipher, 
				wsSessionManager, internalWSSessionManager);
		pipelineFactory.setSSLContext(sslContext,onlySsl);

		// Set up the pipeline factory.
		bootstrap.setPipelineFactory(pipelineFactory);

		// Without an IP the server binds the port on all local addresses.
		if(StringUtil.hasLength(listenIp)) {
			channel = bootstrap.bind(new InetSocketAddress(InetAddress.getByName(listenIp), listenPort));
		}else{
			channel = bootstrap.bind(new InetSocketAddress(listenPort));
		}

		status = 2;
		Logger.sys
				.println("<WebSocketServerService> WebSocketSessionManager:"
						+ wsSessionManager.getClass().getName());
		Logger.sys
				.println("<WebSocketServerService> WebSocketSession:"
						+ wsSessionClass.getName());
		Logger.sys.println("<WebSocketServerService> start. port:" + listenPort);
	}
	
	/**
	 * Steps in order: sessions, channel, then resources. Errors in each part are swallowed, and
	 * the finally block always clears bootstrap and sets status to 0.
	 */
	public void stopService() {
		status = 3;
		try {
			// A failure here does not stop the channel from being closed below.
			internalWSSessionManager.closeAll();
		}catch(Exception rex) {
			;
		}
		
		try {
			if (channel != null) {
				ChannelFuture future = channel.close();
				// Waits at most one second for the close.
				future.awaitUninterruptibly(1000);
			}
			// If startService never created a bootstrap, the exception lands in the catch below.
			bootstrap.getFactory().releaseExternalResources();
			AbstractChannelClear.clear();
			System.out.println("WebSocketServer stopService");
		}catch(Exception rex){
			System.out.println("WebSocketServer stopService. "+rex.toString());
		}finally{
			bootstrap=null;
			status = 0;
		}
	}
}
