/*
 * Calls BlockRenderer.renderBlock for one block at a time into a shared FrameLayout parent, then
 * checks the views it returns and where it inserts them. Every call gives the block a 300x200
 * frame at margins 10 and 20, scale 1 and a 320x480 IssueBorder, so item positions are expected as
 * these margins plus each item's own offsets. The cases covered are item order, clickable areas
 * and media placed in front of the page view, empty blocks, modal and inline popups, zoom and
 * panning layers, downsampling of large content, and HTML blocks restoring page URLs saved in
 * AlvaVexSingletonManager.
 */
package com.alvavex.svenbenny.mibkit.renderers

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Space
import android.widget.VideoView
import com.alvavex.svenbenny.mibkit.model.*
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.IssueBorder
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.views.InlinePopupView
import com.alvavex.svenbenny.mibkit.views.TouchImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.otaliastudios.zoom.ZoomLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BlockRendererTest {
    private val cx = RuntimeEnvironment.getApplication()
    private val parent = FrameLayout(cx)

    init {
        // Re-creates the image loader singleton with this test's context.
        ImageLoader.getInstance().run { if (isInited) destroy(); init(ImageLoaderConfiguration.createDefault(cx)) }
    }

    /**
     * Writes a w by h PNG to a temp file, so image items have a real bitmap to decode.
     */
    private fun png(w: Int, h: Int): Uri = File.createTempFile("img", ".png").also { f ->
        f.deleteOnExit()
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    /**
     * The index is passed on unchanged, default -1; the first test passes 0, and the panning test
     * passes the current child count.
     */
    private fun render(block: Block, index: Int = -1): List<View> = BlockRenderer.renderBlock(cx, parent, block,
        FrameLayout.LayoutParams(300, 200).apply { leftMargin = 10; topMargin = 20 }, 1f, null, IssueBorder(320, 480), index)

    @Test
    fun rendersItemsInOrderWithMarginsAreasAndMediaInFront() {
        // A view already in parent acts as the page, showing which new views go before it and
        // which go after it.
        val page = View(cx).also(parent::addView)
        val views = render(Block("b").addItem(ImageBlock(png(30, 20), 1, 2, 0, 0))
            .addItem(ClickableAreaBlock(Uri.parse("http://example.com/x"), 5, 6, 50, 40))
            .addItem(MediaBlock(Uri.parse("file:///v.mp4"), 3, 4, 60, 30, 0, 0)), 0)
        assertEquals(listOf(ImageView::class.java, View::class.java, VideoView::class.java), views.map { it.javaClass })
        // The image goes in at index 0, behind the page view, while the clickable area and the
        // video are added after it, in front.
        assertEquals(listOf(views[0], page, views[1], views[2]), (0 until parent.childCount).map(parent::getChildAt))
        val lp = views.map { it.layoutParams as FrameLayout.LayoutParams }
        // Each left margin is 10 plus the item's x: 10+1=11 for the image, 10+5=15 for the area
        // and 10+3=13 for the video; tops are 20 plus y in the same way.
        assertEquals(listOf(11, 15, 13), lp.map { it.leftMargin })
        assertEquals(listOf(22, 26, 24), lp.map { it.topMargin })
        // The image, whose width and height are 0, takes the block's 300x200, while the area and
        // video keep their own sizes.
        assertEquals(listOf(300 to 200, 50 to 40, 60 to 30), lp.map { it.width to it.height })
        // The image view's id is the block id run through getValidHashIdFromString.
        assertEquals(RenderUtils.getValidHashIdFromString("b"), views[0].id)
        assertTrue(AppHost.runUntil { (views[0] as ImageView).drawable != null })
        assertEquals("file:///v.mp4", shadowOf(views[2] as VideoView).videoURIString)
        // Clicking an http area starts an activity for that URI.
        views[1].performClick()
        assertEquals("http://example.com/x", shadowOf(cx).nextStartedActivity.dataString)
    }

    @Test
    fun emptyBlockIsColouredViewElseSpace() {
        // A block with no items but a background colour renders one View painted that colour at
        // the block margins.
        val coloured = render(Block("c").setBackgroundColor(Color.RED)).single()
        assertEquals(View::class.java, coloured.javaClass)
        assertEquals(Color.RED, (coloured.background as ColorDrawable).color)
        assertEquals(10, (coloured.layoutParams as FrameLayout.LayoutParams).leftMargin)
        // Without a colour it becomes a Space whose height 70 comes from setSize, with a top
        // margin of 20 and a left margin of 0.
        val space = render(Block("s").setSize(100, 70)).single() as Space
        val lp = space.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(70, 20, 0), listOf(lp.height, lp.topMargin, lp.leftMargin))
    }

    @Test
    fun popupBlocks() {
        val img = ImageBlock(png(10, 10), 4, 5, 0, 0)
        // A modal popup block renders nothing into the page and adds no child to parent.
        assertTrue(render(Block("m").setPopup("pm", PopupInfo(PopupInfo.PopupType.MODAL, null, true, true, true)).addItem(img)).isEmpty())
        assertEquals(0, parent.childCount)

        // An inline popup becomes one InlinePopupView, hidden at first, with the hashed popup id
        // as its view id; its item keeps only its own 4,5 offset.
        val popup = render(Block("i").setPopup("p1", PopupInfo(PopupInfo.PopupType.INLINE, null, false, false, false)).addItem(img)).single()
        assertTrue(popup is InlinePopupView)
        assertEquals(RenderUtils.getValidHashIdFromString("p1"), popup.id)
        assertEquals(View.INVISIBLE, popup.visibility)
        val lp = (popup as ViewGroup).getChildAt(0).layoutParams as FrameLayout.LayoutParams
        assertEquals(4 to 5, lp.leftMargin to lp.topMargin)
        // the popup container takes the block's margins, so its items don't take them again
        val items = render(Block("q").setPopup("p2", PopupInfo(PopupInfo.PopupType.INLINE, null, false, false, false))
            .addItem(PanoramaBlock(img.uri)).addItem(PdfBlock(Uri.parse("file:///none.pdf"), 0, false, null)).addItem(AdBlock(img.uri))).single() as ViewGroup
        // Panorama, PDF and ad children each sit at 0,0 in the container.
        assertEquals(List(3) { 0 to 0 }, (0 until items.childCount).map { (items.getChildAt(it).layoutParams as FrameLayout.LayoutParams).let { p -> p.leftMargin to p.topMargin } })

        val area = render(Block("a").addItem(ClickableAreaBlock(Uri.parse("popup://p1"), 0, 0, 10, 10))).single()
        area.performClick()
        assertEquals(View.VISIBLE, popup.visibility)
        area.performClick()
        assertEquals(View.INVISIBLE, popup.visibility)
    }

    @Test
    fun panningAndZoomPaths() {
        val img = png(200, 100)
        fun zoomBlock(maxZoom: Float, panning: Boolean) = Block("z").setContent(400, 200, 100, 50, 100, 50)
            .setZoom(maxZoom, panning).addItem(ImageBlock(img, 0, 0, 0, 0))
            .addItem(ClickableAreaBlock(Uri.parse("http://a"), 8, 9, 20, 10))

        // touch disabled: ZoomLayout > container { backing image, area }
        var views = render(zoomBlock(2f, false))
        // views[0] is the area and views[1] the ZoomLayout, and the layer's second child is that
        // same area view.
        var layer = (views[1] as ZoomLayout).getChildAt(0) as ViewGroup
        assertNotNull((layer.getChildAt(0) as ImageView).drawable)
        assertSame(views[0], layer.getChildAt(1))
        val lp = views[0].layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(8, 9, 20, 10), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))

        // panning: ScrollView > HorizontalScrollView > container { area, image at its own size },
        // also when inserted among the page's views
        for (maxZoom in listOf(1f, 2f)) {
            // Passing the current child count inserts the new views at the end of parent's
            // children.
            views = render(zoomBlock(maxZoom, true), parent.childCount)
            layer = ((views[1] as ScrollView).getChildAt(0) as HorizontalScrollView).getChildAt(0) as ViewGroup
            assertSame(views[0], layer.getChildAt(0))
            val image = layer.getChildAt(1) as TouchImageView
            assertEquals(200 to 100, image.layoutParams.width to image.layoutParams.height)
            image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            image.layout(0, 0, 200, 100)
            // with zoom the area follows the image, zoomed to 2 (fit 4 limited by max zoom 2)
            assertEquals(maxZoom, views[0].scaleX)
            // translationX is the area's x of 8 times maxZoom minus 1, which gives 0 at zoom 1 and
            // 8 at zoom 2.
            assertEquals(8 * (maxZoom - 1), views[0].translationX)
        }

        // With no clickable area, a non-panning zoom block renders a single TouchImageView instead
        // of a ZoomLayout with a container.
        assertTrue(render(Block("t").setContent(400, 200, 0, 0, 100, 50).setZoom(2f, false)
            .addItem(ImageBlock(img, 0, 0, 0, 0))).single() is TouchImageView)
    }

    @Test
    fun tallContentIsDownsampled() {
        // For 3000x6000 content holding a 3000x2000 image, the decoded bitmap comes out 1341x894,
        // keeping the 3:2 aspect.
        val views = render(Block("big").setContent(3000, 6000, 0, 0, 0, 0).addItem(ImageBlock(png(3000, 2000), 0, 0, 0, 0)))
        val bitmap = ((views.single() as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(1341 to 894, bitmap.width to bitmap.height)
    }

    @Test
    fun htmlBlockBindsSavedPagesToPositions() {
        // The singleton keeps URLs across tests, so its lists are cleared first and only these two
        // entries exist.
        AlvaVexSingletonManager.getInstance().apply {
            urlList.clear(); blockPositionList.clear(); blockIdList.clear()
            // Entries are keyed by block id and position, as urlList["k-0"] shows below.
            saveUrl("h", 0, "file:///a.html")
            saveUrl("h", 1, "file:///b.html")
        }
        // Both h renders take positions 0 and 1 and load the saved pages, while k has nothing
        // saved and loads its own start URL.
        val webViews = listOf("h", "h", "k").map { render(Block(it).addItem(HtmlBlock(Uri.parse("file:///start.html")))).single() as WebView }
        assertEquals(listOf("file:///a.html", "file:///b.html", "file:///start.html"), webViews.map { shadowOf(it).lastLoadedUrl })
        // A finished page on the k view is saved under k-0, replacing its start URL.
        shadowOf(webViews[2]).webViewClient.onPageFinished(webViews[2], "file:///c.html")
        assertEquals("file:///c.html", AlvaVexSingletonManager.getInstance().urlList["k-0"])
    }
}
