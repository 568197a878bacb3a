/*
 * Shows the signed-in user's beacons as an editable list and saves or routes each one. A refresh
 * clears the cache directory and the model list, then posts the stored login email to
 * get_all_beacon.php; its callback builds one TemplateModel per returned row and tells the
 * adapter. Each row edits its own model in place. Tapping the favicon records the row's position
 * and image view, then runs a picker (request 200) and a square crop (request 203), and stores the
 * decoded bitmap on that model. Save validates the row and posts it to set_url.php, while a
 * template option copies the row into a static field on that template's fragment and switches to
 * it.
 */
package it.madein.beaconattitude.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.dialog.MyDialog;
import it.madein.beaconattitude.model.TemplateModel;
import it.madein.beaconattitude.rest.ResponseElement;
import it.madein.beaconattitude.rest.RestRequestBuilder;
import it.madein.beaconattitude.rest.RunnableCallback;
import it.madein.beaconattitude.utils.AlertUtil;
import it.madein.beaconattitude.utils.CommonUtil;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.ResourceUtil;
import it.madein.beaconattitude.utils.Validation;
import it.madein.beaconattitude.views.DragListView;
import it.madein.beaconattitude.views.RectImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Implements the list's refresh listener so a pull-down reloads everything; load-more is left
 * empty because one request returns the whole list.
 */
public class MyBeaconsFragment extends BaseFragment implements DragListView.OnRefreshLoadingMoreListener{

    /**
     * Cached singleton: the first getInstance call creates it, and later calls return the same
     * object, so the list and selection fields below persist between uses.
     */
    private static MyBeaconsFragment fragment = null;

    DragListView list_beacon;
    ListAdapter adapter;

    /**
     * Backing list shared by the adapter and the load callback; adapter positions index straight
     * into it, and each reload clears it before refilling.
     */
    ArrayList<TemplateModel> mTemplateModelList = new ArrayList<TemplateModel>();

    /**
     * Set together when a favicon is tapped and read when the crop result arrives; mCurPosition
     * must point to a real row by then, since onActivityResult indexes the list with it.
     */
    RectImageView mFavIconView = null;
    int mCurPosition = -1;

    public MyBeaconsFragment(){
    }

    /**
     * Not synchronized: the null check and the assignment are separate steps.
     */
    public static MyBeaconsFragment getInstance(){
        if(fragment == null){
            fragment = new MyBeaconsFragment();
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_mybeacons, container, false);
        initView(view);

        mActivity.setTitle(getString(R.string.title_mybeacons_str));

        return view;
    }

    private void initView(View view){
        list_beacon = (DragListView) view.findViewById(R.id.list_beacon);

        // The adapter reads mTemplateModelList directly, so it only needs notifyDataSetChanged
        // after the list changes.
        adapter = new ListAdapter(mActivity);
        list_beacon.setAdapter(adapter);
        // Registered before refresh() is called at the end of initView.
        list_beacon.setOnRefreshListener(this);

        TextView txt_sub_title = (TextView) view.findViewById(R.id.txt_sub_title);

        LinearLayout layer_help_link = (LinearLayout) view.findViewById(R.id.layer_help_link);
        TextView txt_help_link1 = (TextView) view.findViewById(R.id.txt_help_link1);
        TextView txt_help_link2 = (TextView) view.findViewById(R.id.txt_help_link2);

        // The whole help layer is the click target, not just its two text lines.
        layer_help_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtil.openAttitudeHome(mActivity);
            }
        });

        FontUtil.setFont_AvenirMedium(txt_sub_title, FontUtil.FONT_TEMPL_TITLE_SIZE);
        FontUtil.setFont_AvenirBook(txt_help_link1, FontUtil.FONT_LINK_SIZE);
        FontUtil.setFont_AvenirBook(txt_help_link2, FontUtil.FONT_LINK_SIZE);

        // Asks the list to refresh as soon as the view is built; the fragment's own reload is
        // onDragRefresh, registered above.
        list_beacon.refresh();
    }

    @Override
    public void onDragRefresh() {
        // The cache directory is emptied before every reload, then the rows are fetched again from
        // the server.
        ResourceUtil.deleteCacheDirectory();
        loadDatabase();
    }

    @Override
    public void onDragLoadMore() {
    }

    private void loadDatabase(){
        // Clearing first makes each refresh replace the rows rather than append to them; the
        // adapter only learns of the change when UpdateUI runs in the load callback.
        mTemplateModelList.clear();
        getAllBeaconData();
    }

    /**
     * Called on both the success and the failure path of the load, so the refresh indicator is
     * always ended.
     */
    private void UpdateUI(){
        adapter.notifyDataSetChanged();
        list_beacon.onRefreshComplete();
    }

    private void showPhotoDialog(){
        final MyDialog dialog = new MyDialog(mActivity);
        dialog.setContentView(R.layout.dialog_choose_photo);        //dialog root layout view XML
        dialog.setCancelable(true);
        dialog.show();

        Button btn_camera = (Button) dialog.findViewById(R.id.btn_camera);
        Button btn_gallery = (Button) dialog.findViewById(R.id.btn_gallery);

        FontUtil.setFont_AvenirHeavy(btn_camera, FontUtil.FONT_ABOUT_SIZE);
        FontUtil.setFont_AvenirHeavy(btn_gallery, FontUtil.FONT_ABOUT_SIZE);

        // Each choice dismisses the dialog before launching its picker, so the dialog is gone when
        // the user returns.
        dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showCamera();
            }
        });

        dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showGallery();
            }
        });
    }

    /**
     * Camera and gallery share request code 200, so onActivityResult treats both the same way and
     * resolves the image with CropImage.getPickImageResultUri. Any exception, such as no app
     * handling the intent, is only printed, and nothing else happens.
     */
    private void showCamera(){
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri outputFileUri = CropImage.getCaptureImageOutputUri(mActivity);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The camera writes its picture to the URI supplied by CropImage, which the result
            // handler reads back.
            startActivityForResult(intent, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showGallery(){
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            Uri outputFileUri = CropImage.getCaptureImageOutputUri(mActivity);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(intent, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds a picked image while the storage permission request is pending, so
     * onRequestPermissionsResult can resume cropping it.
     */
    private Uri mCropImageUri;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, because the only request made here (in
        // onActivityResult) asks for a single permission. A denial, or a missing pending URI,
        // shows the cancel toast instead.
        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        } else {
            Toast.makeText(mActivity, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code 203 routes the cropped image back to onActivityResult. The 1:1 aspect ratio
     * keeps the favicon square.
     */
    private void startCropImageActivity(Uri imageUri) {
        startActivityForResult(CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setAspectRatio(1, 1)
                .getIntent(mActivity), 203);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for both request codes, so the row keeps its old
        // favicon.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) {
                Uri imageUri = CropImage.getPickImageResultUri(mActivity, data);
                // When reading the picked URI needs storage permission, the URI is parked in
                // mCropImageUri and cropping resumes from onRequestPermissionsResult. Otherwise
                // cropping starts at once.
                if (CropImage.isReadExternalStoragePermissionsRequired(mActivity, imageUri)) {
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                } else {
                    startCropImageActivity(imageUri);
                }
            } else if (requestCode == 203){
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                try {
                    // The cropped file is decoded through ResourceUtil.decodeUri with 512 as its
                    // size argument. A missing file lands in the FileNotFoundException branch and
                    // leaves the row unchanged.
                    Bitmap thumbnail = ResourceUtil.decodeUri(mActivity, result.getUri(), 512);
                    // The previous bitmap is recycled before it is replaced; after this it must
                    // not be drawn anywhere.
                    if (mTemplateModelList.get(mCurPosition).avatar != null){
                        mTemplateModelList.get(mCurPosition).avatar.recycle();
                    }
                    // Storing the bitmap on the model lets onSetControls redraw it when the row is
                    // rebound, lets isValid accept it as a favicon, and lets saveCustomTemplate
                    // upload it.
                    mTemplateModelList.get(mCurPosition).avatar = thumbnail;
                    // Updates the tapped row's image view directly, so no adapter refresh is
                    // needed.
                    if (mFavIconView != null) {
                        mFavIconView.setImageBitmap(thumbnail);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Inner, non-static class so it can read the fragment's list and call its methods and fields
     * directly.
     */
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListAdapter(Context c){
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return mTemplateModelList.size();
        }

        @Override
        public Object getItem(int i) {
            return mTemplateModelList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.row_template, viewGroup, false);

                holder = new ViewHolder();
                holder.layout_container = (LinearLayout) view.findViewById(R.id.layout_container);
                holder.txt_url_comment = (TextView) view.findViewById(R.id.txt_url_comment);
                holder.txt_url = (TextView) view.findViewById(R.id.txt_url);
                holder.txt_attitude_comment = (TextView) view.findViewById(R.id.txt_attitude_comment);
                holder.edt_attitude_text = (EditText) view.findViewById(R.id.edt_attitude_text);
                holder.txt_redirect_comment = (TextView) view.findViewById(R.id.txt_redirect_comment);
                holder.edt_redirect = (EditText) view.findViewById(R.id.edt_redirect);
                holder.layer_favicon = (FrameLayout) view.findViewById(R.id.layer_favicon);
                holder.img_favicon = (RectImageView) view.findViewById(R.id.img_favicon);
                holder.txt_templ_favicon_desc1 = (TextView) view.findViewById(R.id.txt_templ_favicon_desc1);
                holder.txt_templ_favicon_desc2 = (TextView) view.findViewById(R.id.txt_templ_favicon_desc2);
                holder.edt_web_title = (EditText) view.findViewById(R.id.edt_web_title);
                holder.edt_web_desc = (EditText) view.findViewById(R.id.edt_web_desc);
                holder.button_basic = view.findViewById(R.id.button_basic);
                holder.button_save = view.findViewById(R.id.button_save);
                holder.txt_basic = (TextView) view.findViewById(R.id.txt_basic);
                holder.txt_save = (TextView) view.findViewById(R.id.txt_save);
                holder.layer_basic = (LinearLayout) view.findViewById(R.id.layer_basic);

                holder.layer_template1 = (LinearLayout) view.findViewById(R.id.layer_template1);
                holder.txt_template1_name = (TextView) view.findViewById(R.id.txt_template1_name);
                holder.txt_template1_desc = (TextView) view.findViewById(R.id.txt_template1_desc);

                holder.layer_template2 = (LinearLayout) view.findViewById(R.id.layer_template2);
                holder.txt_template2_name = (TextView) view.findViewById(R.id.txt_template2_name);
                holder.txt_template2_desc = (TextView) view.findViewById(R.id.txt_template2_desc);


                holder.layer_template3 = (LinearLayout) view.findViewById(R.id.layer_template3);
                holder.txt_template3_name = (TextView) view.findViewById(R.id.txt_template3_name);
                holder.txt_template3_desc = (TextView) view.findViewById(R.id.txt_template3_desc);

                FontUtil.setFont_AvenirRoman(holder.txt_url_comment, FontUtil.FONT_TEMPL_URL_SIZE);
                FontUtil.setFont_AvenirRoman(holder.txt_url, FontUtil.FONT_TEMPL_URL_SIZE);
                FontUtil.setFont_AvenirBlack(holder.txt_attitude_comment, FontUtil.FONT_TEMPL_COMMENT_SIZE);
                FontUtil.setFont_AvenirRoman(holder.edt_attitude_text, FontUtil.FONT_TEMPL_ATTITUDE_TEXT_SIZE);
                FontUtil.setFont_AvenirBlack(holder.txt_redirect_comment, FontUtil.FONT_TEMPL_COMMENT_SIZE);
                FontUtil.setFont_AvenirRoman(holder.edt_redirect, FontUtil.FONT_TEMPL_REDIRECT_SIZE);
                FontUtil.setFont_AvenirBlack(holder.txt_templ_favicon_desc1, FontUtil.FONT_TEMPL_COMMENT_SIZE);
                FontUtil.setFont_AvenirBlack(holder.txt_templ_favicon_desc2, FontUtil.FONT_TEMPL_COMMENT_SIZE);
                FontUtil.setFont_AvenirBook(holder.edt_web_title, FontUtil.FONT_TEMPL_WEB_TITLE_SIZE);
                FontUtil.setFont_AvenirBook(holder.edt_web_desc, FontUtil.FONT_TEMPL_WEB_DESC_SIZE);
                FontUtil.setFont_AvenirBook(holder.txt_basic, FontUtil.FONT_TEMPL_BUTTON_SIZE);
                FontUtil.setFont_AvenirBook(holder.txt_save, FontUtil.FONT_TEMPL_BUTTON_SIZE);

                FontUtil.setFont_AvenirBook(holder.txt_template1_name, FontUtil.FONT_TEMPL_OPTION1_SIZE);
                FontUtil.setFont_AvenirBook(holder.txt_template1_desc, FontUtil.FONT_TEMPL_OPTION2_SIZE);
                FontUtil.setFont_AvenirBook(holder.txt_template2_name, FontUtil.FONT_TEMPL_OPTION1_SIZE);
                FontUtil.setFont_AvenirBook(holder.txt_template2_desc, FontUtil.FONT_TEMPL_OPTION2_SIZE);
                FontUtil.setFont_AvenirBook(holder.txt_template3_name, FontUtil.FONT_TEMPL_OPTION1_SIZE);
                FontUtil.setFont_AvenirBook(holder.txt_template3_desc, FontUtil.FONT_TEMPL_OPTION2_SIZE);

                view.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }

            // Final, so the listeners below act on this exact model object.
            final TemplateModel templateModel = mTemplateModelList.get(position);
            onSetControls(templateModel, holder);

            holder.layer_favicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFavIconView = holder.img_favicon;
                    // Both are recorded before the dialog opens, because the crop result arrives
                    // later with no row information of its own.
                    mCurPosition = position;
                    showPhotoDialog();
                }
            });

            holder.txt_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden first, so it also closes when validation or the
                    // network check stops the save.
                    CommonUtil.hideKeyboard(holder.edt_web_title);

                    if (!isValid(templateModel, holder)) {
                        return;
                    }

                    if (!NetworkConnectionUtil.isOnline()) {
                        Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Form values are copied into the model only after validation and the
                    // connectivity check pass; a rejected save leaves the model unchanged. Save is
                    // enabled only for type 0 (see onSetControls), so forcing type 0 keeps the
                    // upload in basic mode.
                    templateModel.type = 0;
                    templateModel.text = holder.edt_attitude_text.getText().toString();
                    templateModel.customUrl = holder.edt_redirect.getText().toString();
                    templateModel.title = holder.edt_web_title.getText().toString();
                    templateModel.description = holder.edt_web_desc.getText().toString();
                    saveCustomTemplate(templateModel);
                }
            });

            holder.txt_basic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A hidden advanced layer means the row is in basic mode, so the toggle
                    // switches to advanced with template 1 as the default choice, or back to
                    // basic. onSetControls then reloads the text fields from the model, so unsaved
                    // typing in the row is replaced by the model's values.
                    if (holder.layer_basic.getVisibility() == View.GONE) {
                        templateModel.type = AppConstant.TYPE_TEMPLATE1;
                    }else{
                        templateModel.type = 0;
                    }
                    onSetControls(templateModel, holder);
                }
            });

            // Each option first sets its type, so gotoTemplateEditor validates and routes by that
            // type.
            holder.layer_template1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    templateModel.type = AppConstant.TYPE_TEMPLATE1;
                    gotoTemplateEditor(templateModel, holder);
                }
            });

            holder.layer_template2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    templateModel.type = AppConstant.TYPE_TEMPLATE2;
                    gotoTemplateEditor(templateModel, holder);
                }
            });

            holder.layer_template3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    templateModel.type = AppConstant.TYPE_TEMPLATE3;
                    gotoTemplateEditor(templateModel, holder);
                }
            });

            return view;
        }

        /**
         * Validates using the newly chosen type. Because that type is not 0, the redirect URL is
         * not checked. Passes the same model object, not a copy, to the template fragment's static
         * field, so edits made there show up in this list.
         */
        private void gotoTemplateEditor(TemplateModel mTemplModel, ViewHolder holder){
            if (!isValid(mTemplModel, holder)) {
                return;
            }

            mTemplModel.text = holder.edt_attitude_text.getText().toString();
            mTemplModel.customUrl = holder.edt_redirect.getText().toString();
            mTemplModel.title = holder.edt_web_title.getText().toString();
            mTemplModel.description = holder.edt_web_desc.getText().toString();

            // Highlights the chosen option right away, before the fragment switch. A type outside
            // the three constants copies the fields but neither highlights nor switches.
            if (mTemplModel.type == AppConstant.TYPE_TEMPLATE1){
                holder.layer_template1.setBackgroundColor(getResources().getColor(R.color.black));
                holder.layer_template2.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template3.setBackgroundColor(getResources().getColor(R.color.transparent));
                Template1Fragment.mTemplModel = mTemplModel;
                mActivity.SwitchFragment(MainActivity.FRAGMENT_TEMPLATE1);
            }else if(mTemplModel.type == AppConstant.TYPE_TEMPLATE2){
                holder.layer_template1.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template2.setBackgroundColor(getResources().getColor(R.color.black));
                holder.layer_template3.setBackgroundColor(getResources().getColor(R.color.transparent));
                Template2Fragment.mTemplModel = mTemplModel;
                mActivity.SwitchFragment(MainActivity.FRAGMENT_TEMPLATE2);
            }else if(mTemplModel.type == AppConstant.TYPE_TEMPLATE3){
                holder.layer_template1.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template2.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template3.setBackgroundColor(getResources().getColor(R.color.black));
                Template3Fragment.mTemplModel = mTemplModel;
                mActivity.SwitchFragment(MainActivity.FRAGMENT_TEMPLATE3);
            }
        }

        /**
         * Writes the model into the row. The favicon is chosen in this order: the local avatar
         * bitmap, then the faviconUrl image, then a default drawable. faviconUrl must not be null,
         * because isEmpty is called on it.
         */
        private void onSetControls(TemplateModel templateModel, ViewHolder holder){
            holder.txt_url.setText(templateModel.eddystoneUrl);
            holder.edt_attitude_text.setText(templateModel.text);
            holder.edt_redirect.setText(templateModel.customUrl);
            if (templateModel.avatar != null){
                holder.img_favicon.setImageBitmap(templateModel.avatar);
            }else {
                if (!templateModel.faviconUrl.isEmpty()) {
                    holder.img_favicon.showImage(templateModel.faviconUrl);
                } else {
                    holder.img_favicon.setImageResource(R.drawable.default_image_bg);
                }
            }
            holder.edt_web_title.setText(templateModel.title);
            holder.edt_web_desc.setText(templateModel.description);

            // Type 0 is basic mode: the redirect field and Save are fully visible and enabled, and
            // the advanced options are hidden. Any other type dims and disables them and shows the
            // options. The toggle label names the mode the button switches to.
            if (templateModel.type == 0){
                holder.txt_redirect_comment.setAlpha(1.0f);
                holder.edt_redirect.setAlpha(1.0f);
                holder.edt_redirect.setEnabled(true);

                holder.button_save.setAlpha(1.0f);
                holder.button_save.setEnabled(true);
                holder.txt_save.setAlpha(1.0f);
                holder.txt_save.setEnabled(true);

                holder.button_basic.setBackgroundResource(R.drawable.button_bg2);
                holder.txt_basic.setText(R.string.str_templ_button_advanced_feature);
                holder.layer_basic.setVisibility(View.GONE);
            }else{
                holder.txt_redirect_comment.setAlpha(0.5f);
                holder.edt_redirect.setAlpha(0.5f);
                holder.edt_redirect.setEnabled(false);

                holder.button_save.setAlpha(0.5f);
                holder.button_save.setEnabled(false);
                holder.txt_save.setAlpha(0.5f);
                holder.txt_save.setEnabled(false);

                holder.button_basic.setBackgroundResource(R.drawable.button_bg3);
                holder.txt_basic.setText(R.string.str_templ_button_basic_feature);

                holder.layer_basic.setVisibility(View.VISIBLE);
            }

            // At most one option is painted black. Type 0 leaves the option backgrounds untouched,
            // but their layer is hidden in that case.
            if (templateModel.type == AppConstant.TYPE_TEMPLATE1){
                holder.layer_template1.setBackgroundColor(getResources().getColor(R.color.black));
                holder.layer_template2.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template3.setBackgroundColor(getResources().getColor(R.color.transparent));
            }else if(templateModel.type == AppConstant.TYPE_TEMPLATE2){
                holder.layer_template1.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template2.setBackgroundColor(getResources().getColor(R.color.black));
                holder.layer_template3.setBackgroundColor(getResources().getColor(R.color.transparent));
            }else if(templateModel.type == AppConstant.TYPE_TEMPLATE3){
                holder.layer_template1.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template2.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.layer_template3.setBackgroundColor(getResources().getColor(R.color.black));
            }
        }

        /**
         * Checks in this order and stops at the first failure: a favicon, the custom text, then
         * for type 0 only a non-empty, valid redirect URL, then the title and the description. The
         * keyboard is hidden on every outcome. For example, an advanced row with an empty redirect
         * field still passes.
         */
        private boolean isValid(TemplateModel templateModel, ViewHolder holder) {
            // A favicon exists if the model has either a server URL or a local bitmap. Rows built
            // by getAllBeaconData always have a non-empty faviconUrl, since it is the eddystone
            // URL plus a suffix.
            if (templateModel.faviconUrl.isEmpty() && templateModel.avatar == null){
                Toast.makeText(mActivity, R.string.str_no_favicon_error, Toast.LENGTH_LONG).show();
                CommonUtil.hideKeyboard(holder.edt_attitude_text);
                return false;
            }
            if (!Validation.EmptyValidation(holder.edt_attitude_text, getString(R.string.str_no_custom_text_error))){
                CommonUtil.hideKeyboard(holder.edt_attitude_text);
                return false;
            }

            if (templateModel.type == 0) {
                if (!Validation.EmptyValidation(holder.edt_redirect, getString(R.string.str_no_custom_url_error))){
                    CommonUtil.hideKeyboard(holder.edt_redirect);
                    return false;
                }
                if (!Validation.UrlValid(holder.edt_redirect, getString(R.string.str_custom_url_no_valid_error))){
                    CommonUtil.hideKeyboard(holder.edt_redirect);
                    return false;
                }
            }
            if (!Validation.EmptyValidation(holder.edt_web_title, getString(R.string.str_no_title_error))){
                CommonUtil.hideKeyboard(holder.edt_web_title);
                return false;
            }
            if (!Validation.EmptyValidation(holder.edt_web_desc, getString(R.string.str_no_description_error))){
                CommonUtil.hideKeyboard(holder.edt_web_desc);
                return false;
            }
            CommonUtil.hideKeyboard(holder.edt_attitude_text);
            return true;
        }

        /**
         * Cached references to one row's views, stored in the row's tag so that recycled rows skip
         * findViewById.
         */
        class ViewHolder{
            LinearLayout layout_container;
            TextView txt_url_comment;
            TextView txt_url;
            TextView txt_attitude_comment;
            EditText edt_attitude_text;
            TextView txt_redirect_comment;
            EditText edt_redirect;
            FrameLayout layer_favicon;
            RectImageView img_favicon;
            TextView txt_templ_favicon_desc1;
            TextView txt_templ_favicon_desc2;
            EditText edt_web_title;
            EditText edt_web_desc;
            View button_basic;
            View button_save;
            TextView txt_basic;
            TextView txt_save;

            LinearLayout layer_basic;
            LinearLayout layer_template1;
            TextView txt_template1_name;
            TextView txt_template1_desc;
            LinearLayout layer_template2;
            TextView txt_template2_name;
            TextView txt_template2_desc;
            LinearLayout layer_template3;
            TextView txt_template3_name;
            TextView txt_template3_desc;
        }
    }

    /**
     * Shared by all saves; it hides the progress dialog that saveCustomTemplate showed. Only the
     * exact string "true" counts as success here.
     */
    RunnableCallback saveCallback = new RunnableCallback() {
        @Override
        public void finish(ResponseElement elem) {
            dlg_progress.hide();
            if (elem.getStatusCode().equals("true")){
                Toast.makeText(mActivity, R.string.save_success, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(mActivity, R.string.save_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Posts the login email saved in preferences, or an empty string if none is stored. The
     * callback turns each returned row into a TemplateModel.
     */
    private void getAllBeaconData(){
        RunnableCallback allBeaconCallback = new RunnableCallback() {
            @Override
            public void finish(ResponseElement elem) {
                if (elem.getStatusCode().equalsIgnoreCase("true")){
                    for (int i = 0; i < elem.getArraySize(); i++){
                        TemplateModel templateModel = new TemplateModel();

                        // A missing or empty template field means basic mode (type 0). Any other
                        // value must parse as an integer, or parseInt throws
                        // NumberFormatException.
                        if (TextUtils.isEmpty(elem.getDataAtIndex("template", i))) {
                            templateModel.type = 0;
                        }else{
                            templateModel.type = Integer.parseInt(elem.getDataAtIndex("template", i));
                        }
                        templateModel.eddystoneUrl = elem.getDataAtIndex("eddystone_url", i);
                        // Image URLs are derived from the eddystone URL rather than read from the
                        // response: for an eddystone URL U, the favicon is U/favicon.png and the
                        // template 1 image is U/image.png.
                        templateModel.faviconUrl = templateModel.eddystoneUrl + "/favicon.png";
                        templateModel.text = elem.getDataAtIndex("text", i);
                        templateModel.customUrl = elem.getDataAtIndex("custom_url", i);

                        templateModel.title = elem.getDataAtIndex("title", i);
                        templateModel.description = elem.getDataAtIndex("description", i);
                        templateModel.template1_imageUrl = templateModel.eddystoneUrl + "/image.png";
                        templateModel.template1_text = elem.getDataAtIndex("template1_text", i);
                        templateModel.template2_html = elem.getDataAtIndex("template2_html", i);
                        templateModel.template2_css = elem.getDataAtIndex("template2_css", i);

                        templateModel.template3_contact = elem.getDataAtIndex("template3_contact", i);

                        // parseKey is called once every field is filled and before the model is
                        // added to the list.
                        templateModel.parseKey();
                        mTemplateModelList.add(templateModel);
                    }
                    UpdateUI();
                }else{
                    // On failure the list stays empty, because it was cleared before the request,
                    // and UpdateUI still ends the refresh.
                    AlertUtil.showAlert(mActivity, R.string.Error, R.string.Connectioin_failed);
                    UpdateUI();
                }
            }
        };

        RestRequestBuilder restRequestBuilder = new RestRequestBuilder().addUrlParam("get_all_beacon.php").addParam("email", AppPreferences.readString("login_email", ""));
        restRequestBuilder.sendPostRequest(allBeaconCallback);
    }

    /**
     * The favicon parameter is the Base64 PNG of the local bitmap, or an empty string when the row
     * only has its server favicon. The template-specific fields are sent empty because this path
     * saves basic mode only. The progress dialog shown here is hidden in saveCallback.
     */
    private void saveCustomTemplate(TemplateModel templateModel){
        RestRequestBuilder restRequestBuilder = new RestRequestBuilder();
        String imgDataString = "";
        if (templateModel.avatar != null){
            imgDataString = convertImage(templateModel.avatar);
        }
        dlg_progress.show();
        restRequestBuilder.addUrlParam("set_url.php").addParam("email", AppPreferences.readString("login_email", ""))
                .addParam("idBeacon", templateModel.beaconID)
                .addParam("URLnumber", String.valueOf(templateModel.beaconNumber))
                .addParam("template", String.valueOf(templateModel.type))
                .addParam("favicon", imgDataString)
                .addParam("text", templateModel.text)
                .addParam("title", templateModel.title)
                .addParam("description", templateModel.description)
                .addParam("custom_url", templateModel.customUrl)
                .addParam("template1_image", "")
                .addParam("template1_text", "")
                .addParam("template2_html", "")
                .addParam("template3_contact", "").sendPostRequest(saveCallback);
    }

    private String convertImage(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect; the whole bitmap is encoded
        // at its current size.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        // Base64.DEFAULT inserts line breaks into the output, so the uploaded string spans several
        // lines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
