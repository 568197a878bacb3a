package it.madein.beaconattitude.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This layout is an imageview to be stretched to a square size. (same width and height)
 */

public class SquareImageView extends ImageView {


    /**
     * @param context Context
     */
    public SquareImageView(Context context) {
        super(context);
    }

    /**
     * @param context Context
     * @param attrs Attributeset
     */
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context Context
     * @param attrs Attributeset
     * @param defStyle Style
     */
    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure runs first so the measured width is known before height is forced to
        // match it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        // Height copies width whatever the height spec allows: a width of 200 gives a 200 by 200
        // view.
        setMeasuredDimension(w,w);
    }
}
