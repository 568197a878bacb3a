/*
 * Hosts one fragment container and a side drawer, and moves between numbered screens through
 * SwitchFragment. onCreate picks the first screen: a web screen when launched with the
 * notification extras, otherwise home. It also starts and binds the beacon monitoring service when
 * it is not running yet, and wires the drawer in initView. Drawer taps close the drawer and, after
 * a short delay, switch screens or ask to log out. SwitchFragment, logout, onNewIntent and
 * onBackPressedSupport all keep the static current and previous screen indices, which back
 * handling and drawer highlighting read. Login state is read from AppPreferences again each time
 * the drawer opens, a screen is switched or the user logs out.
 */
package it.madein.beaconattitude.activities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.dialog.QuestionDialog;
import it.madein.beaconattitude.fragments.HomeFragment;
import it.madein.beaconattitude.fragments.LoginFragment;
import it.madein.beaconattitude.fragments.MyBeaconsFragment;
import it.madein.beaconattitude.fragments.PinnedBeaconsFragment;
import it.madein.beaconattitude.fragments.Template1Fragment;
import it.madein.beaconattitude.fragments.Template2Fragment;
import it.madein.beaconattitude.fragments.Template3Fragment;
import it.madein.beaconattitude.fragments.WebFragment;
import it.madein.beaconattitude.model.BeaconModel;
import it.madein.beaconattitude.service.BeaconMonitoringService;
import it.madein.beaconattitude.utils.CommonUtil;
import it.madein.beaconattitude.utils.FontUtil;

import java.util.ArrayList;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class MainActivity extends SupportActivity implements View.OnClickListener {

    /**
     * Screen indices; they pick the branch in SwitchFragment, the highlighted drawer row in
     * setNavTextColor and the behaviour of back in onBackPressedSupport.
     */
    public final static int FRAGMENT_HOME = 0;
    public final static int FRAGMENT_PINNED = 1;
    public final static int FRAGMENT_ABOUT = 2;
    public final static int FRAGMENT_LOGIN = 3;
    public final static int FRAGMENT_MY_BEACONS = 4;
    public final static int FRAGMENT_TEMPLATE1 = 5;
    public final static int FRAGMENT_TEMPLATE2 = 6;
    public final static int FRAGMENT_TEMPLATE3 = 7;
    public final static int FRAGMENT_WEB = 8;

    //toolbar
    public ImageView img_logo;

    //navigation
    LinearLayout layer_logo;
    LinearLayout layer_scan;
    LinearLayout layer_pin;
    LinearLayout layer_about;
    LinearLayout layer_login;

    ImageView img_login;
    TextView txt_login;

    LinearLayout layer_mybeacons;
    TextView txt_mybeacons;

    TextView txt_scan;
    TextView txt_pin;
    TextView txt_about;
    TextView txt_title;
    TextView txt_mark;

    private DrawerLayout mDrawer;
    ImageView img_menu;

    /**
     * Static, so the values outlive one activity instance; -1 means no screen yet. The previous
     * index is the screen a web screen returns to, and it picks the screen a new web screen is
     * placed above.
     */
    static int mOldFragmentIndex = -1;
    public static int mCurFragmentIndex = -1;

    /**
     * Time of the last back press on home that did not exit. Example: a press at 10000 ms stores
     * 10000; a second at 11500 ms differs by 1500 < 2000 and finishes; a second at 12500 ms
     * instead shows the hint again and stores 12500.
     */
    private long TOUCH_TIME = 0;
    private static final long WAIT_TIME = 2000L;

    private NavigationView mNavigationView;

    public boolean mIsDisplayBeacon = false;
    public ArrayList<BeaconModel> mBeaconModelList = new ArrayList<>();
    public ArrayList<BeaconModel> mAttributedBeaconModelList = new ArrayList<>();
    public ArrayList<BeaconModel> mGroupedBeaconList = new ArrayList<>();


    /**
     * Walks the running services the system reports and matches BeaconMonitoringService by its
     * fully qualified class name; onCreate uses it to decide whether to start and bind, onDestroy
     * whether to stop.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BeaconMonitoringService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is laid out full screen from the first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Each creation starts with the display flag off and an empty mBeaconModelList; the
        // attributed and grouped lists are not cleared here.
        mIsDisplayBeacon = false;
        mBeaconModelList.clear();

        // Only a fresh start loads a root screen; on recreation the fragment manager restores the
        // existing fragments, and loading again would add a second root.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("EK_FROM_NOTIFICATION", false)) {
                // The URL and title are handed over through WebFragment's static fields before the
                // fragment is loaded.
                WebFragment.mUrl = getIntent().getStringExtra("EK_EDDYSTONE_URL");
                WebFragment.mAttitudeText = getIntent().getStringExtra("EK_EDDYSTONE_TITLE");
                loadRootFragment(R.id.fl_container, WebFragment.getInstance());
                mCurFragmentIndex = FRAGMENT_WEB;
            } else {
                loadRootFragment(R.id.fl_container, HomeFragment.getInstance());
                mCurFragmentIndex = FRAGMENT_HOME;
            }
        }

        // Kept in a field so onDestroy stops the same service this intent names.
        beaconService = new Intent(this, BeaconMonitoringService.class);
        // Binding happens only when this activity starts the service; if it was already running,
        // nothing is bound, and onDestroy unbinds only what this instance bound.
        if (isServiceRunning() == false) {
            startService(beaconService);
            // Flag 0 binds without auto-create; startService on the line above has already created
            // the service.
            bindService(beaconService, connection, 0);
            mIsBound = true;
        }
        initView();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return super.onCreateFragmentAnimator();
    }

    private void initView() {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is only synced here; the drawer is opened by the toolbar row's click listener
        // below, not by the toggle.
        final ActionBarDrawerToggle actionBarDrawerToggle =  new ActionBarDrawerToggle(this,
                mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        actionBarDrawerToggle.syncState();

        img_menu = (ImageView)findViewById(R.id.img_menu);

        LinearLayout layer_toolbar = (LinearLayout) findViewById(R.id.layer_toolbar);
        layer_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideKeyboard(mDrawer);

                // The login row is refreshed just before the drawer shows, so it reflects the
                // current preferences; a click while the drawer is open does nothing.
                if (mDrawer.isDrawerOpen(Gravity.START) == false) {
                    checkNavigationLoginStateUI();
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });

        txt_title = (TextView) findViewById(R.id.txt_title);
        img_logo = (ImageView) findViewById(R.id.img_logo);

        mNavigationView = findViewById(R.id.nav_view);

        layer_logo = (LinearLayout) findViewById(R.id.layer_logo);
        layer_scan = (LinearLayout) findViewById(R.id.layer_scan);
        layer_pin = (LinearLayout) findViewById(R.id.layer_pin);
        layer_about = (LinearLayout) findViewById(R.id.layer_about);
        layer_login = (LinearLayout) findViewById(R.id.layer_login);

        layer_mybeacons = findViewById(R.id.layer_mybeacons);

        layer_logo.setOnClickListener(this);
        layer_scan.setOnClickListener(this);
        layer_pin.setOnClickListener(this);
        layer_about.setOnClickListener(this);
        layer_login.setOnClickListener(this);
        layer_mybeacons.setOnClickListener(this);

        txt_scan = (TextView) findViewById(R.id.txt_scan);
        // Home starts highlighted; the checkNavigationLoginStateUI call at the end recolours by
        // mCurFragmentIndex, except for the web index, which leaves this colour in place.
        txt_scan.setTextColor(getResources().getColor(R.color.text_nav_select_color));

        txt_pin = (TextView) findViewById(R.id.txt_pin);
        txt_about = (TextView) findViewById(R.id.txt_about);
        txt_login = findViewById(R.id.txt_login);
        img_login = findViewById(R.id.img_login);

        txt_mybeacons = findViewById(R.id.txt_mybeacons);

        txt_mark = (TextView) findViewById(R.id.txt_mark);

        // Nav labels share one size; the title and the trade mark text use their own sizes.
        FontUtil.setFont_AvenirLight(txt_title, FontUtil.FONT_HEADER_SIZE);
        FontUtil.setFont_AvenirLight(txt_scan, FontUtil.FONT_NAV_SIZE);
        FontUtil.setFont_AvenirLight(txt_pin, FontUtil.FONT_NAV_SIZE);
        FontUtil.setFont_AvenirLight(txt_about, FontUtil.FONT_NAV_SIZE);
        FontUtil.setFont_AvenirLight(txt_login, FontUtil.FONT_NAV_SIZE);

        FontUtil.setFont_AvenirLight(txt_mybeacons, FontUtil.FONT_NAV_SIZE);

        FontUtil.setFont_AvenirHeavy(txt_mark, FontUtil.FONT_NAV_TRADE_SIZE);

        // Sets the login row, the My beacons row visibility and the highlight for the screen
        // loaded in onCreate.
        checkNavigationLoginStateUI();
    }

    /**
     * Overloads Activity's setTitle with a String parameter and writes to the toolbar text view,
     * so it needs initView to have run first.
     */
    public void setTitle(String title) {
        txt_title.setText(title);
    }

    @Override
    public void onClick(View v) {
        // Only the six drawer rows are handled; the logo row just closes the drawer, as no branch
        // in the runnable matches it.
        if (v == layer_logo || v == layer_scan || v == layer_pin || v == layer_about || v == layer_login || v == layer_mybeacons) {
            mDrawer.closeDrawer(Gravity.START);

            // The switch waits 250 ms so it runs after the drawer has begun closing; v is captured
            // by the runnable, so the row test is made at that time.
            mDrawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (v == layer_scan) {
                        SwitchFragment(FRAGMENT_HOME);
                    } else if (v == layer_pin) {
                        SwitchFragment(FRAGMENT_PINNED);
                    } else if (v == layer_about) {
                        SwitchFragment(FRAGMENT_ABOUT);
                    } else if (v == layer_login) {
                        // Logged in means the flag is true and the stored email is non-empty, the
                        // same test checkNavigationLoginStateUI uses; otherwise the login screen
                        // opens.
                        boolean isLogin = AppPreferences.readBoolean("login_status", false);
                        String email = AppPreferences.readString("login_email", "");

                        if (isLogin && !email.isEmpty()) {
                            showLogoutDialog();
                        } else {
                            SwitchFragment(FRAGMENT_LOGIN);
                        }

                    } else if (v == layer_mybeacons) {
                        SwitchFragment(FRAGMENT_MY_BEACONS);
                    }
                }
            }, 250);
        }
    }

    /**
     * Root screens (home, pinned, about, login, My beacons) clear the stack down to one entry and
     * replace it. Template and web screens go on top: an existing instance is restarted with
     * SINGLETASK, or the stack is popped to their parent screen and a new one is started.
     */
    public void SwitchFragment(final int fragmentIndex) {
        // Only the web screen may rotate; every other screen is locked to portrait. setOrientation
        // applies either choice 200 ms later.
        if (fragmentIndex == MainActivity.FRAGMENT_WEB) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The previous index is saved before it is overwritten; the web branch below and back
        // handling read it. Switching to the current screen makes both indices equal.
        mOldFragmentIndex = mCurFragmentIndex;
        mCurFragmentIndex = fragmentIndex;

        // Each switch resets the toolbar logo image and makes it non-clickable.
        img_logo.setImageResource(R.drawable.toolbar_logo);
        img_logo.setClickable(false);

        if (fragmentIndex == FRAGMENT_HOME) {
            clearStack();
            replaceLoadRootFragment(R.id.fl_container, HomeFragment.getInstance(), false);
        } else if (fragmentIndex == FRAGMENT_PINNED) {
            clearStack();
            replaceLoadRootFragment(R.id.fl_container, PinnedBeaconsFragment.getInstance(), false);
        } else if (fragmentIndex == FRAGMENT_ABOUT) {
            clearStack();
            // About reuses WebFragment with the fixed about link and default title in its static
            // fields.
            WebFragment.mUrl = AppConstant.ABOUT_LINK;
            WebFragment.mAttitudeText = AppConstant.DEFAULT_TITLE;
            replaceLoadRootFragment(R.id.fl_container, WebFragment.getInstance(), false);
        } else if (fragmentIndex == FRAGMENT_LOGIN) {
            clearStack();
            replaceLoadRootFragment(R.id.fl_container, LoginFragment.getInstance(), false);
        } else if (fragmentIndex == FRAGMENT_MY_BEACONS) {
            clearStack();
            replaceLoadRootFragment(R.id.fl_container, MyBeaconsFragment.getInstance(), false);
        } else if (fragmentIndex == FRAGMENT_TEMPLATE1) {
            // findFragment looks for an instance already in the stack. If there is none, the stack
            // is popped down to MyBeaconsFragment, which stays (false), and the new template
            // starts in the callback, so it sits directly above My beacons.
            Template1Fragment fragment = findFragment(Template1Fragment.class);
            if (fragment == null) {
                popTo(MyBeaconsFragment.class, false, new Runnable() {
                    @Override
                    public void run() {
                        Template1Fragment fragment = new Template1Fragment();
                        start(fragment, SupportFragment.SINGLETASK);
                    }
                });
            } else {
                start(fragment, SupportFragment.SINGLETASK);
            }
        } else if (fragmentIndex == FRAGMENT_TEMPLATE2) {
            // Same steps as template 1, for the second template.
            Template2Fragment fragment = findFragment(Template2Fragment.class);
            if (fragment == null) {
                popTo(MyBeaconsFragment.class, false, new Runnable() {
                    @Override
                    public void run() {
                        Template2Fragment fragment = new Template2Fragment();
                        start(fragment, SupportFragment.SINGLETASK);
                    }
                });
            } else {
                start(fragment, SupportFragment.SINGLETASK);
            }
        } else if (fragmentIndex == FRAGMENT_TEMPLATE3) {
            // Same steps as template 1, for the third template.
            Template3Fragment fragment = findFragment(Template3Fragment.class);
            if (fragment == null) {
                popTo(MyBeaconsFragment.class, false, new Runnable() {
                    @Override
                    public void run() {
                        Template3Fragment fragment = new Template3Fragment();
                        start(fragment, SupportFragment.SINGLETASK);
                    }
                });
            } else {
                start(fragment, SupportFragment.SINGLETASK);
            }
        } else if (fragmentIndex == FRAGMENT_WEB) {
            // With no web screen in the stack, the previous index picks which screen to pop down
            // to before a new web screen starts. For about, web or -1 no case matches, and nothing
            // is started.
            WebFragment fragment = findFragment(WebFragment.class);
            if (fragment == null) {
                switch (mOldFragmentIndex) {
                    case FRAGMENT_HOME:
                        popTo(HomeFragment.class, false, new Runnable() {
                            @Override
                            public void run() {
                                WebFragment fragment = new WebFragment();
                                start(fragment, SupportFragment.SINGLETASK);
                            }
                        });
                        break;
                    case FRAGMENT_PINNED:
                        popTo(PinnedBeaconsFragment.class, false, new Runnable() {
                            @Override
                            public void run() {
                                WebFragment fragment = new WebFragment();
                                start(fragment, SupportFragment.SINGLETASK);
                            }
                        });
                        break;
                    case FRAGMENT_TEMPLATE1:
                        popTo(Template1Fragment.class, false, new Runnable() {
                            @Override
                            public void run() {
                                WebFragment fragment = new WebFragment();
                                start(fragment, SupportFragment.SINGLETASK);
                            }
                        });
                        break;
                    case FRAGMENT_TEMPLATE2:
                        popTo(Template2Fragment.class, false, new Runnable() {
                            @Override
                            public void run() {
                                WebFragment fragment = new WebFragment();
                                start(fragment, SupportFragment.SINGLETASK);
                            }
                        });
                        break;
                    case FRAGMENT_TEMPLATE3:
                        popTo(Template3Fragment.class, false, new Runnable() {
                            @Override
                            public void run() {
                                WebFragment fragment = new WebFragment();
                                start(fragment, SupportFragment.SINGLETASK);
                            }
                        });
                        break;
                    case FRAGMENT_MY_BEACONS:
                        popTo(MyBeaconsFragment.class, false, new Runnable() {
                            @Override
                            public void run() {
                                WebFragment fragment = new WebFragment();
                                start(fragment, SupportFragment.SINGLETASK);
                            }
                        });
                        break;
                    case FRAGMENT_LOGIN:
                        popTo(LoginFragment.class, false, new Runnable() {
                            @Override
                            public void run() {
                                WebFragment fragment = new WebFragment();
                                start(fragment, SupportFragment.SINGLETASK);
                            }
                        });
                        break;
                }
            } else {
                start(fragment, SupportFragment.SINGLETASK);
            }
        }

        // Runs after the index change, so the highlight follows the new screen.
        checkNavigationLoginStateUI();
    }

    /**
     * Pops until one entry is left, re-reading the count after each pop; with one entry or none
     * the loop does not run.
     */
    private void clearStack() {
        int backCount = getSupportFragmentManager().getBackStackEntryCount();

        while (backCount > 1) {
            pop();
            backCount = getSupportFragmentManager().getBackStackEntryCount( );
        }
    }

    /**
     * The web index leaves the current highlight as it is. Any other index resets all five labels
     * first, so at most one is highlighted; -1 leaves none.
     */
    private void setNavTextColor(int index) {
        if (index == FRAGMENT_WEB)
            return;

        txt_scan.setTextColor(getResources().getColor(R.color.text_nav_color));
        txt_pin.setTextColor(getResources().getColor(R.color.text_nav_color));
        txt_about.setTextColor(getResources().getColor(R.color.text_nav_color));
        txt_login.setTextColor(getResources().getColor(R.color.text_nav_color));

        txt_mybeacons.setTextColor(getResources().getColor(R.color.text_nav_color));

        if (index == FRAGMENT_HOME) {
            txt_scan.setTextColor(getResources().getColor(R.color.text_nav_select_color));
        } else if (index == FRAGMENT_PINNED) {
            txt_pin.setTextColor(getResources().getColor(R.color.text_nav_select_color));
        } else if (index == FRAGMENT_ABOUT) {
            txt_about.setTextColor(getResources().getColor(R.color.text_nav_select_color));
        } else if (index == FRAGMENT_LOGIN) {
            txt_login.setTextColor(getResources().getColor(R.color.text_nav_select_color));
        } else if (index == FRAGMENT_MY_BEACONS ||
                index == FRAGMENT_TEMPLATE1 || index == FRAGMENT_TEMPLATE2 || index == FRAGMENT_TEMPLATE3) {
            txt_mybeacons.setTextColor(getResources().getColor(R.color.text_nav_select_color));
        }
    }

    /**
     * Logged in (flag true and non-empty email) shows the My beacons row and a logout label and
     * icon. Otherwise the row is hidden and the login label and icon are shown.
     */
    private void checkNavigationLoginStateUI() {
        boolean isLogin = AppPreferences.readBoolean("login_status", false);
        String email = AppPreferences.readString("login_email", "");

        if (isLogin && !email.isEmpty()) {
            layer_mybeacons.setVisibility(View.VISIBLE);
            txt_login.setText(getString(R.string.str_logout));
            img_login.setImageResource(R.drawable.nav_logout);
        } else {
            layer_mybeacons.setVisibility(View.GONE);

            txt_login.setText(getString(R.string.str_login));
            img_login.setImageResource(R.drawable.nav_login);
        }

        setNavTextColor(mCurFragmentIndex);
    }


    // Beacon monitoring service
    Intent beaconService = null;
    /**
     * True only when onCreate bound this instance to the service; onDestroy unbinds only then.
     */
    boolean mIsBound = false;
    /**
     * Both callbacks are empty; the binder passed on connect is not kept.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is stopped whenever it is running, even if this instance did not start it;
        // it is unbound only if this instance bound to it.
        if (isServiceRunning() == true) {
            stopService(beaconService);
            if (mIsBound)
                unbindService(connection);
        }
    }
    /**
     * The dialog is shown first, and then its title, message and buttons are set up; OK dismisses
     * and logs out, cancel only dismisses.
     */
    private void showLogoutDialog() {
        final QuestionDialog dialog = new QuestionDialog(this);
        dialog.show();

        TextView txt_title = dialog.findViewById(R.id.txt_title);
        txt_title.setText(getString(R.string.app_name));

        TextView txt_message = dialog.findViewById(R.id.txt_message);
        txt_message.setText(getString(R.string.str_confirm_logout));

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logout();
            }
        });

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only the flag is cleared and the email stays stored; the login test needs both, so the flag
     * alone makes the user logged out. Screens that need login (My beacons and the templates) then
     * switch to home.
     */
    private void logout() {
        AppPreferences.writeBoolean("login_status", false);
        checkNavigationLoginStateUI();

        if (mCurFragmentIndex == FRAGMENT_MY_BEACONS ||
                mCurFragmentIndex == FRAGMENT_TEMPLATE1 || mCurFragmentIndex == FRAGMENT_TEMPLATE2 || mCurFragmentIndex == FRAGMENT_TEMPLATE3) {
            SwitchFragment(FRAGMENT_HOME);
        }

        Toast.makeText(MainActivity.this, R.string.str_logout_success, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onBackPressedSupport() {
        // An open drawer takes the back press first, and the screen does not change.
        if (mDrawer.isDrawerOpen(Gravity.START) == true) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            if (mCurFragmentIndex == FRAGMENT_HOME) {
                // Two presses within WAIT_TIME finish the activity; the first only stores its time
                // and shows a hint.
                if (System.currentTimeMillis() - TOUCH_TIME < WAIT_TIME) {
                    finish();
                } else {
                    TOUCH_TIME = System.currentTimeMillis();
                    Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show();
                }
            } else if (mCurFragmentIndex == FRAGMENT_TEMPLATE1 || mCurFragmentIndex == FRAGMENT_TEMPLATE2 || mCurFragmentIndex == FRAGMENT_TEMPLATE3) {
                // Templates pop back to My beacons; with one entry or none in the stack the press
                // does nothing.
                int backCount = getSupportFragmentManager().getBackStackEntryCount();
                if (backCount > 1) {
                    pop();
                    mCurFragmentIndex = FRAGMENT_MY_BEACONS;
                }
            } else if (mCurFragmentIndex == FRAGMENT_WEB) {
                // The web screen can rotate, so back returns to portrait first (applied 200 ms
                // later).
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                int backCount = getSupportFragmentManager().getBackStackEntryCount();
                if (backCount > 1) {
                    pop();
                    // Returns to the screen saved when the web screen opened; the previous index
                    // itself is left unchanged.
                    mCurFragmentIndex = mOldFragmentIndex;
                    img_logo.setImageResource(R.drawable.toolbar_logo);
                    img_logo.setClickable(false);
                } else {
                    // A web screen with nothing below, as opened from a notification, goes home.
                    SwitchFragment(FRAGMENT_HOME);
                }

                // In the else path above, SwitchFragment has already set the previous index to
                // FRAGMENT_WEB, so this refresh runs only after a pop back to home.
                if (mOldFragmentIndex == FRAGMENT_HOME) {
                    HomeFragment.getInstance().UpdateUI();
                }
            } else {
                // Pinned, about, login, My beacons and -1 all go back to home, which also clears
                // the stack.
                SwitchFragment(FRAGMENT_HOME);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("EK_FROM_NOTIFICATION", false)) {
            WebFragment.mUrl = intent.getStringExtra("EK_EDDYSTONE_URL");
            WebFragment.mAttitudeText = intent.getStringExtra("EK_EDDYSTONE_TITLE");
            // Unlike onCreate, a new web screen is placed above the current screen, which is kept
            // as the previous index so that back returns to it.
            mOldFragmentIndex = mCurFragmentIndex;
            // A new WebFragment is loaded rather than the shared instance from getInstance that
            // onCreate uses.
            loadRootFragment(R.id.fl_container, new WebFragment());
            mCurFragmentIndex = FRAGMENT_WEB;
        }
    }

    /**
     * A Handler created on the main thread runs the request 200 ms later. Calls made in quick
     * succession apply in order, so the last one wins: switching to web and back within 200 ms
     * ends in portrait.
     */
    private void setOrientation(final int orientation) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(orientation);
            }
        }, 200);
    }
}
