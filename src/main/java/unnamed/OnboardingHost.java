package unnamed;

import app.belleto.app.ViewFactory;

/**
 * What the station onboarding dialog (RadioOperatingController built from an Activity, a
 * SettingsStore and the callsign field) builds its views with: the screen's view factory.
 */
public final class OnboardingHost {
    public final ViewFactory factory;

    public OnboardingHost(ViewFactory factory) {
        this.factory = factory;
    }
}
