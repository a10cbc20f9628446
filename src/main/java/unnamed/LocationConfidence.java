package unnamed;

/**
 * Five kinds of basis for trusting a location result.
 */
public enum LocationConfidence
{
    AUTHORITATIVE_SOURCE,
    DETERMINISTIC_MAPPING,
    EXACT_NAME_MATCH,
    OPERATOR_CONFIRMED,
    SPATIAL_CANDIDATE;
}
