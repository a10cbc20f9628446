/*
 * Lists eight logging capabilities, from reference catalog to automatic spotting.
 */
package unnamed;

public enum LogFeature {
   REFERENCE_CATALOG,
   NEARBY_SELECTION,
   ONLINE_VERIFICATION,
   MULTIPLE_REFERENCES,
   ADIF,
   INCOMING_SPOTS,
   MANUAL_SPOTTING,
   AUTOMATIC_SPOTTING;
}
