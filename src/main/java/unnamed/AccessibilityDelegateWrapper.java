/*
 * Pairs a platform accessibility delegate with a bridge that is built around this wrapper;
 * DEFAULT_DELEGATE is one shared, plain View.AccessibilityDelegate instance.
 */
package unnamed;

import android.view.View;

public final class AccessibilityDelegateWrapper {
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();

    public final View.AccessibilityDelegate delegate;

    public final AccessibilityDelegateBridge bridge;

    public AccessibilityDelegateWrapper(View.AccessibilityDelegate accessibilityDelegate) {
        this.delegate = accessibilityDelegate;
        this.bridge = new AccessibilityDelegateBridge(this);
    }
}
