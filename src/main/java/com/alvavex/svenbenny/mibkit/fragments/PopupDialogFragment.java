/*
 * Builds and shows a modal popup for one content block as a full-screen dialog fragment.
 * newInstance copies the block's geometry and popup flags into the argument Bundle and parcels the
 * block itself, while the two media players are set directly on the instance. onCreateView reads
 * those arguments and builds the view tree through createPopupView, which places each block item
 * into one content frame and sizes it with getPopUpLayoutParams. That helper also writes the
 * static scroll flag on EnableScrollForModalPopUp, which later picks a ScrollView or a plain frame
 * as the root. After the tree exists, auto-start media are played, onStop pauses some media and
 * onDestroy can stop a foreground video service.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.EnableScrollForModalPopUp;
import com.alvavex.svenbenny.mibkit.utils.HandleModalPopUpViewFrame;
import com.alvavex.svenbenny.mibkit.utils.HandlePopUpModalInlineVideo;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.otaliastudios.zoom.ZoomLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class PopupDialogFragment extends DialogFragment {

    /**
     * Keys of the argument Bundle filled by newInstance. The margins, sizes and flags are stored
     * as separate entries beside the parceled block, and onCreateView reads both.
     */
    private static final String ID = "id";
    private static final String LEFT = "margin-left";
    private static final String TOP = "margin-top";
    private static final String RIGHT = "margin-right";
    private static final String BOTTOM = "margin-bottom";
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    private static final String PATH = "path";
    private static final String CENTERED = "centered";
    private static final String CLOSEBOX = "closebox-enabled";
    private static final String INITVISIBLE = "initially-visible";
    private static final String BLOCK = "block";
    private static final String DUAL_LAYOUT = "dual-layout";
    private static final String TRANSITION = "transition";
    private static final String VERTICAL_ID = "vertical-id";
    private static final String ISSUE_GUID = "issue-guid";
    /**
     * These two players live only on this instance and are not put in the Bundle.
     * setRetainInstance in onCreate keeps the instance, and so these references, across
     * configuration changes.
     */
    private VerticalActionHandler.SoundEffectPlayerCreator soundEffectPlayerCreator;
    private AlvavexMediaPlayer player;

    /**
     * Copied from the arguments in onCreateView, then passed unchanged to every handleMediaAction
     * call in onCreateView and onStop.
     */
    String verticalId;
    String issueGuid;

    /**
     * popupView is the root returned by createPopupView and is reused in onStop for pause actions.
     * popupBlock is the parceled block whose item list is walked in onCreateView, createPopupView
     * and onStop.
     */
    View popupView;
    Block popupBlock;

    /**
     * Read from the CENTERED argument; getPopUpLayoutParams uses it to choose centre gravity over
     * margin-based placement.
     */
    boolean isCentered;

    /**
     * The block must carry popup info, since getPopupInfo() is dereferenced for the path and the
     * three flags. The players go through the private setters rather than the Bundle.
     */
    public static PopupDialogFragment newInstance(Block block, boolean isDualLayout, VerticalActionHandler.SoundEffectPlayerCreator soundEffectPlayerCreator, AlvavexMediaPlayer alvavexMediaPlayer, String verticalId, String issueGuid) {
        final PopupDialogFragment fragment = new PopupDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ID, block.getId());
        args.putInt(LEFT, block.getMarginLeft());
        args.putInt(TOP, block.getMarginTop());
        args.putInt(RIGHT, block.getMarginRight());
        args.putInt(BOTTOM, block.getMarginBottom());
        args.putInt(HEIGHT, block.getHeight());
        args.putInt(WIDTH, block.getWidth());
        args.putString(PATH, block.getPopupInfo().getPath());
        args.putBoolean(CENTERED, block.getPopupInfo().isCentered());
        args.putBoolean(CLOSEBOX, block.getPopupInfo().isCloseBoxEnabled());
        args.putBoolean(INITVISIBLE, block.getPopupInfo().isInitiallyVisible());
        args.putParcelable(BLOCK, block);
        args.putBoolean(DUAL_LAYOUT, isDualLayout);
        args.putString(VERTICAL_ID, verticalId);
        args.putString(ISSUE_GUID, issueGuid);
        fragment.setSoundEffectPlayerCreator(soundEffectPlayerCreator);
        fragment.setAlvavexMediaPlayer(alvavexMediaPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each start stretches the dialog window to the default display's full pixel size, so the
     * content's margins and gravity apply inside a full-screen window instead of the dialog's
     * wrapped size.
     */
    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, including the injected players, when the activity is
        // recreated for a configuration change.
        setRetainInstance(true);

        // On a restore with the dual-layout flag set, the popup is removed instead of rebuilt; the
        // allowing-state-loss variant still commits even if the activity state has already been
        // saved.
        if (savedInstanceState != null && getArguments() != null && getArguments().getBoolean(DUAL_LAYOUT, false)) {
            dismissAllowingStateLoss();
        }

        // The returned instance is discarded; the call comes before createPopupView reads and
        // writes the static scroll flag.
        EnableScrollForModalPopUp.getInstance(getContext());
    }



    /**
     * Builds the view tree first, because the size check, the auto-start media and the
     * inline-video registration below all use popupView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        popupBlock = args.getParcelable(BLOCK);
        verticalId = args.getString(VERTICAL_ID);
        issueGuid = args.getString(ISSUE_GUID);
        isCentered = args.getBoolean(CENTERED);
        popupView = createPopupView(popupBlock, isCentered);

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }

        // Compares the popup's inner area with half the screen's pixel count. For a 1080x1920
        // screen half is 1,036,800; a block 1000 wide with 20+20 side margins and 1200 high with
        // no vertical margins gives 960*1200 = 1,152,000, so a click on the root view dismisses.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int pixels = displayMetrics.heightPixels * displayMetrics.widthPixels;
        int width = getArguments().getInt(WIDTH,0) - getArguments().getInt(LEFT,0) - getArguments().getInt(RIGHT,0);
        int height = getArguments().getInt(HEIGHT,0) - getArguments().getInt(TOP,0) - getArguments().getInt(BOTTOM,0);

        int popupArea = width*height;

        if (pixels/2 < popupArea) {
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }

        // Each MediaBlock with a non-zero autoStart is played. Media type 4 gets a fresh player
        // from soundEffectPlayerCreator on each match, so several such items play on separate
        // players; every other type shares the injected player.
        for (AbstractBlockItem item : popupBlock.getBlockItemList()) {
            if (MediaBlock.class.isInstance(item)) {

                MediaBlock mediaBlock = (MediaBlock) item;
                if (mediaBlock.getAutoStart() != 0) {
                    AlvavexMediaPlayer alvavexMediaPlayer;
                    if (mediaBlock.getMediaType() == 4) {
                        alvavexMediaPlayer = soundEffectPlayerCreator.createPlayer();
                        VerticalActionHandler.handleMediaAction(getActivity(), popupView, alvavexMediaPlayer, mediaBlock, "play", verticalId, issueGuid);
                    } else {
                        VerticalActionHandler.handleMediaAction(getActivity(), popupView, player, mediaBlock, "play", verticalId, issueGuid);
                    }
                }
            }
        }

        HandlePopUpModalInlineVideo.getInstance().addView(popupView);

        return popupView;
    }

    /**
     * Two passes over the item list. The first handles only clickable areas and sets mode flags on
     * the single touchImageView; the second places images, sequences, slideshows and any other
     * items into flContent and reads those flags. Clickable views are then raised, an optional
     * close button is added, and the scroll flag picks the root.
     */
    private View createPopupView(Block block, boolean isCentered) {

        // Used as the root only when the scroll flag is on at the end of this method.
        ScrollView scrollView = new ScrollView(getActivity());
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(sl);

        final FrameLayout fl = new FrameLayout(getActivity());
        final FrameLayout flContent = new FrameLayout(getActivity());

        ArrayList<View> views = new ArrayList<>();

        // Created once per call and shared by every item. touchImageView shows the image when
        // touch stays enabled; imageView inside scaleLayout shows it when the first pass disabled
        // touch.
        TouchImageView touchImageView = new TouchImageView(getContext());
        ImageView imageView = new ImageView(getActivity());

        final FrameLayout zoomImageLayout = new FrameLayout(getActivity());

        // Inflated with a null parent, so the XML root's layout params are not applied; the view
        // is sized only by the container it is later added to.
        ZoomLayout scaleLayout = (ZoomLayout) ((LayoutInflater) (getActivity())
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.frame_zoom_layout, null);

        // Nested around zoomImageLayout in both panning modes to give scrolling on both axes, with
        // the scrollbars hidden.
        final ScrollView verticalScroll = new ScrollView(getContext());
        final HorizontalScrollView horizontalScroll = new HorizontalScrollView(getContext());
        verticalScroll.setVerticalScrollBarEnabled(false);
        horizontalScroll.setHorizontalScrollBarEnabled(false);

        // A panning block with max zoom up to 1 sets panning mode, and a panning block above 1
        // sets panning-and-zoom mode. A non-panning block disables touch and places the area at
        // its scaled position in zoomImageLayout. The flags stay on the shared touchImageView for
        // the rest of the build.
        for (AbstractBlockItem item : block.getBlockItemList()) {
            if (ClickableAreaBlock.class.isInstance(item)) {
                if (block.isPanningBlock() && block.getMaxZoom() <= 1) {
                    touchImageView.setClickableAreaWithPanning(true);
                } else if (block.isPanningBlock() && block.getMaxZoom() > 1) {
                    touchImageView.setClickableAreaWithPanningAndZoom(true);
                } else {
                    touchImageView.setDisableTouch(true);

                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                    View view = clickableAreaBlock.getView(getActivity());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(clickableAreaBlock.getWidth(), clickableAreaBlock.getHeight());
                    layoutParams.leftMargin = clickableAreaBlock.getX();
                    layoutParams.topMargin = clickableAreaBlock.getY();

                    // The block may hand back a view still attached to an earlier popup. Adding a
                    // child that already has a parent throws IllegalStateException, so it is
                    // detached first, here and in the panning modes below.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    zoomImageLayout.addView(view, layoutParams);
                    views.add(view);
                }

                // In either panning mode, areas are laid out from unscaled coordinates passed
                // through VerticalParser.getScaledInteger. They go into the same zoomImageLayout
                // that later holds the TouchImageView, so they scroll with the image.
                if (touchImageView.isClickableAreaWithPanning() || touchImageView.isClickableAreaWithPanningAndZoom()) {

                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                    View view = clickableAreaBlock.getView(getActivity());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(VerticalParser.getScaledInteger(clickableAreaBlock.getWidthWithoutScaling()), VerticalParser.getScaledInteger(clickableAreaBlock.getHeightWithoutScaling()));

                    layoutParams.height = VerticalParser.getScaledInteger(clickableAreaBlock.getHeightWithoutScaling());
                    layoutParams.width = VerticalParser.getScaledInteger(clickableAreaBlock.getWidthWithoutScaling());
                    layoutParams.leftMargin = VerticalParser.getScaledInteger(clickableAreaBlock.getXWithoutScaling());
                    layoutParams.topMargin = VerticalParser.getScaledInteger(clickableAreaBlock.getYWithoutScaling());

                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    zoomImageLayout.addView(view, layoutParams);
                    views.add(view);

                    if (touchImageView.isClickableAreaWithPanningAndZoom()) {
                        touchImageView.setClickableAreaBlock(clickableAreaBlock, view);
                    }
                }
            }
        }

        // Second pass, dispatched by item type. Each branch sizes the popup the same way: block
        // size minus both margins on each axis, then one margin subtracted again according to the
        // pinning values.
        for (AbstractBlockItem item : block.getBlockItemList()) {
            if ((ImageBlock.class.isInstance(item))) {
                // Static image: the block is not panning and its max zoom is not above 1.
                if (!block.isPanningBlock() && !(block.getMaxZoom() > 1)) {
                    int initialPopupWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
                    int initialPopupHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();

                    ImageView blockImageView = ((ImageBlock) item).getView(getActivity());

                    // Example: width 800 with left 50 and right 30 gives 720; pinning 3 subtracts
                    // the right margin again, giving 690, while pinning 1 would give 670.
                    if (block.getPinning() == 3) {
                        initialPopupWidth = initialPopupWidth - block.getMarginRight();
                    } else if (block.getPinning() == 1) {
                        initialPopupWidth = initialPopupWidth - block.getMarginLeft();
                    }

                    if (block.getVerticalPinning() == 7) {
                        initialPopupHeight = initialPopupHeight - block.getMarginBottom();
                    } else if (block.getVerticalPinning() == 5) {
                        initialPopupHeight = initialPopupHeight - block.getMarginTop();
                    }

                    // Must run before the scroll-flag check below, because this call is what sets
                    // the flag for this item.
                    FrameLayout.LayoutParams flParams = getPopUpLayoutParams(block, initialPopupWidth, initialPopupHeight, isCentered);


                    if (blockImageView.getParent() != null) {
                        ((ViewGroup) blockImageView.getParent()).removeView(blockImageView);
                    }

                    blockImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // A file over one megabyte, or content taller than the scaled
                    // IMAGE_MAX_HEIGHT, goes through BlockRenderer.getBitmap. If that returns
                    // null, ImageLoader displays the image asynchronously with
                    // ImageScaleType.NONE, so the image is not scaled down while decoding.
                    if (BlockRenderer.isFileSizeMoreThanOneMb(item.getUri().getPath()) || block.getContentHeight() > VerticalParser.getScaledIntegerFromString(BlockRenderer.IMAGE_MAX_HEIGHT)) {
                        Bitmap bitmap = BlockRenderer.getBitmap(item.getUri().getPath());

                        if (bitmap == null) {
                            DisplayImageOptions options = new DisplayImageOptions
                                    .Builder()
                                    .imageScaleType(ImageScaleType.NONE).build();

                            ImageLoader.getInstance().displayImage(item.getUri().toString(), blockImageView, options);

                        } else {
                            blockImageView.setImageBitmap(bitmap);
                        }
                    } else {
                        ImageLoader.getInstance().displayImage(item.getUri().toString(), blockImageView);

                    }

                    // With scrolling on, the image itself carries flParams inside flContent.
                    // Without it, the image fills flContent and flContent takes flParams. Later
                    // sized items replace flContent's params, so the last one wins.
                    if (EnableScrollForModalPopUp.getScrollEnable()) {
                        flContent.addView(blockImageView, flParams);
                    } else {
                        flContent.addView(blockImageView);
                        flContent.setLayoutParams(flParams);
                    }

                    // Tapping the image dismisses only while a dialog exists and is showing.
                    blockImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if(getDialog() != null && getDialog().isShowing())
                                getDialog().dismiss();
                        }
                    });
                } else {

                    // Zoomable image: the block is panning or its max zoom is above 1.
                    int initialPopupWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
                    int initialPopupHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();

                    if (block.getPinning() == 3) {
                        initialPopupWidth = initialPopupWidth - block.getMarginRight();
                    } else if (block.getPinning() == 1) {
                        initialPopupWidth = initialPopupWidth - block.getMarginLeft();
                    }

                    if (block.getVerticalPinning() == 7) {
                        initialPopupHeight = initialPopupHeight - block.getMarginBottom();
                    } else if (block.getVerticalPinning() == 5) {
                        initialPopupHeight = initialPopupHeight - block.getMarginTop();
                    }

                    FrameLayout.LayoutParams flParams = getPopUpLayoutParams(block, initialPopupWidth, initialPopupHeight, isCentered);

                    float availableRoomX = 0;
                    float availableRoomY = 0;
                    float maxZoom = 0;
                    float minZoom = 0;
                    boolean isPanning = block.getMaxZoom()>1;

                    // Base zoom is content size over initial size per axis, and the smaller axis
                    // wins. Content 2000x1500 with initial 1000x500 gives 2.0 and 3.0, so maxZoom
                    // is 2.0. A zero initial size gives an infinite ratio, which is reset to 1.
                    availableRoomX = (float) block.getContentWidth() / block.getInitialWidth();
                    availableRoomY = (float) block.getContentHeight() / block.getInitialHeight();

                    maxZoom = availableRoomX < availableRoomY ? availableRoomX : availableRoomY;
                    if (Float.isInfinite(maxZoom))
                        maxZoom = 1;
                    // isPanning is true only when the block's own max zoom is above 1, not when
                    // isPanningBlock is set. In that case the user can zoom out to 1; otherwise
                    // both limits equal maxZoom, which fixes the zoom.
                    minZoom = isPanning ? 1 : maxZoom;

                    if (isPanning) {
                        // Example: content 2000x1500, block max zoom 2 and a 1000x1000 frame give
                        // 4 and 3, so the upper limit is 3.
                        availableRoomX = block.getContentWidth() * block.getMaxZoom() / flParams.width;
                        availableRoomY = block.getContentHeight() * block.getMaxZoom() / flParams.height;
                        // the panning limit only applies to the max zoom; the initial zoom keeps maxZoom
                        float panningMaxZoom = availableRoomX < availableRoomY ? availableRoomX : availableRoomY;

                        // disableTouch() is true only after the first pass met a clickable area in
                        // a non-panning block; the limits then go to the ZoomLayout instead of the
                        // TouchImageView.
                        if (!touchImageView.disableTouch()) {
                            touchImageView.setMaxZoom(panningMaxZoom);
                        } else {
                            scaleLayout.setMaxZoom(panningMaxZoom, 0);
                        }
                    } else {
                        if (!touchImageView.disableTouch()) {
                            touchImageView.setMaxZoom(maxZoom);
                        } else {
                            scaleLayout.setMaxZoom(maxZoom, 0);
                        }
                    }

                    if (!touchImageView.disableTouch()) {
                        touchImageView.setMinZoom(minZoom);
                    } else {
                        scaleLayout.setMinZoom(minZoom, 0);
                    }

                    // The initial position as a fraction of the content size: initialX 500 on a
                    // content width of 2000 gives 0.25.
                    float focusPointX = block.getInitialX() / ((float) block.getContentWidth());
                    float focusPointY = block.getInitialY() / ((float) block.getContentHeight());

                    // Panning starts zoomed to maxZoom, at the focus point on the TouchImageView
                    // or without animation on the ZoomLayout. Otherwise a touch-enabled view is
                    // centre-cropped at the focus point, except in panning-only clickable mode.
                    if (isPanning) {
                        if (!touchImageView.disableTouch()) {
                            touchImageView.setZoom(maxZoom, focusPointX, focusPointY);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            scaleLayout.zoomTo(maxZoom,false);
                        }
                    } else {
                        if (!touchImageView.disableTouch()) {
                            if (!touchImageView.isClickableAreaWithPanning())
                                touchImageView.setZoom(0, focusPointX, focusPointY, ImageView.ScaleType.CENTER_CROP);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }

                    // A fully transparent background colour is skipped, so the view keeps its
                    // default background.
                    if (Color.alpha(block.getBackgroundColor()) != 0) {
                        if (!touchImageView.disableTouch()) {
                            touchImageView.setBackgroundColor(block.getBackgroundColor());
                        } else {
                            scaleLayout.setBackgroundColor(block.getBackgroundColor());
                        }
                    }

                    // These views are shared by every ImageBlock of the block, so any earlier
                    // placement is detached before the view is added again below.
                    if (!touchImageView.disableTouch()) {
                        if (touchImageView.getParent() != null)
                            ((ViewGroup) touchImageView.getParent()).removeView(touchImageView);
                    } else {
                        if (scaleLayout.getParent() != null)
                            ((ViewGroup) scaleLayout.getParent()).removeView(scaleLayout);
                    }

                    Bitmap bm = null;


                    // Loaded synchronously here because the bitmap is set on the view straight
                    // away. The large-file test matches the static branch, but the fallbacks are
                    // swapped: the large path uses default options and the normal path uses
                    // ImageScaleType.NONE.
                    touchImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (BlockRenderer.isFileSizeMoreThanOneMb(item.getUri().getPath()) || block.getContentHeight() > VerticalParser.getScaledIntegerFromString(BlockRenderer.IMAGE_MAX_HEIGHT)) {
                        bm = BlockRenderer.getBitmap(item.getUri().getPath());
                        if (bm == null)
                            bm = ImageLoader.getInstance().loadImageSync(item.getUri().toString());
                    } else {
                        DisplayImageOptions options = new DisplayImageOptions
                                .Builder()
                                .imageScaleType(ImageScaleType.NONE).build();
                        bm = ImageLoader.getInstance().loadImageSync(item.getUri().toString(), options);
                    }


                    if (!touchImageView.disableTouch()) {
                        touchImageView.setImageBitmap(bm);
                    } else {
                        imageView.setImageBitmap(bm);
                    }

                    // inJustDecodeBounds reads only the file's dimensions without decoding pixels.
                    // The TouchImageView is sized to those dimensions, scaled the same way as the
                    // clickable areas, so the scroll views span the whole image and the areas line
                    // up with it.
                    if (touchImageView.isClickableAreaWithPanning() || touchImageView.isClickableAreaWithPanningAndZoom()) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(new File(item.getUri().getPath()).getAbsolutePath(), bounds);

                        touchImageView.setLayoutParams(new FrameLayout.LayoutParams(VerticalParser.getScaledInteger(bounds.outWidth), VerticalParser.getScaledInteger(bounds.outHeight)));
                    }

                    // With touch enabled, panning modes nest image and areas in the two scroll
                    // views; otherwise the TouchImageView goes straight into flContent. With touch
                    // disabled, imageView and the first-pass areas sit in zoomImageLayout inside
                    // the ZoomLayout. Each arrangement dismisses on tap.
                    if (!touchImageView.disableTouch()) {
                        if (touchImageView.isClickableAreaWithPanning() || touchImageView.isClickableAreaWithPanningAndZoom()) {
                            zoomImageLayout.addView(touchImageView);
                            horizontalScroll.addView(zoomImageLayout);
                            verticalScroll.addView(horizontalScroll);
                            flContent.addView(verticalScroll);
                        } else {
                            flContent.addView(touchImageView);
                        }
                        flContent.setLayoutParams(flParams);
                        touchImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                if(getDialog() != null && getDialog().isShowing())
                                    getDialog().dismiss();
                            }
                        });
                    } else {
                        zoomImageLayout.addView(imageView);
                        scaleLayout.addView(zoomImageLayout);
                        flContent.addView(scaleLayout);
                        flContent.setLayoutParams(flParams);
                        scaleLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(getDialog() != null && getDialog().isShowing())
                                    getDialog().dismiss();
                            }
                        });
                    }
                }
            } else if (ClickableAreaBlock.class.isInstance(item)) {
                // Only runs when the first pass neither disabled touch nor placed the areas in the
                // panning image layer itself.
                if (!touchImageView.disableTouch() && !touchImageView.isClickableAreaWithPanning() && !touchImageView.isClickableAreaWithPanningAndZoom()) {
                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                    View view = clickableAreaBlock.getView(getActivity());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(clickableAreaBlock.getWidth(), clickableAreaBlock.getHeight());
                    layoutParams.leftMargin = clickableAreaBlock.getX();
                    layoutParams.topMargin = clickableAreaBlock.getY();

                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    flContent.addView(view, layoutParams);
                    views.add(view);
                }
            } else if (ImageSequenceBlock.class.isInstance(item)) {
                // Sized like the other items. The delayed-start event is posted only after the
                // sequence view is in flContent and set to FIT_XY.
                ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) item;
                ImageSequenceView imageSequenceView = imageSequenceBlock.getView(getContext());
                int initialPopupWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
                int initialPopupHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();

                if (block.getPinning() == 3) {
                    initialPopupWidth = initialPopupWidth - block.getMarginRight();
                } else if (block.getPinning() == 1) {
                    initialPopupWidth = initialPopupWidth - block.getMarginLeft();
                }

                if (block.getVerticalPinning() == 7) {
                    initialPopupHeight = initialPopupHeight - block.getMarginBottom();
                } else if (block.getVerticalPinning() == 5) {
                    initialPopupHeight = initialPopupHeight - block.getMarginTop();
                }

                FrameLayout.LayoutParams flParams = getPopUpLayoutParams(block, initialPopupWidth, initialPopupHeight, isCentered);

                if (imageSequenceView.getParent() != null) {
                    ((ViewGroup) imageSequenceView.getParent()).removeView(imageSequenceView);
                }

                flContent.addView(imageSequenceView);
                flContent.setLayoutParams(flParams);
                imageSequenceView.setScaleType(ImageView.ScaleType.FIT_XY);

                EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
            } else if (SlideShowBlock.class.isInstance(item)) {
                SlideShowBlock slideShowBlock = (SlideShowBlock) item;
                View slideShowView = slideShowBlock.getView(getContext());

                // Sizing is computed even when the slideshow is not auto-played, because it also
                // sets flContent's params and the scroll flag.
                int initialPopupWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
                int initialPopupHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();

                if (block.getPinning() == 3) {
                    initialPopupWidth = initialPopupWidth - block.getMarginRight();
                } else if (block.getPinning() == 1) {
                    initialPopupWidth = initialPopupWidth - block.getMarginLeft();
                }

                if (block.getVerticalPinning() == 7) {
                    initialPopupHeight = initialPopupHeight - block.getMarginBottom();
                } else if (block.getVerticalPinning() == 5) {
                    initialPopupHeight = initialPopupHeight - block.getMarginTop();
                }

                FrameLayout.LayoutParams flParams = getPopUpLayoutParams(block, initialPopupWidth, initialPopupHeight, isCentered);

                if (slideShowView.getParent() != null) {
                    ((ViewGroup) slideShowView.getParent()).removeView(slideShowView);
                }

                flContent.addView(slideShowView);
                flContent.setLayoutParams(flParams);

                // Playback starts at build time only when the slideshow is set to auto-play.
                if (slideShowBlock.isAutoPlay()) {
                    slideShowBlock.start();
                }
            } else {
                // Any other item type. getView may return null; nothing is added then, but
                // getPopUpLayoutParams has already run and updated the scroll flag.
                final View view = item.getView(getActivity());
                int initialPopupWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
                int initialPopupHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();

                if (block.getPinning() == 3) {
                    initialPopupWidth = initialPopupWidth - block.getMarginRight();
                } else if (block.getPinning() == 1) {
                    initialPopupWidth = initialPopupWidth - block.getMarginLeft();
                }

                if (block.getVerticalPinning() == 7) {
                    initialPopupHeight = initialPopupHeight - block.getMarginBottom();
                } else if (block.getVerticalPinning() == 5) {
                    initialPopupHeight = initialPopupHeight - block.getMarginTop();
                }

                FrameLayout.LayoutParams flParams = getPopUpLayoutParams(block, initialPopupWidth, initialPopupHeight, isCentered);
                if (view != null) {

                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }

                    flContent.addView(view);
                    flContent.setLayoutParams(flParams);
                }
            }
        }

        // bringToFront moves each clickable view to the end of its parent's child list, so it is
        // drawn above images added later in the same parent and gets touches first.
        for (View v : views) {
            v.bringToFront();
        }

        // A 64x64 pixel button in the top-right corner, added last so it lies above the content;
        // it dismisses even if state has been saved.
        if (getArguments().getBoolean(CLOSEBOX)) {

            Button close = new Button(getActivity());
            close.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_cancel));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });

            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(64, 64);
            flParams.gravity = Gravity.RIGHT;

            flContent.addView(close, flParams);
        }

        // The listener is set even when the ScrollView becomes the root; it only takes effect when
        // fl is returned, for clicks outside flContent.
        fl.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // The flag keeps the value from the last getPopUpLayoutParams call in this build. If no
        // item called it, the value left by an earlier popup stays in force.
        if (EnableScrollForModalPopUp.getScrollEnable()) {
            scrollView.addView(flContent);
            return scrollView;
        } else {
            fl.addView(flContent);
            return fl;
        }
    }

    /**
     * Called only from newInstance.
     */
    private void setSoundEffectPlayerCreator(VerticalActionHandler.SoundEffectPlayerCreator soundEffectPlayerCreator) {
        this.soundEffectPlayerCreator = soundEffectPlayerCreator;
    }

    private void setAlvavexMediaPlayer(AlvavexMediaPlayer alvavexMediaPlayer) {
        this.player = alvavexMediaPlayer;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Media types 0, 1 and 2 are never paused here. Any other type is paused through the shared
     * player, and only when the play_background_video resource is false.
     */
    @Override
    public void onStop() {

        super.onStop();

        for (AbstractBlockItem item : popupBlock.getBlockItemList()) {
            if (MediaBlock.class.isInstance(item)) {
                MediaBlock mediaBlock = (MediaBlock) item;
                if (mediaBlock.getMediaType() != 2 && mediaBlock.getMediaType() != 1) {
                    if (!getResources().getBoolean(R.bool.play_background_video) && mediaBlock.getMediaType() != 0) {
                        VerticalActionHandler.handleMediaAction(getActivity(), popupView, player, mediaBlock, "pause", verticalId, issueGuid);
                    }
                }
            }
        }
    }

    /**
     * When play_background_video is set, destroying the popup sends stop_foreground_action to
     * VideoViewServiceHandler; in that mode onStop leaves media running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getResources().getBoolean(R.bool.play_background_video)) {
            VideoViewServiceHandler.handle(getActivity(), "stop_foreground_action");
        }
    }

    /**
     * Returns params of the given size. As a side effect it turns the static scroll flag on when
     * the height exceeds the display height and off otherwise. If not centred, the left margin is
     * shifted by half the gap between the modal frame width and the display width: a 2048 frame on
     * a 1536 display gives 256, so margin-left 300 becomes 44.
     */
    private FrameLayout.LayoutParams getPopUpLayoutParams(Block block, int initialPopupWidth, int initialPopupHeight, boolean isCentered) {

        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(initialPopupWidth, initialPopupHeight);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (initialPopupHeight > displayMetrics.heightPixels) {
            EnableScrollForModalPopUp.setScrollEnable(true);
        } else {
            EnableScrollForModalPopUp.setScrollEnable(false);
        }

        if (!isCentered) {
            int popUpLeft = (HandleModalPopUpViewFrame.Instance().getWidth() - displayMetrics.widthPixels) / 2;
            flParams.leftMargin = block.getMarginLeft() - popUpLeft;
            flParams.topMargin = block.getMarginTop();
        } else
            flParams.gravity = Gravity.CENTER;

        return flParams;
    }
}
