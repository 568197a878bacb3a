package it.madein.beaconattitude.dialog;

import android.content.Context;

import it.madein.beaconattitude.R;

/**
 * Yes/no dialog; the caller sets txt_title, txt_message and the btn_ok / btn_cancel listeners
 * after show().
 */
public class QuestionDialog extends MyDialog {

    public QuestionDialog(Context context) {
        super(context);
        // The layout is set in the constructor, so its views can be looked up as soon as the
        // dialog exists.
        setContentView(R.layout.dialog_question);
    }
}
