package unnamed;

/**
 * Declares no members; all behaviour is inherited from ClickHandler2.
 */
public final class BaseRadioTask extends ClickHandler2 {}
