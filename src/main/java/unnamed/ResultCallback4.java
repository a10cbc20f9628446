package unnamed;

/**
 * Single-method callback that receives a CacheLookupResult.
 */
public interface ResultCallback4 {
     void accept(CacheLookupResult result);
}
