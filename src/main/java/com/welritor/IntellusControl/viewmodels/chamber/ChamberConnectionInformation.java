/*
 * Each field has a current value and an original value. The wizard pages change the current ones,
 * and isNew and the per-field change checks compare the two. From that, the saving code can choose
 * between an insert and the columns to update. Only originalName has a getter; the other originals
 * are used solely by the comparisons.
 */
package com.welritor.IntellusControl.viewmodels.chamber;

/**
 * One stored chamber connection as the chamber wizard edits it: name, type ("Ethernet",
 * "Bluetooth" or "USB", see ChamberManagementStorage.TYPE_*), address (the host for Ethernet, the
 * MAC for Bluetooth) and the Bluetooth hardware name. The wizard pages share one object and write
 * into it. The original values are those read from storage; a fresh object has none, so it is new
 * and is inserted, while a loaded one is updated only in the fields that changed.
 */
public class ChamberConnectionInformation {

    private String name;
    private String type;
    private String address;
    private String hardwareName;

    private String originalName;
    private String originalType;
    private String originalAddress;
    private String originalHardwareName;

    public ChamberConnectionInformation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setOriginalAddress(String originalAddress) {
        this.originalAddress = originalAddress;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public void setOriginalHardwareName(String originalHardwareName) {
        this.originalHardwareName = originalHardwareName;
    }

    /**
     * Only a chamber read from storage has an original name.
     */
    public boolean isNew() {
        // Only originalName counts, so an object whose other originals are set but whose original
        // name is null still reads as new.
        return originalName == null;
    }

    public boolean nameChanged() {
        // On a new object any name that is set counts as changed, because originalName is null.
        return changed(name, originalName);
    }

    public boolean typeChanged() {
        return changed(type, originalType);
    }

    public boolean addressChanged() {
        return changed(address, originalAddress);
    }

    public boolean hardwareNameChanged() {
        return changed(hardwareName, originalHardwareName);
    }

    /**
     * A null-aware comparison. Null against null is unchanged, while "A" against null and null
     * against "A" are both changed. It is case-sensitive, so "lab" against "Lab" counts as a
     * change.
     */
    private static boolean changed(String current, String original) {
        return (current == null) ? (original != null) : !current.equals(original);
    }
}
