/*
 * Adapts an AccessibilityDelegateWrapper to the platform's View.AccessibilityDelegate. Each
 * override reads compat.delegate when it is called, rather than keeping a reference from
 * construction, and passes the same arguments through. The methods that return a value hand the
 * delegate's result back to the platform unchanged.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

/**
 * The platform delegate installed on a view for an AccessibilityDelegateWrapper. Every callback
 * goes to the delegate the wrapper holds.
 */
public final class AccessibilityDelegateBridge extends View.AccessibilityDelegate {
    /**
     * Every callback dereferences compat and then its delegate, so a null wrapper or a null
     * delegate throws NullPointerException at the first callback, not at construction.
     */
    public final AccessibilityDelegateWrapper compat;

    public AccessibilityDelegateBridge(AccessibilityDelegateWrapper compat) {
        this.compat = compat;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        // The boolean result tells the platform whether the event was handled by the delegate.
        return compat.delegate.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        compat.delegate.onInitializeAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        compat.delegate.onInitializeAccessibilityNodeInfo(host, info);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        compat.delegate.onPopulateAccessibilityEvent(host, event);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return compat.delegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        compat.delegate.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        compat.delegate.sendAccessibilityEventUnchecked(host, event);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The delegate decides whether the action was performed, and its answer is returned as is.
        return compat.delegate.performAccessibilityAction(host, action, args);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        // Whatever provider the delegate returns, null included, is returned to the platform
        // without change.
        return compat.delegate.getAccessibilityNodeProvider(host);
    }
}
