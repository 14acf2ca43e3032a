package fenlevex.data.cci;

/**
 * Connection request properties; no adapter reads any yet.
 */
public interface ConnectionSpec {
}
