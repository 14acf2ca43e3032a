package fenlevex.service.transaction;

/**
 * Transaction handling for the running application.
 */
public interface TransactionManager {
}
