/*
 * Three kinds of spot with no extra state, declared with CQ first.
 */
package app.belleto.app;

enum SpotKind {
    CQ,
    DIRECTED,
    OTHER
}
