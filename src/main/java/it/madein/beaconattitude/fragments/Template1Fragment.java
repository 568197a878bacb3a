/*
 * Lets the user build a beacon template from one image and one text, then posts the whole template
 * to a server. The view is filled from the static TemplateModel, which must be assigned before the
 * view is created, because initView reads its fields at once. Picking an image opens the camera or
 * gallery under request code 200, may ask for storage permission, then opens a crop activity under
 * code 203. The cropped result is decoded into a bitmap that is stored on the model. Saving checks
 * the image and text and the network, Base64-encodes bitmaps as PNG, and sends a POST whose
 * callback shows a toast.
 */
package it.madein.beaconattitude.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.dialog.MyDialog;
import it.madein.beaconattitude.model.TemplateModel;
import it.madein.beaconattitude.rest.ResponseElement;
import it.madein.beaconattitude.rest.RestRequestBuilder;
import it.madein.beaconattitude.rest.RunnableCallback;
import it.madein.beaconattitude.utils.CommonUtil;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.ResourceUtil;
import it.madein.beaconattitude.utils.Validation;
import it.madein.beaconattitude.views.RectImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Screen for template type 1. It reads and writes the shared mTemplModel and does not receive the
 * template through arguments.
 */
public class Template1Fragment extends BaseFragment {
	private static Template1Fragment fragment = null;

	/**
	 * Lazily creates one shared instance and returns it on every later call, so its view fields
	 * and mOrgBmp outlive a single showing of the screen.
	 */
	public static Template1Fragment getInstance() {
		if (fragment == null) {
			fragment = new Template1Fragment();
		}
		return fragment;
	}

	/**
	 * Shared model edited by this screen. Its eddystoneUrl, template1_imageUrl and template1_text
	 * are dereferenced without null checks, so they must be non-null before onCreateView runs.
	 */
	public static TemplateModel mTemplModel;

	TextView txt_back, txt_save;
	TextView txt_templ_add_image1, txt_templ_add_image2;
	EditText edt_templ_add_text;
	TextView txt_templ_add_text1, txt_templ_add_text2;
	RectImageView img_templ_add_image;
	/**
	 * Last bitmap decoded by this screen, kept so it can be recycled when a newer crop replaces
	 * it.
	 */
	Bitmap mOrgBmp = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_template1, container, false);

		initView(view);

		mActivity.setTitle(getString(R.string.title_mybeacons_str));
		return view;
	}

	private void initView(View view) {

		TextView txt_url_comment = (TextView) view.findViewById(R.id.txt_url_comment);
		TextView txt_url = (TextView) view.findViewById(R.id.txt_url);
		txt_back = (TextView) view.findViewById(R.id.txt_back);
		txt_save = (TextView) view.findViewById(R.id.txt_save);
		txt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
		txt_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTemplate();
			}
		});

		TextView txt_template1_name = (TextView) view.findViewById(R.id.txt_template1_name);
		TextView txt_template1_desc = (TextView) view.findViewById(R.id.txt_template1_desc);
		FrameLayout layer_image = (FrameLayout) view.findViewById(R.id.layer_image);
		img_templ_add_image = (RectImageView) view.findViewById(R.id.img_templ_add_image);
		txt_templ_add_image1 = (TextView) view.findViewById(R.id.txt_templ_add_image1);
		txt_templ_add_image2 = (TextView) view.findViewById(R.id.txt_templ_add_image2);
		edt_templ_add_text = (EditText) view.findViewById(R.id.edt_templ_add_text);
		txt_templ_add_text1 = (TextView) view.findViewById(R.id.txt_templ_add_text1);
		txt_templ_add_text2 = (TextView) view.findViewById(R.id.txt_templ_add_text2);
		TextView txt_sub_title = (TextView) view.findViewById(R.id.txt_sub_title);
		LinearLayout layer_help_link = (LinearLayout) view.findViewById(R.id.layer_help_link);
		TextView txt_help_link1 = (TextView) view.findViewById(R.id.txt_help_link1);
		TextView txt_help_link2 = (TextView) view.findViewById(R.id.txt_help_link2);

		layer_help_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.openAttitudeHome(mActivity);
			}
		});

		FontUtil.setFont_AvenirMedium(txt_sub_title, FontUtil.FONT_TEMPL_TITLE_SIZE);
		FontUtil.setFont_AvenirBook(txt_help_link1, FontUtil.FONT_LINK_SIZE);
		FontUtil.setFont_AvenirBook(txt_help_link2, FontUtil.FONT_LINK_SIZE);
		FontUtil.setFont_AvenirRoman(txt_url_comment, FontUtil.FONT_TEMPL_URL_SIZE);
		FontUtil.setFont_AvenirRoman(txt_url, FontUtil.FONT_TEMPL_URL_SIZE);
		FontUtil.setFont_AvenirBook(txt_back, FontUtil.FONT_TEMPL_BUTTON_SIZE);
		FontUtil.setFont_AvenirBook(txt_save, FontUtil.FONT_TEMPL_BUTTON_SIZE);
		FontUtil.setFont_AvenirBook(txt_template1_name, FontUtil.FONT_TEMPL_OPTION1_SIZE);
		FontUtil.setFont_AvenirBook(txt_template1_desc, FontUtil.FONT_TEMPL_OPTION2_SIZE);
		FontUtil.setFont_AvenirBook(txt_templ_add_image1, FontUtil.FONT_TEMPL_COMMENT1_SIZE);
		FontUtil.setFont_AvenirBook(txt_templ_add_image2, FontUtil.FONT_TEMPL_COMMENT2_SIZE);
		FontUtil.setFont_AvenirBook(edt_templ_add_text, FontUtil.FONT_TEMPL_ATTITUDE_TEXT_SIZE);
		FontUtil.setFont_AvenirBook(txt_templ_add_text1, FontUtil.FONT_TEMPL_COMMENT1_SIZE);
		FontUtil.setFont_AvenirBook(txt_templ_add_text2, FontUtil.FONT_TEMPL_COMMENT2_SIZE);

		// The model's bitmap takes priority over its stored URL. For example, a model with both
		// shows the bitmap, while a model with neither keeps both image hint labels visible.
		txt_url.setText(mTemplModel.eddystoneUrl);

		if (mTemplModel.template1_image != null) {
			img_templ_add_image.setImageBitmap(mTemplModel.template1_image);
			txt_templ_add_image1.setVisibility(View.GONE);
			txt_templ_add_image2.setVisibility(View.GONE);
		} else if (!mTemplModel.template1_imageUrl.isEmpty()) {
			img_templ_add_image.showImage(mTemplModel.template1_imageUrl);
			txt_templ_add_image1.setVisibility(View.GONE);
			txt_templ_add_image2.setVisibility(View.GONE);
		} else {
			txt_templ_add_image1.setVisibility(View.VISIBLE);
			txt_templ_add_image2.setVisibility(View.VISIBLE);
		}

		// Hint labels are shown only while the text is empty. The watcher below keeps them in step
		// as the user types.
		edt_templ_add_text.setText(mTemplModel.template1_text);
		if (mTemplModel.template1_text.length() == 0) {
			txt_templ_add_text1.setVisibility(View.VISIBLE);
			txt_templ_add_text2.setVisibility(View.VISIBLE);
		} else {
			txt_templ_add_text1.setVisibility(View.GONE);
			txt_templ_add_text2.setVisibility(View.GONE);
		}

		layer_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoDialog();
			}
		});

		edt_templ_add_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks only the length, so text of just spaces hides the hints here even though
				// saveTemplate trims it before sending.
				if (s.length() == 0) {
					txt_templ_add_text1.setVisibility(View.VISIBLE);
					txt_templ_add_text2.setVisibility(View.VISIBLE);
				} else {
					txt_templ_add_text1.setVisibility(View.GONE);
					txt_templ_add_text2.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void showPhotoDialog() {
		// The dialog is shown before its buttons are looked up, so findViewById runs on an already
		// inflated content view.
		final MyDialog dialog = new MyDialog(mActivity);
		dialog.setContentView(R.layout.dialog_choose_photo);
		dialog.setCancelable(true);
		dialog.show();

		Button btn_camera = (Button) dialog.findViewById(R.id.btn_camera);
		Button btn_gallery = (Button) dialog.findViewById(R.id.btn_gallery);
		FontUtil.setFont_AvenirHeavy(btn_camera, FontUtil.FONT_ABOUT_SIZE);
		FontUtil.setFont_AvenirHeavy(btn_gallery, FontUtil.FONT_ABOUT_SIZE);

		dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button dismisses the dialog before starting the next activity, so the
				// dialog does not stay open behind it.
				dialog.dismiss();
				showCamera();
			}
		});

		dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showGallery();
			}
		});
	}

	private void showCamera() {
		try {
			// Uses request code 200, the same code the gallery uses, so both sources end in one
			// branch of onActivityResult. Any exception, such as no camera app being present, is
			// only printed.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri outputFileUri = CropImage.getCaptureImageOutputUri(mActivity);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(intent, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");

			// Also passes a capture output Uri, just as the camera does. The result is resolved
			// later by CropImage.getPickImageResultUri in either case.
			Uri outputFileUri = CropImage.getCaptureImageOutputUri(mActivity);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(intent, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds a picked image Uri while the storage permission request is pending, so the crop can
	 * start once the grant arrives.
	 */
	private Uri mCropImageUri;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is checked, because just one permission is requested. If no
		// Uri is pending, the cancel toast is shown even when the grant was given.
		if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startCropImageActivity(mCropImageUri);
		} else {
			Toast.makeText(mActivity, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
		}
	}

	private void startCropImageActivity(Uri imageUri) {
		// Request code 203 routes the cropped image back to the decoding branch of
		// onActivityResult.
		startActivityForResult(CropImage.activity(imageUri)
				.setGuidelines(CropImageView.Guidelines.ON)
				.setMultiTouchEnabled(true)
				.getIntent(mActivity), 203);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results that are not OK, such as a cancelled camera, pick or crop, are ignored and leave
		// the current image as it is.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 200) {
				Uri imageUri = CropImage.getPickImageResultUri(mActivity, data);

				// On some storage Uris reading needs a runtime permission. The Uri is then parked
				// in mCropImageUri and the crop waits for onRequestPermissionsResult.
				if (CropImage.isReadExternalStoragePermissionsRequired(mActivity, imageUri)) {
					mCropImageUri = imageUri;
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
				} else {
					startCropImageActivity(imageUri);
				}
			} else if (requestCode == 203) {
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				try {
					// Decodes the crop at AppConstant.IMAGE_WIDTH. A missing file only prints the
					// exception and leaves the model unchanged.
					Bitmap bmp = ResourceUtil.decodeUri(mActivity, result.getUri(), AppConstant.IMAGE_WIDTH);
					if (bmp != null) {
						// The previous bitmap is recycled only after the new one decoded
						// successfully, so a failed decode leaves the current image and
						// mTemplModel.template1_image untouched; it is recycled only while it is
						// still this model's image, never one that another template holds.
						if (mOrgBmp != null && mOrgBmp == mTemplModel.template1_image) {
							mOrgBmp.recycle();
						}
						mOrgBmp = bmp;
						mTemplModel.template1_image = bmp;
						img_templ_add_image.setImageBitmap(bmp);
					} else {
						Log.i(getString(R.string.app_name), "Bitmap is null");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void saveTemplate() {
		// The keyboard is hidden first, so the toasts shown below are not covered by it.
		CommonUtil.hideKeyboard(edt_templ_add_text);

		if (!isValid())
			return;

		// Network Valid Check
		if (!NetworkConnectionUtil.isOnline()) {
			Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_LONG).show();
			return;
		}

		RestRequestBuilder builder = new RestRequestBuilder();

		// Bitmaps that are absent are sent as empty strings. A template that has only a stored
		// image URL therefore posts an empty template1_image.
		String favicon = "";
		if (mTemplModel.avatar != null) {
			favicon = convertImage(mTemplModel.avatar);
		}

		String template1_image = "";
		if (mTemplModel.template1_image != null) {
			template1_image = convertImage(mTemplModel.template1_image);
		}
		// The trimmed text is written back to the model before sending, so the model matches what
		// the server receives even if the request fails.
		mTemplModel.template1_text = edt_templ_add_text.getText().toString().trim();

		// The progress dialog is hidden only in saveCallback, so the request must always call
		// finish to release it.
		dlg_progress.show();
		// Every template field is posted. Those belonging to the other template types are sent as
		// empty strings, and the login email comes from preferences, defaulting to an empty
		// string.
		builder.addUrlParam("set_url.php")
				.addParam("email", AppPreferences.readString("login_email", ""))
				.addParam("idBeacon", mTemplModel.beaconID)
				.addParam("URLnumber", String.valueOf(mTemplModel.beaconNumber))
				.addParam("template", String.valueOf(mTemplModel.type))
				.addParam("favicon", favicon)
				.addParam("text", mTemplModel.text)
				.addParam("title", mTemplModel.title)
				.addParam("description", mTemplModel.description)
				.addParam("custom_url", mTemplModel.customUrl)
				.addParam("template1_image", template1_image)
				.addParam("template1_text", mTemplModel.template1_text)
				.addParam("template2_html", "")
				.addParam("template2_css", "")
				.addParam("template3_contact", "")
				.sendPostRequest(saveCallback);
	}

	/**
	 * Treats only the exact status string "true" as success. Any other value, including a
	 * differently cased "True", shows the failure toast.
	 */
	RunnableCallback saveCallback = new RunnableCallback() {

		@Override
		public void finish(ResponseElement result) {
			dlg_progress.hide();

			if (result.getStatusCode().equals("true"))
				Toast.makeText(mActivity, R.string.save_success, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(mActivity, R.string.save_fail, Toast.LENGTH_SHORT).show();
		}

	};


	/**
	 * An image is required: either a URL already stored on the model or a bitmap picked for this
	 * model. The text must also be non-empty.
	 */
	private boolean isValid() {
		if (mTemplModel.template1_imageUrl.isEmpty() && mTemplModel.template1_image == null) {
			Toast.makeText(mActivity, R.string.str_no_imgae_error, Toast.LENGTH_LONG).show();
			CommonUtil.hideKeyboard(edt_templ_add_text);
			return false;
		}

		if (!Validation.EmptyValidation(edt_templ_add_text, getString(R.string.str_no_text_error))) {
			CommonUtil.hideKeyboard(edt_templ_add_text);
			return false;
		}

		return true;
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect on it. Base64.DEFAULT wraps the
	 * encoded text with line breaks, and those breaks are part of the string that is posted.
	 */
	private String convertImage(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
}
