package corelogic.adapter.io;

import fenlevex.data.DataSet;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;

/**
 * Runs a transaction as one send followed by one receive on the TcpInteraction that execute set,
 * using the schema execute attached to the input.
 */
public class TcpProcessor extends Processor {
    private TcpInteraction interaction;
    private TcpResourceAdapter adapter;

    void setTcpResourceAdapter(TcpResourceAdapter adapter) {
        this.adapter = adapter;
    }
    
    public void setInteraction(TcpInteraction interaction) {
        this.interaction = interaction;
    }
    
    @Override
    protected void executeAll(DataSet input, DataSet output) throws Exception {
        IOSchema schema = input.getIOSchema();
        // The reply is read only after the whole request is written, all under execute's lock on
        // the connection.
        interaction.send(schema, input);
        interaction.receive(schema, output);
    }
}
