/*
 * Abstract base joining the SqlDatabase and Lifecycle contracts, adding no members.
 */
package unnamed;

public abstract class AbstractSessionHandler implements SqlDatabase,
                                               Lifecycle
{

}
