package fenlevex.service.websocket.impl;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.util.CharsetUtil;

/**
 * First decoder of a connection: a Flash "&lt;policy-file-request/&gt;" (NUL terminated) goes
 * upstream as a String, which WebSocketServerHandler answers with the domain policy. Any other
 * first bytes go on untouched to the HTTP decoder, and this decoder leaves the pipeline.
 */
public class FlexDecoder extends FrameDecoder {
	private static final String POLICY_REQUEST = "<policy-file-request/>";
	private static final byte[] POLICY_BYTES = (POLICY_REQUEST + "\0").getBytes(CharsetUtil.US_ASCII);

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// Only the bytes present are compared; a matching partial prefix waits for more data.
		int n = Math.min(buffer.readableBytes(), POLICY_BYTES.length);
		for (int i = 0; i < n; i++) {
			if (buffer.getByte(buffer.readerIndex() + i) != POLICY_BYTES[i]) {
				// Removed before the bytes go on, so the HTTP decoder gets the whole request from
				// its first byte and later data skips this decoder.
				ctx.getPipeline().remove(this);
				return buffer.readBytes(buffer.readableBytes());
			}
		}
		if (n < POLICY_BYTES.length) {
			// null makes FrameDecoder call again once more data arrives.
			return null;
		}
		// Only the request bytes are consumed, and the decoder stays in the pipeline.
		buffer.skipBytes(n);
		return POLICY_REQUEST;
	}
}
