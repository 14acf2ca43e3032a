package fenlevex.service.transaction;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
 * Transactions through the container's UserTransaction.
 */
public class JtaTransactionManager implements TransactionManager {

	private final UserTransaction userTransaction;

	/**
	 * @throws NamingException when java:comp/UserTransaction cannot be looked up
	 */
	public JtaTransactionManager(InitialContext context) throws NamingException {
		// Looked up once; this UserTransaction serves for the life of the manager.
		this.userTransaction = (UserTransaction) context.lookup("java:comp/UserTransaction");
	}
}
