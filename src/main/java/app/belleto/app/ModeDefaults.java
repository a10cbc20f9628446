package app.belleto.app;

/**
 * The per-mode defaults that the CQ engine is built with (AppSupport's CQ setup). The engine reads
 * no member of it yet, so the class only gives that argument its type.
 */
public final class ModeDefaults {
}
