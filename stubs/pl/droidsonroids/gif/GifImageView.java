// Stand-in for android-gif-drawable's GifImageView (the real view needs a native library built for devices):
// a plain ImageView, inflatable from XML, that shows its source still.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
