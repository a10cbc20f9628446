/*
 * An empty class: its instances carry no data and define no behaviour.
 */
package unnamed;

public class ContactState {
}
