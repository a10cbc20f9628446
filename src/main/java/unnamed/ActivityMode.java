package unnamed;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The definition of one activation program: its names, CQ template, reference format, qualifying
 * rule, ADIF field names, features, and how many references one activation may carry.
 */
public final class ActivityMode {
    public final ProgramId programId;
    /** The same id, under the names the logbook and form code read it by. */
    public final ProgramId program;
    public final ProgramId id;
    public final String displayName;
    /** The program name again, as the startup checks report it. */
    public final String name;
    /** The program name shown in labels and spotting lines. */
    public final String label;
    /** The short word used in CQ calls, such as PARK or BOTA. */
    public final String shortTitle;
    public final String template;
    public final CommandMatcher matcher;
    /** The reference matcher, under the names the spotting and progress code read it by. */
    public final CommandMatcher validator;
    public final CommandMatcher referenceValidator;
    public final Qualifier qualifier;
    public final AwardLabels labels;
    /** The ADIF field names, under the name the ADIF reader reads them by. */
    public final AwardLabels adifFields;
    public final Set features;
    public final int maxReferences;
    public final int kind;

    public ActivityMode(ProgramId programId, String displayName, String shortTitle, String template,
            CommandMatcher matcher, Qualifier qualifier, AwardLabels labels, EnumSet features,
            int maxReferences, int kind) {
        this.programId = programId;
        this.program = programId;
        this.id = programId;
        this.displayName = displayName;
        this.name = displayName;
        this.label = displayName;
        this.shortTitle = shortTitle;
        this.template = template;
        this.matcher = matcher;
        this.validator = matcher;
        this.referenceValidator = matcher;
        this.qualifier = qualifier;
        this.labels = labels;
        this.adifFields = labels;
        this.features = Collections.unmodifiableSet(EnumSet.copyOf(features));
        this.maxReferences = maxReferences;
        this.kind = kind;
    }

    public boolean has(LogFeature feature) {
        return features.contains(feature);
    }
}
