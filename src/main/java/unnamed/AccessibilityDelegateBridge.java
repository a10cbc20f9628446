package unnamed;

public class AccessibilityDelegateBridge {
}
