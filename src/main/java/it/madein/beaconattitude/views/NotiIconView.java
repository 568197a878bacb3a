package it.madein.beaconattitude.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.app.AppConstant;

/**
 * Renders the large icon of a beacon notification.
 */
public class NotiIconView {

    /**
     * Draws the favicon, or the default image when it is null, into a bitmap of NOTI_ICON_SIZE
     * square.
     */
    public static Bitmap GetBitmapOfNotificationIcon(LayoutInflater inflater, Bitmap favicon) {
        // The view is inflated without a parent, so the root's layout params are ignored; the size
        // comes from the measure below.
        View view = inflater.inflate(R.layout.layout_noti_icon, null);
        ImageView img_icon = (ImageView) view.findViewById(R.id.img_icon);
        if (favicon != null) {
            img_icon.setImageBitmap(favicon);
        } else {
            img_icon.setImageResource(R.drawable.default_image_bg);
        }

        int size = AppConstant.NOTI_ICON_SIZE;
        int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        // Measure and layout must run before draw; otherwise the detached view has zero size and
        // draws nothing.
        view.measure(spec, spec);
        view.layout(0, 0, size, size);

        // ARGB_8888 keeps transparency at 4 bytes per pixel; for example, a size of 64 takes 16384
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
