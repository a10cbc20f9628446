/*
 * Immutable snapshot of attached hardware: one list of USB device identifiers and two lists of
 * audio input and output device ids. capture turns a LogbookRepository's three lists into these
 * values, and the constructor sorts and freezes them. Because of the sorting, equals and hashCode
 * compare contents regardless of the order in which devices were listed.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class DeviceSnapshot extends BaseRecord {
    /**
     * Each argument is copied before sorting, so the caller's lists are left untouched; elements
     * must be mutually Comparable or Collections.sort throws ClassCastException.
     */
    public DeviceSnapshot(ArrayList usbDevices, ArrayList inputDeviceIds, ArrayList outputDeviceIds) {
        ArrayList usbList = new ArrayList<>(usbDevices);
        ArrayList inputList = new ArrayList<>(inputDeviceIds);
        ArrayList outputList = new ArrayList<>(outputDeviceIds);
        Collections.sort(usbList);
        Collections.sort(inputList);
        Collections.sort(outputList);
        ArrayList usbCopy = new ArrayList<>(usbList.size());
        int usbCount = usbList.size();
        Object usbItem;
        // The index advances only through the value CodeUtils.addAndAdvance returns, and that call
        // also receives the item and the destination list.
        for (int i = 0; i < usbCount; i = CodeUtils.addAndAdvance(i, 1, usbItem, usbCopy, usbItem)) {
            usbItem = usbList.get(i);
        }
        ArrayList inputCopy = new ArrayList<>(inputList.size());
        int inputCount = inputList.size();
        Object inputItem;
        for (int i = 0; i < inputCount; i = CodeUtils.addAndAdvance(i, 1, inputItem, inputCopy, inputItem)) {
            inputItem = inputList.get(i);
        }
        ArrayList outputCopy = new ArrayList<>(outputList.size());
        int outputCount = outputList.size();
        Object outputItem;
        for (int i = 0; i < outputCount; i = CodeUtils.addAndAdvance(i, 1, outputItem, outputCopy, outputItem)) {
            outputItem = outputList.get(i);
        }
        // Wrapped unmodifiable over fresh copies, so the stored lists cannot be changed through
        // this object.
        this.usbDevices = Collections.unmodifiableList(usbCopy);
        this.inputDeviceIds = Collections.unmodifiableList(inputCopy);
        this.outputDeviceIds = Collections.unmodifiableList(outputCopy);
    }

    /**
     * USB devices are mapped through usbIdFactory, while audio devices contribute only getId(), so
     * two snapshots match when the same ids are present.
     */
    public static DeviceSnapshot capture(LogbookRepository snapshot, SwitchFunction usbIdFactory) {
        ArrayList usbDevices = new ArrayList<>();
        ArrayList<Integer> inputDeviceIds = new ArrayList<>();
        ArrayList<Integer> outputDeviceIds = new ArrayList<>();

        // The inventory's device lists: first the USB devices, second the inputs, third the outputs.
        for (UsbDevice usbDevice : (List<UsbDevice>) snapshot.first)
            usbDevices.add(usbIdFactory.apply(usbDevice));
        for (AudioDeviceInfo input : (List<AudioDeviceInfo>) snapshot.second)
            inputDeviceIds.add(input.getId());
        for (AudioDeviceInfo output : (List<AudioDeviceInfo>) snapshot.third)
            outputDeviceIds.add(output.getId());

        return new DeviceSnapshot(usbDevices, inputDeviceIds, outputDeviceIds);
    }

    public final List usbDevices;
    public final List inputDeviceIds;
    public final List outputDeviceIds;

    @Override
    public final boolean equals(Object other) {
        // Field-by-field content comparison; because the lists are sorted, inputs [3, 1] and [1,
        // 3] produce equal snapshots.
        return (other instanceof DeviceSnapshot)
                && Objects.equals(this.usbDevices, ((DeviceSnapshot) other).usbDevices)
                && Objects.equals(this.inputDeviceIds, ((DeviceSnapshot) other).inputDeviceIds)
                && Objects.equals(this.outputDeviceIds, ((DeviceSnapshot) other).outputDeviceIds);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination over the same three lists that equals compares.
        int result = Objects.hashCode(this.usbDevices);
        result = 31 * result + Objects.hashCode(this.inputDeviceIds);
        result = 31 * result + Objects.hashCode(this.outputDeviceIds);
        return result;
    }

    @Override
    public final String toString() {
        // Field names are split on semicolons and paired by position with the values array, giving
        // for example DeviceSnapshot[a=[...], b=[5, 9], c=[]].
        String[] names = "a;b;c".length() == 0 ? new String[0]
                : "a;b;c".split(";");
        Object[] values = new Object[]{this.usbDevices, this.inputDeviceIds, this.outputDeviceIds};
        StringBuilder stringBuilder = new StringBuilder(DeviceSnapshot.class.getSimpleName()).append("[");

        for (int i = 0; i < names.length; ++i) {
            stringBuilder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                stringBuilder.append(", ");
            }
        }

        return stringBuilder.append("]").toString();
    }
}
