/*
 * Runs one request-reply exchange for a transaction code over a single TcpConnection. execute
 * looks up the transaction's IOSchema, attaches it to both DataSets and has a TcpProcessor call
 * send and then receive. send packs the input fields into the connection's buffer as fixed-width
 * slots, and receive cuts a fixed-width reply back into output fields. Text is converted with a
 * charset that starts as EUC-KR and can be replaced by the processor's encoding property.
 */
package corelogic.adapter.io;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.io.ParseUtil;
import fenlevex.util.StringUtil;

import corelogic.adapter.AbstractInteraction;
import corelogic.spi.management.BLContextFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TcpInteraction extends AbstractInteraction {
	
    private String logId = "<TCP:Interaction> ";
    private String encoding = "EUC-KR";
    private TcpConnection connection;

    TcpInteraction(TcpConnection conn) {
    	this.connection = conn;
    	logId = "<TCP:Interaction> " + conn.getId() + " ";
    }

    void init() throws IOException {
    }

    @Override
    public void close() throws ResourceException {
    }
    
    @Override
    protected void execute(String tr, DataSet input, DataSet output, IOSchema schema) throws ResourceException {
        // The schema comes from the transaction code. A ResourceException from this lookup
        // propagates unchanged.
        IOSchema ioSchema = BLContextFactory.getInstance().getIOSchema(tr);
        
        input.setIOSchema(ioSchema, 0);
        // An output DataSet that already carries a schema keeps it.
        if (output.getIOSchema() == null) {
            output.setIOSchema(ioSchema, 1);
        }
        
        // createProcessor must yield a TcpProcessor. Otherwise the cast throws ClassCastException
        // here, outside the try below, so it is not wrapped.
        TcpProcessor processor = (TcpProcessor)ioSchema.createProcessor();
        processor.setDataSetConnection(connection);
        processor.setInteraction(this);

        String enc = processor.getProperty("encoding");
        if (StringUtil.hasText(enc)) {
            // Because encoding is a field, the override stays in force for later calls on this
            // interaction.
            encoding = enc;
        }

        try {
            // The lock stops two interactions on the same connection from using its single shared
            // buffer at once.
            synchronized (connection) {
                processor.execute(input, output);
            }
        } catch (ResourceException re) {
            throw re;
        } catch (Exception e) {
        	e.printStackTrace();
            // Any other failure, such as an IOException or timeout from the socket, is wrapped in
            // a ResourceException.
            throw new ResourceException(e);
        }
    }
    
    void send(IOSchema schema, DataSet input) throws IOException {
    	ByteBuffer buf = connection.getByteBuffer();
    	buf.limit(buf.capacity());
    	buf.clear();
    	int sp = 0;
    	// Fields are laid end to end in block order. Each one starts at offset sp, which grows by
    	// the field's declared size, not by the length of the bytes produced.
    	for (Block block : schema.getInputBlocks()) {
    		for (Field f : block.getFields()) {
    			int size = f.getSize();
    			byte[] result = null;
    			switch (f.getType()) {
    			// Type 30 fields are read as ints and turned into bytes of the field's size. Every
    			// other type is read as text and converted with transStringToBytes in the current
    			// encoding.
    			case 30:
    				int intVal = input.getInt(f.getName());
    				result = ParseUtil.transIntToBytes(intVal, size);
    				break;
    			default:
    				String val = input.getText(f.getName());
    	    		result = ParseUtil.transStringToBytes(val, size, 1000, (byte)0x00, encoding);
    			}
    			buf.position(sp);
    			buf.put(result);
    			sp += size;
    		}
    	}
    	// For fields of sizes 4 and 10, the bytes fill 0–3 and 4–13, and flip sets the limit to 14
    	// for the send. A total above 8000 makes put throw BufferOverflowException first.
    	buf.flip();
    	connection.send(buf);
    }
    
    /**
     * Expects exactly the sum of all output field sizes, read until they have all arrived or the
     * peer closes; a shorter reply then fails on get.
     */
    void receive(IOSchema schema, DataSet output) throws IOException {
    	ByteBuffer buf = connection.getByteBuffer();
    	buf.clear();
    	Field[] fields = schema.getOutputFieldArray();
    	int totalSize = 0;
    	for (Field f : fields) {
    		totalSize += f.getSize();
    	}
    	// A total above the 8000-byte capacity makes limit throw IllegalArgumentException.
    	buf.limit(totalSize);
    	// A single read can return fewer bytes than asked for, so the loop keeps reading until the
    	// limit is reached or the stream ends.
    	while (buf.hasRemaining()) {
    		if (connection.receive(buf) < 0) break;
    	}
    	// flip sets the limit to the number of bytes actually read, so the fields below are sliced
    	// only from what arrived.
    	buf.flip();
    	for (Block b : schema.getOutputBlocks()) {
    		fields = b.getFields();
    		for (Field f : fields) {
    			Object val = null;
    			int size = f.getSize();
    			byte[] tmp = new byte[size];
    			buf.get(tmp);
    			// Every field type is decoded as text. trim also strips NUL and other control
    			// characters from both ends.
    			switch (f.getType()) {
    			default:
    				val = new String(tmp, encoding).trim();
    			}
    			output.add(f.getName(), val);
    		}
    	}
    }
    
	@Override
	public Connection getConnection() {
		return connection;
	}

}
