package unnamed;

/**
 * The operating screen's controller as the operator cards reach it: view is the main screen view
 * (a MainView) the status cards are placed in.
 */
public class Controller {
    public Object view;
}
