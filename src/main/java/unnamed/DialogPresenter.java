/*
 * An empty public class with only the default constructor and no members.
 */
package unnamed;

public class DialogPresenter {
}
