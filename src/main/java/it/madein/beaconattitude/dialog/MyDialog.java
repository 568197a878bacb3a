/*
 * A dialog with no title bar, a transparent background and full width, which is not cancelable by
 * default. The setCancelable override also controls dismissal by touching outside, so the back key
 * and outside touches are always allowed or blocked together.
 */
package it.madein.beaconattitude.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

public class MyDialog extends Dialog {

    public MyDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    public MyDialog(Context context) {
        // Uses a Holo dialog theme without an action bar when no theme is given.
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color 0 has zero alpha, so the window background is fully transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        setCancelable(false);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        super.setCancelable(cancelable);
    }
}
