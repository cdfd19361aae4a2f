/*
 * Shows one app's detail page and drives its download, install, open and rating actions. onCreate
 * reads an app id or a parcelled AppInfo from the intent, and setupViews binds the views. Full
 * data is drawn at once; otherwise background tasks fetch details, media, similar apps, related
 * posts and reviews in turn, each starting the next, and the chain ends in RefreshStatusTask.
 * checkDownloadedFiles combines installed apps, database rows, downloaded files and the download
 * service into flags that updateUiStatus maps to one button state. While resumed, the download and
 * install services report through two ResultReceivers held in static Utils fields, and on back the
 * AppInfo is returned to the caller.
 */
package com.syleria.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.NativeAd;
import com.adincube.sdk.d_2;
import com.adincube.sdk.e_2;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.syleria.UptodownApp;
import com.syleria.lite.R;
import com.syleria.models.ApiResponse;
import com.syleria.models.App;
import com.syleria.models.AppInfo;
import com.syleria.models.Download;
import com.syleria.models.RelatedPost;
import com.syleria.models.Review;
import com.syleria.models.ScreenMetrics;
import com.syleria.models.ScreenShot;
import com.syleria.models.StorageDevice;
import com.syleria.models.Update;
import com.syleria.models.User;
import com.syleria.models.VideoYouTube;
import com.syleria.services.DownloadApkService;
import com.syleria.util.ApiClient;
import com.syleria.util.DatabaseHelper;
import com.syleria.util.StorageUtils;
import com.syleria.util.Unzipper;
import com.syleria.util.PathUtils;
import com.syleria.util.Utils;
import com.syleria.tv.ui.activity.TvOldVersionsActivity;
import com.syleria.tv.ui.activity.TvSearchActivity;
import com.syleria.views.CustomTextView;
import com.syleria.views.CutLayoutLeftToRigth;
import com.syleria.views.FullWidthImageView;
import com.syleria.views.GalleryThumbnail;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetail extends BaseActivity {

    //Variables
    private boolean showInstallAction = true;
    /**
     * Set from the intent's is_program_day extra. When it is true and animations are on,
     * loadVideoThumbnail gives the header image the program-day transition name, but only if there
     * is no video or the video thumbnail failed to load.
     */
    private boolean isProgramDay = false;
    /**
     * Set by the loader tasks when a request returns nothing or fails with a status other than
     * 404. onBackPressed returns its negation as appDataComplete, so the caller can tell that the
     * AppInfo it gets back is only partly filled.
     */
    private boolean dataIncomplete = false;
    /**
     * Guards the "Similars showed" analytics event, so it is logged at most once per setupViews:
     * the first time the similars row scrolls into view while an AppInfo exists.
     */
    private boolean similarsShown = false;
    /**
     * Static, so every AppDetail instance shares it, including one opened from a similar card on
     * top of this one. onCreate resets it, the feature-image Picasso callbacks set it, and
     * onMediaLoaded skips a second feature-image load while it is true.
     */
    private static boolean imageLoaded;
    /**
     * Holds the state the logo slide animation is heading to, not the view's current visibility.
     * The slide-out end listener reads it to tell whether the user scrolled back before the
     * animation finished, and in that case leaves the logo visible.
     */
    private boolean logoVisible = true;
    /**
     * -1 means the intent carried no app; setupViews then binds nothing further and finishes the
     * activity. A parcelled AppInfo in the intent overrides the plain idPrograma value.
     */
    private int appId = -1;
    private AppInfo appInfo;
    /**
     * Never read here except in onBackPressed, which hands it back unchanged so the caller can
     * match the returned AppInfo to the list item that opened this screen.
     */
    private int appInfoPosition;
    /**
     * Created only on the StartApp path in setupViews, when there is no AppInfo yet or its ads
     * type is 0. loadNativeAds asks it for three ads and createNativeAdListener reads them back
     * through getNativeAds.
     */
    private StartAppNativeAd nativeAd = null;
    private AdEventListener adListener;
    /**
     * Filled in onReceiveAd. Index 0 feeds the header ad layout, index 1 becomes a card at the
     * front of the similars row, and index 2 becomes a card in the second similars row built by
     * loadNativeAdsCard. The click listeners read the list again at click time, so they see the
     * latest ads.
     */
    private ArrayList<NativeAdDetails> nativeAds;
    /**
     * These three flags are recomputed together by checkDownloadedFiles and read by updateUiStatus
     * and the scroll listener. apkFound means a file for this app was found among the downloads;
     * apkValid means that file parsed as an APK with a versionName or passed the XAPK check.
     */
    private boolean isInstalled;
    private boolean apkFound;
    private boolean apkValid;
    /**
     * 1 to 5 once the user taps a star, -1 for none. The page stars and the dialog stars both
     * write it, the dialog's cancel button resets it, and CommentSenderTask sends it as the
     * review's rating.
     */
    private int userRating = -1;
    /**
     * Database rows for this package, loaded by checkDownloadedFiles. The update row is only
     * reloaded while the package is installed; when it is not, the field keeps the value of the
     * previous check, and updateUiStatus deletes that row.
     */
    private Download download;
    private Update update;
    /**
     * Header ad views looked up in loadNativeAds. onReceiveAd fills them only when all three are
     * non-null and the first ad has a title and a description.
     */
    private ImageView nativeAdImage = null;
    private TextView nativeAdTitle = null;
    private TextView nativeAdMessage = null;

    //Dialog
    private AlertDialog dialog;

    //Views
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    /**
     * Taken from the toolbar's inflated menu. It stays null when the layout has no toolbar, and
     * hideMenuItem and showMenuItem then do nothing, so the button states can be set without a
     * menu.
     */
    private Menu menu;
    /**
     * Floating download button. The scroll listener shows it only while the inline download button
     * is off screen and a download or install action is wanted; most show methods hide it.
     */
    private FloatingActionButton fab;
    /**
     * Progress ring shown in place of the fab while a download runs off screen. Tapping it cancels
     * the download and brings the fab back.
     */
    private RelativeLayout fabProgressLayout;
    private ProgressBar fabProgress;
    private NestedScrollView scrollView;
    private RelativeLayout nativeAdLayout;
    private LinearLayout adexBannerContainer;
    private RelativeLayout errorLayout;
    /**
     * Spot in the scroll content that stands for the logo; whether any part of it is on screen
     * decides whether the floating logo slides in or out.
     */
    private View logoPlaceholder;
    private ImageView logoImage;
    private ImageView featureImage; //Imagen destacada
    /**
     * The whole inline download block. updateUiStatus fades it in after every state change, and
     * the scroll listener uses its visibility to swap between it and the fab.
     */
    private View downloadButtonContainer;

    private TextView appNameText;
    private TextView versionText;
    private TextView authorText;
    private TextView shortDescText;
    /**
     * downloadStatusLayout holds a tappable action (download, install, update, resume),
     * downloadingLayout holds progress or installing, and openButtonText launches the installed
     * app. Each show method below sets which of these is visible.
     */
    private RelativeLayout downloadStatusLayout;
    private RelativeLayout comingSoonLayout;
    private RelativeLayout downloadingLayout;
    private TextView statusText;
    private TextView statusSizeText;
    private TextView sizeDownloadedText;
    private TextView sizeTotalText;
    private TextView percentageText;
    private TextView percentageSymbolText;
    private ProgressBar downloadProgress;
    private ImageView cancelDownloadIcon;
    private TextView openButtonText;


    private TextView rateText;
    private TextView ratingValueText;
    private LinearLayout starsLayout;
    private ImageView starImage1, starImage2, starImage3, starImage4, starImage5;
    private TextView numRatingsText;
    private TextView downloadsText;
    /**
     * The user's own rating on this page, grey until updateRatingStars colours them after the
     * rating dialog closes. Tapping one preselects that rating before the dialog opens.
     */
    private ImageView userStar1, userStar2, userStar3, userStar4, userStar5;

    private HorizontalScrollView galleryScroll;
    private LinearLayout galleryLayout;
    private TextView descriptionText;

    private HorizontalScrollView similarsScroll;
    private LinearLayout similarsLayout;
    /**
     * Second similars row, starting hidden. loadNativeAdsCard only acts while it is GONE and then
     * makes it visible, so it is built at most once per layout.
     */
    private LinearLayout similarsCloneContainer;
    private LinearLayout similarsCloneLayout;

    private TextView opinionsTitleText;
    private TextView valorationText;
    private TextView totalCommentsText;
    private LinearLayout reviewsContainer;
    private LinearLayout commentButtonsLayout;
    private LinearLayout reviewsList;
    /**
     * Bar for five-star ratings. Its measured width is taken as the full width that drawStarBars
     * scales all five bars against, and it is resized itself as the five-star bar.
     */
    private View starBarView;
    private LinearLayout articlesLayout;

    private DownloadPathAdapter pathAdapter;
    /**
     * Candidate download folders for the path dialog, rebuilt by selectDownloadPath each time; the
     * adapter and the OK button both read it by index.
     */
    private ArrayList<StorageDevice> storagePaths;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so only the storage request's answer starts the download.
     */
    private static final int RQ_WRITE_STORAGE = 831;
    /**
     * Row checked in the path dialog. It starts at 0, item clicks move it, and the OK button
     * checks it against the list bounds before using it.
     */
    private int selectedPathIndex;
    /**
     * Supplies the card width used for every similar-app card and ad card, so ad cards line up
     * with the similar-app cards beside them.
     */
    private ScreenMetrics screenMetrics;
    /**
     * 0 until the post in setupViews reads starBarView's measured width after layout; drawStarBars
     * does nothing useful until it is positive.
     */
    private int starBarWidth;

    //Flags status
    private boolean ratingsReady = false;

    /**
     * imageLoaded is static and shared with any other AppDetail instance, so it is reset together
     * with the per-screen flags before the layout is set. Any exception during setup is caught and
     * printed, which leaves a partly built screen instead of a crash.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            similarsShown = false;
            imageLoaded = false;
            ratingsReady = false;
            dataIncomplete = false;
            logoVisible = true;

            StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();

            //Inicializamos la interfaz
            setContentView(R.layout.app_detail);

            setStatusBarColor(ContextCompat.getColor(this, R.color.negro));
            // On API 21 and later with animations on, the enter transition is postponed. It is
            // released by the first pre-draw of the logo, reached either when the logo image load
            // reports or 500 ms later through startSharedElementTransition.
            if (Build.VERSION.SDK_INT >= 21 && SettingsPreferences.Companion.isAnimations(this)) {
                postponeEnterTransition();
                startSharedElementTransition();
            }

            isProgramDay = false;
            int status = -1;
            Intent i = getIntent();
            if (i != null) {
                Bundle b = i.getExtras();
                if (b != null) {
                    // idPrograma only carries an id. The appInfo extra is read after it and
                    // replaces that id with the parcel's own, so the parcel wins when both are
                    // present.
                    if (b.containsKey("idPrograma")) {
                        appId = b.getInt("idPrograma");
                    }
                    if (b.containsKey("appInfo")) {
                        appInfo = b.getParcelable("appInfo");
                        if (appInfo != null) {
                            appId = appInfo.getAppId();
                        }
                    }
                    if (b.containsKey("appInfoPosition")) {
                        appInfoPosition = b.getInt("appInfoPosition");
                    }
                    // Lets the caller paint the button with a state it already knows before
                    // checkDownloadedFiles runs. setupViews maps 0 to open, 1 to download, 2 to
                    // update, 3 to install and 4 to resume; other values leave the button as laid
                    // out.
                    if (b.containsKey("initialStatus")) {
                        status = b.getInt("initialStatus");
                    }
                    if (b.containsKey("is_program_day")) {
                        isProgramDay = b.getBoolean("is_program_day");
                    }
                }
            }

            setupViews(status);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds views and listeners for the current layout and starts loading. onConfigurationChanged
     * calls it again after re-inflating the layout, passing -1 so no initial button state is
     * applied. When appId is -1, only the toolbar, ad and scroll parts are bound before the
     * activity finishes.
     */
    private void setupViews(int status) {

        screenMetrics = new ScreenMetrics(this);


        //Toolbar
        toolbar = findViewById(R.id.toolbar);


        if (toolbar != null) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.blanco));
            toolbar.setNavigationIcon(AppCompatDrawableManager.get().getDrawable(this, R.drawable.vector_left_arrow_angle));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            toolbar.inflateMenu(R.menu.toolbar_menu_app_detail);
            menu = toolbar.getMenu();
            // Each known item is handled and returns true; any other item returns false so the
            // toolbar may pass it on.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.action_search) {
                        Intent i = new Intent(getApplicationContext(), TvSearchActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                    } else if (menuItem.getItemId() == R.id.action_share) {
                        shareApp();
                    } else if (menuItem.getItemId() == R.id.action_antivirus_report) {
                        openVirusTotalReport();
                    } else if (menuItem.getItemId() == R.id.action_uninstall) {
                        if (appInfo != null && appInfo.getPackagename() != null) {
                            InstallerActivity.uninstall(AppDetail.this, appInfo.getPackagename());
                        }
                    } else if (menuItem.getItemId() == R.id.action_download) {
                        // When the open text is showing, the menu's download item acts as Open by
                        // clicking that text; otherwise it takes the same route as the inline
                        // button.
                        if (openButtonText.getVisibility() == View.VISIBLE) openButtonText.performClick();
                        else downloadOrInstall();
                    } else if (menuItem.getItemId() == R.id.action_more_info) {
                        openMoreInfo();
                    } else if (menuItem.getItemId() == R.id.action_old_versions) {
                        openOldVersions();
                    } else if (menuItem.getItemId() == R.id.action_comments) {
                        openComments();
                    } else if (menuItem.getItemId() == R.id.action_exclude) {
                        // Toggles the package's exclude flag in the database. Setting it to 1 also
                        // clears any pending update: status UPDATED, update version, size and file
                        // cleared, the update row deleted and the update lists refreshed. Setting
                        // it back to 0 only clears the flag. A package missing from the database
                        // is left alone, but the menu title is refreshed and the cached update
                        // list dropped in every case.
                        if (appInfo != null && appInfo.getPackagename() != null) {
                            DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
                            dbh.open();
                            App app = dbh.getApp(appInfo.getPackagename());
                            if (app != null) {
                                if (app.getExclude() == 0) {
                                    app.setExclude(1);
                                    app.setStatus(App.Status.UPDATED);
                                    app.setUpdateVersion(null);
                                    app.setUpdateSize(0L);
                                    app.setUpdateFile(null);
                                    dbh.deleteUpdate(app.getPackagename());

                                    Utils.refreshUpdates(getApplicationContext());
                                } else {
                                    app.setExclude(0);
                                }
                                dbh.updateApp(app);
                            }
                            dbh.close();

                            refreshExcludeMenu();

                            Utils.setCachedUpdates(null);
                        }
                    } else {
                        return false;
                    }
                    return true;
                }
            });

        }


        CutLayoutLeftToRigth cutIcon = findViewById(R.id.cutLayout_app_detail);
        cutIcon.setVisibility(View.VISIBLE);

        nativeAdLayout = findViewById(R.id.rl_container_native_ad_startapp);
        nativeAdLayout.setVisibility(View.GONE);

        adexBannerContainer = findViewById(R.id.ll_container_adex_banner);
        adexBannerContainer.setVisibility(View.GONE);

        // With no AppInfo yet, or ads type 0, the StartApp native ad layout is shown and ads
        // requested; any other type goes to showAdexBanner, which itself only acts for type 1.
        if (appInfo == null || appInfo.getAdsType() == 0) {
            nativeAd = new StartAppNativeAd(this);
            nativeAdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards a tap on the header ad to the first loaded ad; before any ad
                    // arrives the tap does nothing.
                    if (nativeAds != null && nativeAds.size() > 0 && nativeAds.get(0) != null) {
                        nativeAds.get(0).sendClick(getApplicationContext());
                    }
                }
            });
            nativeAdLayout.setVisibility(View.VISIBLE);
            nativeAdLayout.setFocusable(true);
            loadNativeAds();
        } else {
            showAdexBanner();
        }

        //Collapsing Toolbar
        collapsingToolbar = findViewById(R.id.ctlLayout);
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.blanco));
        collapsingToolbar.setCollapsedTitleTypeface(UptodownApp.textTypeface);
        appBarLayout = findViewById(R.id.appbarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Collapsed means the offset equals the whole scroll range: with a range of 400
                // px, an offset of -400 counts as collapsed, 0 as expanded, and -150 as not
                // collapsed. The scroll listener reads the flag before putting the title in a
                // toolbar that sits over a header picture.
                if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                    //Collapsed
                    appBarCollapsed = true;
                } else if (verticalOffset == 0) {
                    //Expanded
                    appBarCollapsed = false;
                } else {
                    //Somewhere in between
                    appBarCollapsed = false;
                }
            }

        });


        //Scroll
        scrollView = findViewById(R.id.nested_scroll_view);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldX, int oldY) {
                // getHitRect fills the scroll view's rectangle, and getLocalVisibleRect on each
                // watched view then says whether any part of it is on screen. These checks drive
                // the logo slide, the toolbar title, the fab swap and the similars analytics
                // below.
                Rect scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
                if (logoPlaceholder.getLocalVisibleRect(scrollBounds)) {
                    // Both branches check logoVisible first, so an animation starts only when the
                    // state changes, not on every scroll event.
                    if (logoImage != null && !logoVisible) {
                        logoVisible = true;
                        logoImage.setVisibility(View.VISIBLE);
                        // Slides the logo down from one logo height above its place back to 0; the
                        // slide-out below runs the same distance the other way.
                        ObjectAnimator moveIn = ObjectAnimator.ofFloat(logoImage, View.TRANSLATION_Y, logoImage.getHeight() * -1, 0);
                        moveIn.setDuration(300);
                        moveIn.start();
                    }
                } else {
                    if (logoImage != null && logoVisible) {
                        logoVisible = false;
                        ObjectAnimator moveOut = ObjectAnimator.ofFloat(logoImage, View.TRANSLATION_Y, 0, logoImage.getHeight() * -1);
                        moveOut.setDuration(300);
                        moveOut.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Hides the logo only if no slide-in began meanwhile; without this
                                // check a quick scroll back would leave the logo GONE after it had
                                // been shown again.
                                if (!logoVisible) {
                                    logoImage.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                if (!logoVisible) {
                                    logoImage.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        moveOut.start();
                    }
                }

                // While the name text is on screen the toolbar title stays empty. Once it scrolls
                // away, an app without a header video or feature image shows its name at once;
                // with one, the name is set only while the app bar is collapsed.
                if (appNameText.getLocalVisibleRect(scrollBounds)) {
                    collapsingToolbar.setTitle("");
                    titleVisible = true;
                } else {
                    titleVisible = false;
                    if (appInfo != null && appInfo.getName() != null) {
                        if (appInfo.getVideo() != null && appInfo.getVideo().getUrl() != null) {
                            if (appBarCollapsed) {
                                collapsingToolbar.setTitle(appInfo.getName());
                            }
                        } else if (appInfo.getFeatureImageUrl() != null) {
                            if (appBarCollapsed) {
                                collapsingToolbar.setTitle(appInfo.getName());
                            }
                        } else {
                            collapsingToolbar.setTitle(appInfo.getName());
                        }
                    }
                }
                // The fab and progress ring mirror the inline button: both are hidden while the
                // inline one is visible. When it scrolls away, the fab returns only if an install
                // action is wanted, nothing is downloading and no valid file is ready, and the
                // ring returns only while a download is shown.
                if (downloadButtonContainer.getLocalVisibleRect(scrollBounds)) {
                    if (fab != null && fab.isShown()) {
                        fab.hide();
                    }
                    if (fabProgressLayout != null && fabProgressLayout.getVisibility() == View.VISIBLE) {
                        fabProgressLayout.setVisibility(View.GONE);
                    }

                    // Also brings back the rating labels that startDownload hid: the Rate prompt
                    // for an unrated app, or the rating value for a rated one.
                    if (appInfo != null) {
                        if (appInfo.getRating() == 0 && rateText.getVisibility() != View.VISIBLE) {
                            rateText.setVisibility(View.VISIBLE);
                        } else if (appInfo.getRating() != 0 && ratingValueText.getVisibility() != View.VISIBLE) {
                            ratingValueText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (fab != null && !fab.isShown() && showInstallAction && downloadingLayout.getVisibility() != View.VISIBLE && !apkValid) {
                        fab.show();
                    }
                    if (fabProgressLayout != null && fabProgressLayout.getVisibility() != View.VISIBLE && downloadingLayout.getVisibility() == View.VISIBLE) {
                        fabProgressLayout.setVisibility(View.VISIBLE);
                    }
                }
                if (!similarsShown) {
                    if (similarsScroll.getLocalVisibleRect(scrollBounds) && appInfo != null) {
                        similarsShown = true;
                        Answers.getInstance().logCustom(new CustomEvent("Similars showed").putCustomAttribute("idPrograma", appInfo.getAppId()).putCustomAttribute("packagename", appInfo.getPackagename()));
                    }
                }
            }
        });


        errorLayout = findViewById(R.id.rl_error_app_detail);
        // An empty listener still makes the overlay clickable, so taps on the error screen are
        // consumed instead of reaching the views beneath it.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if (appId != -1) {

            featureImage = findViewById(R.id.iv_feature_app_detail);

            logoImage = findViewById(R.id.iv_logo_app_detail);

            logoPlaceholder = findViewById(R.id.viewholder_logo_app_detail);

            // Tablets size the header at 60% of the stored header height, phones at the full
            // height.
            double headerRatio = 1;
            if (UptodownApp.isTablet()) {
                headerRatio = 0.6;
            }

            // Utils.headerHeight is a height learned from an earlier feature-image layout and
            // shared between screens. With a video or feature image it sizes the header, and the
            // toolbar scrim appears below 40% of that size: a stored 500 px on a tablet gives a
            // 300 px header and a 120 px trigger.
            if (Utils.headerHeight > 0 && appInfo != null && appInfo.getVideo() != null && appInfo.getVideo().getUrl() != null) {
                RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (Utils.headerHeight * headerRatio));
                featureImage.setLayoutParams(headerParams);
                int triggerHeight = (int) (Utils.headerHeight * headerRatio * 0.4);
                if (triggerHeight > 0) {
                    collapsingToolbar.setScrimVisibleHeightTrigger(triggerHeight);
                }
            } else if (Utils.headerHeight > 0 && appInfo != null && appInfo.getFeatureImageUrl() != null) {
                RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (Utils.headerHeight * headerRatio));
                featureImage.setLayoutParams(headerParams);
                int triggerHeight = (int) (Utils.headerHeight * headerRatio * 0.4);
                if (triggerHeight > 0) {
                    collapsingToolbar.setScrimVisibleHeightTrigger(triggerHeight);
                }
            } else {
                // No header picture: if no height has been learned yet, twice the theme's action
                // bar size is used (60 px if the attribute does not resolve), otherwise 60% of the
                // stored height. The header then gets a solid colour, the cut shape is aligned to
                // its bottom and the scrim trigger set to 0.
                int headerHeight;
                if (Utils.headerHeight == 0) {
                    TypedValue tv = new TypedValue();
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        headerHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) * 2;
                    } else {
                        headerHeight = 60;
                    }
                } else {
                    headerHeight = (int) (Utils.headerHeight * 0.6);
                }
                RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                featureImage.setLayoutParams(headerParams);
                featureImage.setBackgroundColor(ContextCompat.getColor(this, R.color.azul));

                RelativeLayout.LayoutParams cutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                cutLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.include_iv_header);
                cutIcon.setLayoutParams(cutLayoutParams);
                collapsingToolbar.setScrimVisibleHeightTrigger(0);
            }



            //transition name
            if (SettingsPreferences.Companion.isAnimations(this) && Build.VERSION.SDK_INT >= 21) {
                // The logo's transition name is the shared logo name plus the app id, so it pairs
                // only with the card of this app among many cards in a list.
                logoImage.setTransitionName(getString(R.string.transition_name_logo_card) + String.valueOf(appId));
            }

            appNameText = findViewById(R.id.tv_nombre_app_detail);
            versionText = findViewById(R.id.tv_version_app_detail);
            authorText = findViewById(R.id.tv_autor_app_detail);
            shortDescText = findViewById(R.id.tv_desc_corta_app_detail);
            ImageView cornerImage = findViewById(R.id.iv_coner_app_detail_main_info);
            cornerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVirusTotalReport();
                }
            });
            cornerImage.setFocusable(true);

            downloadButtonContainer = findViewById(R.id.include_download_button);


            downloadStatusLayout = findViewById(R.id.rl_status_download);
            comingSoonLayout = findViewById(R.id.rl_status_coming_soon);
            downloadingLayout = findViewById(R.id.rl_status_downloading);
            statusText = findViewById(R.id.tv_status_download);
            statusSizeText = findViewById(R.id.tv_size_status_download);
            sizeDownloadedText = findViewById(R.id.tv_size_downloaded);
            sizeTotalText = findViewById(R.id.tv_size_total);
            percentageText = findViewById(R.id.tv_percentage_downloaded);
            percentageSymbolText = findViewById(R.id.tv_percentage_symbol_downloaded);
            downloadProgress = findViewById(R.id.pb_download_button);
            cancelDownloadIcon = findViewById(R.id.iv_cancel_downloading);
            openButtonText = findViewById(R.id.tv_open_download_button);
            TextView release = findViewById(R.id.tv_release);
            release.setTypeface(UptodownApp.labelTypeface);
            TextView comingSoon = findViewById(R.id.tv_coming_soon);
            comingSoon.setTypeface(UptodownApp.secondaryTypeface);

            //RatingInfo
            RelativeLayout valorationLayout = findViewById(R.id.rl_contaier_valoration_app_detail_main_info);
            // A rated app opens the comments screen; an unrated one goes straight to the rating
            // dialog.
            valorationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appInfo != null) {
                        if (appInfo.getRating() > 0) {
                            openComments();
                        } else {
                            showRatingDialog();
                        }
                    }
                }
            });
            valorationLayout.setFocusable(true);
            rateText = findViewById(R.id.tv_rate_app_detail_main_info);
            rateText.setTypeface(UptodownApp.labelTypeface);
            starsLayout = findViewById(R.id.ll_stars);
            ratingValueText = findViewById(R.id.tv_valoration_value_app_detail_main_info);
            ratingValueText.setTypeface(UptodownApp.textTypeface);
            starImage1 = findViewById(R.id.iv_star1);
            starImage2 = findViewById(R.id.iv_star2);
            starImage3 = findViewById(R.id.iv_star3);
            starImage4 = findViewById(R.id.iv_star4);
            starImage5 = findViewById(R.id.iv_star5);
            numRatingsText = findViewById(R.id.tv_num_ratings);
            numRatingsText.setTypeface(UptodownApp.labelTypeface);
            downloadsText = findViewById(R.id.tv_downloads_app_detail_bar_info);
            downloadsText.setTypeface(UptodownApp.labelTypeface);

            TextView rateBarText = findViewById(R.id.tv_rate_app_detail_bar_info);
            rateBarText.setTypeface(UptodownApp.labelTypeface);
            RelativeLayout rateBarLayout = findViewById(R.id.rl_rate_app_detail_bar_info);
            rateBarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRatingDialog();
                }
            });
            rateBarLayout.setFocusable(true);


            TextView yourValoration = findViewById(R.id.tv_your_valoration);
            yourValoration.setTypeface(UptodownApp.textTypeface);


            galleryScroll = findViewById(R.id.hsv_gallery);
            galleryLayout = findViewById(R.id.ll_gallery);
            descriptionText = findViewById(R.id.tv_desc_app_detail);
            similarsScroll = findViewById(R.id.hsv_similars);
            similarsLayout = findViewById(R.id.ll_similars);
            similarsCloneContainer = findViewById(R.id.ll_container_similars_clone);
            TextView similarsCloneLabel = findViewById(R.id.tv_similars_clone_label_app_detail);
            similarsCloneLabel.setTypeface(UptodownApp.textTypeface);
            similarsCloneLayout = findViewById(R.id.ll_similars_clone);

            TextView moreInfoText = findViewById(R.id.tv_mas_info_app_detail);
            moreInfoText.setTypeface(UptodownApp.textTypeface);
            moreInfoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMoreInfo();
                }
            });
            moreInfoText.setFocusable(true);

            TextView oldVersionsText = findViewById(R.id.tv_old_versions_app_detail);
            oldVersionsText.setTypeface(UptodownApp.textTypeface);
            oldVersionsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOldVersions();
                }
            });
            oldVersionsText.setFocusable(true);

            articlesLayout = findViewById(R.id.ll_articles_app_detail);
            TextView articlesText = findViewById(R.id.tv_articles_app_detail);
            articlesText.setTypeface(UptodownApp.textTypeface);

            opinionsTitleText = findViewById(R.id.tv_opiniones_sobre_app_detail);

            reviewsContainer = findViewById(R.id.ll_contenedor_opiniones_app_detail);
            valorationText = findViewById(R.id.tv_valoracion_app_detail);

            totalCommentsText = findViewById(R.id.tv_total_comentarios_app_detail);

            starBarView = findViewById(R.id.star5_graphical_value_app_detail);
            // post runs after the first layout pass, when the measured width is known.
            // drawStarBars needs both this width and the rating counts, so whichever arrives
            // second draws: here when ratingsReady is already set, otherwise in setupViews or
            // onAppFetched once starBarWidth is positive.
            starBarView.post(new Runnable() {
                @Override
                public void run() {
                    starBarWidth = starBarView.getMeasuredWidth();
                    if (ratingsReady) {
                        drawStarBars();
                    }

                }
            });

            TextView similarsLabel = findViewById(R.id.tv_similars_label_app_detail);
            similarsLabel.setTypeface(UptodownApp.textTypeface);

            // Each page star stores its rating before opening the dialog, so the dialog opens with
            // that many stars lit.
            userStar1 = findViewById(R.id.iv_star1_valoration);
            userStar1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 1;
                    showRatingDialog();
                }
            });
            userStar1.setFocusable(true);

            userStar2 = findViewById(R.id.iv_star2_valoration);
            userStar2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 2;
                    showRatingDialog();
                }
            });
            userStar2.setFocusable(true);

            userStar3 = findViewById(R.id.iv_star3_valoration);
            userStar3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 3;
                    showRatingDialog();
                }
            });
            userStar3.setFocusable(true);

            userStar4 = findViewById(R.id.iv_star4_valoration);
            userStar4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 4;
                    showRatingDialog();
                }
            });
            userStar4.setFocusable(true);

            userStar5 = findViewById(R.id.iv_star5_valoration);
            userStar5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 5;
                    showRatingDialog();
                }
            });
            userStar5.setFocusable(true);

            userStar1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            userStar2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            userStar3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            userStar4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            userStar5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));

            reviewsList = findViewById(R.id.ll_contenedor_opiniones_lista);
            commentButtonsLayout = findViewById(R.id.ll_container_buttons_comments_app_detail);
            TextView moreReviewsText = findViewById(R.id.tv_more_reviews);
            moreReviewsText.setTypeface(UptodownApp.textTypeface);
            moreReviewsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openComments();
                }
            });
            moreReviewsText.setFocusable(true);
            CustomTextView commentText = findViewById(R.id.tv_comment);
            commentText.setTypeface(UptodownApp.textTypeface);
            commentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRatingDialog();
                }
            });
            commentText.setFocusable(true);

            appNameText.setTypeface(UptodownApp.titleTypeface);
            versionText.setTypeface(UptodownApp.secondaryTypeface);
            authorText.setTypeface(UptodownApp.secondaryTypeface);
            shortDescText.setTypeface(UptodownApp.secondaryTypeface);
            statusText.setTypeface(UptodownApp.labelTypeface);
            statusSizeText.setTypeface(UptodownApp.textTypeface);
            sizeDownloadedText.setTypeface(UptodownApp.labelTypeface);
            sizeTotalText.setTypeface(UptodownApp.textTypeface);
            percentageText.setTypeface(UptodownApp.labelTypeface);
            percentageSymbolText.setTypeface(UptodownApp.labelTypeface);
            openButtonText.setTypeface(UptodownApp.labelTypeface);
            descriptionText.setTypeface(UptodownApp.textTypeface);
            opinionsTitleText.setTypeface(UptodownApp.textTypeface);
            valorationText.setTypeface(UptodownApp.ratingTypeface);
            totalCommentsText.setTypeface(UptodownApp.labelTypeface);

            // Taps on the action button go through downloadOrInstall, which installs a valid
            // downloaded file or starts a fresh download.
            downloadStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadOrInstall();
                }
            });
            downloadStatusLayout.setFocusable(true);

            comingSoonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            cancelDownloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownload();
                }
            });
            cancelDownloadIcon.setFocusable(true);

            // Launches the package's launcher activity; getLaunchIntentForPackage returns null for
            // a package without one, and then nothing happens.
            openButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appInfo != null && appInfo.getPackagename() != null) {
                        PackageManager pm = getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage(appInfo.getPackagename());
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
            openButtonText.setFocusable(true);

            fabProgressLayout = findViewById(R.id.rl_pb_fab);
            fabProgress = findViewById(R.id.progressBar_fab);

            // Cancels the running download and shows the fab again at once, before any status
            // report arrives.
            fabProgressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownload();
                    fab.show();
                }
            });
            fabProgressLayout.setFocusable(true);

            fab = findViewById(R.id.fab_Download);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ring is made visible before downloadOrInstall runs, whichever route it
                    // then takes.
                    fabProgressLayout.setVisibility(View.VISIBLE);
                    downloadOrInstall();
                }
            });
            fab.setFocusable(true);

            //Determine initial status
            if (status > -1) {
                // Only values 0 to 4 set a state here; -1 and any other value leave the button to
                // the later status check.
                if (status == 0) {
                    showOpenButton();
                } else if (status == 1) {
                    showDownloadButton();
                } else if (status == 2) {
                    showUpdateButton();
                } else if (status == 3) {
                    showInstallButton();
                } else if (status == 4) {
                    showResumeButton();
                }
            }

            //Load appInfo
            if (appInfo != null) {
                // A header shadow is shown whenever a video URL or a feature image exists. A video
                // thumbnail takes priority over the feature image, which is loaded only when the
                // video has no thumbnail URL.
                View headerShadow = findViewById(R.id.v_sombra_header_app_detail);
                String videoThumbnail = null;
                if (appInfo.getVideo() != null) {
                    videoThumbnail = appInfo.getVideo().getThumbnailUrl();
                    if (appInfo.getVideo().getUrl() != null) {
                        headerShadow.setVisibility(View.VISIBLE);
                    }
                }
                if (videoThumbnail != null) {
                    loadVideoThumbnail();
                } else if (appInfo.getFeatureImageUrl() != null) {
                    headerShadow.setVisibility(View.VISIBLE);
                    // On success, a title whose text is off screen is put in the toolbar and the
                    // bar collapsed without animation. If no header height is stored yet, the
                    // first layout of the loaded image records it in Utils.headerHeight for later
                    // screens, and the listener removes itself after that one call.
                    Picasso.get().load(appInfo.getFeatureImageUrl()).into(featureImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageLoaded = true;
                            if (!titleVisible) {
                                collapsingToolbar.setTitle(appInfo.getName());
                                appBarLayout.setExpanded(false, false);
                            }
                            if (Utils.headerHeight == 0) {
                                featureImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        Utils.headerHeight = featureImage.getHeight();
                                        featureImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            imageLoaded = false;
                        }
                    });
                }
            }

            // populateAppInfo runs first either way, so fields already in the parcel appear at
            // once. A non-zero getFullData means the parcel already has all sections, so they are
            // drawn and only the file status refreshed; otherwise AppInfoFetchTask starts the
            // loading chain.
            populateAppInfo();
            if (appInfo != null && appInfo.getFullData() != 0) {
                showGallery();
                ratingsReady = true;
                if (starBarWidth > 0) {
                    drawStarBars();
                }
                showSimilars();
                showRelatedPosts();
                showReviews();
                RefreshStatusTask refreshStatusTask = new RefreshStatusTask(this);
                refreshStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                AppInfoFetchTask task = new AppInfoFetchTask(this, appId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } else {
            finish();
        }
    }

    /**
     * Does nothing unless the ads type is 1 and the banner container is not yet visible, so the
     * calls from onAppFetched and the download status do not stack banners. Old children are
     * removed before the new banner is added, and the StartApp ad layout is hidden.
     */
    private void showAdexBanner() {
        if (appInfo != null && appInfo.getAdsType() == 1) {
            if (adexBannerContainer != null && adexBannerContainer.getVisibility() != View.VISIBLE) {
                e_2 bannerView = AdinCube.Banner.a(AppDetail.this, AdinCube.Banner.Size.BANNER_AUTO);
                AdinCube.Banner.a(bannerView);
                if (adexBannerContainer.getChildCount() > 0) {
                    adexBannerContainer.removeAllViews();
                }
                adexBannerContainer.addView(bannerView);
                adexBannerContainer.setVisibility(View.VISIBLE);
                if (nativeAdLayout != null) {
                    nativeAdLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Written by the offset listener and read by the scroll listener when deciding whether the
     * toolbar may show the title over a header picture.
     */
    private boolean appBarCollapsed = false;
    /**
     * True while the name text is on screen. The feature-image callbacks only set the toolbar
     * title and collapse the bar when it is false.
     */
    private boolean titleVisible = true;

    //Show the status of the button
    private void showDownloadReady() {
        // State for a package that is not installed and has nothing usable downloaded. The label
        // reads Install when auto-install is on and Download otherwise; Uninstall is hidden and
        // the fab ring reset.
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
        openButtonText.setVisibility(View.GONE);

        if (SettingsPreferences.Companion.isAutoInstallEnabled(this)) {
            statusText.setText(getString(R.string.instalar));
        } else {
            statusText.setText(getString(R.string.updates_button_download_app));
        }
        downloadStatusLayout.setBackground(ContextCompat.getDrawable(AppDetail.this, R.drawable.selector_bg_button_update_to_download));

        hideMenuItem(R.id.action_uninstall);
        showMenuItem(R.id.action_download, getString(R.string.updates_button_download_app));

        fabProgress.setProgress(0);
        fabProgressLayout.setVisibility(View.GONE);
    }

    /**
     * A valid downloaded file exists for a package that is not installed; tapping the button
     * installs it through downloadOrInstall.
     */
    private void showInstallButton() {
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
        openButtonText.setVisibility(View.GONE);

        statusText.setText(getString(R.string.instalar));
        downloadStatusLayout.setBackground(ContextCompat.getDrawable(AppDetail.this, R.drawable.selector_bg_button_update_to_update));
        showMenuItem(R.id.action_download, getString(R.string.instalar));

        fabProgress.setProgress(0);
        fabProgressLayout.setVisibility(View.GONE);
    }

    /**
     * With a Download, the bytes, bar and percentage come from its stored progress; with null the
     * bar turns indeterminate, which startDownload uses before the service reports. INVISIBLE, not
     * GONE, keeps the status layout's space, so the button area keeps its size.
     */
    private void showDownloadProgress(Download download) {
        downloadStatusLayout.setVisibility(View.INVISIBLE);
        fab.hide();
        downloadingLayout.setVisibility(View.VISIBLE);
        openButtonText.setVisibility(View.GONE);

        if (download != null) {
            if (downloadProgress.isIndeterminate()) {
                downloadProgress.setIndeterminate(false);
            }
            sizeDownloadedText.setText(Utils.formatSize(download.getDownloadedBytes()));
            downloadProgress.setProgress(download.getProgress());
            percentageText.setText(String.valueOf(download.getProgress()));
            fabProgress.setProgress(download.getProgress());
        } else {
            downloadProgress.setIndeterminate(true);
        }

        hideMenuItem(R.id.action_download);
    }

    /**
     * Used when the AppInfo has no package name. Only the action layout and the fab are hidden;
     * the other button states are left as they are.
     */
    private void showComingSoon() {
        downloadStatusLayout.setVisibility(View.INVISIBLE);
        comingSoonLayout.setVisibility(View.VISIBLE);
        fab.hide();
    }

    /**
     * Reuses the progress layout: indeterminate bar, an installing text instead of sizes, and the
     * cancel icon and percent sign made invisible. startDownload makes the icon and sign visible
     * again for the next download.
     */
    private void showInstalling() {
        downloadStatusLayout.setVisibility(View.INVISIBLE);
        fab.hide();
        downloadingLayout.setVisibility(View.VISIBLE);
        openButtonText.setVisibility(View.GONE);

        cancelDownloadIcon.setVisibility(View.INVISIBLE);
        sizeDownloadedText.setText(getString(R.string.updates_button_installing));
        sizeTotalText.setText("");
        downloadProgress.setIndeterminate(true);
        percentageText.setText("");
        percentageSymbolText.setVisibility(View.INVISIBLE);
    }

    /**
     * A found file is not valid and no download of this hash is running, so the download can be
     * resumed; the button keeps the download colours.
     */
    private void showResumeButton() {
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
        openButtonText.setVisibility(View.GONE);

        statusText.setText(getString(R.string.updates_button_resume));
        downloadStatusLayout.setBackground(ContextCompat.getDrawable(AppDetail.this, R.drawable.selector_bg_button_update_to_download));

        showMenuItem(R.id.action_download, getString(R.string.updates_button_resume));
    }

    /**
     * Installed with no pending update. The Open text stays hidden when the package is this app's
     * own, while the menu item is still titled Open.
     */
    private void showOpenButton() {
        downloadStatusLayout.setVisibility(View.INVISIBLE);
        fab.hide();
        downloadingLayout.setVisibility(View.GONE);
        openButtonText.setVisibility(View.VISIBLE);

        if (appInfo != null && appInfo.getPackagename() != null) {
            if (getPackageName().equalsIgnoreCase(appInfo.getPackagename())) {
                openButtonText.setVisibility(View.GONE);
            }
        }
        showMenuItem(R.id.action_download, getString(R.string.dialogo_app_selected_abrir));

        fabProgress.setProgress(0);
        fabProgressLayout.setVisibility(View.GONE);
    }

    /**
     * In updateUiStatus, used for an installed app whose update or download has no file on disk;
     * it is also initial status 1.
     */
    private void showDownloadButton() {
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
        openButtonText.setVisibility(View.GONE);

        statusText.setText(getString(R.string.updates_button_download_app));
        downloadStatusLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.green_download));

        showMenuItem(R.id.action_download, getString(R.string.updates_button_download_app));
    }

    /**
     * Installed app with an update whose found file is invalid while nothing is downloading it;
     * this variant uses the XAPK colour.
     */
    private void showResumeXapkButton() {
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
        openButtonText.setVisibility(View.GONE);

        statusText.setText(getString(R.string.updates_button_resume));
        downloadStatusLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.azul_xapk));

        showMenuItem(R.id.action_download, getString(R.string.updates_button_resume));
    }

    /**
     * Installed app with an update whose file is ready and valid; the menu item is titled Install
     * because tapping installs that file.
     */
    private void showUpdateButton() {
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
        openButtonText.setVisibility(View.GONE);

        statusText.setText(getString(R.string.updates_button_update_app));
        downloadStatusLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.azul_xapk));
        fab.hide();

        showMenuItem(R.id.action_download, getString(R.string.instalar));

        fabProgress.setProgress(0);
        fabProgressLayout.setVisibility(View.GONE);
    }

    /**
     * The first onResume skips the status check because setupViews has already started one; every
     * later resume checks again.
     */
    private boolean firstResume = true;

    /**
     * Applies one report from the download service on the UI thread. Progress is drawn only when
     * the report's package matches this app. Code 201 only redraws progress; 200 also collapses
     * the app bar, builds the second similars row and shows the banner; 202, 203 and any other
     * code rebuild the button state through checkDownloadedFiles.
     */
    public class DownloadStatusRunnable implements Runnable {

        private int statusCode;
        private Download download;

        public DownloadStatusRunnable(int statusCode, Download download) {
            this.statusCode = statusCode;
            this.download = download;
        }

        @Override
        public void run() {
            if (statusCode == 201) {
                if (appInfo != null && download != null && download.getPackageName() != null && download.getPackageName().equalsIgnoreCase(appInfo.getPackagename())) {
                    showDownloadProgress(download);
                }
            } else if (statusCode == 202 || statusCode == 203) {
                checkDownloadedFiles();
            } else if (statusCode == 200) {
                appBarLayout.setExpanded(false, true);
                if (appInfo != null && download != null && download.getPackageName() != null && download.getPackageName().equalsIgnoreCase(appInfo.getPackagename())) {
                    showDownloadProgress(download);
                }
                loadNativeAdsCard();
                showAdexBanner();
            } else {
                checkDownloadedFiles();
            }
        }
    }

    /**
     * Applies one report from the install service, ignoring reports about other packages. Code 301
     * shows the installing state; any other code ends it.
     */
    public class PackageStatusRunnable implements Runnable {

        private String packageName;
        private int statusCode;

        public PackageStatusRunnable(String packageName, int statusCode) {
            this.packageName = packageName;
            this.statusCode = statusCode;
        }

        @Override
        public void run() {
            if (appInfo != null && appInfo.getPackagename() != null) {
                if (appInfo.getPackagename().equalsIgnoreCase(packageName)) {
                    if (statusCode != 301) {
                        // The install or uninstall is over: the button follows what is installed now.
                        Utils.installingPackage = null;
                        Utils.cleanUp(AppDetail.this);
                        checkDownloadedFiles();
                    } else {
                        showInstalling();
                    }
                }
            }
        }
    }

    /**
     * The storage request's answer. When granted, the app data is fetched again and the download
     * then started; when denied, or when the result array is empty, a toast says the permission
     * was refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RQ_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppInfoLoaderTask appInfoLoaderTask = new AppInfoLoaderTask(this);
                appInfoLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                Toast.makeText(this, R.string.msg_permission_storage_denied, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Runs checkDownloadedFiles off the UI thread, since it reads the database, lists files and
     * parses archives; that method posts updateUiStatus back itself. The activity is held weakly
     * so a closed screen can be garbage collected, and a null reference simply ends the task.
     */
    private static class RefreshStatusTask extends AsyncTask {

        private WeakReference<AppDetail> detailRef;

        private RefreshStatusTask(AppDetail activity) {
            this.detailRef = new WeakReference<>(activity);
        }

        protected Void refreshStatus(Void... voids) {
            try {
                // Errors are caught as well as exceptions and printed, so a failing check leaves
                // the button in its previous state instead of stopping the thread.
                AppDetail activity = detailRef.get();
                if (activity != null) {
                    activity.checkDownloadedFiles();
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return refreshStatus((Void[]) voids);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // While on screen, the screen receives the download and install status of the services.
        Utils.downloadApkReceiver = downloadReceiver;
        Utils.statusMessenger = statusReceiver;
        try {
            if (!firstResume) {
                checkDownloadedFiles();
            } else {
                firstResume = false;
            }
            // The avatar is refreshed on every resume, so a login made from a reply or rating
            // prompt shows its picture on return; signed-out users get the default icon.
            ImageView userAvatar = findViewById(R.id.iv_user_valoration);
            User user = User.UserStore.getCurrent(getApplicationContext());
            if (user != null && user.getId() != null && user.getId().length() > 0 && user.getAvatarUrl() != null) {
                Picasso.get().load(user.getAvatarUrl()).into(userAvatar);
            } else {
                userAvatar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ico_user));
            }

            // The exclude item is refreshed as well, since the stored flag can change while this
            // screen is in the background.
            refreshExcludeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created once per instance; onPause compares against this exact object. When the report
     * carries no bundle, the runnable receives a null Download.
     */
    private final ResultReceiver downloadReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            runOnUiThread(new DownloadStatusRunnable(resultCode, resultData == null ? null : resultData.getParcelable("download")));
        }
    };

    /**
     * Carries the packageName string from the bundle and the result code to PackageStatusRunnable;
     * a missing bundle gives a null name, which matches no app.
     */
    private final ResultReceiver statusReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            runOnUiThread(new PackageStatusRunnable(resultData == null ? null : resultData.getString("packageName"), resultCode));
        }
    };

    @Override
    protected void onPause() {
        // Clears a static slot only while it still holds this instance's receiver, so a receiver
        // registered by another screen is left in place.
        if (Utils.downloadApkReceiver == downloadReceiver) {
            Utils.downloadApkReceiver = null;
        }
        if (Utils.statusMessenger == statusReceiver) {
            Utils.statusMessenger = null;
        }
        super.onPause();
    }

    /**
     * Titles the exclude item Exclude or Include from the stored flag and hides it for packages
     * not in the database. It does nothing before an AppInfo exists, and onAppFetched calls it
     * again once one arrives.
     */
    private void refreshExcludeMenu() {
        if (appInfo != null) {
            //Exclude status
            DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
            dbh.open();
            App app = dbh.getApp(appInfo.getPackagename());
            if (app != null) {
                if (app.getExclude() == 0) {
                    showMenuItem(R.id.action_exclude, getString(R.string.exclude));
                } else {
                    showMenuItem(R.id.action_exclude, getString(R.string.include));
                }
            } else {
                hideMenuItem(R.id.action_exclude);
            }
            dbh.close();
        }
    }

    /**
     * Synchronized with updateUiStatus because it runs on worker threads from RefreshStatusTask
     * and on the UI thread from onResume, the status reports and launchDownload, and both methods
     * share the same fields. It recomputes isInstalled, update, download, apkFound and apkValid,
     * then posts updateUiStatus to the UI thread.
     */
    private synchronized void checkDownloadedFiles() {
        if (appInfo != null) {
            if (appInfo.getPackagename() != null) {

                // Uses the cached installed-app list when present and loads it otherwise; the
                // package match is case-insensitive.
                ArrayList<App> installedApps = Utils.getCachedInstalledApps();
                if (installedApps == null) {
                    installedApps = Utils.loadInstalledApps(AppDetail.this);
                }
                isInstalled = false;
                if (installedApps != null) {
                    for (int i = 0; i < installedApps.size(); i++) {
                        if (appInfo.getPackagename().equalsIgnoreCase(installedApps.get(i).getPackagename())) {
                            isInstalled = true;
                        }
                    }
                }

                DatabaseHelper dbh = DatabaseHelper.getInstance(AppDetail.this);
                dbh.open();
                // The update row is read only for an installed package; otherwise update keeps the
                // previous value, and updateUiStatus deletes that row because it no longer
                // applies.
                if (isInstalled) {
                    update = dbh.getUpdate(appInfo.getPackagename());
                }
                download = dbh.getDownload(appInfo.getPackagename());
                dbh.close();

                // The file search goes in order, the first hit winning: the update's file name
                // among downloads (installed packages only), then the download row's file name,
                // then the package name followed by the version code and .apk, so package app with
                // version code 42 looks for app42.apk. Both lists come from
                // Utils.getDownloadedFiles; the first stays empty unless the package is installed.
                ArrayList<File> apks = new ArrayList<>();
                if (isInstalled) {
                    apks = Utils.getDownloadedFiles(getApplicationContext());
                }
                File apk = null;
                if (update != null && update.getFileName() != null) {
                    for (File a : apks) {
                        if (a.getName().equalsIgnoreCase(update.getFileName())) {
                            apk = a;
                            break;
                        }
                    }
                }
                ArrayList<File> xapks = null;
                if (apk == null) {
                    xapks = Utils.getDownloadedFiles(getApplicationContext());
                    if (download != null && download.getFileName() != null) {
                        for (File a : xapks) {
                            if (a.getName().equalsIgnoreCase(download.getFileName())) {
                                apk = a;
                                break;
                            }
                        }
                    }
                }
                if (apk == null) {
                    String fileName = appInfo.getPackagename() + appInfo.getVersionCode() + ".apk";
                    for (File a : apks) {
                        if (a.getName().equalsIgnoreCase(fileName)) {
                            apk = a;
                            break;
                        }
                    }
                    if (apk == null && xapks != null) {
                        for (File a : xapks) {
                            if (a.getName().equalsIgnoreCase(fileName)) {
                                apk = a;
                                break;
                            }
                        }
                    }
                }

                apkFound = apk != null;

                apkValid = false;
                // An .apk counts as valid when PackageManager can read its package info with a
                // versionName; an .xapk when Unzipper accepts it. Files with other endings, and
                // any parse failure, leave it invalid.
                if (apkFound) {
                    if (apk.getName().endsWith(".apk")) {
                        try {
                            PackageManager pm = getPackageManager();
                            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (info != null && info.versionName != null) {
                                apkValid = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (apk.getName().endsWith(".xapk")) {
                        Unzipper unzipper = new Unzipper();
                        try {
                            apkValid = unzipper.isValidXapk(apk);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            // The fields were set on whatever thread called this, but view changes must happen on
            // the main thread, so the UI update is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUiStatus();

                }
            });
        }

    }

    /**
     * Maps the flags to one button state. Installed: no update shows Open; an update with no file
     * shows Download; a valid file shows Update; an invalid file shows progress if the service is
     * downloading this hash, else Resume. showInstallAction records whether the fab may appear.
     * Not installed: a package being installed shows Installing; otherwise Download ready,
     * progress, Resume or Install. No package name shows Coming soon. The fade-in at the end runs
     * in every case.
     */
    private synchronized void updateUiStatus() {

        if (appInfo != null) {
            if (isInstalled) {
                if (update == null) {
                    showOpenButton();
                    showInstallAction = false;
                } else {
                    if (download == null) {
                        if (!apkFound) {
                            showDownloadButton();
                            showInstallAction = true;
                        } else {
                            showUpdateButton();
                            showInstallAction = false;
                        }
                    } else {
                        if (!apkFound) {
                            showDownloadButton();
                            showInstallAction = true;
                        } else {
                            if (!apkValid) {
                                if (isDownloading(appInfo.getSha512())) {
                                    showDownloadProgress(download);
                                    showInstallAction = false;
                                } else {
                                    showResumeXapkButton();
                                    showInstallAction = true;
                                }
                            } else {
                                showUpdateButton();
                                showInstallAction = false;
                            }

                        }
                    }
                }
            } else {
                if (appInfo.getPackagename() != null) {
                    if (Utils.installingPackage != null && Utils.installingPackage.equalsIgnoreCase(appInfo.getPackagename())) {
                        //Installing
                        showInstalling();
                    } else {
                        // The package is not installed, so an update row for it no longer applies
                        // and is deleted before the state is chosen.
                        if (update != null) {
                            if (update.getPackageName() != null) {
                                DatabaseHelper dbh = DatabaseHelper.getInstance(AppDetail.this);
                                dbh.open();
                                dbh.deleteUpdate(update.getPackageName());
                                dbh.close();
                            }
                        }
                        if (download == null) {
                            //El archivo no está descargado
                            showDownloadReady();
                        } else {
                            // The download row names a file that is missing. If the service is not
                            // downloading this hash, the row is dropped and the plain download
                            // state shown; if it is, the progress from the row is shown.
                            if (!apkFound) {
                                if (!isDownloading(appInfo.getSha512())) {
                                    if (download.getFileName() != null) {
                                        DatabaseHelper dbh = DatabaseHelper.getInstance(AppDetail.this);
                                        dbh.open();
                                        dbh.deleteDownload(download.getFileName());
                                        dbh.close();
                                    }
                                    showDownloadReady();
                                } else {
                                    showDownloadProgress(download);
                                }
                            } else {
                                if (!apkValid) {
                                    if (isDownloading(appInfo.getSha512())) {
                                        showDownloadProgress(download);
                                    } else {
                                        showResumeButton();
                                    }
                                } else {
                                    showInstallButton();
                                }
                            }
                        }
                    }
                } else {
                    showComingSoon();

                }
            }
        }
        // Fades the whole button block in over 100 ms after every state change; the end listener
        // makes it visible even if it was hidden before the animation.
        AlphaAnimation downloadButtonAnimation = new AlphaAnimation(0.0f, 1.0f);
        downloadButtonAnimation.setInterpolator(new AccelerateInterpolator());
        downloadButtonAnimation.setDuration(100);
        downloadButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                downloadButtonContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        downloadButtonContainer.startAnimation(downloadButtonAnimation);
    }

    /**
     * Shares the app's page URL as plain text through a chooser, with the app name as subject, and
     * logs a share event. On API 21 and later the chosen app opens as its own document; older
     * versions mark it to be cleared when the task is reset.
     */
    private void shareApp() {
        if (appInfo != null && appInfo.getName() != null && appInfo.getUrl() != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= 21) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, appInfo.getName());
            intent.putExtra(Intent.EXTRA_TEXT, appInfo.getUrl());
            startActivity(Intent.createChooser(intent, getString(R.string.dialogo_app_selected_share)));
            Answers.getInstance().logCustom(new CustomEvent("Share app").putCustomAttribute("idPrograma", appInfo.getAppId()).putCustomAttribute("packagename", appInfo.getPackagename()));
        }
    }

    /**
     * Used by the Google Play build instead of downloading: a non-cancelable dialog whose button
     * opens the package's store page and then closes.
     */
    private void showGooglePlayDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.msg_before_google_play));
        dialogBuilder.setPositiveButton(getString(R.string.continue_to_google_play), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (appInfo != null && appInfo.getPackagename() != null) {
                    final String url = "https://play.google.com/store/apps/details?id=" + appInfo.getPackagename();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    startIntentSafely(intent);
                }
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();

    }

    /**
     * Starts the intent directly when some activity resolves it, otherwise through a chooser
     * titled with the open-with text.
     */
    private void startIntentSafely(Intent intent) {
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            startActivity(Intent.createChooser(intent, getString(R.string.open_with)));
        }
    }

    /**
     * Google Play builds only show the store dialog. Otherwise nothing happens while the service
     * is already downloading this app's hash. Without a stored download folder, selectDownloadPath
     * picks one and launches the service directly, so the progress resets below run only when a
     * folder was already stored.
     */
    public void startDownload() {
        if (UptodownApp.isGooglePlayVersion()) {
            showGooglePlayDialog();
        } else if (appInfo != null) {
            if (!isDownloading(appInfo.getSha512())) {
                String downloadCurrentPath = SettingsPreferences.Companion.getDownloadPath(this);
                if (downloadCurrentPath == null) {
                    selectDownloadPath();
                } else {
                    appBarLayout.setExpanded(false, true);
                    rateText.setVisibility(View.GONE);
                    ratingValueText.setVisibility(View.INVISIBLE);
                    showDownloadProgress(null);
                    percentageText.setText("0");
                    percentageSymbolText.setVisibility(View.VISIBLE);
                    sizeDownloadedText.setText(R.string.zero_mb);
                    cancelDownloadIcon.setVisibility(View.VISIBLE);
                    // A missing or non-numeric size is shown as a formatted 0; a numeric string
                    // such as "1048576" is parsed and passed to Utils.formatSize.
                    long size = 0;
                    try {
                        if (appInfo.getSize() != null) {
                            size = Long.parseLong(appInfo.getSize());
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    sizeTotalText.setText(String.format("/%s", Utils.formatSize(size)));
                    downloadProgress.setProgress(0);
                    fabProgress.setProgress(0);

                    launchDownload();
                }
            }
        }
    }

    /**
     * Lists the candidate folders with an icon, free space and path. Removable ones are labelled
     * as SD card and the rest as internal memory, and only the row at selectedPathIndex has its
     * radio checked.
     */
    private class DownloadPathAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return storagePaths.size();
        }

        @Override
        public Object getItem(int i) {
            return storagePaths.get(i);
        }

        @Override
        public long getItemId(int i) {
            return storagePaths.get(i).hashCode();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled, so every field, including the radio state, is set again on each
            // call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.download_path, viewGroup, false);
            }

            TextView pathName = convertView.findViewById(R.id.tv_path_name);
            pathName.setTypeface(UptodownApp.textTypeface);
            if (storagePaths.get(i).isRemovable()) {
                ((ImageView) convertView.findViewById(R.id.iv_path)).setImageResource(R.drawable.ic_sd4);
                pathName.setText(getString(R.string.sd_card_free, Utils.formatSize(storagePaths.get(i).getFreeSpace())));
            } else {
                ((ImageView) convertView.findViewById(R.id.iv_path)).setImageResource(R.drawable.ic_iphone26);
                pathName.setText(getString(R.string.internal_memory_free, Utils.formatSize(storagePaths.get(i).getFreeSpace())));
            }
            TextView pathDetail = convertView.findViewById(R.id.tv_path_detail);
            pathDetail.setTypeface(UptodownApp.textTypeface);
            pathDetail.setText(storagePaths.get(i).getPath());

            ((RadioButton) convertView.findViewById(R.id.rb_path)).setChecked(selectedPathIndex == i);
            return convertView;
        }
    }

    /**
     * When storage devices are found, the device's own external storage plus the app folder is
     * added as the last choice and the first entry preselected before the dialog opens. When none
     * are found, the default path is saved, created and the download launched at once without a
     * dialog.
     */
    private void selectDownloadPath() {
        storagePaths = StorageUtils.getStorageDevices(AppDetail.this);
        if (storagePaths != null && storagePaths.size() > 0) {
            StorageDevice deviceStorage = new StorageDevice(Environment.getExternalStorageDirectory().getPath() + new PathUtils().getAppFolderName(this));
            deviceStorage.setRemovable(false);
            deviceStorage.setFreeSpace(Environment.getExternalStorageDirectory().getFreeSpace());
            storagePaths.add(deviceStorage);
            selectedPathIndex = 0;
            showPathDialog();
        } else {
            //Device Memory
            SettingsPreferences.Companion.setDownloadPath(this, new PathUtils().buildDefaultPath(this));
            File dir = new File(new PathUtils().buildDefaultPath(this));
            dir.mkdirs();

            launchDownload();
        }
    }

    /**
     * Non-cancelable, so the OK button is the only way out. A row tap moves the check and redraws
     * all rows; OK saves the chosen path, creates its folders and launches the download.
     */
    private void showPathDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialogo_download_path, scrollView, false);
        ListView pathList = layout.findViewById(R.id.lv_path);
        pathAdapter = new DownloadPathAdapter();
        pathList.setAdapter(pathAdapter);
        pathList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPathIndex = position;
                pathAdapter.notifyDataSetChanged();
            }
        });
        layout.findViewById(R.id.bt_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null path is neither saved nor created, but the dialog still closes and the
                // download is launched.
                if (selectedPathIndex > -1 && storagePaths != null && selectedPathIndex < storagePaths.size()) {
                    String path = storagePaths.get(selectedPathIndex).getPath();
                    if (path != null) {
                        SettingsPreferences.Companion.setDownloadPath(getApplicationContext(), path);
                        File dir = new File(path);
                        dir.mkdirs();
                    }
                    dialog.dismiss();
                    launchDownload();
                }
            }
        });

        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Hands the download to DownloadApkService with the APK URL, package name, one version field
     * (the code when present, else the name) and the SHA-512 hash that isDownloading and
     * cancelDownload later pass to the service. Without an APK URL it only refreshes the button
     * state.
     */
    private void launchDownload() {
        if (appInfo != null && appInfo.getApkUrl() != null) {
            Intent updateService = new Intent(AppDetail.this, DownloadApkService.class);
            updateService.putExtra("apk_url", appInfo.getApkUrl());
            updateService.putExtra("update_packagename", appInfo.getPackagename());
            if (appInfo.getVersionCode() != null) {
                updateService.putExtra("versioncode", appInfo.getVersionCode());
            } else if (appInfo.getVersionName() != null) {
                updateService.putExtra("versionname", appInfo.getVersionName());
            }
            updateService.putExtra("sha512", appInfo.getSha512());
            startService(updateService);
            trackEvent("Download", "Apk");
        } else {
            checkDownloadedFiles();
        }
    }

    /**
     * Fills the header, description and rating views from whatever the AppInfo holds; null fields
     * leave the layout's text in place. onAppFetched calls it again once more data arrives.
     */
    private void populateAppInfo() {
        if (appInfo != null) {

            // Both outcomes of the logo load release the postponed enter transition, so a failed
            // icon does not leave the screen waiting for it.
            if (appInfo.getIconoWithParams() != null) {
                Picasso.get().load(appInfo.getIconoWithParams()).into(logoImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        waitForLayoutThenStartTransition(logoImage);
                    }

                    @Override
                    public void onError(Exception e) {
                        waitForLayoutThenStartTransition(logoImage);
                    }
                });
            }

            if (appInfo.getName() != null) {
                appNameText.setText(appInfo.getName());
            }

            if (appInfo.getVersionName() != null) {
                versionText.setText(appInfo.getVersionName());
            }

            if (appInfo.getAuthor() != null) {
                authorText.setText(appInfo.getAuthor());
            }

            if (appInfo.getShortDescription() != null) {
                shortDescText.setText(appInfo.getShortDescription());
            }
            if (appInfo.getSize() != null) {
                long size = 0;
                try {
                    if (appInfo.getSize() != null) {
                        size = Long.parseLong(appInfo.getSize());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                statusSizeText.setText(Utils.formatSize(size));
            }


            // Newlines become <br /> because HTML parsing treats raw newlines as spaces; API 24
            // and later take the extra mode argument.
            if (appInfo.getDescription() != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    descriptionText.setText(Html.fromHtml(appInfo.getDescription().replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    descriptionText.setText(Html.fromHtml(appInfo.getDescription().replace("\n", "<br />")));
                }
            }

            // The rating is stored in tenths: 37 shows as 3.7 with three yellow stars, since star
            // n lights at n times 10 or more. 0 means unrated, so the value and stars are hidden
            // and the Rate prompt shown.
            if (appInfo.getRating() == 0) {
                ratingValueText.setVisibility(View.INVISIBLE);
                rateText.setVisibility(View.VISIBLE);
                starsLayout.setVisibility(View.INVISIBLE);
            } else {
                ratingValueText.setVisibility(View.VISIBLE);
                rateText.setVisibility(View.GONE);
                starsLayout.setVisibility(View.VISIBLE);
                ratingValueText.setText(String.valueOf((double) (appInfo.getRating()) / 10));
            }
            numRatingsText.setText(String.valueOf(appInfo.getRatingCount()));
            downloadsText.setText(Utils.formatDownloads(appInfo.getDownloads()));

            starImage1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            starImage2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            starImage3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            starImage4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            starImage5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            if (appInfo.getRating() >= 10) {
                starImage1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
            }
            if (appInfo.getRating() >= 20) {
                starImage2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
            }
            if (appInfo.getRating() >= 30) {
                starImage3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
            }
            if (appInfo.getRating() >= 40) {
                starImage4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
            }
            if (appInfo.getRating() >= 50) {
                starImage5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
            }
            valorationText.setText(String.valueOf((double) (appInfo.getRating()) / 10));
            totalCommentsText.setText(String.format(getString(R.string.x_comments), String.valueOf(appInfo.getRatingCount())));

            if (appInfo != null && appInfo.getPackagename() != null && appInfo.getName() != null) {
                Answers.getInstance().logContentView(new ContentViewEvent().putContentId(appInfo.getPackagename())
                        .putContentType("AppDetail")
                        .putContentName(appInfo.getName()));
            }


        }
    }

    /**
     * Returns true when a video URL exists, after starting the thumbnail load into the header;
     * onMediaLoaded loads the feature image only when it returns false. The play button appears
     * only after the thumbnail loads. Without a video, or when the thumbnail fails, a program-day
     * screen gives the header its transition name.
     */
    private boolean loadVideoThumbnail() {
        if (appInfo != null && appInfo.getVideo() != null && appInfo.getVideo().getUrl() != null) {
            final String url = appInfo.getVideo().getThumbnailUrl();
            Picasso.get().load(url).into(featureImage, new Callback() {
                @Override
                public void onSuccess() {
                    ImageView playButton = findViewById(R.id.iv_play_video_app_detail);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(getApplicationContext(), YouTubeActivity.class);
                            myIntent.putExtra(YouTubeActivity.YouTubeExtras.getExtraVideoId(), appInfo.getVideo().getVideoId());
                            startActivity(myIntent);
                        }
                    });
                    playButton.setFocusable(true);
                    if (Utils.headerHeight == 0) {
                        featureImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Utils.headerHeight = featureImage.getHeight();
                                featureImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    ImageView playButton = findViewById(R.id.iv_play_video_app_detail);
                    playButton.setVisibility(View.GONE);
                    if (isProgramDay && SettingsPreferences.Companion.isAnimations(getApplicationContext())) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            featureImage.setTransitionName(getString(R.string.transition_name_image_program_day));
                        }
                    }
                }
            });
            return true;
        } else {
            if (isProgramDay && SettingsPreferences.Companion.isAnimations(this)) {
                if (Build.VERSION.SDK_INT >= 21) {
                    featureImage.setTransitionName(getString(R.string.transition_name_image_program_day));
                }
            }
            return false;
        }
    }

    /**
     * Adds a thumbnail for each screenshot of type 0; other types are skipped, and the row is
     * hidden when none qualify or the list is null.
     */
    private void showGallery() {
        if (appInfo.getScreenshots() != null) {
            galleryScroll.setVisibility(View.VISIBLE);
            boolean hideGallery = true;
            int margin = Utils.dpToPx(8);
            for (int i = 0; i < appInfo.getScreenshots().size(); i++) {
                if (appInfo.getScreenshots().get(i).getType() == 0) {
                    hideGallery = false;

                    final GalleryThumbnail thumb = new GalleryThumbnail(getApplicationContext());
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // The first thumbnail gets a double left margin, 16 dp against 8 dp for the
                    // rest.
                    if (i == 0) {
                        params.setMargins(margin * 2, 0, 0, 0);
                    } else {
                        params.setMargins(margin, 0, 0, 0);
                    }
                    thumb.setLayoutParams(params);
                    Picasso.get().load(appInfo.getScreenshots().get(i).getThumbnailUrl()).into(thumb, new Callback() {
                        @Override
                        public void onSuccess() {
                            AlphaAnimation myFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                            myFadeInAnimation.setInterpolator(new AccelerateInterpolator());
                            myFadeInAnimation.setDuration(200);
                            thumb.startAnimation(myFadeInAnimation);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                    galleryLayout.addView(thumb);
                    // The tag is the index in the full screenshot list, and Gallery receives that
                    // whole list, so the index points at the tapped image even when entries of
                    // other types come before it.
                    thumb.setTag(i);
                    thumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = Integer.parseInt(String.valueOf(v.getTag()));
                            Intent galleryIntent = new Intent(getApplicationContext(), Gallery.class);
                            galleryIntent.putParcelableArrayListExtra("imagenes", appInfo.getScreenshots());
                            galleryIntent.putExtra("indice", index);
                            startActivity(galleryIntent);
                            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                        }
                    });
                    thumb.setFocusable(true);
                }
            }
            if (hideGallery) {
                galleryScroll.setVisibility(View.GONE);
            }
        } else {
            galleryScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Each bar is the full width scaled by that star's share of all ratings: a width of 300 with
     * 40 of 100 ratings gives 120 px. Integer division truncates, so 33 of 100 gives 99 px. With
     * no ratings, or a width not yet measured, the rating block, its title and separator are
     * hidden instead.
     */
    private void drawStarBars() {
        try {
            if (appInfo != null && appInfo.getRatingCount() > 0 && starBarWidth > 0) {
                View star4BarView = findViewById(R.id.star4_graphical_value_app_detail);
                View star3BarView = findViewById(R.id.star3_graphical_value_app_detail);
                View star2BarView = findViewById(R.id.star2_graphical_value_app_detail);
                View star1BarView = findViewById(R.id.star1_graphical_value_app_detail);
                int imageHeight = Utils.dpToPx(10);

                int starBarWidth5 = starBarWidth * appInfo.getRatings5() / appInfo.getRatingCount();
                LinearLayout.LayoutParams layoutParams5 =
                        new LinearLayout.LayoutParams(starBarWidth5, imageHeight);
                starBarView.setLayoutParams(layoutParams5);

                int starBarWidth4 = starBarWidth * appInfo.getRatings4() / appInfo.getRatingCount();
                LinearLayout.LayoutParams layoutParams4 =
                        new LinearLayout.LayoutParams(starBarWidth4, imageHeight);
                star4BarView.setLayoutParams(layoutParams4);

                int starBarWidth3 = starBarWidth * appInfo.getRatings3() / appInfo.getRatingCount();
                LinearLayout.LayoutParams layoutParams3 =
                        new LinearLayout.LayoutParams(starBarWidth3, imageHeight);
                star3BarView.setLayoutParams(layoutParams3);

                int starBarWidth2 = starBarWidth * appInfo.getRatings2() / appInfo.getRatingCount();
                LinearLayout.LayoutParams layoutParams2 =
                        new LinearLayout.LayoutParams(starBarWidth2, imageHeight);
                star2BarView.setLayoutParams(layoutParams2);

                int starBarWidth1 = starBarWidth * appInfo.getRatings1() / appInfo.getRatingCount();
                LinearLayout.LayoutParams layoutParams1 =
                        new LinearLayout.LayoutParams(starBarWidth1, imageHeight);
                star1BarView.setLayoutParams(layoutParams1);

            } else {
                if (reviewsContainer != null) {
                    reviewsContainer.setVisibility(View.GONE);
                }
                if (opinionsTitleText != null) {
                    opinionsTitleText.setVisibility(View.GONE);
                }
                View separatorStar5 = findViewById(R.id.separator_valoration);
                if (separatorStar5 != null) {
                    separatorStar5.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Phones get one review per row. Other screens get two weighted cards per row, and an odd
     * count ends with an invisible placeholder so the last card keeps half the width: five reviews
     * give rows (1, 2), (3, 4), (5, placeholder). With no reviews, the list, its buttons and the
     * separator are hidden.
     */
    private void showReviews() {
        try {
            ArrayList<Review> reviews = appInfo.getReviews();
            if (reviews != null && reviews.size() > 0) {
                int margin = Utils.dpToPx(8);
                String screenType = getString(R.string.screen_type);
                if (screenType.equalsIgnoreCase("phone")) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, margin, 0, margin);
                    for (int i = 0; i < reviews.size(); i++) {
                        RelativeLayout reviewLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.review, reviewsList, false);
                        reviewLayout.setLayoutParams(params);
                        ImageView imgAvatar = reviewLayout.findViewById(R.id.iv_avatar_opinion);
                        TextView tvUsername = reviewLayout.findViewById(R.id.tv_username_opinion);
                        TextView tvdate = reviewLayout.findViewById(R.id.tv_date_opinion);
                        TextView tvTitle = reviewLayout.findViewById(R.id.tv_title_opinion);
                        TextView tvBody = reviewLayout.findViewById(R.id.tv_body_opinion);
                        TextView tvReply = reviewLayout.findViewById(R.id.tv_reply_opinion);
                        ImageView star1 = reviewLayout.findViewById(R.id.iv_star1_review);
                        ImageView star2 = reviewLayout.findViewById(R.id.iv_star2_review);
                        ImageView star3 = reviewLayout.findViewById(R.id.iv_star3_review);
                        ImageView star4 = reviewLayout.findViewById(R.id.iv_star4_review);
                        ImageView star5 = reviewLayout.findViewById(R.id.iv_star5_review);

                        // The first star is always lit; star k lights from a rating of k, the
                        // fifth only at exactly 5.
                        star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                        star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                        star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                        star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                        star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                        if (reviews.get(i).getRating() >= 2) {
                            star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                        }
                        if (reviews.get(i).getRating() >= 3) {
                            star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                        }
                        if (reviews.get(i).getRating() >= 4) {
                            star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                        }
                        if (reviews.get(i).getRating() == 5) {
                            star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                        }

                        tvUsername.setTypeface(UptodownApp.secondaryTypeface);
                        tvdate.setTypeface(UptodownApp.textTypeface);
                        tvTitle.setTypeface(UptodownApp.labelTypeface);
                        tvBody.setTypeface(UptodownApp.textTypeface);
                        tvReply.setTypeface(UptodownApp.textTypeface);

                        User user = reviews.get(i).getUser();
                        if (user != null && user.getAvatarUrl() != null) {
                            Picasso.get().load(user.getAvatarUrl()).into(imgAvatar);
                        }

                        if (user != null) {
                            tvUsername.setText(user.getUsername());
                        }

                        // A ready date text wins; otherwise the timestamp is seconds and is
                        // multiplied by 1000 into the milliseconds formatDateTime expects. A
                        // non-numeric timestamp throws, which the outer catch prints, stopping the
                        // remaining reviews.
                        if (reviews.get(i).getDateText() != null) {
                            tvdate.setText(reviews.get(i).getDateText());
                        } else if (reviews.get(i).getTimestamp() != null) {
                            tvdate.setText(DateUtils.formatDateTime(getApplicationContext(), Long.parseLong(reviews.get(i).getTimestamp()) * 1000, 0));
                        }

                        if (reviews.get(i).getTitle() != null) {
                            tvTitle.setText(reviews.get(i).getTitle());
                        }

                        if (reviews.get(i).getText() != null) {
                            tvBody.setText(reviews.get(i).getFormattedText());
                        }

                        if (reviews.get(i).getRepliesCount() > 0) {
                            tvReply.setText(String.format("%s (%s)", getString(R.string.reply), String.valueOf(reviews.get(i).getRepliesCount())));
                        }

                        // Phone rows tag the reply link with the review's index and read the
                        // review back from appInfo.getReviews(); the grid version in
                        // createReviewView tags the Review itself.
                        tvReply.setTag(i);
                        tvReply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                User user = User.UserStore.getCurrent(getApplicationContext());
                                // Replies need a signed-in user with a non-empty id; everyone else
                                // is sent to the login screen.
                                if (user != null && user.getId() != null && user.getId().length() > 0) {
                                    int index = Integer.parseInt(String.valueOf(v.getTag()));
                                    Intent repliesIntent = new Intent(getApplicationContext(), Reply.class);
                                    repliesIntent.putExtra("review", appInfo.getReviews().get(index));
                                    startActivity(repliesIntent);
                                    overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                                } else {
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                                }

                            }
                        });
                        tvReply.setFocusable(true);

                        reviewsList.addView(reviewLayout);
                    }

                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, margin, 0, margin);
                    // Steps two reviews at a time; the second cell is either the next review or a
                    // placeholder sized with the first cell's parameters.
                    for (int i = 0; i < reviews.size(); i += 2) {
                        //Linear Layout Horizontal
                        LinearLayout layoutH = new LinearLayout(this);
                        layoutH.setOrientation(LinearLayout.HORIZONTAL);
                        layoutH.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        final LinearLayout.LayoutParams gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        gridLayoutParams.setMargins(0, margin, margin, margin);
                        gridLayoutParams.weight = 1;
                        View view = createReviewView(gridLayoutParams, reviews.get(i));
                        layoutH.addView(view);

                        int nextItem = i + 1;
                        if (nextItem < reviews.size()) {
                            final LinearLayout.LayoutParams gridLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            gridLayoutParams2.setMargins(margin, margin, 0, margin);
                            gridLayoutParams2.weight = 1;
                            View view2 = createReviewView(gridLayoutParams2, reviews.get(nextItem));
                            layoutH.addView(view2);
                        } else {
                            //Placeholder
                            View view2 = createPlaceholderReview(gridLayoutParams);
                            layoutH.addView(view2);
                        }

                        reviewsList.addView(layoutH);
                    }
                }


            } else {
                reviewsList.setVisibility(View.GONE);
                commentButtonsLayout.setVisibility(View.GONE);
                View separatorReviews = findViewById(R.id.separador_reviews);
                if (separatorReviews != null) {
                    separatorReviews.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflated like a real review so it takes the same height and weight, but INVISIBLE, so it
     * only holds space in the row.
     */
    private View createPlaceholderReview(LinearLayout.LayoutParams gridLayoutParams) {
        RelativeLayout reviewLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.review, reviewsList, false);
        reviewLayout.setLayoutParams(gridLayoutParams);
        reviewLayout.setVisibility(View.INVISIBLE);
        return reviewLayout;
    }

    /**
     * Builds one grid review the same way the phone list does: stars, fonts, avatar, user name,
     * date, title, body and a reply link that requires login.
     */
    private View createReviewView(LinearLayout.LayoutParams gridLayoutParams, Review review) {
        RelativeLayout reviewLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.review, reviewsList, false);
        reviewLayout.setLayoutParams(gridLayoutParams);

        ImageView imgAvatar = reviewLayout.findViewById(R.id.iv_avatar_opinion);
        TextView tvUsername = reviewLayout.findViewById(R.id.tv_username_opinion);
        TextView tvdate = reviewLayout.findViewById(R.id.tv_date_opinion);
        TextView tvTitle = reviewLayout.findViewById(R.id.tv_title_opinion);
        TextView tvBody = reviewLayout.findViewById(R.id.tv_body_opinion);
        TextView tvReply = reviewLayout.findViewById(R.id.tv_reply_opinion);
        ImageView star1 = reviewLayout.findViewById(R.id.iv_star1_review);
        ImageView star2 = reviewLayout.findViewById(R.id.iv_star2_review);
        ImageView star3 = reviewLayout.findViewById(R.id.iv_star3_review);
        ImageView star4 = reviewLayout.findViewById(R.id.iv_star4_review);
        ImageView star5 = reviewLayout.findViewById(R.id.iv_star5_review);

        star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
        star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
        star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
        star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
        star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
        if (review.getRating() >= 2) {
            star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
        }
        if (review.getRating() >= 3) {
            star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
        }
        if (review.getRating() >= 4) {
            star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
        }
        if (review.getRating() == 5) {
            star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
        }

        tvUsername.setTypeface(UptodownApp.secondaryTypeface);
        tvdate.setTypeface(UptodownApp.textTypeface);
        tvTitle.setTypeface(UptodownApp.labelTypeface);
        tvBody.setTypeface(UptodownApp.textTypeface);
        tvReply.setTypeface(UptodownApp.textTypeface);

        User user = review.getUser();
        if (user != null && user.getAvatarUrl() != null) {
            Picasso.get().load(user.getAvatarUrl()).into(imgAvatar);
        }

        if (user != null) {
            tvUsername.setText(user.getUsername());
        }

        if (review.getDateText() != null) {
            tvdate.setText(review.getDateText());
        } else if (review.getTimestamp() != null) {
            tvdate.setText(DateUtils.formatDateTime(getApplicationContext(), Long.parseLong(review.getTimestamp()) * 1000, 0));
        }

        if (review.getTitle() != null) {
            tvTitle.setText(review.getTitle());
        }

        if (review.getText() != null) {
            tvBody.setText(review.getFormattedText());
        }

        if (review.getRepliesCount() > 0) {
            tvReply.setText(String.format("%s (%s)", getString(R.string.reply), String.valueOf(review.getRepliesCount())));
        }

        // The tag is the Review itself, so the click handler needs no index into the app's review
        // list.
        tvReply.setTag(review);
        tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = User.UserStore.getCurrent(getApplicationContext());
                if (user != null && user.getId() != null && user.getId().length() > 0) {
                    Review myReview = (Review) v.getTag();
                    Intent repliesIntent = new Intent(getApplicationContext(), Reply.class);
                    repliesIntent.putExtra("review", myReview);
                    startActivity(repliesIntent);
                    overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                } else {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                }

            }
        });
        tvReply.setFocusable(true);
        return reviewLayout;
    }

    /**
     * Same layout rule as the reviews: one article per row on phones, two per row with an
     * invisible placeholder for an odd count elsewhere. With no posts the section is hidden, and
     * any exception is printed.
     */
    private void showRelatedPosts() {
        try {
            if (appInfo != null && appInfo.getRelatedPosts() != null && appInfo.getRelatedPosts().size() > 0) {
                int margin = Utils.dpToPx(8);
                String screenType = getString(R.string.screen_type);
                if (screenType.equalsIgnoreCase("phone")) {
                    for (int i = 0; i < appInfo.getRelatedPosts().size(); i++) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, margin, 0, margin);
                        articlesLayout.addView(createArticleView(appInfo.getRelatedPosts().get(i), params, articlesLayout));
                    }
                } else {
                    for (int i = 0; i < appInfo.getRelatedPosts().size(); i += 2) {
                        //Linear Layout Horizontal
                        LinearLayout layoutH = new LinearLayout(this);
                        layoutH.setOrientation(LinearLayout.HORIZONTAL);
                        layoutH.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        final LinearLayout.LayoutParams gridLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        gridLayoutParams1.setMargins(0, margin, margin, margin);
                        gridLayoutParams1.weight = 1;
                        View articleView1 = createArticleView(appInfo.getRelatedPosts().get(i), gridLayoutParams1, layoutH);
                        layoutH.addView(articleView1);
                        int position = i + 1;
                        if (position < appInfo.getRelatedPosts().size()) {
                            final LinearLayout.LayoutParams gridLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            gridLayoutParams2.setMargins(margin, margin, 0, margin);
                            gridLayoutParams2.weight = 1;
                            View articleView2 = createArticleView(appInfo.getRelatedPosts().get(position), gridLayoutParams2, layoutH);
                            layoutH.addView(articleView2);
                        } else {
                            View articleView2 = createPlaceholderArticle(gridLayoutParams1, layoutH);
                            layoutH.addView(articleView2);
                        }

                        articlesLayout.addView(layoutH);
                    }
                }
            } else {
                articlesLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private View createPlaceholderArticle(LinearLayout.LayoutParams gridLayoutParams, LinearLayout cell) {
        RelativeLayout articleLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.article, cell, false);
        articleLayout.setLayoutParams(gridLayoutParams);
        articleLayout.setVisibility(View.INVISIBLE);
        return articleLayout;
    }

    /**
     * Builds one article card. The date is parsed from yyyy-MM-dd HH:mm:ss and shown in the
     * device's date format; empty image and logo URLs are skipped. Tapping opens the post URL, and
     * a failure to start a viewer is caught and printed.
     */
    private View createArticleView(RelatedPost relatedPost, LinearLayout.LayoutParams gridLayoutParams, LinearLayout cell) {
        RelativeLayout articleLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.article, cell, false);
        articleLayout.setLayoutParams(gridLayoutParams);
        FullWidthImageView articleImage = articleLayout.findViewById(R.id.iv_image_article);
        TextView tvDate = articleLayout.findViewById(R.id.tv_date_article);
        TextView tvDescription = articleLayout.findViewById(R.id.tv_desc_article);
        ImageView logoAuthor = articleLayout.findViewById(R.id.iv_logo_author_article);
        tvDate.setTypeface(UptodownApp.secondaryTypeface);
        tvDescription.setTypeface(UptodownApp.textTypeface);

        String describedDate = relatedPost.getDate();
        try {
            // If parsing fails, the raw date string from the post is shown unchanged.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = simpleDateFormat.parse(describedDate);
            describedDate = DateFormat.getDateFormat(getApplicationContext()).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvDate.setText(describedDate);
        tvDescription.setText(relatedPost.getDescription());
        String image = relatedPost.getImageUrl();
        if (image != null && image.length() > 0) {
            Picasso.get().load(image).into(articleImage);
        }
        String logo = relatedPost.getAuthorLogoUrl();
        if (logo != null && logo.length() > 0) {
            Picasso.get().load(logo).into(logoAuthor);
        }

        articleLayout.setTag(relatedPost.getUrl());
        articleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = (String) v.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        articleLayout.setFocusable(true);

        return articleLayout;
    }

    /**
     * Appends a card for each similar app, and for ads type 1 requests an ad card that is inserted
     * at position 0 when it arrives. addSimilarCard returns false, so the row stays visible once
     * any card is added; a null or empty list hides it.
     */
    private void showSimilars() {
        if (appInfo.getSimilars() != null && appInfo.getSimilars().size() > 0) {
            int margin = Utils.dpToPx(8);
            similarsScroll.setVisibility(View.VISIBLE);
            boolean hideCards = true;
            if (appInfo.getAdsType() == 1) {
                //Create Adex native ad
                AdinCube.a_2.a(AppDetail.this, new d_2() {
                    @Override
                    public void a(List<NativeAd> list) {
                        if (list != null && list.size() > 0) {
                            NativeAd firstAd = list.get(0);
                            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenMetrics.getCardWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                            int marginInner = Utils.dpToPx(8);
                            // The ad card's margins depend on the row: 16 dp left and 8 dp right
                            // when it is the only child, right margin 0 when cards already follow
                            // it.
                            if (similarsLayout.getChildCount() == 0) {
                                layoutParams.setMargins(marginInner * 2, marginInner, marginInner, marginInner);
                            } else {
                                layoutParams.setMargins(marginInner * 2, marginInner, 0, marginInner);
                            }
                            RelativeLayout cell = (RelativeLayout) getLayoutInflater().inflate(R.layout.card, similarsLayout, false);
                            cell.setLayoutParams(layoutParams);
                            ImageView cardLogo = cell.findViewById(R.id.iv_logo_card);
                            TextView cardAdvertising = cell.findViewById(R.id.tv_advertising_card);
                            TextView cardAuthor = cell.findViewById(R.id.tv_autor_card);
                            TextView cardTitle = cell.findViewById(R.id.tv_titulo_card);
                            TextView cardResume = cell.findViewById(R.id.tv_resumen_card);

                            AdinCube.a_2.a(cell, firstAd);

                            cardAdvertising.setTypeface(UptodownApp.textTypeface);
                            cardTitle.setTypeface(UptodownApp.textTypeface);
                            cardResume.setTypeface(UptodownApp.textTypeface);

                            AdinCube.a_2.a(cardLogo, firstAd.c());

                            cardAuthor.setVisibility(View.INVISIBLE);
                            cardAdvertising.setVisibility(View.VISIBLE);
                            cardTitle.setText(firstAd.a());
                            cardResume.setText(firstAd.b());

                            similarsLayout.addView(cell, 0);
                        }

                    }

                });
            }

            for (int i = 0; i < appInfo.getSimilars().size(); i++) {
                hideCards = addSimilarCard(margin, appInfo.getSimilars().get(i), similarsLayout);
            }
            if (hideCards) {
                similarsScroll.setVisibility(View.GONE);
            }
        } else {
            similarsScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the second similars row once, when the download service reports code 200; it needs
     * the row still GONE and similar apps present. Ads type 0 uses the third StartApp ad if it was
     * loaded; other types get an ad card through the ad library's listener later. All similar
     * cards are then appended and the row shown.
     */
    private void loadNativeAdsCard() {
        if (appInfo != null && similarsCloneContainer.getVisibility() == View.GONE && appInfo.getSimilars() != null && appInfo.getSimilars().size() > 0) {
            int margin = Utils.dpToPx(8);
            boolean hideCards = true;
            if (appInfo.getAdsType() == 0) {
                //Create Startapp native ad
                NativeAdDetails relatedAd = null;
                if (nativeAds != null && nativeAds.size() > 2) {
                    relatedAd = nativeAds.get(2);
                }
                if (relatedAd != null && similarsCloneLayout != null) {
                    hideCards = false;
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenMetrics.getCardWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (similarsCloneLayout.getChildCount() == 0) {
                        layoutParams.setMargins(margin * 2, margin, margin, margin);
                    } else {
                        layoutParams.setMargins(margin * 2, margin, 0, margin);
                    }
                    RelativeLayout cell = (RelativeLayout) getLayoutInflater().inflate(R.layout.card, similarsCloneLayout, false);
                    cell.setLayoutParams(layoutParams);
                    ImageView cardLogo = cell.findViewById(R.id.iv_logo_card);
                    TextView cardAdvertising = cell.findViewById(R.id.tv_advertising_card);
                    TextView cardAuthor = cell.findViewById(R.id.tv_autor_card);
                    TextView cardTitle = cell.findViewById(R.id.tv_titulo_card);
                    TextView cardResume = cell.findViewById(R.id.tv_resumen_card);

                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (nativeAds != null && nativeAds.size() > 2 && nativeAds.get(2) != null) {
                                nativeAds.get(2).sendClick(getApplicationContext());
                            }

                        }
                    });
                    cell.setFocusable(true);

                    cardAdvertising.setTypeface(UptodownApp.textTypeface);
                    cardTitle.setTypeface(UptodownApp.textTypeface);
                    cardResume.setTypeface(UptodownApp.textTypeface);

                    cardLogo.setImageBitmap(relatedAd.getImageBitmap());
                    cardAuthor.setVisibility(View.INVISIBLE);
                    cardAdvertising.setVisibility(View.VISIBLE);
                    cardTitle.setText(relatedAd.getTitle());
                    cardResume.setText(relatedAd.getDescription());

                    similarsCloneLayout.addView(cell, 0);
                    // The impression is sent only once the card is placed in the row.
                    relatedAd.sendImpression(this);
                }
            } else {
                AdinCube.a_2.a(AppDetail.this, new d_2() {
                    @Override
                    public void a(List<NativeAd> list) {
                        if (list != null && list.size() > 0) {
                            NativeAd firstAd = list.get(0);
                            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenMetrics.getCardWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                            int marginInner = Utils.dpToPx(8);
                            if (similarsCloneLayout.getChildCount() == 0) {
                                layoutParams.setMargins(marginInner * 2, marginInner, marginInner, marginInner);
                            } else {
                                layoutParams.setMargins(marginInner * 2, marginInner, 0, marginInner);
                            }
                            RelativeLayout cell = (RelativeLayout) getLayoutInflater().inflate(R.layout.card, similarsCloneLayout, false);
                            cell.setLayoutParams(layoutParams);
                            ImageView cardLogo = cell.findViewById(R.id.iv_logo_card);
                            TextView cardAdvertising = cell.findViewById(R.id.tv_advertising_card);
                            TextView cardAuthor = cell.findViewById(R.id.tv_autor_card);
                            TextView cardTitle = cell.findViewById(R.id.tv_titulo_card);
                            TextView cardResume = cell.findViewById(R.id.tv_resumen_card);

                            AdinCube.a_2.a(cell, firstAd);

                            cardAdvertising.setTypeface(UptodownApp.textTypeface);
                            cardTitle.setTypeface(UptodownApp.textTypeface);
                            cardResume.setTypeface(UptodownApp.textTypeface);

                            AdinCube.a_2.a(cardLogo, firstAd.c());

                            cardAuthor.setVisibility(View.INVISIBLE);
                            cardAdvertising.setVisibility(View.VISIBLE);
                            cardTitle.setText(firstAd.a());
                            cardResume.setText(firstAd.b());

                            similarsCloneLayout.addView(cell, 0);
                        }
                    }
                });
                hideCards = false;
            }

            for (int i = 0; i < appInfo.getSimilars().size(); i++) {
                hideCards = addSimilarCard(margin, appInfo.getSimilars().get(i), similarsCloneLayout);
            }
            if (hideCards) {
                similarsCloneContainer.setVisibility(View.GONE);
            } else {
                similarsCloneContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The first card in a row gets 8 dp on all sides and later ones drop the left margin, so gaps
     * between cards stay 8 dp. Tapping opens a new AppDetail with the similar's AppInfo, which
     * loads the rest if its getFullData is 0. It returns false in every case.
     */
    private boolean addSimilarCard(int margin, AppInfo similar, LinearLayout layout) {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenMetrics.getCardWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        if (layout.getChildCount() == 0) {
            layoutParams.setMargins(margin, margin, margin, margin);
        } else {
            layoutParams.setMargins(0, margin, margin, margin);
        }
        RelativeLayout cell = (RelativeLayout) getLayoutInflater().inflate(R.layout.card, layout, false);
        cell.setLayoutParams(layoutParams);
        ImageView cardLogo = cell.findViewById(R.id.iv_logo_card);
        TextView cardAuthor = cell.findViewById(R.id.tv_autor_card);
        TextView cardTitle = cell.findViewById(R.id.tv_titulo_card);
        TextView cardResume = cell.findViewById(R.id.tv_resumen_card);

        cell.setTag(similar);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfo cachedApp = (AppInfo) v.getTag();
                //Abrir programa
                Intent intent = new Intent(getApplicationContext(), AppDetail.class);
                intent.putExtra("appInfo", cachedApp);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
            }
        });
        cell.setFocusable(true);

        cardAuthor.setTypeface(UptodownApp.labelTypeface);
        cardTitle.setTypeface(UptodownApp.textTypeface);
        cardResume.setTypeface(UptodownApp.textTypeface);

        Picasso.get().load(similar.getIconoWithParams()).into(cardLogo);
        cardAuthor.setText(similar.getAuthor());
        cardTitle.setText(similar.getName());
        cardResume.setText(similar.getShortDescription());

        layout.addView(cell);

        return false;

    }

    /**
     * Fetches similar apps only when none are stored yet. A 404 stores an empty list, so the
     * section counts as loaded; an empty body or other failure marks the data incomplete.
     * Afterwards the similars are drawn and RelatedPostsLoaderTask is started from finally, even
     * if drawing threw.
     */
    private static class SimilarAppsLoaderTask extends AsyncTask {

        private WeakReference<AppDetail> detailRef;
        private ApiResponse response;

        private SimilarAppsLoaderTask(AppDetail activity) {
            this.detailRef = new WeakReference<>(activity);
        }

        protected Void loadSimilars(Void... voids) {
            try {
                AppDetail activity = detailRef.get();
                if (activity != null) {
                    ApiClient client = new ApiClient(activity);
                    if (activity.appInfo != null && activity.appInfo.getSimilars() == null) {
                        response = client.getSimilarApps(activity.appInfo.getAppId(), 10, 0);
                        if (response != null) {
                            if (!response.isError() && response.getJson() != null && response.getJson().length() > 0) {
                                activity.appInfo.parseSimilars(response.getJson());
                            } else if (response.isError() && response.getStatusCode() == 404) {
                                activity.appInfo.setSimilars(new ArrayList<AppInfo>());
                            } else {
                                activity.dataIncomplete = true;
                            }
                        } else {
                            activity.dataIncomplete = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onSimilarAppsLoaded(Void voids) {
            AppDetail activity = detailRef.get();
            if (activity != null) {
                try {
                    if (activity.appInfo != null) {
                        activity.showSimilars();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    RelatedPostsLoaderTask relatedPostsLoaderTask = new RelatedPostsLoaderTask(activity);
                    relatedPostsLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadSimilars((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object voids) {
            onSimilarAppsLoaded((Void) voids);
        }
    }

    /**
     * Fetches news posts and forum posts for the app and merges them into one list. Phones request
     * 2 of each and other screens 4. Errors other than 404 mark the data incomplete; afterwards
     * the posts are drawn and ReviewsLoaderTask is started from finally.
     */
    private static class RelatedPostsLoaderTask extends AsyncTask {

        private WeakReference<AppDetail> detailRef;
        private ApiResponse response;

        private RelatedPostsLoaderTask(AppDetail activity) {
            this.detailRef = new WeakReference<>(activity);
        }

        protected Void loadRelatedPostsInBackground(Void... voids) {
            try {
                AppDetail activity = detailRef.get();
                if (activity != null) {
                    ApiClient client = new ApiClient(activity);
                    if (activity.appInfo != null && activity.appInfo.getRelatedPosts() == null) {
                        ArrayList<RelatedPost> relatedPosts = new ArrayList<>();
                        int relatedNum;
                        String screenType = activity.getString(R.string.screen_type);
                        if (screenType.equalsIgnoreCase("phone")) {
                            relatedNum = 2;
                        } else {
                            relatedNum = 4;
                        }
                        response = client.getRelatedPosts(activity.appInfo.getAppId(), relatedNum, 0);
                        if (response != null) {
                            if (!response.isError() && response.getJson() != null && response.getJson().length() > 0) {
                                relatedPosts.addAll(activity.appInfo.parseRelatedPosts(response.getJson()));
                            } else if (response.isError() && response.getStatusCode() != 404) {
                                activity.dataIncomplete = true;
                            }
                        } else {
                            activity.dataIncomplete = true;
                        }
                        response = client.getForumPosts(activity.appInfo.getAppId(), relatedNum, 0);
                        if (response != null) {
                            if (!response.isError() && response.getJson() != null && response.getJson().length() > 0) {
                                ArrayList<RelatedPost> forumPosts = activity.appInfo.parseRelatedPosts(response.getJson());
                                if (forumPosts != null) {
                                    for (RelatedPost forumPost : forumPosts) {
                                        // A forum post is skipped when a post already in the list
                                        // has the same URL, compared case-insensitively: news [A,
                                        // B] with forum [B, C] gives [A, B, C].
                                        boolean addPost = true;
                                        for (RelatedPost post : relatedPosts) {
                                            if (post.getUrl() != null && post.getUrl().equalsIgnoreCase(forumPost.getUrl())) {
                                                addPost = false;
                                            }
                                        }
                                        if (addPost) {
                                            relatedPosts.add(forumPost);
                                        }
                                    }
                                }
                            } else if (response.isError() && response.getStatusCode() != 404) {
                                activity.dataIncomplete = true;
                            }
                        } else {
                            activity.dataIncomplete = true;
                        }
                        // Stored even when empty or partial, so a later pass sees a non-null list
                        // and does not request posts again.
                        activity.appInfo.setRelatedPosts(relatedPosts);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onRelatedPostsLoaded(Void voids) {
            AppDetail activity = detailRef.get();
            if (activity != null) {
                try {
                    if (activity.appInfo != null) {
                        activity.showRelatedPosts();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ReviewsLoaderTask reviewsTask = new ReviewsLoaderTask(activity);
                    reviewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadRelatedPostsInBackground((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object voids) {
            onRelatedPostsLoaded((Void) voids);
        }
    }

    /**
     * Fetches the first page of reviews, 3 on phones and 6 elsewhere, only when none are stored. A
     * 404 stores an empty list; other failures mark the data incomplete. Afterwards the reviews
     * are drawn and RefreshStatusTask ends the chain from finally.
     */
    private static class ReviewsLoaderTask extends AsyncTask {

        private WeakReference<AppDetail> detailRef;
        private ApiResponse response;

        private ReviewsLoaderTask(AppDetail activity) {
            this.detailRef = new WeakReference<>(activity);
        }

        protected Void loadReviews(Void... voids) {
            try {
                AppDetail activity = detailRef.get();
                if (activity != null) {
                    ApiClient client = new ApiClient(activity);
                    if (activity.appInfo != null && activity.appInfo.getReviews() == null) {
                        int reviewsNum;
                        String screenType = activity.getString(R.string.screen_type);
                        if (screenType.equalsIgnoreCase("phone")) {
                            reviewsNum = 3;
                        } else {
                            reviewsNum = 6;
                        }
                        int pageNum = 0;
                        response = client.getReviews(activity.appInfo.getAppId(), reviewsNum, pageNum);
                        if (response != null) {
                            if (!response.isError() && response.getJson() != null) {
                                JSONObject responseJSON = new JSONObject(response.getJson());
                                int success = 0;
                                if (responseJSON.has("success")) {
                                    success = responseJSON.getInt("success");
                                }
                                JSONArray reviewsJSON = null;
                                if (responseJSON.has("data")) {
                                    reviewsJSON = responseJSON.getJSONArray("data");
                                }
                                // Reviews are stored only for success 1 with a data array; any
                                // other body leaves them null without flagging incomplete data.
                                if (success == 1 && reviewsJSON != null) {
                                    ArrayList<Review> reviewArray = Review.ReviewParser.fromJsonArray(reviewsJSON);
                                    activity.appInfo.setReviews(reviewArray);
                                }
                            } else if (response.isError() && response.getStatusCode() == 404) {
                                activity.appInfo.setReviews(new ArrayList<Review>());
                            } else {
                                activity.dataIncomplete = true;
                            }
                        } else {
                            activity.dataIncomplete = true;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onReviewsLoaded(Void voids) {
            AppDetail activity = detailRef.get();
            if (activity != null) {
                try {
                    if (activity.appInfo != null) {
                        activity.showReviews();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    RefreshStatusTask refreshStatusTask = new RefreshStatusTask(activity);
                    refreshStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadReviews((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object voids) {
            onReviewsLoaded((Void) voids);
        }
    }

    /**
     * Fetches the video and screenshots when they are missing, then draws the header image and
     * gallery and starts SimilarAppsLoaderTask from finally.
     */
    private static class MediaLoaderTask extends AsyncTask {

        private WeakReference<AppDetail> detailRef;

        private MediaLoaderTask(AppDetail activity) {
            this.detailRef = new WeakReference<>(activity);
        }

        protected Void loadVideoScreenshots(Void... voids) {
            try {
                final AppDetail activity = detailRef.get();
                if (activity != null) {
                    ApiClient client = new ApiClient(activity);

                    if (activity.appInfo != null) {
                        //Load video
                        if (activity.appInfo.getVideo() == null || activity.appInfo.getVideo().getVideoId() == null) {
                            ApiResponse videoResponse = client.getVideo(activity.appInfo.getAppId());
                            if (videoResponse != null) {
                                if (!videoResponse.isError() && videoResponse.getJson() != null && videoResponse.getJson().length() > 0) {
                                    JSONObject videoJSON = new JSONObject(videoResponse.getJson());
                                    int success = 0;
                                    if (videoJSON.has("success")) {
                                        success = videoJSON.optInt("success", 0);
                                    }
                                    if (success == 1) {
                                        JSONObject dataJSON = videoJSON.getJSONObject("data");
                                        if (dataJSON != null) {
                                            VideoYouTube video = VideoYouTube.fromJSONObject(dataJSON);
                                            activity.appInfo.setVideo(video);
                                        }
                                    }
                                } else if (videoResponse.isError() && videoResponse.getStatusCode() == 404) {
                                    activity.appInfo.setVideo(new VideoYouTube());
                                } else {
                                    activity.dataIncomplete = true;
                                }
                            } else {
                                activity.dataIncomplete = true;
                            }
                        }

                        //Load screenshots
                        if (activity.appInfo.getScreenshots() == null) {
                            ApiResponse screenshotsResponse = client.getScreenshots(activity.appInfo.getAppId());
                            if (screenshotsResponse != null) {
                                if (!screenshotsResponse.isError() && screenshotsResponse.getJson() != null && screenshotsResponse.getJson().length() > 0) {
                                    JSONObject screenshotsJSON = new JSONObject(screenshotsResponse.getJson());
                                    int success = 0;
                                    if (screenshotsJSON.has("success")) {
                                        success = screenshotsJSON.optInt("success", 0);
                                    }
                                    if (success == 1) {
                                        ArrayList<ScreenShot> screenArray = new ArrayList<>();
                                        JSONArray screenArrayJSON = screenshotsJSON.getJSONArray("data");
                                        if (screenArrayJSON != null) {
                                            for (int i = 0; i < screenArrayJSON.length(); i++) {
                                                JSONObject screenJSON = screenArrayJSON.getJSONObject(i);
                                                ScreenShot screenshot = ScreenShot.ScreenShotParser.fromJson(screenJSON);
                                                // Type 0 screenshots go to the gallery list; any
                                                // other type sets the feature image URL instead, so
                                                // the last such entry wins.
                                                if (screenshot.getType() == 0) {
                                                    screenArray.add(screenshot);
                                                } else {
                                                    activity.appInfo.setFeatureImageUrl(screenshot.getImageUrl());
                                                }
                                            }
                                            //Order by position
                                            Collections.sort(screenArray, new Comparator() {
                                                @Override
                                                public int compare(Object o1, Object o2) {
                                                    return compareByPosition((ScreenShot) o1, (ScreenShot) o2);
                                                }

                                                public int compareByPosition(ScreenShot o1, ScreenShot o2) {
                                                    return o1.getPosition() - o2.getPosition();
                                                }
                                            });

                                            activity.appInfo.setScreenshots(screenArray);
                                        }
                                    }
                                } else if (screenshotsResponse.isError() && screenshotsResponse.getStatusCode() == 404) {
                                    activity.appInfo.setScreenshots(new ArrayList<ScreenShot>());
                                } else {
                                    activity.dataIncomplete = true;
                                }
                            } else {
                                activity.dataIncomplete = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread once media is loaded. If no video thumbnail load was started, and
         * a feature image exists that has not loaded yet, it is loaded and the header resized as
         * in setupViews; the gallery is then drawn.
         */
        protected void onMediaLoaded(Void voids) {
            final AppDetail activity = detailRef.get();
            if (activity != null) {
                try {
                    if (!activity.loadVideoThumbnail() && activity.appInfo.getFeatureImageUrl() != null && !imageLoaded) {
                        Picasso.get().load(activity.appInfo.getFeatureImageUrl()).into(activity.featureImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                imageLoaded = true;
                                if (!activity.titleVisible) {
                                    activity.collapsingToolbar.setTitle(activity.appInfo.getName());
                                    activity.appBarLayout.setExpanded(false, false);
                                }
                                if (Utils.headerHeight == 0) {
                                    activity.featureImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            Utils.headerHeight = activity.featureImage.getHeight();
                                            activity.featureImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    });
                                }
                                // Same sizing as setupViews: the header is the stored height times
                                // 1 or, on tablets, 0.6, and the scrim trigger is 40% of that.
                                double headerRatio = 1;
                                if (UptodownApp.isTablet()) {
                                    headerRatio = 0.6;
                                }
                                if (Utils.headerHeight > 0 && activity.appInfo != null && activity.appInfo.getFeatureImageUrl() != null) {
                                    RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (Utils.headerHeight * headerRatio));
                                    activity.featureImage.setLayoutParams(headerParams);
                                    int triggerHeight = (int) (Utils.headerHeight * headerRatio * 0.4);
                                    if (triggerHeight > 0) {
                                        activity.collapsingToolbar.setScrimVisibleHeightTrigger(triggerHeight);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                imageLoaded = false;
                            }
                        });
                    }
                    activity.showGallery();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    SimilarAppsLoaderTask similarsTask = new SimilarAppsLoaderTask(activity);
                    similarsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadVideoScreenshots((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object voids) {
            onMediaLoaded((Void) voids);
        }
    }

    /**
     * First task of the loading chain. It fetches full details by id and, for success 1 with data,
     * merges them into the existing AppInfo or creates one. A 404 changes nothing and does not
     * mark the data incomplete.
     */
    private static class AppInfoFetchTask extends AsyncTask {

        private WeakReference<AppDetail> detailRef;
        private ApiResponse response;
        private int success = 0;
        private int appId;

        private AppInfoFetchTask(AppDetail activity, int appId) {
            this.detailRef = new WeakReference<>(activity);
            this.appId = appId;
        }

        protected Void loadAppInfoById(Void... voids) {
            try {
                AppDetail activity = detailRef.get();
                if (activity != null) {
                    ApiClient client = new ApiClient(activity);
                    response = client.getProgram(appId);
                    if (response != null) {
                        if (!response.isError() && response.getJson() != null) {
                            JSONObject responseJSON = new JSONObject(response.getJson());
                            if (responseJSON.has("success")) {
                                success = responseJSON.getInt("success");
                            }
                            JSONObject dataJSON = null;
                            if (responseJSON.has("data")) {
                                dataJSON = responseJSON.getJSONObject("data");
                            }
                            if (success == 1 && dataJSON != null) {
                                if (activity.appInfo != null) {
                                    activity.appInfo.addDataFromJSONObject(dataJSON);
                                } else {
                                    activity.appInfo = AppInfo.fromJSONObject(dataJSON);
                                }
                            }
                        } else if (response.isError() && response.getStatusCode() != 404) {
                            // Errors other than 404 and a missing response both mark the data as
                            // incomplete for the result returned on back.
                            activity.dataIncomplete = true;
                        }
                    } else {
                        activity.dataIncomplete = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * With an AppInfo, the fields are redrawn, ratings marked ready, the star bars drawn if
         * the width is known and the banner shown; without one, the error overlay appears. The
         * exclude menu is refreshed and MediaLoaderTask started either way.
         */
        protected void onAppFetched(Void voids) {
            AppDetail activity = detailRef.get();
            if (activity != null) {
                try {
                    if (activity.appInfo != null) {
                        activity.populateAppInfo();
                        activity.ratingsReady = true;
                        if (activity.starBarWidth > 0) {
                            activity.drawStarBars();
                        }
                        activity.showAdexBanner();
                    } else {
                        activity.errorLayout.setVisibility(View.VISIBLE);
                    }
                    activity.refreshExcludeMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Started from finally, so the chain continues even when drawing threw.
                    MediaLoaderTask mediaLoaderTask = new MediaLoaderTask(activity);
                    mediaLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadAppInfoById((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object voids) {
            onAppFetched((Void) voids);
        }
    }

    /**
     * Re-reads the app details just before a download; it runs after the storage permission is
     * known to be granted. Unlike AppInfoFetchTask, failures set its own hasError instead of
     * dataIncomplete, and a 404 still leads to startDownload.
     */
    private static class AppInfoLoaderTask extends AsyncTask {

        private WeakReference<AppDetail> detailRef;
        private ApiResponse response;
        private int success = 0;
        private boolean hasError;

        private AppInfoLoaderTask(AppDetail activity) {
            this.detailRef = new WeakReference<>(activity);
        }

        protected Void loadAppInfo(Void... voids) {
            try {
                final AppDetail activity = detailRef.get();
                if (activity != null) {
                    ApiClient client = new ApiClient(activity);
                    response = client.getProgram(activity.appId);
                    if (response != null) {
                        if (!response.isError() && response.getJson() != null) {
                            JSONObject responseJSON = new JSONObject(response.getJson());
                            if (responseJSON.has("success")) {
                                success = responseJSON.getInt("success");
                            }
                            JSONObject dataJSON = null;
                            if (responseJSON.has("data")) {
                                dataJSON = responseJSON.getJSONObject("data");
                            }
                            if (success == 1 && dataJSON != null) {
                                if (activity.appInfo != null) {
                                    activity.appInfo.addDataFromJSONObject(dataJSON);
                                } else {
                                    activity.appInfo = AppInfo.fromJSONObject(dataJSON);
                                }
                            }
                        } else if (response.isError() && response.getStatusCode() != 404) {
                            hasError = true;
                        }
                    } else {
                        hasError = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onAppInfoLoaded(Void voids) {
            AppDetail activity = detailRef.get();
            if (activity != null) {
                try {
                    // startDownload runs only when neither request error nor missing response
                    // occurred; a failure shows nothing and leaves the button unchanged.
                    if (!hasError) {
                        activity.startDownload();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadAppInfo((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object voids) {
            onAppInfoLoaded((Void) voids);
        }
    }

    /**
     * True only when title and text match the last saved comment, compared case-insensitively, and
     * less than 600000 ms have passed since its timestamp. The timestamp is parsed only after both
     * texts match, and saveCommentPrefs always stores one with the texts.
     */
    private boolean isRecentCommentSent(String title, String comment) {
        boolean recentComment;
        String commentTitle = SettingsPreferences.Companion.getLastCommentTitle(getApplicationContext());
        String commentText = SettingsPreferences.Companion.getLastCommentText(getApplicationContext());
        String commentLastTime = SettingsPreferences.Companion.getLastCommentTimestamp(getApplicationContext());
        recentComment = (title != null && commentTitle != null && title.equalsIgnoreCase(commentTitle)) && (comment != null && commentText != null && comment.equalsIgnoreCase(commentText));

        // Same comment sent less than 10 minutes ago
        return recentComment && System.currentTimeMillis() - Long.parseLong(commentLastTime) < 600000;
    }

    /**
     * Empty or null values are not stored, so an empty title keeps the previously saved title in
     * place.
     */
    private void saveCommentPrefs(String title, String comment, String timestamp) {
        if (title != null && title.length() > 0)
            SettingsPreferences.Companion.setLastCommentTitle(getApplicationContext(), title);
        if (comment != null && comment.length() > 0)
            SettingsPreferences.Companion.setLastCommentText(getApplicationContext(), comment);
        if (timestamp != null && timestamp.length() > 0)
            SettingsPreferences.Companion.setLastCommentTimestamp(getApplicationContext(), timestamp);
    }

    /**
     * Sends the rating dialog's title, text and userRating as a review unless it repeats a recent
     * one. Success needs a success value of 1 and a positive id in the data; a repeat is dropped
     * with no message at all.
     */
    private static class CommentSenderTask extends AsyncTask {

        private ApiResponse response;
        private Review review = new Review();
        private WeakReference<AppDetail> detailRef;
        private String title;
        private String body;
        private boolean alreadySent = false;
        private int success;
        private int commentId;

        private CommentSenderTask(AppDetail activity, String title, String body) {
            this.detailRef = new WeakReference<>(activity);
            this.title = title;
            this.body = body;
        }

        protected Void sendComment(Void... voids) {
            try {
                AppDetail activity = detailRef.get();
                if (activity != null) {
                    alreadySent = activity.isRecentCommentSent(title, body);
                    if (!alreadySent) {
                        ApiClient client = new ApiClient(activity);
                        review.setUser(User.UserStore.getCurrent(activity));
                        review.setTitle(title);
                        review.setText(body);
                        review.setRating(activity.userRating);
                        // appInfo is read without a null check; the dialog that starts this task
                        // is only reachable from views bound for an app.
                        response = client.sendReview(activity.appInfo.getAppId(), activity.appInfo.getVersionName(), review);
                        if (response != null) {
                            if (!response.isError() && response.getJson() != null) {
                                JSONObject responseJSON = new JSONObject(response.getJson());
                                if (responseJSON.has("success")) {
                                    success = responseJSON.getInt("success");
                                }
                                JSONObject dataJSON = null;
                                if (responseJSON.has("data")) {
                                    dataJSON = responseJSON.getJSONObject("data");
                                }
                                if (success == 1 && dataJSON != null) {
                                    commentId = dataJSON.optInt("id");
                                }
                            }
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onCommentSent(Void voids) {
            if (!alreadySent) {
                AppDetail activity = detailRef.get();
                if (activity != null) {
                    Date date = new Date();
                    // The timestamp is in milliseconds, the same unit isRecentCommentSent
                    // subtracts from System.currentTimeMillis.
                    String timestamp = String.valueOf(date.getTime());
                    if (success == 1 && commentId > 0) {
                        // Only a comment the server took counts as sent, so a failed one can be sent again.
                        activity.saveCommentPrefs(title, body, timestamp);
                        Toast.makeText(activity, activity.getString(R.string.comment_sended), Toast.LENGTH_SHORT).show();
                        Answers.getInstance().logRating(new RatingEvent()
                                .putRating(activity.userRating)
                                .putContentName(activity.appInfo.getPackagename())
                                .putContentId(String.valueOf(activity.appInfo.getAppId())));
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return sendComment((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object voids) {
            onCommentSent((Void) voids);
        }
    }

    /**
     * The logo is made visible again because the scroll listener may have hidden it. The result
     * carries the AppInfo, whether every request succeeded, and the caller's list position.
     */
    @Override
    public void onBackPressed() {
        if (logoImage != null) {
            logoImage.setVisibility(View.VISIBLE);
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("appDataComplete", !dataIncomplete);
        returnIntent.putExtra("AppCached", appInfo);
        returnIntent.putExtra("appInfoPosition", appInfoPosition);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /**
     * Acts only while the header ad layout is still visible, which setupViews sets on the StartApp
     * path. The first ad fills the header when it has a title and a description, otherwise the
     * header is hidden. The second becomes a card at the front of the similars row, and an
     * impression is sent for each ad shown.
     */
    private void createNativeAdListener() {
        adListener = new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                //Show ad content
                if (nativeAdLayout != null && nativeAdLayout.getVisibility() == View.VISIBLE) {
                    nativeAds = nativeAd.getNativeAds(); // get NativeAds list
                    NativeAdDetails cardAd = null;
                    NativeAdDetails bannerAd = null;

                    if (nativeAds.size() > 0) {
                        cardAd = nativeAds.get(0);
                    }
                    // All three header views must exist too; they are bound in loadNativeAds
                    // before the request is made.
                    if (cardAd != null && cardAd.getTitle() != null && cardAd.getDescription() != null
                            && nativeAdImage != null && nativeAdTitle != null && nativeAdMessage != null) {
                        cardAd.sendImpression(AppDetail.this);
                        nativeAdLayout.setVisibility(View.VISIBLE);
                        nativeAdImage.setEnabled(true);
                        nativeAdTitle.setEnabled(true);
                        nativeAdMessage.setEnabled(true);

                        nativeAdImage.setImageBitmap(cardAd.getImageBitmap());
                        nativeAdTitle.setText(cardAd.getTitle());
                        nativeAdMessage.setText(cardAd.getDescription());
                    } else {
                        nativeAdLayout.setVisibility(View.GONE);
                    }

                    if (nativeAds.size() > 1) {
                        bannerAd = nativeAds.get(1);
                    }
                    if (bannerAd != null) {
                        if (similarsLayout != null) {
                            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenMetrics.getCardWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                            int margin = Utils.dpToPx(8);
                            if (similarsLayout.getChildCount() == 0) {
                                layoutParams.setMargins(margin * 2, margin, margin, margin);
                            } else {
                                layoutParams.setMargins(margin * 2, margin, 0, margin);
                            }
                            RelativeLayout cell = (RelativeLayout) getLayoutInflater().inflate(R.layout.card, similarsLayout, false);
                            cell.setLayoutParams(layoutParams);
                            ImageView cardLogo = cell.findViewById(R.id.iv_logo_card);
                            TextView cardAdvertising = cell.findViewById(R.id.tv_advertising_card);
                            TextView cardAuthor = cell.findViewById(R.id.tv_autor_card);
                            TextView cardTitle = cell.findViewById(R.id.tv_titulo_card);
                            TextView cardResume = cell.findViewById(R.id.tv_resumen_card);

                            cell.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (nativeAds != null && nativeAds.size() > 1 && nativeAds.get(1) != null) {
                                        nativeAds.get(1).sendClick(getApplicationContext());
                                    }

                                }
                            });
                            cell.setFocusable(true);

                            cardAdvertising.setTypeface(UptodownApp.textTypeface);
                            cardTitle.setTypeface(UptodownApp.textTypeface);
                            cardResume.setTypeface(UptodownApp.textTypeface);

                            cardLogo.setImageBitmap(bannerAd.getImageBitmap());
                            cardAuthor.setVisibility(View.INVISIBLE);
                            cardAdvertising.setVisibility(View.VISIBLE);
                            cardTitle.setText(bannerAd.getTitle());
                            cardResume.setText(bannerAd.getDescription());

                            similarsLayout.addView(cell, 0);
                            bannerAd.sendImpression(AppDetail.this);
                        }
                    }

                }

            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                //Ad failed to show: hide the ad layout
                if (nativeAdLayout != null) {
                    // A failed request only hides the header ad; the similars row and the second
                    // row then have no StartApp cards.
                    nativeAdLayout.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Creates the listener and binds the header views before calling loadAd, so the listener has
     * views to fill. Three ads are requested with their bitmaps downloaded automatically.
     */
    private void loadNativeAds() {
        createNativeAdListener();
        nativeAdImage = findViewById(R.id.iv_native_ad_startapp);
        nativeAdTitle = findViewById(R.id.tv_native_ad_startapp);
        nativeAdMessage = findViewById(R.id.tv_msg_native_ad_startapp);
        nativeAdTitle.setTypeface(UptodownApp.labelTypeface);
        nativeAdMessage.setTypeface(UptodownApp.textTypeface);

        nativeAd.loadAd(new NativeAdPreferences()
                .setAdsNumber(3)
                .setAutoBitmapDownload(true)
                .setPrimaryImageSize(2), adListener); //Call load ads with the ads criteria as parameter
    }

    /**
     * Both menu helpers do nothing while the menu is null, so the button state methods can run
     * before or without a toolbar.
     */
    private void hideMenuItem(int resourceId) {
        if (menu != null) {
            MenuItem item = menu.findItem(resourceId);
            item.setVisible(false);
        }
    }

    private void showMenuItem(int resourceId, String title) {
        if (menu != null) {
            MenuItem item = menu.findItem(resourceId);
            item.setVisible(true);
            item.setTitle(title);
        }
    }

    /**
     * Google Play builds get a notice instead of the old-versions screen.
     */
    private void openOldVersions() {
        if (appInfo != null) {
            if (UptodownApp.isGooglePlayVersion()) {
                showGooglePlayNotice();
            } else {
                Intent intent = new Intent(this, TvOldVersionsActivity.class);
                intent.putExtra("appInfo", appInfo);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
            }
        }
    }

    /**
     * Opens the full information screen with the current AppInfo; nothing happens before one
     * exists.
     */
    private void openMoreInfo() {
        if (appInfo != null) {
            Intent intent = new Intent(this, MoreInfo.class);
            intent.putExtra("appInfo", appInfo);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
        }
    }

    /**
     * Opens the comments screen for this app's id; nothing happens before an AppInfo exists.
     */
    private void openComments() {
        if (appInfo != null) {
            Intent intent = new Intent(this, CommentsActivity.class);
            intent.putExtra("idPrograma", appInfo.getAppId());
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
        }
    }

    /**
     * Only a signed-in user with an id gets the dialog; others go to the login screen. Its stars
     * start from userRating, so a tap on a page star opens it with that many lit.
     */
    private void showRatingDialog() {
        User user = User.UserStore.getCurrent(this);
        if (user != null && user.isLoggedIn() && user.getId() != null && user.getId().length() > 0) {
            if (dialog != null) {
                dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_opinion_stars, scrollView, false);
            ImageView avatar = view.findViewById(R.id.iv_avatar_dialog_opinion);
            if (user.getAvatarUrl() != null) {
                Picasso.get().load(user.getAvatarUrl()).into(avatar);
            }
            TextView username = view.findViewById(R.id.tv_username_dialog_opinion);
            username.setTypeface(UptodownApp.textTypeface);
            username.setText(user.getUsername());
            EditText titleEdit = view.findViewById(R.id.et_opinion_title);
            titleEdit.setTypeface(UptodownApp.textTypeface);
            EditText bodyEdit = view.findViewById(R.id.et_opinion);
            bodyEdit.setTypeface(UptodownApp.textTypeface);
            ImageView star1 = view.findViewById(R.id.iv_star1_dialog_opinion);
            ImageView star2 = view.findViewById(R.id.iv_star2_dialog_opinion);
            ImageView star3 = view.findViewById(R.id.iv_star3_dialog_opinion);
            ImageView star4 = view.findViewById(R.id.iv_star4_dialog_opinion);
            ImageView star5 = view.findViewById(R.id.iv_star5_dialog_opinion);

            if (userRating == 5) {
                star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
            } else if (userRating == 4) {
                star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else if (userRating == 3) {
                star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else if (userRating == 2) {
                star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else if (userRating == 1) {
                star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else {
                star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            }
            // Each dialog star sets userRating and recolours all five at once, so the dialog
            // always shows the latest choice.
            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 1;
                    star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                    star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                    star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                    star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                }
            });
            star1.setFocusable(true);
            star2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userRating = 2;
                    star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                    star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                    star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                }
            });
            star2.setFocusable(true);
            star3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userRating = 3;
                    star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                    star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                }
            });
            star3.setFocusable(true);
            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 4;
                    star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                }
            });
            star4.setFocusable(true);
            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userRating = 5;
                    star1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                    star5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                }
            });
            star5.setFocusable(true);


            // The empty OK listener only makes the button appear; its real handler is set after
            // show, because AlertDialog's getButton returns null before the dialog is shown, and a
            // default listener would close the dialog on every tap.
            builder.setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears the choice so the page stars turn grey when the dismiss
                            // listener runs.
                            userRating = -1;
                            dialog.dismiss();
                        }
                    });

            dialog = builder.create();

            // Runs on every close (OK, cancel or login redirect) and copies userRating to the page
            // stars.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateRatingStars(userRating);
                }
            });

            dialog.show();
            //Avoid auto dismiss when clicking positive button
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The handler checks the signed-in user again, because the session can end while the
            // dialog is open; without one it opens login and closes the dialog.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    User user = User.UserStore.getCurrent(getApplicationContext());
                    if (user != null && user.getId() != null && user.getId().length() > 0) {
                        String title = titleEdit.getText().toString();
                        String comment = bodyEdit.getText().toString();
                        // The comment is sent only with a rating from 1 to 5; without one the
                        // dialog still closes and nothing is sent.
                        if (userRating >= 1 && userRating <= 5) {
                            new CommentSenderTask(AppDetail.this, title, comment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                        dialog.dismiss();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
        }
    }

    /**
     * Colours the first rating page stars yellow and the rest grey; any value outside 1 to 5, such
     * as -1, greys all five. Signed-out users are skipped, so their stars and userRating stay as
     * they were.
     */
    private void updateRatingStars(int rating) {
        User user = User.UserStore.getCurrent(this);
        if (user != null && user.getId() != null && user.getId().length() > 0) {
            userRating = rating;
            if (userRating == 5) {
                userStar1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
            } else if (userRating == 4) {
                userStar1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else if (userRating == 3) {
                userStar1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else if (userRating == 2) {
                userStar1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else if (userRating == 1) {
                userStar1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.amarillo));
                userStar2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            } else {
                userStar1.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar3.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar4.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                userStar5.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gris));
            }
        }
    }

    /**
     * Looks for a downloaded file of the update, then of the download row, and validates it as
     * checkDownloadedFiles does. A valid file is installed after setPendingPackage: an .apk
     * through installFromFile, an .xapk by opening InstallerActivity with its path. Anything else,
     * including an app without a package name, goes on to checkStoragePermission and a fresh
     * download.
     */
    private void downloadOrInstall() {
        if (UptodownApp.isGooglePlayVersion()) {
            showGooglePlayDialog();
        } else {
            if (appInfo != null && appInfo.getPackagename() != null) {
                DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
                dbh.open();
                Update update = dbh.getUpdate(appInfo.getPackagename());
                File apk = null;
                if (update != null && update.getFileName() != null) {
                    for (File a : Utils.getDownloadedFiles(getApplicationContext())) {
                        if (a.getName().equalsIgnoreCase(update.getFileName())) {
                            apk = a;
                            break;
                        }
                    }
                }
                if (apk == null) {
                    Download download = dbh.getDownload(appInfo.getPackagename());
                    if (download != null) {
                        ArrayList<File> xapks = Utils.getDownloadedFiles(getApplicationContext());
                        if (download.getFileName() != null) {
                            for (File a : xapks) {
                                if (a.getName().equalsIgnoreCase(download.getFileName())) {
                                    apk = a;
                                    break;
                                }
                            }
                        }
                    }
                }
                dbh.close();
                boolean apkValid = false;
                if (apk != null) {
                    if (apk.getName().endsWith(".apk")) {
                        try {
                            PackageManager pm = getPackageManager();
                            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (info != null && info.versionName != null) {
                                apkValid = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (apk.getName().endsWith(".xapk")) {
                        Unzipper unzipper = new Unzipper();
                        try {
                            apkValid = unzipper.isValidXapk(apk);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
                if (apkValid) {
                    setPendingPackage(appInfo.getPackagename());
                    if (apk.getName().endsWith(".apk")) {
                        InstallerActivity.installFromFile(AppDetail.this, apk);
                    } else if (apk.getName().endsWith(".xapk")) {
                        Intent xapkInstaller = new Intent(getApplicationContext(), InstallerActivity.class);
                        xapkInstaller.putExtra("realPath", apk.getAbsolutePath());
                        startActivity(xapkInstaller);
                    }
                } else {
                    checkStoragePermission();
                }
            } else {
                checkStoragePermission();
            }
        }
    }

    /**
     * Without the write permission, a rationale dialog or the system request is shown and
     * onRequestPermissionsResult takes over; with it, the app data is refetched and the download
     * started.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(AppDetail.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RQ_WRITE_STORAGE);
            }
        } else {
            AppInfoLoaderTask appInfoLoaderTask = new AppInfoLoaderTask(this);
            appInfoLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * The hardware menu key opens the toolbar's overflow menu; other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (toolbar != null)) {
            toolbar.showOverflowMenu();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the report screen with the current AppInfo; nothing happens before one exists.
     */
    private void openVirusTotalReport() {
        if (appInfo != null) {
            Intent intent = new Intent(getApplicationContext(), VirusTotalReport.class);
            intent.putExtra("appInfo", appInfo);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
        }
    }

    /**
     * Explains the storage request before asking again. The dialog cannot be cancelled, so its OK
     * button always leads to the system request.
     */
    private void showPermissionDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_request_permissions_write_external_storage);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(AppDetail.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RQ_WRITE_STORAGE);
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Re-inflates the layout for the new configuration and binds everything again. getFullData
     * then decides whether the sections are drawn at once or the loading chain restarts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.app_detail);
        setupViews(-1);
    }

    /**
     * Flags the service to stop for this app's hash, then deletes the file named by the download
     * row under the downloads folder. The row is removed only when the file existed and deleting
     * it succeeded.
     */
    private void cancelDownload() {
        if (appInfo != null) {
            DownloadApkService.setCancelled(appInfo.getSha512());
            DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
            dbh.open();
            Download download = dbh.getDownload(appInfo.getPackagename());
            if (download != null) {
                File file = new File(new PathUtils().getPathDownloads(getApplicationContext()) + download.getFileName());
                if (file.exists()) {
                    if (file.delete()) {
                        dbh.deleteDownload(download.getFileName());
                    }
                }
            }
            dbh.close();
        }
    }

    /**
     * True only when the service is downloading and expects this hash, so a running download of
     * another app does not count.
     */
    private boolean isDownloading(String sha512) {
        return DownloadApkService.isDownloading() && DownloadApkService.isExpectedHash(sha512);
    }

    /**
     * Does nothing when animations are off or the view is null. Otherwise it waits for the next
     * pre-draw of the target, then removes the listener and starts the postponed enter transition;
     * returning true lets that frame draw.
     */
    private void waitForLayoutThenStartTransition(final View target) {
        if (!SettingsPreferences.Companion.isAnimations(this)) {
            return;
        }
        if (target == null) {
            return;
        }
        target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    target.getViewTreeObserver()
                            .removeOnPreDrawListener(this);
                    startPostponedEnterTransition();
                }
                return true;
            }
        });
    }

    /**
     * Posts to the main thread and waits 500 ms before waiting for the logo's pre-draw, so the
     * postponed transition is released even if the logo load has not reported by then.
     */
    private void startSharedElementTransition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitForLayoutThenStartTransition(logoImage);
                    }
                }, 500);
            }
        });
    }

}
