/*
 * Two run modes as plain enum constants: WORKFLOW and DECODES.
 */
package unnamed;

public enum RunMode { WORKFLOW, DECODES }
