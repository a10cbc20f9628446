package unnamed;

/**
 * Makes the SQLite open helper of a database from its configuration (name, context and open
 * callbacks), as the database builder's openHelperFactory.
 */
public interface Converter2 {
    SqlDatabase create(ActivationController configuration);
}
