/*
 * Base class for one client connection, with two delivery modes. In WebSocket mode, sendMessage
 * writes a text frame at once. In comet mode, set by setCometMode, messages are escaped into
 * JavaScript calls and queued. The first message schedules this session in the selector pool after
 * 500 ms, and runSelectJob then sends all queued calls as one HTTP 200 response and closes the
 * connection. Subclasses supply onMessage. Equality and hash code depend only on sessionId.
 */
package fenlevex.service.websocket;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.util.CollectionFactory;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

public abstract class WebSocketSession implements Selector {
	protected ChannelHandlerContext context;
	protected Channel channel;
	protected InetSocketAddress inetSocketAddress;
	/**
	 * Free per-session storage for subclasses and callers.
	 */
	private Map<String,Object> attributeMap = CollectionFactory.getDefaultMap();
	private String sessionId;

	/**
	 * Must be set before setChannelHandlerContext, or the "WS:" id is assigned.
	 */
	private boolean isCometMode=false;
	/**
	 * True from the time a flush is scheduled until runSelectJob finishes, so messages in that
	 * window share one response.
	 */
	private AtomicBoolean isFlushMode = new AtomicBoolean(false);
	/**
	 * Exists only in comet mode; sendMessage uses its presence to choose the mode.
	 */
	private Queue<String> que;

	private boolean isSocketConnect=true;
	private boolean isGzipSupport;
	private long sessionCreateTime = 0;
	private boolean isTerminated = false;

	public WebSocketSession() {
		this.sessionCreateTime = System.currentTimeMillis();
	}

	public void setCometMode(){
		isCometMode = true;
		// Holds at most 200 entries; add throws IllegalStateException when the queue is full.
		que = new LinkedBlockingQueue<String>(200);
	}

	/**
	 * channelhandlercontext 를 설정한다
	 * 
	 * @param context
	 */
	public final void setChannelHandlerContext(ChannelHandlerContext context) {
		this.context = context;
		this.channel = context.getChannel();
		this.inetSocketAddress = (InetSocketAddress) channel.getRemoteAddress();

		if(!isCometMode){
			// The id takes the form "WS:<host address>:<port>" of the remote end; in comet mode
			// the id must come from setSessionId.
			sessionId = "WS:" + inetSocketAddress.getAddress().getHostAddress() + ":"	+ inetSocketAddress.getPort();
		}
	}

	public boolean isCometMode(){
		return isCometMode;
	}

	public boolean isSocketConnect(){
		return this.isSocketConnect;
	}

	/**
	 * 수신데이터를 받도록 한다.
	 * 
	 * @param message
	 */
	public abstract void onMessage(String message);

	/**
	 * 연결이 열렸을 때 호출된다.
	 */
	public void onOpen(){
	}

	public void onClose(){
	}

	private int connectCount = 0;
	private int closeCount = 0;
	public void setSocketConnect(boolean isSocketConnect){
		this.isSocketConnect = isSocketConnect;
	}

	public void setSessionId(String id){
		this.sessionId = id;
	}

	public void setGzipSupport(boolean isGzipSupport){
		this.isGzipSupport=isGzipSupport;		
	}

	/**
	 * Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
	 * doubled. Example: a\b'c becomes z.s('a\\b\'c');
	 */
	private String getCometMsg(String msg) {
		msg = StringUtil.replaceStr(msg, "\\", "\\\\");
		msg = StringUtil.replaceStr(msg, "'", "\\'");
		msg = StringUtil.replaceStr(msg, "\r", "\\r");
		msg = StringUtil.replaceStr(msg, "\n", "\\n");
		return "z.s('"+msg+"');";
	}

	/**
	 * 메시지를 보낸다.
	 * 
	 * @param msg
	 */
	public synchronized void sendMessage(String msg) {
		// After forceClose, messages are dropped silently.
		if(isTerminated) {
			return;
		}
		
		if(que != null){
			que.add(getCometMsg(msg));

			// Only the first message after a flush schedules a run; later ones just wait in the
			// queue.
			if(!isFlushMode.get()) {
				isFlushMode.set(true);
				CoreApplication.getInstance().getSelectorPool().addSelector(this, 500L);
			}
		}
		else{
			channel.write(new TextWebSocketFrame(msg));
		}
	}

	/**
	 * Builds one response from all queued scripts, gzipped when supported, writes it, and closes
	 * the connection. Returning -1 asks for no further run, and the next sendMessage schedules a
	 * new one.
	 */
	public synchronized long runSelectJob() throws InterruptedException {		
		HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		res.setHeader("Access-Control-Allow-Origin","*");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintWriter pw = null;
		GZIPOutputStream gzipOut = null;
		try {
			if(isGzipSupport) {
				gzipOut = new GZIPOutputStream(bos);
				pw = new PrintWriter(new OutputStreamWriter(gzipOut,"UTF-8"));
				res.setHeader("Content-Encoding","gzip");
			}
			else {
				pw = new PrintWriter(new OutputStreamWriter(bos,"UTF-8"));
			}
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}

		String cb;		
		// Drains until empty; a sendMessage meanwhile waits for this flush, then schedules the next.
		while(!que.isEmpty()) {
			cb = que.poll();
			pw.write(cb);
		}

		// Closing finishes the gzip trailer before the bytes are read; without it the compressed
		// body would be cut off.
		pw.flush();
		pw.close();

		byte[] result = bos.toByteArray();

		int length = result.length;
		ChannelBuffer dynamicBuf = ChannelBuffers.buffer(length);
		dynamicBuf.writeBytes(result);

		// The length is that of the bytes actually sent, which are compressed when gzip is on.
		res.setHeader("Content-Length",length);
		res.setContent(dynamicBuf);

		try {
			ChannelFuture f = channel.write(res);
			// One response per request: the connection closes once the write completes.
			f.addListener(ChannelFutureListener.CLOSE);
		}catch(Exception e){ e.printStackTrace(); }

		// Cleared last, so the next sendMessage schedules a new flush.
		isFlushMode.set(false);
		return -1;
	}	
	
	public void setAttribute(String key, Object value){
		attributeMap.put(key,value);
	}
	public Object getAttribute(String key){
		return attributeMap.get(key);
	}
	public Object removeAttribute(String key){
		return attributeMap.remove(key);
	}
	public String getId() {
		return this.sessionId;
	}
	protected void log(String msg){
		Logger.debug.println(getId()+" "+msg);
	}

	/**
	 * Only sessionId counts, so two sessions with the same id are equal, and so are two sessions
	 * with no id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass never equals its parent.
		if (getClass() != obj.getClass())
			return false;
		WebSocketSession other = (WebSocketSession) obj;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}

	public long getSessionCreateTime() {
		return sessionCreateTime;
	}

	public String getSessionCreateTimeText() {
		return DateTime.getString(sessionCreateTime, "yyyy/MM/dd HH:mm:ss");
	}

	/**
	 * Marks the session terminated so later sends are ignored. A comet client gets a 403 followed
	 * by a close; a WebSocket channel is disconnected.
	 */
	public void forceClose() {
		this.isTerminated = true;
		
		if(this.isCometMode) {
			try {
				HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
	 			res.setHeader("Access-Control-Allow-Origin","*");
	 			
				channel.write(res).addListener(ChannelFutureListener.CLOSE);
			}
			catch(Exception cce){}
			// Cleared only on the comet path.
			this.isSocketConnect = false;
		}
		else{
			channel.disconnect();
		}
	}
	
	public boolean isTerminated() {
		return this.isTerminated;
	}
	
}
