/*
 * Looks up a callsign and returns an untyped result; implementations may signal failure with
 * ImportException.
 */
package unnamed;

public interface RadioLookup
{

    Object lookup( String callsign )
                       throws ImportException;
}
