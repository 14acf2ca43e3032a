package fenlevex.service.websocket.ssl;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Decides from the first 5 bytes of a connection: a TLS record keeps this SslHandler for the
 * connection, anything else is passed on as plain data and the handler leaves the pipeline, or,
 * with onlySsl, the connection is closed.
 */
public class OnDemandSslHandler extends SslHandler {
	private boolean onlySsl = false;
	private boolean ssl = false;

	public OnDemandSslHandler(SSLEngine engine) {
		super(engine);
	}

	/** Refuse plain connections (default false: plain and TLS both accepted). */
	public void setOnlySsl(boolean onlySsl) {
		this.onlySsl = onlySsl;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// Once set, ssl stays true and every later call goes straight to SslHandler.
		if (!ssl) {
			// isEncrypted needs a whole 5-byte TLS record header; fewer bytes wait for more data.
			if (buffer.readableBytes() < 5) {
				return null;
			}
			ssl = isEncrypted(buffer);
			if (!ssl && onlySsl) {
				// Plain bytes are discarded and nothing goes upstream before the close.
				buffer.skipBytes(buffer.readableBytes());
				Channels.close(ctx, Channels.future(channel));
				return null;
			}
			if (!ssl) {
				// Removed before the bytes go on, so later data skips this handler.
				ctx.getPipeline().remove(this);
				return buffer.readBytes(buffer.readableBytes());
			}
		}
		return super.decode(ctx, channel, buffer);
	}
}
