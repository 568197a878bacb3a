/*
 * Lists the pinned beacons stored by DBManager in a pull-to-refresh list and fills in their web
 * details. loadDatabase reloads the shared list from the pinned table and redraws it at once. It
 * then asks PwsClient for URL metadata for each beacon that is incomplete, or for all beacons on
 * refresh. Each metadata callback updates its model in place and stores it. For attitude beacons
 * it then calls onGetUrlAttitudeText, which fetches text, template and redirect from
 * get_url_text.php. Row taps hand the chosen URL to WebFragment. Pin taps unpin the beacon after
 * confirmation and tell HomeFragment.
 */
package it.madein.beaconattitude.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.model.BeaconModel;
import it.madein.beaconattitude.physicalweb.PwoMetadata;
import it.madein.beaconattitude.physicalweb.PwsClient;
import it.madein.beaconattitude.rest.ResponseElement;
import it.madein.beaconattitude.rest.RestRequestBuilder;
import it.madein.beaconattitude.rest.RunnableCallback;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.ResourceUtil;
import it.madein.beaconattitude.views.DragListView;
import it.madein.beaconattitude.views.RectImageView;

import java.util.ArrayList;

public class PinnedBeaconsFragment extends BaseFragment implements DragListView.OnRefreshLoadingMoreListener {

    /**
     * Single cached instance returned by getInstance; HomeFragment is reached the same way from
     * the unpin dialog.
     */
    private static PinnedBeaconsFragment fragment = null;
    /**
     * Passed as the tag argument of findUrlMetadata for every metadata request this screen makes.
     */
    private final static String TAG = PinnedBeaconsFragment.class.getSimpleName();

    ListView list_beacon;

    ListAdapter adapter;

    /**
     * Shared between loadDatabase, the callbacks and ListAdapter. Callbacks change the models
     * inside it in place and then call UpdateUI, so the adapter always reads this live list.
     */
    ArrayList<BeaconModel> mPinnedBeaconModelList = new ArrayList<>();

    /**
     * True only while onDragRefresh runs loadDatabase. The loop reads it synchronously, so
     * resetting it right after the call does not affect callbacks that arrive later.
     */
    boolean isRefresh = false;

    public static PinnedBeaconsFragment getInstance() {
        if (fragment == null) {
            fragment = new PinnedBeaconsFragment();
        }
        return fragment;
    }

    public PinnedBeaconsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pinnedbeacons, container, false);
        initView(view);
        mActivity.setTitle(getString(R.string.title_pinned_str));
        return view;
    }

    private void initView(View v) {
        list_beacon = (ListView) v.findViewById(R.id.list_beacon);
        ((DragListView) list_beacon).setOnRefreshListener(this);

        adapter = new ListAdapter(mActivity);
        list_beacon.setAdapter(adapter);

        // The first load only fetches metadata for beacons whose data is not yet complete.
        isRefresh = false;
        loadDatabase();
    }

    @Override
    public void onDragRefresh() {
        // Clears the cache directory first, so the reload does not reuse stored resources such as
        // fetched favicons.
        ResourceUtil.deleteCacheDirectory();
        isRefresh = true;
        loadDatabase();
        isRefresh = false;
    }

    @Override
    public void onDragLoadMore() {
    }

    private void loadDatabase() {
        // Clearing before addAll makes repeated calls replace the list instead of appending
        // duplicates. The immediate UpdateUI shows the stored data before any network reply.
        mPinnedBeaconModelList.clear();
        mPinnedBeaconModelList.addAll(DBManager.getInstance().loadPinnedDatabase());
        UpdateUI();

        for (BeaconModel beaconModel : mPinnedBeaconModelList) {
            if (!beaconModel.isBeaconDataCompleted() || isRefresh) {
                // A new callback is built for each beacon and captures that loop's beaconModel, so
                // every reply updates its own row even when replies arrive out of order.
                PwsClient.ResolveScanCallback scanCallback = new PwsClient.ResolveScanCallback() {
                    @Override
                    public void onUrlMetadataReceived(PwoMetadata pwoMetadata) {
                        beaconModel.webTitle = pwoMetadata.urlMetadata.title;
                        beaconModel.webDescription = pwoMetadata.urlMetadata.description;
                        beaconModel.favIconUrl = pwoMetadata.urlMetadata.iconUrl;
                        // Metadata is saved before the attitude-text request; onGetUrlAttitudeText
                        // saves the model a second time when it succeeds.
                        DBManager.getInstance().updateBeaconInPinnedTable(beaconModel);

                        if (beaconModel.isAttitudeBeacon()) {
                            onGetUrlAttitudeText(beaconModel);
                        } else
                            UpdateUI();
                    }

                    @Override
                    public void onUrlMetadataAbsent(PwoMetadata result) {
                        Toast.makeText(mActivity, R.string.str_get_metadata_error, Toast.LENGTH_SHORT).show();
                        beaconModel.webTitle = mActivity.getString(R.string.str_no_web_title);
                        beaconModel.webDescription = mActivity.getString(R.string.str_no_web_description);
                        if (beaconModel.isAttitudeBeacon()) {
                            onGetUrlAttitudeText(beaconModel);
                        } else
                            UpdateUI();
                    }

                    @Override
                    public void onErrorReceived() {
                        // Guesses the icon by appending /favicon.png to the beacon URL, for
                        // example U becomes U/favicon.png. This path makes no attitude-text
                        // request and no database write.
                        beaconModel.favIconUrl = beaconModel.eddystoneURL + "/favicon.png"; // Default Icon url
                        beaconModel.webTitle = mActivity.getString(R.string.str_no_web_title);
                        beaconModel.webDescription = mActivity.getString(R.string.str_no_web_description);

                        UpdateUI();
                    }
                };

                PwoMetadata pwoMetadata = new PwoMetadata(beaconModel.eddystoneURL, 0L);
                PwsClient pwsClient = PwsClient.getInstance(mActivity);
                pwsClient.findUrlMetadata(pwoMetadata, scanCallback, TAG);
            }
        }
    }

    /**
     * Redraws every visible row from mPinnedBeaconModelList; called after each async update.
     */
    private void UpdateUI() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the fragment's live list directly. Item ids are simply positions, so they change when
     * rows are removed.
     */
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mPinnedBeaconModelList.size();
        }

        @Override
        public Object getItem(int i) {
            return mPinnedBeaconModelList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates a row and sets its fonts only when no recycled view is given; a recycled
            // view reuses the ViewHolder kept in its tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.row_beacon, viewGroup, false);
                holder = new ViewHolder();

                holder.layout_container = (LinearLayout) view.findViewById(R.id.layout_container);
                holder.img_favicon = (RectImageView) view.findViewById(R.id.img_favicon);
                holder.img_pin = (ImageView) view.findViewById(R.id.img_pin);
                holder.text_web_title = (TextView) view.findViewById(R.id.text_web_title);
                holder.text_web_desc = (TextView) view.findViewById(R.id.text_web_desc);

                FontUtil.setFont_AvenirBook(holder.text_web_title, FontUtil.FONT_TITLE1_SIZE);
                FontUtil.setFont_AvenirBook(holder.text_web_desc, FontUtil.FONT_DESC1_SIZE);

                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            final BeaconModel beaconModel = mPinnedBeaconModelList.get(position);

            // Images and text are filled only for TYPE_EDDYSTONE_URL beacons.
            if (beaconModel.type == AppConstant.TYPE_EDDYSTONE_URL) {
                // An empty favIconUrl shows the default drawable instead of a network image.
                if (beaconModel.favIconUrl.isEmpty()) {
                    holder.img_favicon.setImageResource(R.drawable.default_image_bg);
                } else {
                    holder.img_favicon.showImage(beaconModel.favIconUrl);
                }

                holder.img_pin.setImageResource(R.drawable.pin_fix);

                // With no web title yet, the raw Eddystone URL is shown as the title.
                if (!beaconModel.webTitle.isEmpty())
                    holder.text_web_title.setText(beaconModel.webTitle);
                else
                    holder.text_web_title.setText(beaconModel.eddystoneURL);

                holder.text_web_desc.setText(beaconModel.webDescription);
            }

            // Listeners are attached again on every getView call so that they capture the model at
            // this position, not the one a recycled view showed earlier.
            holder.layout_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (beaconModel.type == AppConstant.TYPE_EDDYSTONE_URL) {
                        // Template 0 opens customUrl, the redirect saved by onGetUrlAttitudeText;
                        // any other template opens the Eddystone URL. For example, a server
                        // template "0" with a redirect R opens R.
                        if (beaconModel.templateType == 0)
                            WebFragment.mUrl = beaconModel.customUrl;
                        else
                            WebFragment.mUrl = beaconModel.eddystoneURL;

                        // WebFragment reads these static fields, so they must be set before
                        // SwitchFragment. An empty attitude text falls back to
                        // AppConstant.DEFAULT_TITLE.
                        WebFragment.mAttitudeText = beaconModel.attitudeText;
                        if (beaconModel.attitudeText.isEmpty())
                            WebFragment.mAttitudeText = AppConstant.DEFAULT_TITLE;
                        mActivity.SwitchFragment(MainActivity.FRAGMENT_WEB);
                    }
                }
            });

            holder.img_pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.title_pinned_str);
                    builder.setMessage("Are you sure want to remove this from the pinned list?");
                    builder.setCancelable(true).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The row is deleted by its Eddystone URL and the list is reloaded so
                            // it disappears. The captured model is then marked unpinned in the
                            // model and through setPinnedState, and HomeFragment reloads it to
                            // show the change.
                            DBManager.getInstance().deleteBeaconInPinnedTable(beaconModel.eddystoneURL);
                            loadDatabase();

                            beaconModel.isPinned = false;
                            DBManager.getInstance().setPinnedState(beaconModel, false);
                            HomeFragment.getInstance().reload(beaconModel);
                        }
                    }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // The colors are set after show(), because AlertDialog.getButton returns null
                    // until the dialog has been shown.
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.black));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.black));
                }
            });
            return view;
        }

        class ViewHolder {
            LinearLayout layout_container;
            RectImageView img_favicon;
            ImageView img_pin;
            TextView text_web_title;
            TextView text_web_desc;
        }
    }

    /**
     * When offline this only shows a toast and redraws, so the model keeps whatever attitude text
     * it already had and nothing is stored.
     */
    private void onGetUrlAttitudeText(final BeaconModel model) {
        if (!NetworkConnectionUtil.isOnline()) {
            Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_SHORT).show();
            UpdateUI();
            return;
        }
        RunnableCallback callback = new RunnableCallback() {
            @Override
            public void finish(ResponseElement result) {
                // On success the server text is stored. A non-empty template is parsed as an int,
                // for example "2" becomes 2, and a non-numeric value throws NumberFormatException.
                // The redirect is stored only when the resulting template is 0. A failed reply
                // sets placeholder text without saving it.
                if (result.getStatusCode().equalsIgnoreCase("true")) {
                    model.attitudeText = result.getString("text");
                    if (!TextUtils.isEmpty(result.getString("template")))
                        model.templateType = Integer.parseInt(result.getString("template"));
                    if (model.templateType == 0)
                        model.customUrl = result.getString("redirect");
                    DBManager.getInstance().updateBeaconInPinnedTable(model);
                } else {
                    model.attitudeText = mActivity.getString(R.string.str_no_beacon_text);
                    Toast.makeText(mActivity, R.string.str_get_text_error, Toast.LENGTH_SHORT).show();
                }
                UpdateUI();
            }
        };
        // Posts the beacon id and its beacon number, sent as a decimal string, to
        // get_url_text.php.
        new RestRequestBuilder().addUrlParam("get_url_text.php").addParam("idBeacon", model.beaconID).
                addParam("URLnumber", String.valueOf(model.beaconNumber)).sendPostRequest(callback);
    }
}
