package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;

import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;

/**
 * A transparent area that acts on its uri when clicked. It keeps its geometry both as given
 * (without scaling) and scaled by VerticalParser.
 */
public class ClickableAreaBlock extends AbstractBlockItem {

    public static final Creator<ClickableAreaBlock> CREATOR = creator(ClickableAreaBlock::new, ClickableAreaBlock[]::new);

    private static final String POPUP = "popup://";

    private final int xWithoutScaling;
    private final int yWithoutScaling;
    private final int widthWithoutScaling;
    private final int heightWithoutScaling;

    /**
     * Takes the unscaled geometry; the scaled one comes from the current VerticalParser scale.
     */
    public ClickableAreaBlock(Uri uri, int x, int y, int width, int height) {
        super(uri, VerticalParser.getScaledInteger(x), VerticalParser.getScaledInteger(y),
                VerticalParser.getScaledInteger(width), VerticalParser.getScaledInteger(height));
        xWithoutScaling = x;
        yWithoutScaling = y;
        widthWithoutScaling = width;
        heightWithoutScaling = height;
    }

    protected ClickableAreaBlock(Parcel in) {
        super(in);
        xWithoutScaling = in.readInt();
        yWithoutScaling = in.readInt();
        widthWithoutScaling = in.readInt();
        heightWithoutScaling = in.readInt();
    }

    /**
     * A transparent view. A click on a {@code popup://<id>} uri shows or hides the inline popup
     * registered under that id in BlockRenderer.tempPopMap; any other uri is opened as a view
     * intent.
     */
    @Override
    public View getView(final Context context) {
        View view = new View(context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = getUri().toString();
                if (uri.startsWith(POPUP)) {
                    View popup = BlockRenderer.tempPopMap.get(uri.substring(POPUP.length()));
                    popup.setVisibility(popup.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, getUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
        return view;
    }

    public int getXWithoutScaling() {
        return xWithoutScaling;
    }

    public int getYWithoutScaling() {
        return yWithoutScaling;
    }

    public int getWidthWithoutScaling() {
        return widthWithoutScaling;
    }

    public int getHeightWithoutScaling() {
        return heightWithoutScaling;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(xWithoutScaling);
        dest.writeInt(yWithoutScaling);
        dest.writeInt(widthWithoutScaling);
        dest.writeInt(heightWithoutScaling);
    }
}
