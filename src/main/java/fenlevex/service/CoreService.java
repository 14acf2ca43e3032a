package fenlevex.service;

/**
 * Marks the services that belong to the framework itself.
 */
public interface CoreService {
}
