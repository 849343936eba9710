/*
 * Holds how a popup block is shown and carries it across a Parcel, where writeToParcel writes the
 * type, path and three flags and CREATOR reads them back in the same order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a popup block is shown: inline on the page, or modal in a dialog (PopupDialogFragment).
 */
public class PopupInfo implements Parcelable {

    public enum PopupType {
        INLINE, MODAL
    }

    public static final Creator<PopupInfo> CREATOR = new Creator<PopupInfo>() {
        @Override
        public PopupInfo createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order; a change
            // in writeToParcel must be mirrored here. The ordinal goes back through values(), so 1
            // gives MODAL.
            return new PopupInfo(PopupType.values()[in.readInt()], in.readString(), in.readInt() != 0, in.readInt() != 0, in.readInt() != 0);
        }

        @Override
        public PopupInfo[] newArray(int size) {
            return new PopupInfo[size];
        }
    };

    private final PopupType popupType;
    private final String path;
    private final boolean centered;
    private final boolean closeBoxEnabled;
    private final boolean initiallyVisible;

    public PopupInfo(PopupType popupType, String path, boolean centered, boolean closeBoxEnabled, boolean initiallyVisible) {
        this.popupType = popupType;
        this.path = path;
        this.centered = centered;
        this.closeBoxEnabled = closeBoxEnabled;
        this.initiallyVisible = initiallyVisible;
    }

    public PopupType getPopupType() {
        return popupType;
    }

    public String getPath() {
        return path;
    }

    public boolean isCentered() {
        return centered;
    }

    public boolean isCloseBoxEnabled() {
        return closeBoxEnabled;
    }

    public boolean isInitiallyVisible() {
        return initiallyVisible;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the constant's position is written, so reordering PopupType changes which type a
        // parcelled value maps back to.
        dest.writeInt(popupType.ordinal());
        dest.writeString(path);
        dest.writeInt(centered ? 1 : 0);
        dest.writeInt(closeBoxEnabled ? 1 : 0);
        dest.writeInt(initiallyVisible ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
