/*
 * Saves one setting when a field in the owner's title bar loses focus, with fieldId choosing which
 * field it is and which save and refresh follow. Every branch exits at once when focus is gained,
 * so work happens only on blur. Each branch reaches the activity through owner.host, cast to
 * RadioPanelController, then that controller's host and its host in turn. Id 2 and any id other
 * than 0 to 5 both save CQ settings, and ids 4 and 5 both flush the settings service and refresh
 * the operating view.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import app.belleto.app.MainPanelController;

import java.util.Locale;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    /**
     * Selects the branch in onFocusChange and is fixed per listener, so one class serves several
     * fields.
     */
    public final int fieldId;
    public final SpotsTitleBar owner;

    public FocusChangeListener(SpotsTitleBar owner, int fieldId) {
        this.fieldId = fieldId;
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        SpotsTitleBar spotsTitleBar = owner;
        switch (this.fieldId) {
            case 0 -> {
                RadioPanelController focusOwner = (RadioPanelController) spotsTitleBar.host;
                if (focused) {
                    break;
                }
                // Trimmed and upper-cased with Locale.US so the text is normalized the same way
                // under any device locale; ' fn31pr' becomes 'FN31PR'.
                String grid = ((EditText) spotsTitleBar.potaCountView).getText().toString().trim().toUpperCase(Locale.US);
                MainPanelController mainPanelController = focusOwner.host;
                MainActivityBridge host = mainPanelController.host;
                // Any stored length of 6 or more saves as 6 and anything else as 4: a stored 8
                // gives 6, a stored 5 gives 4, and no stored value gives the default 4.
                int gridLength = host.activity.clockHolder.service.clockPrefs.preferences.getInt("grid_length", 4) >= 6 ? 6 : 4;
                // The GPS grid counts as selected only when the clock has a fresh fix and the
                // panel has a radio link; if either is missing, false is saved.
                boolean gpsGridSelected = host.activity.clockHolder.service.clock.hasFreshGpsFix() && mainPanelController.hasRadioLink();
                host.activity.stationStatusBinder.saveGridSettings(grid, gridLength, gpsGridSelected);
                host.logSystem(host.getRadioState());
            }
            case 1 -> {
                RadioPanelController focusOwner = (RadioPanelController) spotsTitleBar.host;
                EditText potaField = (EditText) spotsTitleBar.sotaCountView;
                SettingsStore saveStation = focusOwner.host.host.activity.radioStore;

                if (focused) {
                    break;
                }
                String sotaRef = potaField.getText().toString();
                // Only the reference changes; grid and jurisdiction are read back from the store,
                // so the save keeps their current values.
                saveStation.saveStationInfo(sotaRef, saveStation.getGrid(), saveStation.getOperatingJurisdiction());
                MainPanelController mainPanelController = focusOwner.host;
                MainActivityBridge host = mainPanelController.host;
                ((ActivityBinding) host.activity.services.binding).refreshAll();
                RadioLogger logger = host.activity.radioLogger;
                // The logger may be absent, and then the flush is skipped.
                if (logger != null) {
                    logger.flush();
                }
                host.stopRadioPolling();
            }
            case 2 -> {
                RadioPanelController focusOwner = (RadioPanelController) spotsTitleBar.host;
                if (focused) {
                    break;
                }
                focusOwner.saveCqSettings();
            }
            case 3 -> {
                EditText retryField = (EditText) spotsTitleBar.spaceWeatherView;
                RadioPanelController focusOwner = (RadioPanelController) spotsTitleBar.host;
                MainPanelController mainPanelController = focusOwner.host;
                MainActivityBridge host = mainPanelController.host;
                if (focused) {
                    break;
                }
                DecodeQueue decodeQueue = ((DecodeQueue) spotsTitleBar.optionsButton);
                int val = 7;
                try {
                    // Out-of-range numbers are clamped, so '25' gives 20 and '0' gives 1; text
                    // that is not a number, such as '' or 'abc', falls back to 7.
                    val = Integer.parseInt(decodeQueue.readText(retryField));
                    val = Math.max(1, Math.min(20, val));
                } catch (NumberFormatException e) {
                    val = 7;
                }
                // The value is clamped again here, so whichever path set it, the stored retry
                // count stays within 1 to 20.
                host.activity.settings.preferences.edit()
                        .putInt("message_retry", RuntimeServiceHub.clamp(val, 1, 20)).apply();
                int n = host.getRadioFlags();
                // The field is rewritten with what host.getRadioFlags returns, not with the parsed
                // value.
                retryField.setText(String.valueOf(n));
                host.refreshOperatingView();
            }
            case 4 -> {
                RadioPanelController focusOwner = (RadioPanelController) spotsTitleBar.host;
                if (focused) {
                    break;
                }
                MainActivityBridge host = focusOwner.host.host;
                host.activity.settingsService.flushSettings();
                host.refreshOperatingView();
            }
            case 5 -> {
                RadioPanelController focusOwner = (RadioPanelController) spotsTitleBar.host;
                if (focused) {
                    break;
                }
                MainActivityBridge host = focusOwner.host.host;
                host.activity.settingsService.flushSettings();
                host.refreshOperatingView();
            }
            default -> {
                RadioPanelController focusOwner = (RadioPanelController) spotsTitleBar.host;
                if (focused) {
                    break;
                }
                focusOwner.saveCqSettings();
            }
        }
    }
}
