/*
 * Builds the Android views for one layout Block inside a parent ViewGroup and returns a list of
 * the views it created. renderBlock takes one of three routes. An empty block becomes a coloured
 * View or a Space. A panning or zoomable block becomes a single touch-handling image with its
 * clickable areas placed over or alongside it. Any other block stacks one view per item inside the
 * block's frame. Inline popups wrap the content in an InlinePopupView that becomes the parent, and
 * popup containers and popup-linked clickable views are recorded in shared static maps; getBitmap
 * and isFileSizeMoreThanOneMb decide when an image file is decoded locally with a pixel cap
 * instead of through the shared ImageLoader.
 */
package com.alvavex.svenbenny.mibkit.renderers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Space;

import com.bumptech.glide.Glide;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.PdfAsyncImageLoader;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.otaliastudios.zoom.ZoomLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All entry points are static, and the only state is the static registries below, shared by every
 * call.
 */
public class BlockRenderer {

    /**
     * Unscaled height limit. It goes through VerticalParser.getScaledIntegerFromString before
     * being compared with a block's content height, and taller blocks have their images decoded
     * through getBitmap.
     */
    public static final String IMAGE_MAX_HEIGHT = "5000";
    private static String LOG_TAG = "BlockRenderer";

    /**
     * Popup ids registered by popList. Being a set, rendering the same popup twice leaves one
     * entry, and nothing in this class removes entries, so they accumulate across renderBlock
     * calls.
     */
    public static HashSet<String> tempPopupIds = new HashSet<>();
    public static HashSet<String> tempBlockIds = new HashSet<>();

    /**
     * Maps a block id to the popup-linked clickable view last registered for it, so a later area
     * in the same block replaces the earlier view.
     */
    public static HashMap<String, View> tempBlockMap = new HashMap<>();
    /**
     * Maps a popup id to the container passed to popList, and a re-render replaces the stored
     * view.
     */
    public static HashMap<String, View> tempPopMap = new HashMap<>();

    /**
     * Convenience overload that appends the rendered views at the end of parent, because -1 is the
     * append position for ViewGroup.addView.
     */
    public static List<View> renderBlock(Context context, ViewGroup parent, Block block,
                                         FrameLayout.LayoutParams params, float initScale, DisplayImageOptions options, IssueBorder issueBorder) {
        return renderBlock(context, parent, block, params, initScale, options, issueBorder, -1);
    }

    /**
     * Adds the views for block to parent starting at index. params carries the block's frame (size
     * and margins), and item views copy it and add their own x/y offsets, so item coordinates are
     * relative to the block. initScale is the starting zoom for non-zoom panning images, options
     * configures ImageLoader in the stacked route, and issueBorder is read only for full-screen
     * HTML detection. A non-negative index is advanced after each stacked item so the items keep
     * their list order.
     */
    @SuppressLint({"NewApi", "StaticFieldLeak"})
    public static List<View> renderBlock(Context context, ViewGroup parent, Block block,
                                         FrameLayout.LayoutParams params, float initScale, DisplayImageOptions options, IssueBorder issueBorder, int index) {
        ArrayList<AbstractBlockItem> blockItemList = block.getBlockItemList();
        // Most views are built with the application context, while pdf, panorama and ad item views
        // receive the caller's context instead.
        Context cx = context.getApplicationContext();
        List<View> blockContent = new ArrayList<>();

        // Collected so these views can be raised above the other item views once the loop has
        // finished.
        List<View> clickableViews = new ArrayList<>();
        List<View> mediaViews = new ArrayList<>();

        float heightScale;

        // Even an empty block fills its slot, so the blocks that follow keep their position.
        if (blockItemList.isEmpty()) {
            // A non-zero alpha means the background colour is visible. A fully transparent colour
            // falls through to a Space.
            if (Color.alpha(block.getBackgroundColor()) != 0) {
                View view = new View(cx);
                view.setBackgroundColor(block.getBackgroundColor());
                parent.addView(view, index, params);
                blockContent.add(view);
            } else {
                Space space = new Space(cx);
                // Width wraps and height is the block height, and only the top margin from params
                // is kept, so the empty block reserves vertical room only.
                FrameLayout.LayoutParams spaceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, block.getHeight());
                spaceParams.setMargins(0, params.topMargin, 0, 0);
                parent.addView(space, index, spaceParams);
                blockContent.add(space);
            }
            return blockContent;
        }

        boolean hasPopup = false;
        if (block.getPopupInfo() != null) {
            hasPopup = true;
            // Modal popups are not rendered inline. An empty list is returned and nothing is added
            // to parent.
            if (block.getPopupInfo().getPopupType() == PopupInfo.PopupType.MODAL) {
                return blockContent;
            }
            InlinePopupView popupView = new InlinePopupView(cx);
            // Apply popup visibility and id now
            if (block.getPopupInfo() != null && !block.getPopupInfo().isInitiallyVisible()) {
                // INVISIBLE rather than GONE keeps the popup container's layout space while hiding
                // it.
                popupView.setVisibility(View.INVISIBLE);
            }
            // The view id is derived from the popup id, but only when the block id is non-empty.
            if (!TextUtils.isEmpty(block.getId())) {
                popupView.setId(RenderUtils.getValidHashIdFromString(block.getPopupId()));
            }
            // Added with the caller's params, so the popup occupies the block's frame.
            parent.addView(popupView, index, params);
            blockContent.add(popupView);

            // From here on, items go into the popup container and are appended in order, because
            // the caller's index referred to the old parent.
            parent = popupView;
            index = -1;
        }

        // Panning or zoom route: the block renders one image from an ImageBlock or PdfBlock item
        // inside a touch-handling view, plus its clickable areas. Every path in this branch
        // returns, so the stacked route below is not reached.
        if (block.isPanningBlock() || block.getMaxZoom() > 1) {
            // All candidate containers are created up front. Which of them end up attached depends
            // on the mode chosen by the clickable-area check below.
            TouchImageView imageView = new TouchImageView(cx);
            ImageView imageBackerView = new ImageView(cx);
            FrameLayout clickableAreaContainer = new FrameLayout(cx);
            LayoutInflater inflater = (LayoutInflater) cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ZoomLayout imageContainer = (ZoomLayout) inflater.inflate(R.layout.frame_zoom_layout, null);

            ScrollView verticalScrollView = new ScrollView(cx);
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(cx);

            if (!TextUtils.isEmpty(block.getId())) {
                imageView.setId(RenderUtils.getValidHashIdFromString(block.getId()));
            }

            // Copies size and margins from params. Inside a popup the image sits at the popup's
            // origin, so its margins are cleared.
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
            if (hasPopup) {
                imageParams.topMargin = 0;
                imageParams.leftMargin = 0;
            }

            imageView.setLayoutParams(imageParams);
            imageContainer.setLayoutParams(imageParams);
            verticalScrollView.setLayoutParams(imageParams);
            verticalScrollView.setVerticalScrollBarEnabled(false);
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
            // The horizontal scroller fills the vertical one, so the nested structure built at the
            // end can scroll on both axes.
            horizontalScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Instantly grab the image's ClickableAreaBlock if it contains one:
            Iterator<AbstractBlockItem> blockItemIterator = blockItemList.iterator();
            // The mode comes from the first ClickableAreaBlock only, because the loop breaks on
            // it. Panning with max zoom of 1 or less uses scroll views. Panning with max zoom
            // above 1 also hands the areas to the image view. Zoom without panning turns off the
            // image view's own touch handling and uses a ZoomLayout around a plain ImageView.
            // Without any clickable area this loop sets no flag.
            while(blockItemIterator.hasNext()) {
                AbstractBlockItem item = blockItemIterator.next();
                if (ClickableAreaBlock.class.isInstance(item)) {
                    if (block.isPanningBlock() && block.getMaxZoom() <= 1) {
                        imageView.setClickableAreaWithPanning(true);
                    } else if (block.isPanningBlock() && block.getMaxZoom() > 1) {
                        imageView.setClickableAreaWithPanningAndZoom(true);
                    } else {
                        // Back the image with a plain ImageView inside the clickableAreaContainer
                        imageView.setDisableTouch(true);
                        // The container takes the image's exact size, so areas positioned by pixel
                        // offsets line up with the backing image.
                        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        containerParams.height = imageParams.height;
                        containerParams.width = imageParams.width;
                        imageBackerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        clickableAreaContainer.setLayoutParams(containerParams);
                        clickableAreaContainer.addView(imageBackerView);
                    }
                    break;
                }
            }

            Iterator<AbstractBlockItem> itemIterator = blockItemList.iterator();
            PdfBlock pdfBlock = null;
            Uri uri = null;
            // Collects the image uri and places the clickable areas. If several image or PDF items
            // exist, the last one's uri wins, and pdfBlock is set only by a PdfBlock item.
            while (itemIterator.hasNext()) {
                AbstractBlockItem item = itemIterator.next();
                if (ImageBlock.class.isInstance(item)) {
                    uri = item.getUri();
                } else if (PdfBlock.class.isInstance(item)) {
                    uri = item.getUri();
                    pdfBlock = (PdfBlock) item;
                } else if (ClickableAreaBlock.class.isInstance(item)) {
                    ClickableAreaBlock clickableBlock = (ClickableAreaBlock) item;
                    View view = clickableBlock.getView(cx);
                    // ZoomLayout mode: the areas sit inside the same container as the backing
                    // image, so they move and scale with it.
                    if (imageView.disableTouch()) {
                        // Sized and offset by the area's own coordinates, which are relative to
                        // the container rather than to the block margins.
                        FrameLayout.LayoutParams areaParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        areaParams.height = clickableBlock.getHeight();
                        areaParams.width = clickableBlock.getWidth();
                        areaParams.leftMargin = clickableBlock.getX();
                        areaParams.topMargin = clickableBlock.getY();
                        // index refers to the outer parent, so it can exceed this container's
                        // child count. addView then throws, and the area is appended instead.
                        try {
                            clickableAreaContainer.addView(view, index, areaParams);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            clickableAreaContainer.addView(view, areaParams);
                        }
                        blockContent.add(view);
                        clickableViews.add(view);

                    } else {
                        FrameLayout.LayoutParams areaParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                        areaParams.height = clickableBlock.getHeight();
                        areaParams.width = clickableBlock.getWidth();
                        // if panning and zoom - we need to place the clickable areas
                        // differently because we scale the image.
                        if (imageView.isClickableAreaWithPanning() || imageView.isClickableAreaWithPanningAndZoom()) {
                            // Scaled from the unscaled coordinates with the same
                            // VerticalParser.getScaledInteger call that later sizes the image from
                            // its pixel dimensions, so the areas and the image share one
                            // coordinate space.
                            areaParams.height = VerticalParser.getScaledInteger(clickableBlock.getHeightWithoutScaling());
                            areaParams.width = VerticalParser.getScaledInteger(clickableBlock.getWidthWithoutScaling());
                            areaParams.leftMargin = VerticalParser.getScaledInteger(clickableBlock.getXWithoutScaling());
                            areaParams.topMargin = VerticalParser.getScaledInteger(clickableBlock.getYWithoutScaling());
                            clickableAreaContainer.addView(view, areaParams);

                            if (imageView.isClickableAreaWithPanningAndZoom()) {
                                // and we pass the clickable area to the imageView
                                imageView.setClickableAreaBlock(clickableBlock, view);
                            }
                        } else {
                            // Block margins plus the area's offset, the same placement the stacked
                            // route uses.
                            areaParams.leftMargin = areaParams.leftMargin + clickableBlock.getX();
                            areaParams.topMargin = areaParams.topMargin + clickableBlock.getY();
                            // And make it clickable
                            parent.addView(view, index, areaParams);
                            // Stays attached to the parent but hidden, and the image view receives
                            // the area together with its view.
                            view.setVisibility(View.INVISIBLE);
                            imageView.setClickableAreaBlock(clickableBlock, view);
                        }

                        blockContent.add(view);
                        clickableViews.add(view);
                    }
                }
            }

            // A panning or zoom block with no ImageBlock or PdfBlock returns only what was
            // collected so far, and the image containers are never attached.
            if (uri == null) {
                LogUtils.w(LOG_TAG, "uri is null, Panning/Zoom blocks must contain a image");
                return blockContent;
            }

            boolean isZoom = false;

            // For a path containing .pdf, the PDF is handed to PdfAsyncImageLoader with the image
            // frame size and a progress view showing the loader drawable through Glide. This
            // happens only on Lollipop or newer and only when the file exists.
            if (uri.getPath().contains(".pdf")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    File pdfFile = new File(uri.getPath());
                    if (pdfFile.exists()) {

                        ImageView progressImageView = new ImageView(cx);
                        progressImageView.setLayoutParams(imageParams);
                        parent.addView(progressImageView, index);
                        Glide.with(cx)
                                .load(R.drawable.loader)
                                .into(progressImageView);

                        PdfAsyncImageLoader imageLoader = new PdfAsyncImageLoader(imageParams.width, imageParams.height, cx, pdfBlock);

                        // The bitmap target is whichever view is actually shown: the
                        // TouchImageView, or the plain backing view in ZoomLayout mode.
                        if (!imageView.disableTouch()) {
                            imageLoader.loadBitmap(pdfFile, imageView, progressImageView, pdfBlock.getSharedAssetVerticalId(), pdfBlock.isSharedAsset());
                        } else {
                            imageLoader.loadBitmap(pdfFile, imageBackerView, progressImageView, pdfBlock.getSharedAssetVerticalId(), pdfBlock.isSharedAsset());
                        }
                    }
                    isZoom = true;
                }
            } else {

                Bitmap bitmap = null;
                // Files over 1000 KB, or content taller than the scaled height limit, are decoded
                // through getBitmap, which caps the pixel count, and a null result falls back to
                // the loader. Both loader calls here are synchronous, so decoding happens during
                // rendering.
                if (isFileSizeMoreThanOneMb(uri.getPath()) || block.getContentHeight() > VerticalParser.getScaledIntegerFromString(IMAGE_MAX_HEIGHT)) {
                    bitmap = getBitmap(uri.getPath());
                    if (bitmap == null) {
                        bitmap = ImageLoader.getInstance().loadImageSync(uri.toString());
                    }
                } else {
                    // Smaller images load unscaled (ImageScaleType.NONE), so full resolution is
                    // available when zoomed in.
                    DisplayImageOptions o = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).build();
                    bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), o);
                }
                if (!imageView.disableTouch()) {
                    if (imageView.isClickableAreaWithPanning() || imageView.isClickableAreaWithPanningAndZoom()) {
                        isZoom = true;
                        // Reads only the file's pixel dimensions, then sizes the image view to
                        // their scaled values so it matches the clickable areas scaled the same
                        // way above. For example, a 2000×1000 file gets the layout size
                        // getScaledInteger(2000) × getScaledInteger(1000).
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), opts);
                        int w = opts.outWidth;
                        int h = opts.outHeight;
                        imageView.setLayoutParams(new FrameLayout.LayoutParams(VerticalParser.getScaledInteger(w), VerticalParser.getScaledInteger(h)));
                    }
                    imageView.setImageBitmap(bitmap);
                } else {
                    isZoom = true;
                    imageBackerView.setImageBitmap(bitmap);
                }
            }
            // Long press and single tap are posted on the default EventBus from whichever view
            // receives touches in this mode. The long-press listeners return true, which consumes
            // the event.
            if (!imageView.disableTouch()) {
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        EventBus.getDefault().post(new LongPressEvent());
                        return true;
                    }
                });
            } else {
                imageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        EventBus.getDefault().post(new LongPressEvent());
                        return true;
                    }
                });
            }
            if (!imageView.disableTouch()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new SingleTapEvent());
                    }
                });
            } else {
                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new SingleTapEvent());
                    }
                });
            }

            float maxScaleX;
            float maxScaleY;
            float maxScale;
            float minScale;
            float imageScale;


            // From here on, the zoom decision depends only on the block's max zoom.
            isZoom = block.getMaxZoom() > 1;

            // imageScale becomes the smaller of the width and height ratios of content size to
            // initial size. For example, content 2000×1000 with initial 1000×800 gives 2.0 and
            // 1.25, so imageScale is 1.25. An infinite ratio from a zero initial dimension loses
            // to a finite one, and only when both are infinite does the check below reset it to 1.
            imageScale = (float) block.getContentWidth() / block.getInitialWidth();
            heightScale = (float) block.getContentHeight() / block.getInitialHeight();
            if (!(imageScale < heightScale)) {
                imageScale = heightScale;
            }
            if (Float.isInfinite(imageScale)) {
                imageScale = 1.f;
            }
            // Zoomable blocks may zoom out to 1. Non-zoom blocks get imageScale as both minimum
            // and maximum, which locks their zoom.
            minScale = imageScale;

            if (isZoom) {
                minScale = 1;
            }

            if (isZoom) {
                // The max scale is content size times max zoom over the block frame, taking the
                // smaller of the two axes. For example, content 2000×1600 with max zoom 2 and
                // frame 1000×1600 gives 4 and 2, so the result is 2.
                maxScaleX = (block.getContentWidth() * block.getMaxZoom() / params.width);
                maxScaleY = (block.getContentHeight() * block.getMaxZoom() / params.height);
                maxScale = (maxScaleX < maxScaleY) ? maxScaleX : maxScaleY;
                if (!imageView.disableTouch()) {
                    imageView.setMaxZoom(maxScale);
                } else {
                    imageContainer.setMaxZoom(maxScale, 0);
                }
            } else {
                if (!imageView.disableTouch()) {
                    imageView.setMaxZoom(imageScale);
                } else {
                    imageContainer.setMaxZoom(imageScale, 0);
                }
            }

            if (!imageView.disableTouch()) {
                imageView.setMinZoom(minScale);
            } else {
                imageContainer.setMinZoom(minScale, 0);
            }
            // The initial focus point is a fraction of the content size: an initial x of 500 over
            // a content width of 2000 gives 0.25.
            float centerX = (float) block.getInitialX() / block.getContentWidth();
            float centerY = (float) block.getInitialY() / block.getContentHeight();
            if (!imageView.disableTouch()) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Zoomable blocks start at imageScale and the others at the caller's initScale.
            // Panning-with-areas mode skips this and keeps the image at the size set from its
            // pixel dimensions.
            if (isZoom) {
                if (!imageView.disableTouch()) {
                    imageView.setZoom(imageScale, centerX, centerY);
                } else {
                    imageContainer.zoomBy( imageScale, false);
                }
            } else {
                if (!imageView.disableTouch()) {
                    if (!imageView.isClickableAreaWithPanning()) {
                        imageView.setZoom(initScale, centerX, centerY);
                    }
                } else {
                    imageContainer.zoomBy(initScale, false);
                }
            }
            // A visible background colour goes only on the view that actually gets attached.
            if (Color.alpha(block.getBackgroundColor()) != 0) {
                if (!imageView.disableTouch()) {
                    imageView.setBackgroundColor(block.getBackgroundColor());
                } else {
                    imageContainer.setBackgroundColor(block.getBackgroundColor());
                }
            }
            // The top-level view attached here depends on the mode: the ZoomLayout wrapping the
            // area container, the bare TouchImageView, or the nested scroll views for panning with
            // areas.
            if( imageView.disableTouch() ) {
                imageContainer.addView(clickableAreaContainer);
                parent.addView(imageContainer, index);
                blockContent.add(imageContainer);
            } else {
                if (!imageView.isClickableAreaWithPanning() && !imageView.isClickableAreaWithPanningAndZoom()) {
                    parent.addView(imageView, index);
                    blockContent.add(imageView);
                } else {
                    // Create a structure:
                    // verticalScrollView:
                    // |-> horizontalScrollView
                    //      |-> clickableAreaContainer
                    //            |-> clickable sub-views
                    //            |-> imageView
                    clickableAreaContainer.addView(imageView);
                    horizontalScrollView.addView(clickableAreaContainer);
                    verticalScrollView.addView(horizontalScrollView);
                    parent.addView(verticalScrollView, index);
                    blockContent.add(verticalScrollView);
                }
            }
            // Records the popup container under its popup id. This route returns blockContent,
            // whose first entry is the popup view.
            if (hasPopup) {
                popList(block.getPopupId(), parent);
            }
            return blockContent;
        }

        // SPAN VERTICAL
        if (Color.alpha(block.getBackgroundColor()) != 0) {
            View view = new View(cx);
            view.setBackgroundColor(block.getBackgroundColor());
            parent.addView(view, index, params);
            blockContent.add(view);
            // Keeps the item views after the background when inserting at a fixed position. -1
            // stays -1 and simply appends.
            if (index >= 0) {
                index++;
            }
        }

        for (AbstractBlockItem item : blockItemList) {
            // Clamps index to the current child count, so addView is not given an out-of-range
            // position. min leaves -1 unchanged.
            index = Math.min(index, parent.getChildCount());
            if (ImageBlock.class.isInstance(item)) {
                ImageBlock imageBlock = (ImageBlock) item;
                ImageView imageView = imageBlock.getView(cx);
                FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                // Inside a popup the item offsets replace the margins, because they are relative
                // to the popup container; otherwise they are added to the block's margins. For
                // example, a block top margin of 300 and an item y of 40 give 340 outside a popup
                // and 40 inside.
                if (hasPopup) {
                    imageViewParams.topMargin = imageBlock.getY();
                    imageViewParams.leftMargin = imageBlock.getX();
                } else {
                    if (!TextUtils.isEmpty(block.getId())) {
                        imageView.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                    }
                    imageViewParams.topMargin += imageBlock.getY();
                    imageViewParams.leftMargin += imageBlock.getX();
                }
                // A zero item size keeps the block's size from params.
                if (imageBlock.getHeight() != 0) {
                    imageViewParams.height = imageBlock.getHeight();
                }
                if (imageBlock.getWidth() != 0) {
                    imageViewParams.width = imageBlock.getWidth();
                }
                parent.addView(imageView, index, imageViewParams);
                blockContent.add(imageView);

                // FIT_XY stretches the bitmap to the frame set above.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Falls back to display options with memory caching and no scaling. The
                // replacement is local to this call.
                if (options == null) {
                    options = createDefaultDisplayOptions();
                }
                // Same size test as the panning route. getBitmap's capped result is set directly,
                // and a null result falls back to the loader's asynchronous display.
                if (isFileSizeMoreThanOneMb(item.getUri().getPath()) || block.getContentHeight() > VerticalParser.getScaledIntegerFromString(IMAGE_MAX_HEIGHT)) {
                    Bitmap bitmap = getBitmap(item.getUri().getPath());
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView, options);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView, options);
                }
            } else if (PdfBlock.class.isInstance(item)) {

                PdfBlock pdfItem = (PdfBlock) item;
                FrameLayout.LayoutParams pdfViewParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                // PDF items ignore their own offsets: they take the block's frame, or the popup's
                // origin inside a popup.
                if (hasPopup) {
                    pdfViewParams.topMargin = 0;
                    pdfViewParams.leftMargin = 0;
                }
                Uri pdfUri = pdfItem.getUri();
                ImageView pdfView = pdfItem.getView(context);
                // Only on Lollipop or newer, with an existing file, is the PDF handed to
                // PdfAsyncImageLoader with a progress view. Otherwise the pdf view is still added,
                // without that loading.
                if (pdfUri.getPath().contains(".pdf")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        File pdfFile = new File(pdfUri.getPath());
                        if (pdfFile.exists()) {
                            ImageView progressImageView = new ImageView(cx);
                            progressImageView.setLayoutParams(pdfViewParams);
                            parent.addView(progressImageView, index);

                            Glide.with(cx)
                                    .load(R.drawable.loader)
                                    .into(progressImageView);

                            PdfAsyncImageLoader imageLoader = new PdfAsyncImageLoader(pdfViewParams.width, pdfViewParams.height, cx, pdfItem);
                             imageLoader.loadBitmap(pdfFile, pdfView, progressImageView, pdfItem.getSharedAssetVerticalId(), pdfItem.isSharedAsset());
                        }
                    }
                }
                parent.addView(pdfView, index, pdfViewParams);
                blockContent.add(pdfView);
            } else if (MediaBlock.class.isInstance(item)) {
                MediaBlock mediaBlock = (MediaBlock) item;
                // Only media type 0 gets a view here, and other types add nothing.
                if (mediaBlock.getMediaType() == 0) {
                    View mediaViewContainer = mediaBlock.getView(cx);
                    FrameLayout.LayoutParams mediaViewParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                    // Media take their own size and offsets, the same way image items do.
                    mediaViewParams.height = mediaBlock.getHeight();
                    mediaViewParams.width = mediaBlock.getWidth();
                    if (hasPopup) {
                        mediaViewParams.leftMargin = mediaBlock.getX();
                        mediaViewParams.topMargin = mediaBlock.getY();
                    } else {
                        mediaViewParams.leftMargin += mediaBlock.getX();
                        mediaViewParams.topMargin += mediaBlock.getY();
                    }
                    // Detach the view from any previous parent
                    if (mediaViewContainer.getParent() != null) {
                        ((ViewGroup) mediaViewContainer.getParent()).removeView(mediaViewContainer);
                    }
                    parent.addView(mediaViewContainer, index, mediaViewParams);
                    blockContent.add(mediaViewContainer);
                    // Collected so media are raised above every other item view after the loop.
                    mediaViews.add(mediaViewContainer);
                }
            } else if (ClickableAreaBlock.class.isInstance(item)) {
                ClickableAreaBlock clickableBlock = (ClickableAreaBlock) item;
                View view = clickableBlock.getView(cx);

                FrameLayout.LayoutParams clickableAreaParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                clickableAreaParams.height = clickableBlock.getHeight();
                clickableAreaParams.width = clickableBlock.getWidth();
                // Same placement rule as image items: offsets replace the margins inside a popup
                // and are added to them outside.
                if (hasPopup) {
                    clickableAreaParams.leftMargin = clickableBlock.getX();
                    clickableAreaParams.topMargin = clickableBlock.getY();
                } else {
                    clickableAreaParams.leftMargin += clickableBlock.getX();
                    clickableAreaParams.topMargin += clickableBlock.getY();
                    // Only outside popups does the clickable view get the block-derived id.
                    if (!TextUtils.isEmpty(block.getId())) {
                        view.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                    }
                }
                parent.addView(view, index, clickableAreaParams);
                blockContent.add(view);

                clickableViews.add(view);
                checkClickableUri(clickableBlock, block.getId(), view);


            } else if (SlideShowBlock.class.isInstance(item)) {

                SlideShowBlock slideShowBlock = (SlideShowBlock) item;
                View slideShowBlockView = slideShowBlock.getView(cx);

                FrameLayout.LayoutParams slideShowParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);

                // Slide shows fill the block frame, and inside a popup they sit at the container's
                // origin.
                if (hasPopup) {
                    slideShowParams.topMargin = 0;
                    slideShowParams.leftMargin = 0;
                } else if (!TextUtils.isEmpty(block.getId())) {
                    slideShowBlockView.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                }

                parent.addView(slideShowBlockView, index, slideShowParams);
                blockContent.add(slideShowBlockView);
            } else if (HtmlBlock.class.isInstance(item)) {
                FrameLayout.LayoutParams htmlBlockParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                // With the resource flag on, an HTML item outside a popup that covers at least 95%
                // of the issue area is marked with setBlockTouch. For example, a 1000×2000 issue
                // (2,000,000) gives a threshold of 1,900,000, which a 1000×1900 block meets.
                if (cx.getResources().getBoolean(R.bool.use_em_fullscreen_html_handling)) {
                    if (!hasPopup && issueBorder != null && htmlBlockParams.height * htmlBlockParams.width >=
                            0.95 * issueBorder.mIssueWidth * issueBorder.mIssueHeight) {
                        ((HtmlBlock) item).setBlockTouch(true);
                    }
                }
                if (!TextUtils.isEmpty(block.getId())) {
                    ((HtmlBlock) item).setBlockId(block.getId());
                }
                // Gives this HTML item a position from the shared url list, whose keys have the
                // form blockId-position. The block-id list records which keys are already taken,
                // so successive HTML items of one block receive successive free positions. Each
                // key must split on - into an id and an integer, or parseInt throws.
                if (!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty() && !AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty()) {
                    positions:
                    for (Integer blockPosition : AlvaVexSingletonManager.getInstance().getBlockPositionList()) {
                        if (AlvaVexSingletonManager.getInstance().getUrlList().containsKey(block.getId() + "-" + blockPosition)) {
                            for (Map.Entry<String, String> entry : AlvaVexSingletonManager.getInstance().getUrlList().entrySet()) {
                                String []position = entry.getKey().split("-");
                                // An entry for a different position: claim blockId-blockPosition
                                // if it is free, else try the next position. Both outcomes leave
                                // the entry loop.
                                if (blockPosition != Integer.parseInt(position[1])) {
                                    if (!AlvaVexSingletonManager.getInstance().getBlockIdList().contains(block.getId() + "-" + blockPosition)) {
                                        ((HtmlBlock) item).setPosition(blockPosition);
                                        ((HtmlBlock) item).setBlockId(block.getId());
                                        AlvaVexSingletonManager.getInstance().addToBlockIdList(block.getId() + "-" + blockPosition);
                                        break positions;
                                    }
                                    continue positions;
                                }
                                // Same position: claim the key only when it belongs to this block.
                                // An entry of another block with the same position is passed over,
                                // and the scan moves to the next entry.
                                if (block.getId().equals(position[0])) {
                                    if (!AlvaVexSingletonManager.getInstance().getBlockIdList().contains(entry.getKey())) {
                                        ((HtmlBlock) item).setPosition(Integer.parseInt(position[1]));
                                        ((HtmlBlock) item).setBlockId(position[0]);
                                        AlvaVexSingletonManager.getInstance().addToBlockIdList(entry.getKey());
                                        break positions;
                                    }
                                    continue positions;
                                }
                            }
                        }
                    }
                }
                // The view is created only after the id, position and touch flag have been set on
                // the item.
                View htmlBlockView = item.getView(cx);
                if (hasPopup) {
                    htmlBlockParams.topMargin = 0;
                    htmlBlockParams.leftMargin = 0;
                } else if (!TextUtils.isEmpty(block.getId())) {
                    htmlBlockView.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                }
                parent.addView(htmlBlockView, index, htmlBlockParams);
                blockContent.add(htmlBlockView);
            } else if (HtmlTextBlock.class.isInstance(item)) {
                FrameLayout.LayoutParams htmlBlockParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                View htmlTextBlockView = item.getView(cx);
                if (hasPopup) {
                    htmlBlockParams.topMargin = 0;
                    htmlBlockParams.leftMargin = 0;
                } else if (!TextUtils.isEmpty(block.getId())) {
                    htmlTextBlockView.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                }
                parent.addView(htmlTextBlockView, index, htmlBlockParams);
                blockContent.add(htmlTextBlockView);
            } else if (PanoramaBlock.class.isInstance(item)) {
                PanoramaBlock panoramaBlock = (PanoramaBlock) item;
                View panoramaBlockView = panoramaBlock.getView(context);
                FrameLayout.LayoutParams panoramaParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                if (!hasPopup) {
                    if (!TextUtils.isEmpty(block.getId())) {
                        panoramaBlockView.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                    }
                } else {
                    panoramaParams.topMargin = 0;
                    panoramaParams.leftMargin = 0;
                }
                parent.addView(panoramaBlockView, index, panoramaParams);
                blockContent.add(panoramaBlockView);
            } else if (ImageSequenceBlock.class.isInstance(item)) {
                ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) item;
                ImageSequenceView imageSequenceView = imageSequenceBlock.getView(cx);
                View imageSequenceViewContainer = imageSequenceBlock.getView(cx);
                FrameLayout.LayoutParams imageSequenceViewParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                if (hasPopup) {
                    imageSequenceViewParams.topMargin = 0;
                    imageSequenceViewParams.leftMargin = 0;
                } else if (!TextUtils.isEmpty(block.getId())) {
                    imageSequenceViewContainer.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                }
                parent.addView(imageSequenceView, index, imageSequenceViewParams);
                blockContent.add(imageSequenceView);
                imageSequenceView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else if (AdBlock.class.isInstance(item)) {
                AdBlock adBlock = (AdBlock) item;
                // Ad views get no block-derived id, and inside a popup they sit at the container's
                // origin.
                View adBlockView = adBlock.getView(context);
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                if (hasPopup) {
                    adParams.topMargin = 0;
                    adParams.leftMargin = 0;
                }
                parent.addView(adBlockView, index, adParams);
                blockContent.add(adBlockView);
            } else {
                // Any other item type wraps its content but keeps the block's margins.
                View itemView = item.getView(cx);
                FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                itemParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                itemParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                if (!hasPopup) {
                    if (!TextUtils.isEmpty(block.getId())) {
                        itemView.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                    }
                }
                parent.addView(itemView, index, itemParams);
                blockContent.add(itemView);
            }

            // Advances a fixed insertion point so the next item goes after this one.
            if (index >= 0) {
                index++;
            }
        }
        // bringToFront moves each view to the end of its parent's children. Raising clickables
        // first and media second leaves the media on top and the clickable areas just below them.
        for (View clickableView : clickableViews) {
            clickableView.bringToFront();
        }

        for (View mediaView : mediaViews) {
            mediaView.bringToFront();
        }
        // Debug-only marker: when logging is enabled, a one-pixel blue line marks the top of
        // blocks that have a transition.
        if (LogUtils.LOG) {
            if (block.hasTransition()) {
                View transitionViewIndicator = new View(cx);
                FrameLayout.LayoutParams transitionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
                transitionParams.setMargins(0, params.topMargin, 0, 0);
                transitionViewIndicator.setBackgroundColor(Color.BLUE);
                parent.addView(transitionViewIndicator, index, transitionParams);
                blockContent.add(transitionViewIndicator);
            }
        }
        // Inside a popup, the caller receives only the popup container, which holds all the item
        // views, instead of the individual views.
        if (hasPopup) {
            ArrayList<View> views = new ArrayList<View>();
            views.add(parent);
            popList(block.getPopupId(), parent);
            return views;
        } else {
            return blockContent;
        }
    }


    /**
     * Registers a popup's container under its popup id. Duplicate ids collapse in the set, and the
     * map keeps the latest view.
     */
    static void popList(String popupId, View view) {
        tempPopupIds.add(popupId);
        tempPopMap.put(popupId, view);
    }


    static void checkClickableUri(ClickableAreaBlock clickableBlock, String blockID, View view) {
        if (clickableBlock.getUri() != null && clickableBlock.getUri().toString().startsWith("popup://")) {
            tempBlockIds.add(blockID);
            tempBlockMap.put(blockID, view);
        }
    }

    /**
     * Defaults for the stacked route: memory cache on, disk cache off, no downscaling.
     */
    private static DisplayImageOptions createDefaultDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .build();
    }

    /**
     * Decodes an image file to roughly at most 1,200,000 pixels. An image under that cap is
     * decoded in full. Otherwise the method finds the first integer sample factor that brings the
     * pixel count to or under the cap, steps back one so the decoded image stays above the cap,
     * then rescales to the cap while keeping the aspect ratio.
     */
    public static Bitmap getBitmap(String path) {

        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        bitmapOption.inJustDecodeBounds = true;
        // For an unreadable file BitmapFactory reports -1 for both dimensions, so the product is 1
        // and no sampling happens. The full decode below then returns null, which callers treat as
        // the signal to fall back to the loader.
        BitmapFactory.decodeFile(path, bitmapOption);

        int width = bitmapOption.outWidth;
        int height = bitmapOption.outHeight;

        long actualSize = width * height;
        int maxSize = 1200000;
        Bitmap bitmap;
        int inSample;
        // For example, 4000×3000 is 12,000,000 pixels. Factors 1, 2 and 3 give 12,000,000,
        // 3,000,000 and about 1,333,333, all over the cap, while 4 gives 750,000, so the loop
        // stops at 4 and 3 is used.
        for (inSample = 1; actualSize * (1.0d / Math.pow(inSample, 2)) > maxSize; inSample++) ;
        if (inSample > 1) {
            inSample = inSample - 1;
            bitmapOption = new BitmapFactory.Options();
            // BitmapFactory may round the sample factor down to a power of two, so the sampled
            // size is approximate, and the rescale below brings it to the cap either way.
            bitmapOption.inSampleSize = inSample;
            Bitmap sampledBitmap = BitmapFactory.decodeFile(path, bitmapOption);
            if (sampledBitmap == null) {
                return null;
            }
            int sampleHeight = sampledBitmap.getHeight();
            int sampleWidth = sampledBitmap.getWidth();
            // Target height is sqrt(cap / aspect) and width follows the aspect, so width × height
            // comes to about the cap. For example, a 2000×1500 sample has an aspect of 1.333,
            // giving about 948.7 by 1264.9, which is truncated to 1264×948.
            double ratio = sampleWidth / (double) sampleHeight;
            double y = Math.sqrt((maxSize) / ratio);
            double x = (y / sampleHeight) * sampleWidth;
            bitmap = Bitmap.createScaledBitmap(sampledBitmap, (int) x, (int) y, true);
            // The intermediate bitmap is recycled at once to release its pixel memory.
            sampledBitmap.recycle();
        } else
            bitmap = BitmapFactory.decodeFile(path);
        return bitmap;
    }

    /**
     * Integer division to whole KiB, so the test is true from 1001 × 1024 = 1,025,024 bytes, while
     * 1,024,000 bytes gives exactly 1000 and false. File.length returns 0 for a missing file,
     * which gives false.
     */
    public static boolean isFileSizeMoreThanOneMb(String path) {
        File file = new File(path);
        long sizeInKb = (file.length()) / 1024;
        return sizeInKb > 1000;
    }
}
