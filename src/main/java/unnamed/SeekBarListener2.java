/*
 * Routes seek bar events by kind to one of two targets. Kind 0 drives the RF power control of a
 * RadioSetupPanel: a drag start snapshots state, progress changes update the cached power, the
 * label and possibly the radio, and the drag end applies the final value. Every other kind only
 * forwards progress changes to a DecodeEffortListener.
 */
package unnamed;

import android.widget.SeekBar;

/**
 * Seek bar listener shared by several owners; {@code kind} selects how the
 * target is updated.
 */
public final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener
  {
    public final int kind;
    public final Object target;

    public SeekBarListener2 (int kind, Object target)
      {
        this.kind = kind;
        this.target = target;
      }

    private void ignoreStart (SeekBar bar)
      {
      }

    private void ignoreStop (SeekBar bar)
      {
      }

@Override
  public final void onStartTrackingTouch (SeekBar bar)
    {
      switch (kind)
        {
      case 0:
          // Snapshot the current power and setting when a drag begins.
          var state = ((RadioSetupPanel) target).rfPowerState;
          state.cachedPower = state.getPower();
          state.pendingSetting = state.currentSetting;
          state.armed = true;
          // dirty is true when no setting was current; progress changes then leave cachedPower and
          // the label untouched.
          state.dirty = state.pendingSetting == null;
          break;
        }
    }

  @Override
  public final void onStopTrackingTouch (SeekBar bar)
    {
      switch (kind)
        {
      // The final position is applied with true, unlike the false used for live changes.
      case 0:
        ((RadioSetupPanel) target).applyRfPowerAdjust(bar.getProgress(), true);
        break;
        }
    }

@Override
  public final void onProgressChanged (SeekBar bar, int progress, boolean fromUser)
    {
      switch (kind)
        {
      case 0:
        var rfpPower = (RadioSetupPanel) target;
        RfPowerState state = rfpPower.rfPowerState;

        if (fromUser)
          {
            // Values outside 0 to 100 go to throwIllegalMessage; e.g. 120 never reaches the label
            // or the radio.
            if (progress >= 0 && progress <= 100)
              {
                Math.round(progress * 255f / 100f);

                if (!state.dirty)
                  state.cachedPower = progress;

                if (!state.dirty)
                  rfpPower.rfPowerLabel.setText (BelletoUtils.formatPercent (progress, false));

                // While a drag is in progress the value is applied when tracking stops.
                if (!state.armed)
                  rfpPower.applyRfPowerAdjust(progress, false);
              }
            else
              {
                ArgumentChecks.throwIllegalMessage("RF power percentage must be 0\u2013100.");
              }
          }

        break;
      // Programmatic changes are forwarded too, since fromUser is not checked for these kinds.
      default:
          ((DecodeEffortListener) target).accept (progress);
          break;
        }
    }
  }
