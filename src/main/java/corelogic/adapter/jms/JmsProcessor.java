/*
 * Turns the input data set into one JMS map message and sends it to the queue named by the
 * QUEUE_NAME property. Every field of every input block of the schema becomes a map entry under
 * the field's name, typed by the field's type code.
 */
package corelogic.adapter.jms;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;

import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class JmsProcessor
extends Processor {
	
	/**
	 * Set by the interaction before each run, and read by executeAll for the queue, sender and
	 * message.
	 */
	private ConnectionImpl conn;
	void setConnectionImpl(ConnectionImpl conn) {
		this.conn = conn;
	}

	protected void executeAll(DataSet input, DataSet output)
	throws Exception {
		String queueName = getProperty("QUEUE_NAME", input);
		Queue q=conn.getQueue(queueName);
		// A new sender is created on each run, on the connection's single session.
		QueueSender sender = conn.createQueueSender(q);
		MapMessage msg = conn.getMapMessage();
		IOSchema schema = input.getIOSchema();
		Block[] blocks = schema.getInputBlocks();
		for(int i=0;i<blocks.length;i++) {
			Field[] fields = blocks[i].getFields();
			for(int j=0;j<fields.length;j++) {
				String name = fields[j].getName();
				// field type codes: 10 string, 30 int, 40 long, 50 float, 60 double
				switch(fields[j].getType()) {
				case 10:
					msg.setString(name, (String)input.get(name));
					break;
				case 30:
					// Integer, Long, Float and Double values are cast and unboxed, so a null value
					// or a value of another class throws and aborts the run before anything is
					// sent.
					msg.setInt(name, ((Integer)input.get(name)).intValue());
					break;
				case 40:
					msg.setLong(name, ((Long)input.get(name)).longValue());
					break;
				case 50:
					msg.setFloat(name, ((Float)input.get(name)).floatValue());
					break;
				case 60:
					msg.setDouble(name, ((Double)input.get(name)).doubleValue());
					break;
				default:
					// Other type codes go through setObject, which JMS limits to primitive
					// wrappers, String and byte arrays.
					msg.setObject(name, input.get(name));
				}
			}
		}
		// All fields go into one message, which is sent once after both loops finish.
		sender.send(msg);
	}
}
