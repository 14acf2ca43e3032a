package fenlevex.service.transaction;

/**
 * Transactions left to the JDBC connections themselves.
 */
public class JdbcTransactionManager implements TransactionManager {
}
