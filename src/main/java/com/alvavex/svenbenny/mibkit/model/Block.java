/*
 * Describes one block of an issue page as mutable state set through chained setters: frame,
 * pinning, content window, background, zoom, popup and its item list. For Parcelable, the Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. The item list
 * stores each item's class, so the right subclass CREATOR rebuilds it. The getters return the
 * stored values.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A block of an issue page: its frame (size, margins, pinning), the content it shows and the part
 * of it shown first, its background, zoom and panning, its popup settings and its items. Sizes are
 * in scaled pixels. The setters return the block, so it can be built in one expression.
 */
public class Block implements Parcelable {

    /**
     * Android finds this static field by name to rebuild a Block from a Parcel.
     */
    public static final Creator<Block> CREATOR = new Creator<Block>() {
        @Override
        public Block createFromParcel(Parcel in) {
            return new Block(in);
        }

        @Override
        public Block[] newArray(int size) {
            return new Block[size];
        }
    };

    private final String id;
    private String popupId;
    private PopupInfo popupInfo;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int width;
    private int height;
    private int pinning;
    private int verticalPinning;
    private int contentWidth;
    private int contentHeight;
    private int initialX;
    private int initialY;
    private int initialWidth;
    private int initialHeight;
    private int backgroundColor;
    /**
     * Starts at 1 rather than 0, so a block built without setZoom has the no-zoom value.
     */
    private float maxZoom = 1;
    private boolean panningBlock;
    private boolean transition;
    /**
     * Final and created with the block, so the Parcel constructor fills it in place and addItem
     * never sees null.
     */
    private final ArrayList<AbstractBlockItem> blockItemList = new ArrayList<>();

    public Block(String id) {
        this.id = id;
    }

    /**
     * Must read in the same order and with the same types as writeToParcel. A field moved in one
     * but not the other shifts every later value.
     */
    protected Block(Parcel in) {
        id = in.readString();
        popupId = in.readString();
        // Returns null when a null popupInfo was written, so a block without setPopup survives the
        // round trip.
        popupInfo = in.readParcelable(PopupInfo.class.getClassLoader());
        marginLeft = in.readInt();
        marginTop = in.readInt();
        marginRight = in.readInt();
        marginBottom = in.readInt();
        width = in.readInt();
        height = in.readInt();
        pinning = in.readInt();
        verticalPinning = in.readInt();
        contentWidth = in.readInt();
        contentHeight = in.readInt();
        initialX = in.readInt();
        initialY = in.readInt();
        initialWidth = in.readInt();
        initialHeight = in.readInt();
        backgroundColor = in.readInt();
        maxZoom = in.readFloat();
        // Booleans travel as ints: 1 is written for true, and any nonzero value reads back as
        // true.
        panningBlock = in.readInt() != 0;
        transition = in.readInt() != 0;
        // Appends each entry by its written class name and that class's CREATOR. The class loader
        // lets it find subclasses such as ImageBlock.
        in.readList(blockItemList, AbstractBlockItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(popupId);
        // Records popupInfo's concrete class name before its fields, or a null marker when it is
        // unset.
        dest.writeParcelable(popupInfo, flags);
        dest.writeInt(marginLeft);
        dest.writeInt(marginTop);
        dest.writeInt(marginRight);
        dest.writeInt(marginBottom);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(pinning);
        dest.writeInt(verticalPinning);
        dest.writeInt(contentWidth);
        dest.writeInt(contentHeight);
        dest.writeInt(initialX);
        dest.writeInt(initialY);
        dest.writeInt(initialWidth);
        dest.writeInt(initialHeight);
        dest.writeInt(backgroundColor);
        dest.writeFloat(maxZoom);
        dest.writeInt(panningBlock ? 1 : 0);
        dest.writeInt(transition ? 1 : 0);
        // Writes the size, then each item with its class name and its own writeToParcel.
        dest.writeList(blockItemList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Takes the margins in Android's order: left, top, right, bottom.
     */
    public Block setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        return this;
    }

    public Block setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Stores the two pinning codes as given; nothing here checks their range.
     */
    public Block setPinning(int pinning, int verticalPinning) {
        this.pinning = pinning;
        this.verticalPinning = verticalPinning;
        return this;
    }

    /**
     * The size of the content (for instance a panning image) and its part shown first.
     */
    public Block setContent(int width, int height, int initialX, int initialY, int initialWidth, int initialHeight) {
        // For example, a 2000x1000 panning image that opens on its left half is setContent(2000,
        // 1000, 0, 0, 1000, 1000).
        contentWidth = width;
        contentHeight = height;
        this.initialX = initialX;
        this.initialY = initialY;
        this.initialWidth = initialWidth;
        this.initialHeight = initialHeight;
        return this;
    }

    public Block setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * The block's max zoom (above 1 it zooms) and whether its image pans.
     */
    public Block setZoom(float maxZoom, boolean panningBlock) {
        this.maxZoom = maxZoom;
        this.panningBlock = panningBlock;
        return this;
    }

    public Block setPopup(String popupId, PopupInfo popupInfo) {
        this.popupId = popupId;
        this.popupInfo = popupInfo;
        return this;
    }

    public Block setTransition(boolean transition) {
        this.transition = transition;
        return this;
    }

    /**
     * Items keep the order they are added in, and that order survives a Parcel round trip.
     */
    public Block addItem(AbstractBlockItem item) {
        blockItemList.add(item);
        return this;
    }

    public String getId() {
        return id;
    }

    public String getPopupId() {
        return popupId;
    }

    public PopupInfo getPopupInfo() {
        return popupInfo;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPinning() {
        return pinning;
    }

    public int getVerticalPinning() {
        return verticalPinning;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getInitialX() {
        return initialX;
    }

    public int getInitialY() {
        return initialY;
    }

    public int getInitialWidth() {
        return initialWidth;
    }

    public int getInitialHeight() {
        return initialHeight;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public boolean isPanningBlock() {
        return panningBlock;
    }

    public boolean hasTransition() {
        return transition;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes change the block.
     */
    public ArrayList<AbstractBlockItem> getBlockItemList() {
        return blockItemList;
    }
}
