/*
 * Shows PopupDialogFragment for modal popup blocks in a FragmentActivity and checks several
 * things: its layout, closing by close box or outside tap, its zoom and pan layers, media
 * autostart with the pause rule on stop, and dismissal on recreation. Every popup goes through
 * show(), which sizes the block, marks it as a modal popup and hands in Player instances. These
 * players append their play and pause calls to the log list, so tests can assert which player
 * acted and in what order. A temporary 200x100 PNG serves as the image of every ImageBlock.
 */
package com.alvavex.svenbenny.mibkit.fragments

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.VideoView
import com.alvavex.svenbenny.mibkit.model.*
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler
import com.alvavex.svenbenny.mibkit.views.TouchImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.otaliastudios.zoom.ZoomLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import standin.AppHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PopupDialogFragmentTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own activity,
     * fragment manager and log.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val fm = controller.get().supportFragmentManager
    private val log = mutableListOf<String>()
    private val image = File.createTempFile("img", ".png").also { f ->
        f.deleteOnExit()
        f.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    init {
        // ImageLoader is a process-wide singleton, so it is destroyed and set up again with this
        // activity as context instead of keeping an earlier test's configuration.
        ImageLoader.getInstance().run { if (isInited) destroy(); init(ImageLoaderConfiguration.createDefault(controller.get())) }
    }

    /**
     * Records each call under its name only after the real player has handled it.
     */
    inner class Player(private val name: String) : AlvavexMediaPlayer() {
        override fun play(context: Context, uri: Uri) { super.play(context, uri); log += "$name play $uri" }
        override fun pause() { super.pause(); log += "$name pause" }
    }

    private fun show(block: Block, dual: Boolean = false, h: Int = 200, fm: FragmentManager = this.fm): PopupDialogFragment {
        // Every shown block is 300 wide and h high and becomes a modal popup, with the PopupInfo
        // flags passed in constructor order.
        block.setSize(300, h).setPopup("pp", PopupInfo(PopupInfo.PopupType.MODAL, "p", false, true, true))
        // The sound effect creator returns a new fx player on each call, while main is one player
        // shared by the whole popup.
        val f = PopupDialogFragment.newInstance(block, dual, VerticalActionHandler.SoundEffectPlayerCreator { Player("fx") },
            Player("main"), "v1", "g1")
        f.show(fm, "popup")
        // Commits the show transaction now, so the dialog and its view exist when this returns.
        fm.executePendingTransactions()
        return f
    }

    @Test
    fun imagePopupHoldsImageAndClosesByCloseBoxOrOutsideTap() {
        val f = show(Block("p").setMargins(10, 30, 20, 20).addItem(ImageBlock(image, 0, 0, 0, 0)))
        val dialog = f.dialog!!
        assertTrue(dialog.isShowing)
        val content = (f.view as FrameLayout).getChildAt(0) as ViewGroup
        val lp = content.layoutParams as FrameLayout.LayoutParams
        // Width 300 minus margins 10 and 20 gives 270, and height 200 minus 30 and 20 gives 150;
        // left 10 and top 30 position the content.
        assertEquals(listOf(270, 150, 10, 30), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        // The image loads asynchronously, so this waits until the ImageView has a drawable.
        assertTrue(AppHost.runUntil { (content.getChildAt(0) as ImageView).drawable != null })
        (content.getChildAt(1) as Button).performClick()
        fm.executePendingTransactions()
        assertFalse(dialog.isShowing)
        assertFalse(f.isAdded)

        val g = show(Block("p").addItem(ImageBlock(image, 0, 0, 0, 0)))
        // A tap on the root view, outside the content, dismisses the popup just as the close box
        // does.
        g.view!!.performClick()
        fm.executePendingTransactions()
        assertFalse(g.isAdded)
    }

    @Test
    fun tallContentScrollsAndPinningTakesTheMarginAgain() {
        val f = show(Block("p").setMargins(10, 30, 20, 20).setPinning(3, 5).addItem(ImageBlock(image, 0, 0, 0, 0)), h = 1000)
        val img = ((f.view as ScrollView).getChildAt(0) as ViewGroup).getChildAt(0)
        // Height 1000 makes the root a ScrollView. Unpinned, the content would be 270 by 950;
        // pinned, another 20 comes off the width and another 30 off the height, giving 250 by 920.
        assertEquals(250 to 920, img.layoutParams.width to img.layoutParams.height)
    }

    @Test
    fun clickableAreasInEachMode() {
        fun layer(maxZoom: Float, panning: Boolean): ViewGroup {
            val f = show(Block("z").setContent(400, 200, 0, 0, 200, 100).setZoom(maxZoom, panning)
                .addItem(ImageBlock(image, 0, 0, 0, 0)).addItem(ClickableAreaBlock(Uri.parse("http://a"), 8, 9, 20, 10)))
            val content = (f.view as ViewGroup).getChildAt(0) as ViewGroup
            // No plain View sits beside the layers: the clickable area must be inside the zoom or
            // pan layer.
            assertFalse((0 until content.childCount).any { content.getChildAt(it).javaClass == View::class.java })
            val top = content.getChildAt(0)
            // Panning nests ScrollView, HorizontalScrollView and then the layer; without panning
            // the layer sits in a ZoomLayout.
            val layer = if (panning) ((top as ScrollView).getChildAt(0) as HorizontalScrollView).getChildAt(0) else (top as ZoomLayout).getChildAt(0)
            val lp = (layer as ViewGroup).getChildAt(1).layoutParams as FrameLayout.LayoutParams
            assertEquals(listOf(8, 9, 20, 10), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
            assertNotNull((layer.getChildAt(0) as ImageView).drawable)
            return layer
        }
        // Without panning the image stays a plain ImageView, so any zoom comes from the ZoomLayout
        // around it.
        assertFalse(layer(2f, false).getChildAt(0) is TouchImageView)
        for (maxZoom in listOf(1f, 2f)) {
            val layer = layer(maxZoom, true)
            val image = layer.getChildAt(0) as TouchImageView
            assertEquals(200 to 100, image.layoutParams.width to image.layoutParams.height)
            // Laying the image out at its 200x100 size makes it apply its zoom, and the area at
            // index 1 follows with scaleX equal to maxZoom, for both 1 and 2.
            image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            image.layout(0, 0, 200, 100)
            assertEquals(maxZoom, layer.getChildAt(1).scaleX)
        }
    }

    @Test
    fun autoStartMediaAndStopPauseRule() {
        // Each of the five URIs is registered with a 1000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare and play them.
        val uris = (0..4).map { Uri.parse("file:///m$it.mp3") }
        uris.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(controller.get(), it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each created player's shadow in creation order.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val video = MediaBlock(uris[0], 0, 0, 10, 10, 0, 1)
        val f = show(Block("m").addItem(MediaBlock(uris[4], 0, 0, 0, 0, 4, 1)).addItem(MediaBlock(uris[3], 0, 0, 0, 0, 3, 1))
            .addItem(MediaBlock(uris[1], 0, 0, 0, 0, 1, 0)).addItem(MediaBlock(uris[2], 0, 0, 0, 0, 2, 0)).addItem(video))
        // Only m4, on a fresh fx player, and m3, on the shared main player, started; m1 and m2,
        // whose last argument is 0, never play.
        assertEquals(listOf("fx play file:///m4.mp3", "main play file:///m3.mp3"), log)
        assertEquals(listOf(State.STARTED, State.STARTED), players.map { it.state })
        // The video block is found by its tag, which is the block itself, and its VideoView is
        // already started.
        val videoView = f.view!!.findViewWithTag<VideoView>(video)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)

        log.clear()
        // Stopping the activity applies the pause rule to each media item.
        controller.pause().stop()
        // types 0, 1 and 2 keep playing; 3 and 4 pause the shared player
        assertEquals(listOf("main pause", "main pause"), log)
        // The first created player, the fx one playing m4, is still started, while the main player
        // is paused.
        assertEquals(listOf(State.STARTED, State.PAUSED), players.map { it.state })
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
    }

    @Test
    fun dualLayoutPopupIsDismissedWhenRecreated() {
        // A dual-layout popup must not come back after recreation, but a single-layout one is
        // restored under its tag.
        for (dual in listOf(true, false)) {
            val c = Robolectric.buildActivity(FragmentActivity::class.java).setup()
            show(Block("p").addItem(ImageBlock(image, 0, 0, 0, 0)), dual, fm = c.get().supportFragmentManager)
            // Saving into a Bundle and setting up a new activity from it is how the recreation is
            // produced.
            val state = Bundle().also(c::saveInstanceState)
            val restored = Robolectric.buildActivity(FragmentActivity::class.java).setup(state).get().supportFragmentManager
            restored.executePendingTransactions()
            assertEquals(!dual, restored.findFragmentByTag("popup") != null)
        }
    }
}
