/*
 * Lists five space-weather kinds: blackout, geomagnetic, radiation, Kp and solar flux.
 */
package unnamed;

public enum SpaceWeatherKind {
  BLACKOUT,
  GEOMAGNETIC,
  RADIATION,
  KP,
  SOLAR_FLUX
}
