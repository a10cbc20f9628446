/*
 * Holds the SwitchedCallback given at construction in a final field.
 */
package unnamed;

public final class ResultHolder {
    public final SwitchedCallback source;

    public ResultHolder(SwitchedCallback switchedCallback) {
        this.source = switchedCallback;
    }
}
