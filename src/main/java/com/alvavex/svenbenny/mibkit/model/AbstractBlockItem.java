/*
 * Base of the block items. It holds an immutable uri and rectangle, writes them to a Parcel and
 * reads them back in the same order, and leaves the View to each subclass. Subclasses chain their
 * own fields after super's in both the Parcel constructor and writeToParcel, and build their
 * CREATOR with creator.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * One item of a block: its content uri, its place inside the block (scaled pixels) and the view
 * that shows it.
 */
public abstract class AbstractBlockItem implements Parcelable {

    private final Uri uri;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    protected AbstractBlockItem(Uri uri) {
        // Without a rectangle, x, y, width and height are all 0.
        this(uri, 0, 0, 0, 0);
    }

    protected AbstractBlockItem(Uri uri, int x, int y, int width, int height) {
        this.uri = uri;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    protected AbstractBlockItem(Parcel in) {
        uri = Uri.CREATOR.createFromParcel(in);
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    public abstract View getView(Context context);

    public Uri getUri() {
        return uri;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null uri is written as a marker that Uri.CREATOR reads back as null, so items without
        // a uri, such as HtmlTextBlock, survive the round trip.
        Uri.writeToParcel(dest, uri);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The CREATOR of one kind of item: reads it back through its Parcel constructor.
     */
    protected static <T extends AbstractBlockItem> Creator<T> creator(final Function<Parcel, T> read, final IntFunction<T[]> newArray) {
        // Generic arrays can't be created directly, so newArray arrives as a constructor reference
        // such as AdBlock[]::new.
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return read.apply(in);
            }

            @Override
            public T[] newArray(int size) {
                return newArray.apply(size);
            }
        };
    }
}
