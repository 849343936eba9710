/*
 * The app's name for the zoomable container: it hands on to ZoomLayout of
 * com.otaliastudios:zoomlayout, which has the API the renderers call.
 */
package zoom;

import android.content.Context;
import android.util.AttributeSet;

public class ZoomLayout extends com.otaliastudios.zoom.ZoomLayout {

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
