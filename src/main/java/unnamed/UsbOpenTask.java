/*
 * Runs one UsbDeviceCommand through the controller's radio session and then posts a
 * ModeChangeAction through the activity binding. Mode 0 builds the command with variant 0 and
 * posts the action with true; every other mode uses variant 1 and false. The caught exception, or
 * null on success, is handed to the action.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Runs a USB device command for the controller on its radio session and posts
 * the outcome, with any exception caught, back to the activity. The mode picks
 * which command variant runs.
 */
public final class UsbOpenTask implements Runnable {
    public final UsbDevice device;
    public final int index;
    public final RadioDeviceController owner;
    public final int mode;

    /**
     * i is the index handed to the command, and i2 is the mode.
     */
    public UsbOpenTask(RadioDeviceController controller, UsbDevice device, int i, int i2) {
        this.mode = i2;
        this.owner = controller;
        this.device = device;
        this.index = i;
    }

    @Override
    public final void run() {

        int i = this.mode; // selects the command variant
        int index = this.index;
        UsbDevice usbDevice = this.device;
        // Stays null unless the command throws. Only Exception is caught, so an Error propagates
        // out of run and nothing is posted.
        Exception e = null;
        RadioDeviceController radioDeviceController = this.owner;
        switch (i) {
            case 0: {
                UsbDeviceCommand command;
                try {
                    RadioSession radioSession = (RadioSession) radioDeviceController.activityLauncher;
                    command = new UsbDeviceCommand(radioDeviceController, usbDevice, index, 0);
                    radioSession.runCommand(command);

                } catch (Exception e2) {
                    e = e2;
                }
                MainActivityBridge mainActivityBridge = (MainActivityBridge) radioDeviceController.controller;
                ModeChangeAction action = new ModeChangeAction(7, radioDeviceController, e,true);
                ((ActivityBinding) mainActivityBridge.activity.services.binding).post(action);
                break;
            }
            default: {
                UsbDeviceCommand command;
                try {
                    RadioSession radioSession = (RadioSession) radioDeviceController.activityLauncher;
                    // Identical to mode 0 apart from variant 1 here and the false flag in the
                    // posted action.
                    command = new UsbDeviceCommand(radioDeviceController, usbDevice, index, 1);
                    radioSession.runCommand(command);

                } catch (Exception e2) {
                    e = e2;
                }
                MainActivityBridge mainActivityBridge = (MainActivityBridge) radioDeviceController.controller;
                ModeChangeAction action = new ModeChangeAction(7, radioDeviceController, e,false);
                ((ActivityBinding) mainActivityBridge.activity.services.binding).post(action);
                break;
            }
        }
    }


}
