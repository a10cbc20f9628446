/*
 * Five named completion stages: one domain stage and four UI stages.
 */
package unnamed;

public enum CompletionStage {
    DOMAIN_COMPLETE,
    UI_COMPLETE,
    UI_CONTEXT_DISCARDED,
    UI_FAILED,
    UI_RESPONSE_REQUESTS_COMPLETE;

    private CompletionStage() {}
}
