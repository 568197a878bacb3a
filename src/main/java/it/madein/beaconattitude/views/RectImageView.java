package it.madein.beaconattitude.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.app.BeaconAttitudeApp;

/**
 *
 * This class is a layout with an ImageView and a Progressbar reporting the downloading state.
 * Uses picasso for load the image into a view.
 */

public class RectImageView extends RelativeLayout {

    Context mContext;
    SquareImageView img_content;
    ProgressBar pb_loading;

    public RectImageView(Context context) {
        super(context);
        // In the layout editor init is skipped, so img_content and pb_loading stay null; the
        // setters below check for this, while showImage does not.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public RectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mContext = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.layout_imageview, this);

        img_content = (SquareImageView)findViewById(R.id.circle_avatar);
        pb_loading = (ProgressBar)findViewById(R.id.pb_loading);
        // The spinner starts hidden but still takes layout space; it only shows while a download
        // is pending.
        pb_loading.setVisibility(INVISIBLE);
    }

    /**
     * Load an image url to an ImageView using Picasso
     * Load the image in background, shows a progressbar during loading and when done
     * set the image in the imageview
     * @param url the image url
     */
    public void showImage(String url) {
        // A null or empty url skips loading and shows the default background, also hiding any
        // spinner left from an earlier load.
        if (!TextUtils.isEmpty(url)) {
            // A cached bitmap is shown at once without Picasso; a load still pending for this view
            // is cancelled first, with its spinner, so that it cannot replace the bitmap later.
            Bitmap b = BeaconAttitudeApp.getBitmapCacheManager().getBitmapFromMemCache(url);
            if (b != null) {
                Picasso.get().cancelRequest(img_content);
                pb_loading.setVisibility(GONE);
                img_content.setImageBitmap(b);
            } else {
                pb_loading.setVisibility(VISIBLE);
                // Both callbacks hide the spinner, so it never stays visible after a failed load.
                Picasso.get().load(url).into(img_content, new Callback() {
                    @Override
                    public void onSuccess() {
                        pb_loading.setVisibility(GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        pb_loading.setVisibility(GONE);
                    }
                });
            }
        } else {
            pb_loading.setVisibility(GONE);
            img_content.setImageResource(R.drawable.default_image_bg);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        if (img_content != null) {
            img_content.setImageDrawable(drawable);
        }
    }

    public void setImageResource(int resId) {
        if (img_content != null) {
            img_content.setImageResource(resId);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        if(img_content!=null) {
            img_content.setImageBitmap(bitmap);
        }
    }

    public void setScaleType(ImageView.ScaleType type) {
        if (img_content != null) {
            img_content.setScaleType(type);
        }
    }

    /**
     * @param width The width that you want for the current view
     * @param ratio The ratio between height and width. For example: for a card with height/width = 3/2, the ratio = 1.5
     */
    public void fitHeightWithRatio(int width, float ratio) {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = width;
        // Height is width times ratio, truncated: width 300 with ratio 1.5 gives 450. Layout
        // params must already be set, so call this after the view is attached to a parent.
        params.height = (int)(params.width * ratio);

        this.setLayoutParams(params);
    }

}
