/*
 * Unchecked exception that Configuration throws when its singleton is used before initialization.
 */
package fenlevex;

public class ConfigurationException extends RuntimeException
{
    private static final long serialVersionUID = -1009180071614532018L;

    public ConfigurationException()
    {
    }

    public ConfigurationException(String s)
    {
        super(s);
    }
}
