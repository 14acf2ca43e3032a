package fenlevex.security;

/**
 * Base of the web authorizers configured as beans.
 */
public abstract class AbstractWebAuthorizer implements WebAuthorizer {
}
