/*
 * Hosts the Unity player and lays a native Android layer over it: a program guide (a static image
 * or a dynamic widget list), a slideshow pager, an in-app web view, stacked media layers, and an
 * admin diagnostics overlay. The active overlay is held in mActiveView, and every change goes
 * through switchOverlayView so that screen-on and back-button handling follow it. Work from
 * elsewhere arrives as local broadcasts, which mBroadcastReceiver turns into guide refreshes,
 * media-layer redraws, camera and torch control, or admin statistics updates. Unity is driven only
 * by UnityPlayer.UnitySendMessage calls to its "Canvas" object, which set the base path, fonts,
 * background message and visibility. The admin overlay keeps running counts of heartbeat and
 * message timing and of packets per message, and redraws them on each admin update or on reset.
 */
package com.allenix.allenix.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.allenix.allenix.R;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.appixcontentlibrary.content.EventManager;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.BaseNotification;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.luminaire.LuminaireManager;
import com.allenix.allenix.components.luminaire.SimpleImageLayer;
import com.allenix.allenix.components.luminaire.SimpleMediaLayer;
import com.allenix.allenix.components.luminaire.SimpleUFCStatLayer;
import com.allenix.allenix.components.luminaire.SimpleVideoLayer;
import com.allenix.allenix.components.messages.BaseMessage;
import com.allenix.allenix.components.messages.HeartbeatMessage;
import com.allenix.allenix.components.messages.NotificationMessage;
import com.allenix.allenix.components.messages.ProgramGuideMessage;
import com.allenix.allenix.components.programguide.ProgramGuideManager;
import com.allenix.allenix.components.programguide.widgets.BaseProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.ButtonProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.MultiButtonProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.SingleImageProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.UFCFightProgramGuideWidget;
import com.allenix.allenix.components.scripting.ScriptCommand;
import com.allenix.allenix.components.scripting.ScriptManager;
import com.allenix.allenix.helpers.Utils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

/**
 * The activity is its own listener for dynamic guide widget clicks (through
 * ProgramGuideViewListener) and for notification messages. Most state lives in view references and
 * counters set up in onCreate, so the other methods assume onCreate has already run.
 */
public class LuminaireActivity extends UnityPlayerActivity implements ProgramGuideViewListener, OnNotificationMessageEventListener {
    private static final String LOG_TAG = LuminaireActivity.class.getSimpleName();

    /**
     * Unity rich-text template: the %d takes a font size and the %s the message text, both
     * formatted in updateBackgroundMessage.
     */
    private static final String UNITY_MARKUP_LUMINAIRE_MESSAGE = "<color=#404040><size=%d>%s</size></color>";
    /**
     * A variant of the template above with two texts: the first is shown in yellow as a title,
     * followed by a blank line and then the body.
     */
    private static final String UNITY_MARKUP_LUMINAIRE_NO_BLUETOOTH_MESSAGE = "<color=#404040><size=%d><color=yellow>%s</color>\n\n%s</size></color>";
    /**
     * Not read by the code shown; the default message takes its size from the
     * luminaire_message_font_size integer resource.
     */
    private static final int UNITY_MARKUP_LUMINAIRE_MESSAGE_DEFAULT_FONT_SIZE = 35;
    private static final int UNITY_MARKUP_LUMINAIRE_NO_BLUETOOTH_MESSAGE_FONT_SIZE = 24;
    /**
     * Separator placed between the landed and attempted counts in a full stat line. Its position
     * in the formatted string is where the large white span ends and the small grey span begins.
     */
    private static final String UFC_STAT_FULL_OF = "  of  ";

    /**
     * Static so that the canned test step persists across activity instances.
     * testDynamicProgramGuide cycles it through 0..6.
     */
    private static int sDpgTestIndex = 0;

    /**
     * Root of the inflated native layout. It is added as a child of the Unity player view, so
     * every overlay view below is found through it.
     */
    private View mUnityChildView;

    private View mProgramGuideContainerView;
    private View mProgramGuideStaticView;
    private Button mJoinButton;
    private RecyclerView mProgramGuideDynamicView;
    private ViewPagerFixed mSlideShowViewPager;

    private View mDownloadBanner;
    private ViewGroup mSimpleMediaLayersView;

    private View mImageLayerView;
    private ImageView mImageLayerImageView;

    private FrameLayout mVideoLayerView;
    private VideoView mVideoLayerVideoView;


    private View mUfcStatLayerView;

    private TextView mTitleView;
    private ImageButton mRefreshButton;

    private View mWebContainer;
    private WebView mWebView;
    private ProgressBar mWebProgressBar;
    private ImageButton mWebBack;
    private ImageButton mWebForward;

    private AlertDialog mMessageDialog;
    private ImageButton mCloseMediaLayerButton;
    private ImageButton mBackButton;

    /**
     * Off-screen texture that takes the camera preview, so the preview can run with no visible
     * surface while the torch is used.
     */
    private SurfaceTexture mSurfaceTexture = new SurfaceTexture(1);
    private Camera mCamera;
    /**
     * Read once when the camera opens and reused by torchOn and torchOff, then set to null
     * together with mCamera in releaseCamera.
     */
    private Camera.Parameters mCameraParams;

    // Intent action constants
    private static final String ACTION_BLE_STATE_UPDATED = "action_ble_state_updated";
    private static final String ACTION_PREPARE_CAMERA = "action_prepare_camera";
    private static final String ACTION_STOP_CAMERA = "action_stop_camera";
    private static final String ACTION_EVENT_PACKAGE_UPDATED = "action_event_package_updated";
    private static final String ACTION_EVENT_PACKAGE_AVAILABLE = "action_event_package_available";
    private static final String ACTION_EVENT_PACKAGE_DOWNLOADED = "action_event_package_downloaded";
    private static final String ACTION_SHOW_EVENT_CHOOSER = "action_show_event_chooser";
    private static final String ACTION_UPDATE_MEDIA_LAYER = "action_update_media_layer";
    private static final String ACTION_UPDATE_ADMIN_LAYER = "action_update_admin_layer";
    private static final String ACTION_PROGRAM_GUIDE_UPDATE = "action_program_guide_update";
    private static final String ACTION_SCRIPT_DID_UPDATE_NOTIFICATION = "action_script_did_update_notification";
    private static final String ACTION_SCRIPT_COMMAND_NOTIFICATION = "action_script_command_notification";
    private static final String ACTION_KEEP_SCREEN_ON_UPDATE = "action_keep_screen_on_update";

    private LinearLayout mAdminOverlay;
    private TextView mStandbyTextView;
    private TextView mRSSITextView;
    private TextView mMessageDataTextView;
    private TextView mBrandTextView;

    private TextView mResetButton;

    /**
     * Upper limits in milliseconds for the heartbeat interval buckets in updateAdminLayer. Each
     * limit is inclusive, and any gap above the last one counts as an error.
     */
    private static final long HEARTBEAT_FAST_PERIOD_MAX = 100L;
    private static final long HEARTBEAT_REGULAR_PERIOD_MAX = 250L;
    private static final long HEARTBEAT_SLOW_PERIOD_MAX = 1000L;
    private static final long HEARTBEAT_VERY_SLOW_PERIOD_MAX = 5000L;

    /**
     * The same inclusive millisecond buckets, applied to gaps between non-heartbeat messages.
     */
    private static final long MESSAGE_FAST_PERIOD_MAX = 100L;
    private static final long MESSAGE_REGULAR_PERIOD_MAX = 250L;
    private static final long MESSAGE_SLOW_PERIOD_MAX = 1000L;
    private static final long MESSAGE_VERY_SLOW_PERIOD_MAX = 5000L;

    /**
     * Exclusive upper limits on how many times one message was received in a row. A run of 4 is
     * bad, 5..9 borderline, 10..19 ideal and 20..29 overkill; 30 or more goes to the silly count.
     */
    private static final long PACKETS_PER_MESSAGE_BAD = 5L;
    private static final long PACKETS_PER_MESSAGE_BORDERLINE = 10L;
    private static final long PACKETS_PER_MESSAGE_IDEAL = 20L;
    private static final long PACKETS_PER_MESSAGE_OVERKILL = 30L;

    private TextView mHeartbeatHighWaterMarkTextView;
    private TextView mHeartbeatFrequencyTextView;
    private TextView mHeartbeatFastCountTextView;
    private TextView mHeartbeatRegularCountTextView;
    private TextView mHeartbeatSlowCountTextView;
    private TextView mHeartbeatVerySlowCountTextView;
    private TextView mHeartbeatErrorCountTextView;

    private TextView mMessageHighWaterMarkTextView;
    private TextView mMessageFrequencyTextView;
    private TextView mMessageFastCountTextView;
    private TextView mMessageRegularCountTextView;
    private TextView mMessageSlowCountTextView;
    private TextView mMessageVerySlowCountTextView;
    private TextView mMessageErrorCountTextView;

    private TextView mPacketsPerMessageLowWaterMarkTextView;
    private TextView mPacketsPerMessageAverageTextView;
    private TextView mPacketsPerMessageHighWaterMarkTextView;
    private TextView mPacketsPerMessageBadCountTextView;
    private TextView mPacketsPerMessageBorderlineCountTextView;
    private TextView mPacketsPerMessageIdealCountTextView;
    private TextView mPacketsPerMessageOverkillCountTextView;
    private TextView mPacketsPerMessageSillyCountTextView;

    /**
     * Created lazily in updateAdminLayer. It schedules mAdminRunnable, which fades the highlight
     * colours of the admin text.
     */
    private Handler mAdminHandler;
    private Runnable mAdminRunnable;

    /**
     * Start time for the per-second frequencies in updateAdminOverlaySessionData. The reset button
     * moves it to now.
     */
    private Date mStartOfSession;

    private long mHeartbeatHighWaterMark;

    private long mHeartbeatTotalCount;
    private long mHeartbeatFastCount;
    private long mHeartbeatRegularCount;
    private long mHeartbeatSlowCount;
    private long mHeartbeatVerySlowCount;
    private long mHeartbeatErrorCount;

    private long mMessageHighWaterMark;

    private long mMessageTotalCount;
    private long mMessageFastCount;
    private long mMessageRegularCount;
    private long mMessageSlowCount;
    private long mMessageVerySlowCount;
    private long mMessageErrorCount;

    private Date mLastHeartbeatTime;
    private Date mLastMessageTime;

    /**
     * Data string of the message run currently being counted. Null means no run is open, which is
     * the case after a heartbeat closes one.
     */
    private String mActiveMessageDataString;
    /**
     * Number of consecutive receptions of mActiveMessageDataString. It becomes one sample in
     * mPacketsPerMessages when the run ends.
     */
    private int mActivePacketsPerMessage;

    /**
     * Sliding window of at most 20 run lengths, used only for the average. The low and high water
     * marks cover the whole session.
     */
    private List<Integer> mPacketsPerMessages;
    private long mPacketsPerMessageLowWaterMark;
    private float mPacketsPerMessageAverage;
    private long mPacketsPerMessageHighWaterMark;
    private long mPacketsPerMessageTotalCount;
    private long mPacketsPerMessageBadCount;
    private long mPacketsPerMessageBorderlineCount;
    private long mPacketsPerMessageIdealCount;
    private long mPacketsPerMessageOverkillCount;
    private long mPacketsPerMessageSillyCount;

    /**
     * Sliding window of the last 20 RSSI readings, averaged for display in updateAdminLayer.
     */
    private List<Integer> mRSSIs;

    /**
     * Which full-screen overlay is in front. Broadcast means the Unity content is showing with no
     * native page over it.
     */
    private enum OverlayView {
        ProgramGuide,
        SlideShow,
        Webview,
        Broadcast
    }

    /**
     * Starts as ProgramGuide because the guide is the first screen; switchOverlayView is the only
     * method that changes it afterwards.
     */
    private OverlayView mActiveView = OverlayView.ProgramGuide;
    /**
     * The overlay shown before the current one. The back button returns to it from the web view or
     * the slideshow, so only one level of return is kept.
     */
    private OverlayView mPreviousView;
    /**
     * Set by updateBackHandling; when true, onBackPressed ignores the system back key.
     */
    private boolean mSuppressBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Unity base activity builds mUnityPlayer in super.onCreate, so the native layout can
        // only be attached after this call.
        super.onCreate(savedInstanceState);

        // Inflated with no parent and then added to the Unity player view, so the native views
        // draw on top of the Unity surface.
        mUnityChildView = getLayoutInflater().inflate(R.layout.activity_luminaire, null);
        mUnityPlayer.addView(mUnityChildView);

        mProgramGuideContainerView = mUnityChildView.findViewById(R.id.program_guide_container);
        mProgramGuideStaticView = mUnityChildView.findViewById(R.id.program_guide_static_view);
        mJoinButton = mUnityChildView.findViewById(R.id.join_btn);
        mProgramGuideDynamicView = mUnityChildView.findViewById(R.id.dynamic_event_details_rv);
        // The dynamic guide is a vertical list; updateProgramGuide replaces its adapter each time
        // it refreshes.
        mProgramGuideDynamicView.setLayoutManager(new LinearLayoutManager(this));
        mSlideShowViewPager = mUnityChildView.findViewById(R.id.slideshow_vp);

        mDownloadBanner = mUnityChildView.findViewById(R.id.download_banner);

        mSimpleMediaLayersView = mUnityChildView.findViewById(R.id.simple_media_layers_view);

        mImageLayerView = mUnityChildView.findViewById(R.id.image_layer_view);
        mImageLayerImageView = mUnityChildView.findViewById(R.id.image_layer_iv);
        mVideoLayerView = mUnityChildView.findViewById(R.id.video_layer_view);
        mUfcStatLayerView = mUnityChildView.findViewById(R.id.ufc_stat_layer_view);

        // The condensed bold font is set once on the stat layer's name text and on both stat
        // texts; updateSimpleMediaLayers only changes their text.
        Typeface themeFont = Typeface.createFromAsset(getAssets(), "fonts/AkzidenzGroteskPro-BoldCnUFC.otf");
        ((TextView) mUnityChildView.findViewById(R.id.ufc_stat_layer_name_tv)).setTypeface(themeFont);
        ((TextView) mUnityChildView.findViewById(R.id.ufc_stat_layer_fighter1_stat_tv)).setTypeface(themeFont);
        ((TextView) mUnityChildView.findViewById(R.id.ufc_stat_layer_fighter2_stat_tv)).setTypeface(themeFont);

        mTitleView = mUnityChildView.findViewById(R.id.title_tv);
        mRefreshButton = mUnityChildView.findViewById(R.id.refresh);

        mWebContainer = mUnityChildView.findViewById(R.id.web_container);
        mWebView = mUnityChildView.findViewById(R.id.webview);
        mWebProgressBar = mUnityChildView.findViewById(R.id.webview_progressBar);
        mWebBack = mUnityChildView.findViewById(R.id.web_back);
        mWebForward = mUnityChildView.findViewById(R.id.web_forward);

        mWebBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) mWebView.goBack();
            }
        });

        mWebForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) mWebView.goForward();
            }
        });

        mCloseMediaLayerButton = mUnityChildView.findViewById(R.id.media_layer_close);
        // Closing removes the top layer in LuminaireManager. The views are redrawn only when the
        // resulting ACTION_UPDATE_MEDIA_LAYER broadcast reaches updateSimpleMediaLayers.
        mCloseMediaLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuminaireManager.getInstance().closeTopSimpleMediaLayer();
            }
        });

        // Tapping the banner hides it and asks for a forced update; the banner comes back only if
        // a later package broadcast shows it again.
        mDownloadBanner.findViewById(R.id.download_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDownloadBanner.setVisibility(View.GONE);
                AllenixManager.getInstance().requestUpdate(true);
            }
        });

        mBackButton = mUnityChildView.findViewById(R.id.back);
        // The back action depends on the active overlay. The web view and the slideshow return to
        // mPreviousView. The program guide saves Unity state and finishes the activity. Any other
        // overlay, which is Broadcast, swaps to the program guide.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button is restored only when returning to the guide, since it stays
                // hidden on the broadcast view. Loading about:blank stops the page that was open
                // and clears it before the container is hidden.
                if (mActiveView == OverlayView.Webview) {
                    if (mPreviousView == OverlayView.ProgramGuide) {
                        mRefreshButton.setVisibility(View.VISIBLE);
                    }
                    switchOverlayView(mPreviousView);
                    updateSimpleMediaLayers();
                    mWebContainer.setVisibility(View.GONE);
                    mWebView.loadUrl("about:blank");
                } else if (mActiveView == OverlayView.SlideShow) {
                    // switchOverlayView runs first so that mActiveView is no longer SlideShow
                    // while the slideshow views are hidden.
                    switchOverlayView(mPreviousView);
                    mTitleView.setVisibility(View.GONE);
                    mSlideShowViewPager.setVisibility(View.GONE);
                    mRefreshButton.setVisibility(View.VISIBLE);
                } else if (mActiveView == OverlayView.ProgramGuide) {
                    // Disabled before finishing so that a second tap cannot send SaveState twice
                    // or finish twice. The manager's current activity is cleared before finish().
                    v.setEnabled(false);
                    UnityPlayer.UnitySendMessage("Canvas", "SaveState", "");
                    AllenixManager.getInstance().setCurrentActivity(null);
                    finish();
                } else {
                    swapToDPG();
                }
            }
        });
        // Sets the back button's first visibility from the active event's suppressBack flag, since
        // mActiveView already starts as ProgramGuide.
        updateBackHandling();

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false here, while the download banner and package broadcasts pass true; the
                // manager decides what that flag means.
                AllenixManager.getInstance().requestUpdate(false);
            }
        });

        mUnityChildView.findViewById(R.id.join_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swapToBroadcast();
            }
        });

        // ADMIN OVERLAY LAYER
        mAdminOverlay = mUnityChildView.findViewById(R.id.admin_overlay_view);
        mStandbyTextView = mUnityChildView.findViewById(R.id.standby_tv);
        mRSSITextView = mUnityChildView.findViewById(R.id.rssi_tv);
        mMessageDataTextView = mUnityChildView.findViewById(R.id.message_data_tv);
        mBrandTextView = mUnityChildView.findViewById(R.id.brand_tv);

        // The placeholders "--" and the red or orange colours mark fields that have no data yet;
        // the first admin message replaces them.
        mStandbyTextView.setText(getString(R.string.admin_standby_base, "--"));
        mStandbyTextView.setTextColor(Color.parseColor("red"));

        mRSSITextView.setText(getString(R.string.admin_rssi_base, "--"));
        mRSSITextView.setTextColor(Color.parseColor("#FFA500"));

        mMessageDataTextView.setText("");
        mMessageDataTextView.setTextColor(Color.parseColor("#FFA500"));

        mBrandTextView.setText(getString(R.string.admin_brand_base, "--"));
        mBrandTextView.setTextColor(Color.parseColor("#FFA500"));

        mResetButton = mUnityChildView.findViewById(R.id.reset_tv);

        // The session clock starts when the activity is created, so the frequencies cover the
        // activity's lifetime until the next reset.
        mStartOfSession = new Date();

        mPacketsPerMessages = new ArrayList<>();
        // Integer.MAX_VALUE is a sentinel meaning no run recorded yet; any real run is lower and
        // replaces it, and the display shows 0 while the sentinel is in place.
        mPacketsPerMessageLowWaterMark = Integer.MAX_VALUE;
        mPacketsPerMessageAverage = 0f;
        mPacketsPerMessageHighWaterMark = 0L;

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every counter, water mark and window of the admin statistics.
                // mLastHeartbeatTime is left as it is, so the first heartbeat after a reset is
                // still timed against the one before it, while the first message after a reset
                // only sets the new baseline.
                mStartOfSession = new Date();

                mHeartbeatHighWaterMark = 0L;
                mHeartbeatTotalCount = 0L;
                mHeartbeatFastCount = 0L;
                mHeartbeatRegularCount = 0L;
                mHeartbeatSlowCount = 0L;
                mHeartbeatVerySlowCount = 0L;
                mHeartbeatErrorCount = 0L;

                mMessageHighWaterMark = 0L;
                mMessageTotalCount = 0L;
                mMessageFastCount = 0L;
                mMessageRegularCount = 0L;
                mMessageSlowCount = 0L;
                mMessageVerySlowCount = 0L;
                mMessageErrorCount = 0L;

                mLastMessageTime = null;

                mPacketsPerMessages = new ArrayList<>();
                mPacketsPerMessageLowWaterMark = Integer.MAX_VALUE;
                mPacketsPerMessageAverage = 0f;
                mPacketsPerMessageHighWaterMark = 0L;
                mPacketsPerMessageTotalCount = 0L;
                mPacketsPerMessageBadCount = 0L;
                mPacketsPerMessageBorderlineCount = 0L;
                mPacketsPerMessageIdealCount = 0L;
                mPacketsPerMessageOverkillCount = 0L;
                mPacketsPerMessageSillyCount = 0L;

                updateAdminOverlaySessionData();
            }
        });

        mHeartbeatHighWaterMarkTextView = mUnityChildView.findViewById(R.id.heartbeat_high_water_mark_tv);
        mHeartbeatFrequencyTextView = mUnityChildView.findViewById(R.id.heartbeat_frequency_tv);
        mHeartbeatFastCountTextView = mUnityChildView.findViewById(R.id.heartbeat_fast_count_tv);
        mHeartbeatRegularCountTextView = mUnityChildView.findViewById(R.id.heartbeat_regular_count_tv);
        mHeartbeatSlowCountTextView = mUnityChildView.findViewById(R.id.heartbeat_slow_count_tv);
        mHeartbeatVerySlowCountTextView = mUnityChildView.findViewById(R.id.heartbeat_very_slow_count_tv);
        mHeartbeatErrorCountTextView = mUnityChildView.findViewById(R.id.heartbeat_error_count_tv);

        mMessageHighWaterMarkTextView = mUnityChildView.findViewById(R.id.message_high_water_mark_tv);
        mMessageFrequencyTextView = mUnityChildView.findViewById(R.id.message_frequency_tv);
        mMessageFastCountTextView = mUnityChildView.findViewById(R.id.message_fast_count_tv);
        mMessageRegularCountTextView = mUnityChildView.findViewById(R.id.message_regular_count_tv);
        mMessageSlowCountTextView = mUnityChildView.findViewById(R.id.message_slow_count_tv);
        mMessageVerySlowCountTextView = mUnityChildView.findViewById(R.id.message_very_slow_count_tv);
        mMessageErrorCountTextView = mUnityChildView.findViewById(R.id.message_error_count_tv);

        mPacketsPerMessageLowWaterMarkTextView = mUnityChildView.findViewById(R.id.packets_per_message_low_water_mark_tv);
        mPacketsPerMessageAverageTextView = mUnityChildView.findViewById(R.id.packets_per_message_average_tv);
        mPacketsPerMessageHighWaterMarkTextView = mUnityChildView.findViewById(R.id.packets_per_message_high_water_mark_tv);
        mPacketsPerMessageBadCountTextView = mUnityChildView.findViewById(R.id.packets_per_message_bad_count_tv);
        mPacketsPerMessageBorderlineCountTextView = mUnityChildView.findViewById(R.id.packets_per_message_borderline_count_tv);
        mPacketsPerMessageIdealCountTextView = mUnityChildView.findViewById(R.id.packets_per_message_ideal_count_tv);
        mPacketsPerMessageOverkillCountTextView = mUnityChildView.findViewById(R.id.packets_per_message_overkill_count_tv);
        mPacketsPerMessageSillyCountTextView = mUnityChildView.findViewById(R.id.packets_per_message_silly_count_tv);

        // First draw of the statistics, with every count at zero, so the admin text views never
        // show their layout defaults.
        updateAdminOverlaySessionData();

        // Two-step highlight fade driven by the current RSSI text colour. Green (set on each admin
        // update) turns white and schedules a second run 7 seconds later. White turns to the
        // orange idle colour. Any other colour is left as it is. Each update first removes pending
        // runs, so a new message restarts the cycle at green.
        mAdminRunnable = new Runnable() {
            @Override
            public void run() {
                if (mRSSITextView.getCurrentTextColor() == Color.parseColor("green")) {
                    mRSSITextView.setTextColor(Color.parseColor("white"));
                    mMessageDataTextView.setTextColor(Color.parseColor("white"));
                    mBrandTextView.setTextColor(Color.parseColor("white"));
                    if (mAdminHandler != null) {
                        mAdminHandler.postDelayed(mAdminRunnable, 7000);
                    }
                } else if (mRSSITextView.getCurrentTextColor() == Color.parseColor("white")) {
                    mRSSITextView.setTextColor(Color.parseColor("#FFA500"));
                    mMessageDataTextView.setTextColor(Color.parseColor("#FFA500"));
                    mBrandTextView.setTextColor(Color.parseColor("#FFA500"));
                }
            }
        };

        mRSSIs = new ArrayList<>();

        // Marks the luminaire as active and clears any earlier luminaire state before broadcasts
        // start arriving. The flag is cleared again in onDestroy.
        AllenixManager.getInstance().setLuminaireActive(true);
        LuminaireManager.getInstance().clearState(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BLE_STATE_UPDATED);
        intentFilter.addAction(ACTION_PREPARE_CAMERA);
        intentFilter.addAction(ACTION_STOP_CAMERA);
        intentFilter.addAction(ACTION_EVENT_PACKAGE_UPDATED);
        intentFilter.addAction(ACTION_EVENT_PACKAGE_AVAILABLE);
        intentFilter.addAction(ACTION_EVENT_PACKAGE_DOWNLOADED);
        intentFilter.addAction(ACTION_SHOW_EVENT_CHOOSER);
        intentFilter.addAction(ACTION_UPDATE_MEDIA_LAYER);
        intentFilter.addAction(ACTION_UPDATE_ADMIN_LAYER);
        intentFilter.addAction(ACTION_PROGRAM_GUIDE_UPDATE);
        intentFilter.addAction(ACTION_SCRIPT_DID_UPDATE_NOTIFICATION);
        intentFilter.addAction(ACTION_SCRIPT_COMMAND_NOTIFICATION);
        intentFilter.addAction(ACTION_KEEP_SCREEN_ON_UPDATE);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // through the same manager reach the receiver. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
        // Asks Unity to load the font bundle from the local assets path joined with the
        // font_file_path string.
        UnityPlayer.UnitySendMessage("Canvas", "LoadAssetBundle", Utils.getLocalAssetsPath() + getString(R.string.font_file_path));

        // Sets the Unity base path before any content is shown; it is sent again whenever an event
        // package finishes downloading.
        updateMediaPath();

        // Unity content starts hidden because the program guide is the first view. swapToBroadcast
        // makes it visible.
        UnityPlayer.UnitySendMessage("Canvas", "SetVisible", "false");
        // The font name is sent after the bundle load request so that Unity can use the font it
        // carries.
        UnityPlayer.UnitySendMessage("Canvas", "SetDefaultFont", getString(R.string.font_name));
        UnityPlayer.UnitySendMessage("Canvas", "SetBackgroundMessageFont", getString(R.string.font_name));
        // Sends the first background message; it is sent again on every BLE state broadcast.
        updateBackgroundMessage();

        // Refresh the keep screen on state once more shortly after startup
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateKeepScreenOn();
            }
        }, 5000);
    }

    /**
     * The download banner sits under the back button on the program guide and is pinned to the
     * bottom on every other overlay. Each rule is removed and added as a pair so that
     * RelativeLayout never holds both at once. Callers run this after switchOverlayView, because
     * it reads mActiveView.
     */
    private void updateDownloadBanner() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDownloadBanner.getLayoutParams();
        if (mActiveView == OverlayView.ProgramGuide) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.back);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        mDownloadBanner.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilds the program guide from the active event. The header image comes from the downloaded
     * header file when its path is not empty, and from a bundled placeholder otherwise. The
     * dynamic widget list is used only when a media pack is downloaded, an event is active and it
     * has program guide JSON; otherwise the static guide with the join button and details image is
     * shown.
     */
    private void updateProgramGuide() {
        boolean showDynamicProgramGuide;
        EventManager eventManager = AllenixManager.getInstance().getEventManager();

        ImageView headerImageView = mProgramGuideContainerView.findViewById(R.id.event_header_iv);
        Event activeEvent = eventManager.getActiveEvent();
        if (activeEvent != null && !TextUtils.isEmpty(eventManager.getEventUtils().fullDownloadedHeaderPath(activeEvent))) {
            headerImageView.setImageBitmap(BitmapFactory.decodeFile(eventManager.getEventUtils().fullDownloadedHeaderPath(activeEvent)));
        } else {
            headerImageView.setImageDrawable(getResources().getDrawable(R.drawable.program_header_no_event, getTheme()));
        }

        boolean isMediaPackDownloaded = !TextUtils.isEmpty(DataManager.getInstance().getDownloadedMediaFilePath());
        // All three conditions are needed. For example, an active event with guide JSON but no
        // downloaded media pack still gets the static guide.
        showDynamicProgramGuide = isMediaPackDownloaded && activeEvent != null && !TextUtils.isEmpty(activeEvent.programGuideJson);

        ImageView eventDetailsImageView = mProgramGuideContainerView.findViewById(R.id.event_details_iv);
        if (showDynamicProgramGuide) {
            Log.d(LOG_TAG, "Showing dynamic program guide");

            mProgramGuideStaticView.setVisibility(View.GONE);
            mProgramGuideDynamicView.setVisibility(View.VISIBLE);

            List<BaseProgramGuideWidget> visibleWidgets = ProgramGuideManager.getInstance().getVisibleWidgets();
            // The adapter is replaced on every refresh, so the list's scroll position is saved
            // first and restored onto the new adapter to keep the user's place.
            Parcelable listState = mProgramGuideDynamicView.getLayoutManager().onSaveInstanceState();
            ProgramGuideWidgetAdapter dataAdapter = new ProgramGuideWidgetAdapter(this, visibleWidgets, this);
            mProgramGuideDynamicView.setAdapter(dataAdapter);
            mProgramGuideDynamicView.getLayoutManager().onRestoreInstanceState(listState);
            Log.v(LOG_TAG, "Visible program guide widgets: " + visibleWidgets.size());
        } else {
            // Display the static program guide
            mProgramGuideDynamicView.setVisibility(View.GONE);
            mProgramGuideStaticView.setVisibility(View.VISIBLE);

            // The join button shows when no event is active or when the event enables its
            // broadcast hotspot. It leads to swapToBroadcast.
            if (activeEvent == null || activeEvent.broadcastButtonHotspot) {
                mJoinButton.setVisibility(View.VISIBLE);
            } else {
                mJoinButton.setVisibility(View.GONE);
            }

            // With no downloaded details path, the details image is hidden rather than keeping a
            // bitmap from an earlier event.
            if (activeEvent != null && !TextUtils.isEmpty(eventManager.getEventUtils().fullDownloadedDetailsPath(activeEvent))) {
                eventDetailsImageView.setVisibility(View.VISIBLE);
                eventDetailsImageView.setImageBitmap(BitmapFactory.decodeFile(eventManager.getEventUtils().fullDownloadedDetailsPath(activeEvent)));
            } else {
                eventDetailsImageView.setVisibility(View.GONE);
            }
        }
    }

    // ProgramGuideViewListener implementation

    @Override
    public Drawable getHeaderImageDrawable() {
        // Hands the current header drawable to the widget adapter, so widgets can reuse whatever
        // updateProgramGuide last placed there, placeholder included.
        return ((ImageView) mProgramGuideContainerView.findViewById(R.id.event_header_iv)).getDrawable();
    }

    // Program Guide Methods

    private void swapToDPG() {
        // Returns to the program guide. The opaque background covers the Unity surface, the admin
        // overlay and media layers are hidden, and Unity is told to hide its canvas. Media layers
        // are not redrawn here; they stay hidden until swapToBroadcast calls
        // updateSimpleMediaLayers.
        mUnityChildView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mProgramGuideContainerView.setVisibility(View.VISIBLE);
        mAdminOverlay.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.VISIBLE);
        mSimpleMediaLayersView.setVisibility(View.GONE);
        mCloseMediaLayerButton.setVisibility(View.GONE);
        switchOverlayView(OverlayView.ProgramGuide);
        updateDownloadBanner();

        UnityPlayer.UnitySendMessage("Canvas", "SetVisible", "false");
    }

    private void swapToBroadcast() {
        // Shows the Unity content. The native background turns transparent so the Unity surface
        // shows through, and Unity's canvas is made visible. The admin overlay appears only when
        // the admin boolean resource is true; otherwise it is INVISIBLE, so it keeps its layout
        // space.
        mProgramGuideContainerView.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.GONE);
        mAdminOverlay.setVisibility(getResources().getBoolean(R.bool.admin) ? View.VISIBLE : View.INVISIBLE);
        switchOverlayView(OverlayView.Broadcast);
        updateDownloadBanner();
        // Must follow switchOverlayView, since updateSimpleMediaLayers draws layers only while
        // mActiveView is Broadcast.
        updateSimpleMediaLayers();

        mUnityChildView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        UnityPlayer.UnitySendMessage("Canvas", "SetVisible", "true");
    }

    @Override
    public void onWidgetClicked(BaseProgramGuideWidget widget) {
        // Locked widgets ignore taps. For the others the widget's type decides the action, and
        // only the first branch that matches runs.
        if (widget.isLocked()) {
            return;
        }

        if (widget instanceof UFCFightProgramGuideWidget) {
            UFCFightProgramGuideWidget ufcFightProgramGuideWidget = (UFCFightProgramGuideWidget) widget;
            if (ufcFightProgramGuideWidget.getSlideShow() != null) {
                showSlideshow(ufcFightProgramGuideWidget.getSlideShow());
            }
        } else if (widget instanceof SingleImageProgramGuideWidget) {
            SingleImageProgramGuideWidget singleImageProgramGuideWidget = (SingleImageProgramGuideWidget) widget;
            // The order of precedence is: an external URL leaves the app through an ACTION_VIEW
            // intent, then a plain URL opens in the in-app web view, then a bundle id or store URL
            // goes to handleAppLink.
            if (!TextUtils.isEmpty(singleImageProgramGuideWidget.getExternalUrl())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(singleImageProgramGuideWidget.getExternalUrl())));
            } else if (!TextUtils.isEmpty(singleImageProgramGuideWidget.getUrl())) {
                showWebView(singleImageProgramGuideWidget.getUrl());
            } else if (!TextUtils.isEmpty(singleImageProgramGuideWidget.getBundleId()) || !TextUtils.isEmpty(singleImageProgramGuideWidget.getPlayStoreUrl())) {
                handleAppLink(singleImageProgramGuideWidget.getBundleId(), singleImageProgramGuideWidget.getPlayStoreUrl());
            }
        } else if (widget instanceof ButtonProgramGuideWidget) {
            ButtonProgramGuideWidget buttonProgramGuideWidget = (ButtonProgramGuideWidget) widget;
            // Only the show-broadcast action is handled; any other button action does nothing.
            switch (buttonProgramGuideWidget.getAction()) {
                case BUTTON_WIDGET_ACTION_SHOW_BROADCAST_VIEW:
                    swapToBroadcast();
                    break;
            }
        } else if (widget instanceof MultiButtonProgramGuideWidget) {
            swapToBroadcast();
        }
    }

    /**
     * Tries to launch the installed package by its id. If that launch throws, the store URL is
     * opened instead when one is given, and a failure there is only logged. Nothing happens when
     * the bundle id is empty, even if a store URL is present.
     */
    private void handleAppLink(String bundleId, String playStoreUrl) {
        if (!TextUtils.isEmpty(bundleId)) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(bundleId);
                startActivity(intent);
            } catch (Exception e) {
                if (!TextUtils.isEmpty(playStoreUrl)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)));
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * An empty list returns before the overlay changes, so the caller's view stays as it was.
     * Otherwise the title shows the position as "current of total", starting at "1 of N".
     */
    private void showSlideshow(final List<String> slideshowList) {
        if (slideshowList.isEmpty()) {
            return;
        }

        switchOverlayView(OverlayView.SlideShow);

        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(String.format("%d of %d", 1, slideshowList.size()));

        mSlideShowViewPager.setAdapter(new SlideshowPagerAdapter(slideshowList));

        // The listener of an earlier slideshow goes, with its list.
        mSlideShowViewPager.clearOnPageChangeListeners();
        mSlideShowViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageSelected(int position) {
                // ViewPager positions start at zero, so position 2 in a list of 5 shows "3 of 5".
                mTitleView.setText(String.format("%d of %d", position + 1, slideshowList.size()));
            }

            public void onPageScrollStateChanged(int state) {

            }
        });

        mSlideShowViewPager.setVisibility(View.VISIBLE);
        mRefreshButton.setVisibility(View.GONE);
    }

    /**
     * Opens a URL in the in-app web view with JavaScript and DOM storage enabled. A new chrome
     * client and a new web client are set on each call, so the redirect flags below start fresh
     * for every page opened. The navigation buttons start disabled until a page after the first
     * load has finished.
     */
    private void showWebView(String url) {
        Log.d(LOG_TAG, "Show webview with URL: " + url);

        switchOverlayView(OverlayView.Webview);

        mWebContainer.setVisibility(View.VISIBLE);

        Utils.setViewEnabled(mWebBack, false);
        Utils.setViewEnabled(mWebForward, false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The progress bar is visible only while loading is below 100 percent.
                mWebProgressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                mWebProgressBar.setProgress(progress);
            }

        });
        mWebView.setWebViewClient(new WebViewClient() {

            // initialWebViewLoad is true until the first page has loaded. isRedirected marks a URL
            // override that happened during that first load. onPageFinished uses both to keep the
            // start page and its redirects out of the back history.
            boolean initialWebViewLoad = true;
            boolean isRedirected = false;

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView never loads the URL on its own. processUrl
                // either sends it to another app or loads it explicitly with loadUrl.
                processUrl(view, Uri.parse(url));
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                processUrl(view, request.getUrl());
                return true;
            }

            private void processUrl(WebView view, Uri uri) {
                // While the first load is still under way, any override counts as a redirect, so
                // the next finished page clears history again.
                if (initialWebViewLoad) {
                    isRedirected = true;
                }

                // Mail, phone, call and store links cannot be shown in a WebView, so they are
                // handed to the system as ACTION_VIEW intents.
                if (uri.toString().startsWith("mailto:") || uri.toString().startsWith("tel:") || uri.toString().startsWith("callto:") || uri.toString().startsWith("market:")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else if (uri.toString().startsWith("intent:")) {
                    try {
                        Context context = view.getContext();
                        // intent: URIs are parsed into an Intent, then limited to browsable
                        // targets. The explicit component and selector are removed and all URI
                        // permission grant flags are stripped, so the page cannot pick a specific
                        // component or pass file grants.
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            // When no activity matches, the page's browser_fallback_url extra is
                            // loaded in the web view instead.
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                view.loadUrl(fallbackUrl);
                            }
                        }
                    } catch (URISyntaxException e) {
                        Log.e(LOG_TAG, "Can't resolve intent://", e);
                    }
                } else {
                    view.loadUrl(uri.toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // After the first load or a redirect, the cache and history are cleared so that
                // Back cannot return to the start page or a redirect step. The redirect flag is
                // consumed first; the initial flag is cleared only on a load with no redirect.
                // Later loads just sync the back and forward buttons with the history.
                if (initialWebViewLoad || isRedirected) {
                    view.clearCache(true);
                    view.clearHistory();

                    if (!isRedirected) initialWebViewLoad = false;
                    else isRedirected = false;

                } else {
                    Utils.setViewEnabled(mWebBack, view.canGoBack());
                    Utils.setViewEnabled(mWebForward, view.canGoForward());
                }
                super.onPageFinished(view, url);
            }

        });
        mWebView.loadUrl(url);
        // The refresh button belongs to the guide, so it is hidden while the web view is open; the
        // back button brings it back when it returns to the guide.
        mRefreshButton.setVisibility(View.GONE);
    }

    // Dynamic Program Guide Testing Utilities

    private void testDynamicProgramGuide() {
        String binaryMessageData = "";
        // Each call sends the next of seven canned program guide messages, written as spaced
        // binary digits. The index wraps from 6 back to 0.
        switch (sDpgTestIndex) {
            case 0:
                Log.d(LOG_TAG, "**** Start Of Event!!! ****");
                binaryMessageData = "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0    0000001 1 0000010 1 010 0000011 0 000 000000000 000  0000100 1 001 0000101 0 000 000000000 000 0000110 1 001 0000111 0 000 000000000 000 0001000 1 0001001 1 001 0001010 0 000 000000000 000 000";
                break;
            case 1:
                Log.d(LOG_TAG, "**** End of Fight 1 - Part 1 ****");
                binaryMessageData = "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 1    001 0000 01 00 0010     0000001 1 0000010 1 011 0000011 1 100 001110000 011  0000100 1 010 0000101 0 000 000000000 000 0000110 1 001 0";
                break;
            case 2:
                Log.d(LOG_TAG, "**** End of Fight 1 - Part 2 ****");
                binaryMessageData = "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 1    001 0000 10 00 0010     000111 0 000 000000000 000 0001000 1 0001001 1 001 0001010 0 000 000000000 000 000";
                break;
            case 3:
                Log.d(LOG_TAG, "**** End of Fight 2 ****");
                binaryMessageData = "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0    0000001 1 0000010 1 011 0000011 1 100 001110000 011  0000100 1 100 0000101 1 011 000010101 101 0000110 1 010 0000111 0 000 000000000 000 0001000 1 0001001 1 001 0001010 0 000 000000000 000 000";
                break;
            case 4:
                Log.d(LOG_TAG, "**** End of Fight 3 ****");
                binaryMessageData = "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0    0000001 1 0000010 1 011 0000011 1 100 001110000 011  0000100 1 100 0000101 1 011 000010101 101 0000110 1 011 0000111 1 101 011010011 010 0001000 1 0001001 1 010 0001010 0 000 000000000 000 000";
                break;
            case 5:
                Log.d(LOG_TAG, "**** End of Fight 4 - Part 1 (unchunked) ****");
                binaryMessageData = "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0    0000001 1 0000010 1 011 0000011 1 100 001110000 011  0000100 1 100 0000101 1 011 000010101 101 0000110 1 011 0000111 1 101 011010011 010 0001000 1 0001001 1 101";
                break;
            case 6:
                Log.d(LOG_TAG, "**** End of Fight 4 - Part 2 (unchunked)  ****");
                binaryMessageData = "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0    0001010 1 101 100101100 110";
                break;
        }
        sDpgTestIndex = sDpgTestIndex == 6 ? 0 : sDpgTestIndex + 1;

        // The binary text goes through Utils.binaryToHex, because ProgramGuideMessage takes hex
        // message data.
        testDynamicProgramGuideMessage(Utils.binaryToHex(binaryMessageData));
    }

    private void testDynamicProgramGuideMessage(String messageData) {
        // Builds a message from the hex data and passes it to ProgramGuideManager, the same route
        // a received program guide message would take.
        ProgramGuideMessage programGuideMessage = new ProgramGuideMessage(messageData, 0);
        ProgramGuideManager.getInstance().processMessage(programGuideMessage);
    }

    // Unity Methods


    private void updateMediaPath() {
        // Unity loads media relative to this path. It is the active event's downloaded content
        // folder when that path is not empty, and the bundled local assets otherwise.
        Event event = AllenixManager.getInstance().getEventManager().getActiveEvent();
        String mediaPath;
        if (event == null || TextUtils.isEmpty(AllenixManager.getInstance().getEventManager().getEventUtils().fullDownloadedContentPath(event))) {
            mediaPath = Utils.getLocalAssetsPath();
        } else {
            mediaPath = AllenixManager.getInstance().getEventManager().getEventUtils().fullDownloadedContentPath(event);
        }
        final String basePath = "file://" + mediaPath + "/";
        UnityPlayer.UnitySendMessage("Canvas", "SetBasePath", basePath);
    }

    /**
     * The value goes into WindowManager.LayoutParams.screenBrightness, which the platform reads as
     * 0 to 1, or a negative value to follow the system setting. The change is posted to the UI
     * thread, since window attributes are changed there, which lets other threads call this
     * method.
     */
    public void setBrightness(final float value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = value;
                getWindow().setAttributes(lp);

            }
        });
    }

    // Flash Light Methods

    private void initCamera() {
        // Opens the default camera only when none is open. The preview goes to the off-screen
        // texture and is started, and the parameters are cached for the torch calls. Any failure
        // is logged and mCamera may stay null, which the torch methods check.
        if (mCamera == null) {
            try {
                Log.d(LOG_TAG, "Initializing camera...");
                mCamera = Camera.open();
                mCamera.setPreviewTexture(mSurfaceTexture);
                mCameraParams = mCamera.getParameters();
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not initialize camera, " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void torchOn() {
        // Opens the camera on demand if it is not open, then switches the cached parameters to
        // torch mode. Everything runs on the UI thread, the same thread the broadcast receiver
        // calls initCamera and releaseCamera from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCamera == null) {
                    initCamera();
                }
                if (mCamera != null) {
                    try {
                        mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(mCameraParams);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Failed to turn on flash, " + e.getMessage());
                    }


                }
            }
        });
    }

    public void torchOff() {
        // Does nothing when no camera is open, so turning the torch off never opens a camera.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCamera != null) {
                    try {
                        mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(mCameraParams);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Failed to turn off flash, " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Stops the preview before releasing and clears both references, so a later initCamera or
     * torchOn opens a new camera.
     */
    private void releaseCamera() {
        // Take down camera, release previous
        if (mCamera != null) {
            Log.d(LOG_TAG, "Releasing camera..");
            mCamera.stopPreview();
            mCamera.release();

            mCamera = null;
            mCameraParams = null;
        }
    }

    private void updateBackgroundMessage() {
        // The no-Bluetooth message is used only when BLE is off and the event manager requires it.
        // Both texts go through Utils.unityText and use the smaller fixed font size; otherwise the
        // default message uses the size from resources.
        if (!AllenixManager.getInstance().isBleEnabled() && AllenixManager.getInstance().getEventManager().isBleRequired()) {
            UnityPlayer.UnitySendMessage("Canvas", "SetBackgroundMessage", String.format(Locale.getDefault(), UNITY_MARKUP_LUMINAIRE_NO_BLUETOOTH_MESSAGE, Utils.unityFontSize(UNITY_MARKUP_LUMINAIRE_NO_BLUETOOTH_MESSAGE_FONT_SIZE), Utils.unityText(getString(R.string.no_bluetooth_title)), Utils.unityText(getString(R.string.no_bluetooth_message))));
        } else {
            UnityPlayer.UnitySendMessage("Canvas", "SetBackgroundMessage", String.format(Locale.getDefault(), UNITY_MARKUP_LUMINAIRE_MESSAGE, Utils.unityFontSize(getResources().getInteger(R.integer.luminaire_message_font_size)), getString(R.string.luminaire_message)));
        }
    }


    // Simple Media Layer Methods
    private void updateSimpleMediaLayers() {
        // Redraws the media layers from LuminaireManager's list. Each call hides all three layer
        // views and stops and removes any playing video first, so nothing from the last draw
        // remains. Layers are drawn only while Broadcast is the active overlay.
        List<SimpleMediaLayer> layers = LuminaireManager.getInstance().getSimpleMediaLayers();
        mImageLayerView.setVisibility(View.GONE);
        mVideoLayerView.setVisibility(View.GONE);
        mUfcStatLayerView.setVisibility(View.GONE);
        if (mVideoLayerVideoView != null) {
            Log.d(LOG_TAG, "Stopping existing video");
            mVideoLayerVideoView.stopPlayback();
            mVideoLayerView.removeAllViews();
            mVideoLayerView.setBackgroundResource(0);
        } else {
            Log.d(LOG_TAG, "mVideoLayerVideoView = NULL");
        }

        if (layers.isEmpty() || mActiveView != OverlayView.Broadcast) {
            mUnityChildView.findViewById(R.id.simple_media_layers_view).setVisibility(View.GONE);
            mImageLayerView.setVisibility(View.GONE);
            mImageLayerImageView.setImageBitmap(null);
            mCloseMediaLayerButton.setVisibility(View.GONE);
        } else {
            // The list is walked from the last entry to the first, and each drawn view is brought
            // to the front, so the view used by index 0 ends up on top. The three layer kinds
            // share one view each, so for two layers of the same kind the lower index wins. The
            // close button's visibility is set on every pass, so its final state comes from index
            // 0.
            for (int i = layers.size() - 1; i >= 0; i--) {
                final SimpleMediaLayer layer = layers.get(i);
                if (layer instanceof SimpleImageLayer) {
                    final SimpleImageLayer imageLayer = (SimpleImageLayer) layer;
                    mSimpleMediaLayersView.setVisibility(View.VISIBLE);
                    mImageLayerView.setVisibility(View.VISIBLE);
                    String backgroundColor = imageLayer.getBackgroundColor();
                    if (!TextUtils.isEmpty(backgroundColor)) {
                        // An 8-character colour has its last two characters moved to the front,
                        // for example "FF000080" becomes "80FF0000". This matches the #AARRGGBB
                        // order Color.parseColor reads. Six-character colours are used unchanged.
                        if (backgroundColor.length() == 8) {
                            backgroundColor = backgroundColor.substring(6) + backgroundColor.substring(0, 6);
                        }
                        mImageLayerView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    } else {
                        mImageLayerView.setBackgroundResource(0);
                    }
                    mImageLayerImageView.setImageURI(Uri.fromFile(new File(imageLayer.getImagePath())));
                    mSimpleMediaLayersView.bringChildToFront(mImageLayerView);
                    // Each redraw sets a new listener holding this layer. A tap opens the layer's
                    // URL in the web view and hides the close button; with no URL the tap does
                    // nothing.
                    mImageLayerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(imageLayer.getUrl())) {
                                mCloseMediaLayerButton.setVisibility(View.GONE);
                                showWebView(imageLayer.getUrl());
                            }
                        }
                    });
                } else if (layer instanceof SimpleVideoLayer) {
                    final SimpleVideoLayer videoLayer = (SimpleVideoLayer) layer;

                    mSimpleMediaLayersView.setVisibility(View.VISIBLE);
                    mVideoLayerView.setVisibility(View.VISIBLE);
                    String backgroundColor = videoLayer.getBackgroundColor();
                    if (!TextUtils.isEmpty(backgroundColor)) {
                        if (backgroundColor.length() == 8) {
                            backgroundColor = backgroundColor.substring(6) + backgroundColor.substring(0, 6);
                        }
                        mVideoLayerView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    } else {
                        mVideoLayerView.setBackgroundResource(0);
                    }

                    // A new VideoView is created for each draw and the previous one is removed.
                    // The field keeps the newest view so the next redraw can stop its playback.
                    mVideoLayerView.removeAllViews();
                    mVideoLayerVideoView = new VideoView(this);
                    mVideoLayerVideoView.setVideoURI(Uri.fromFile(new File(videoLayer.getVideoPath())));

                    FrameLayout.LayoutParams videoLayerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    videoLayerLayoutParams.gravity = Gravity.CENTER;
                    mVideoLayerVideoView.setLayoutParams(videoLayerLayoutParams);

                    mVideoLayerView.addView(mVideoLayerVideoView);

                    mVideoLayerVideoView.start();

                    mSimpleMediaLayersView.bringChildToFront(mVideoLayerView);
                    mVideoLayerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(videoLayer.getUrl())) {
                                mCloseMediaLayerButton.setVisibility(View.GONE);
                                showWebView(videoLayer.getUrl());
                            }
                        }
                    });
                } else if (layer instanceof SimpleUFCStatLayer) {
                    SimpleUFCStatLayer statLayer = (SimpleUFCStatLayer) layer;

                    mSimpleMediaLayersView.setVisibility(View.VISIBLE);
                    mUfcStatLayerView.setVisibility(View.VISIBLE);

                    mUfcStatLayerView.setBackgroundColor(Color.parseColor("black"));

                    int color = Color.parseColor("white");
                    int statTextColor = Color.parseColor("#A7A7A7");

                    Spannable stat1;
                    Spannable stat2;

                    switch (statLayer.getStat().getType()) {
                        case Full: {
                            // Full stats read "landed  of  attempted" followed by a rounded-down
                            // percentage on a new line. For example, 12 landed of 30 gives "12  of
                            // 30\n(40%)". The counts before the separator are white at 40dp; the
                            // separator and everything after it are grey at 24dp.
                            String stat1Str = String.format(Locale.getDefault(), "%d" + UFC_STAT_FULL_OF + "%d\n(%d%%)", statLayer.getMessage().getLand1(), statLayer.getMessage().getAttempt1(), (int) (((float) statLayer.getMessage().getLand1() / (float) statLayer.getMessage().getAttempt1()) * 100.0f));
                            stat1 = new SpannableString(stat1Str);
                            int ofIndex1 = stat1Str.indexOf(UFC_STAT_FULL_OF);
                            stat1.setSpan(new ForegroundColorSpan(statTextColor), ofIndex1, stat1.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat1.setSpan(new ForegroundColorSpan(color), 0, ofIndex1, SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat1.setSpan(new AbsoluteSizeSpan(24, true), ofIndex1, stat1.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat1.setSpan(new AbsoluteSizeSpan(40, true), 0, ofIndex1, SPAN_EXCLUSIVE_EXCLUSIVE);

                            String stat2Str = String.format(Locale.getDefault(), "%d" + UFC_STAT_FULL_OF + "%d\n(%d%%)", statLayer.getMessage().getLand2(), statLayer.getMessage().getAttempt2(), (int) (((float) statLayer.getMessage().getLand2() / (float) statLayer.getMessage().getAttempt2()) * 100.0f));
                            stat2 = new SpannableString(stat2Str);
                            int ofIndex2 = stat2Str.indexOf(UFC_STAT_FULL_OF);
                            stat2.setSpan(new ForegroundColorSpan(statTextColor), ofIndex2, stat2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat2.setSpan(new ForegroundColorSpan(color), 0, ofIndex2, SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat2.setSpan(new AbsoluteSizeSpan(24, true), ofIndex2, stat2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat2.setSpan(new AbsoluteSizeSpan(40, true), 0, ofIndex2, SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        }
                        case RelativeTime: {
                            // Relative times are seconds shown as minutes and zero-padded seconds;
                            // for example 125 becomes "2:05".
                            stat1 = new SpannableString(String.format(Locale.getDefault(), "%d:%02d", statLayer.getMessage().getValue1() / 60, statLayer.getMessage().getValue1() % 60));
                            stat1.setSpan(new ForegroundColorSpan(color), 0, stat1.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat1.setSpan(new AbsoluteSizeSpan(40, true), 0, stat1.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat2 = new SpannableString(String.format(Locale.getDefault(), "%d:%02d", statLayer.getMessage().getValue2() / 60, statLayer.getMessage().getValue2() % 60));
                            stat2.setSpan(new ForegroundColorSpan(color), 0, stat2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat2.setSpan(new AbsoluteSizeSpan(40, true), 0, stat2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        }
                        default: {
                            // Any other stat type shows both values as plain whole numbers, in
                            // white at 40dp.
                            stat1 = new SpannableString(String.format(Locale.getDefault(), "%d", statLayer.getMessage().getValue1()));
                            stat1.setSpan(new ForegroundColorSpan(color), 0, stat1.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat1.setSpan(new AbsoluteSizeSpan(40, true), 0, stat1.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat2 = new SpannableString(String.format(Locale.getDefault(), "%d", statLayer.getMessage().getValue2()));
                            stat2.setSpan(new ForegroundColorSpan(color), 0, stat2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            stat2.setSpan(new AbsoluteSizeSpan(40, true), 0, stat2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        }
                    }

                    String statName = statLayer.getStat().getDescription();
                    // The description is split on whitespace. With more than two words, a line
                    // break is inserted after the second word, so "Total Head Strikes" becomes
                    // "TOTAL HEAD \n STRIKES" once upper-cased. One or two words stay on a single
                    // line.
                    List<String> statNameElements = new ArrayList<>(Arrays.asList(statName.trim().split("\\s")));
                    if (statNameElements.size() > 2) {
                        statNameElements.add(2, "\n");
                        statName = TextUtils.join(" ", statNameElements);
                    }

                    statName = statName.toUpperCase();

                    // An empty header or headshot path gives a null URI, which clears that image
                    // instead of leaving one from an earlier stat.
                    Uri headerImageUri = !TextUtils.isEmpty(statLayer.getHeaderImagePath()) ? Uri.parse(statLayer.getHeaderImagePath()) : null;
                    ((ImageView) mUnityChildView.findViewById(R.id.ufc_stat_layer_header_iv)).setImageURI(headerImageUri);

                    Uri headshotImageUri = !TextUtils.isEmpty(statLayer.getHeadshotImagePath()) ? Uri.parse(statLayer.getHeadshotImagePath()) : null;
                    ((ImageView) mUnityChildView.findViewById(R.id.ufc_stat_layer_headshot_iv)).setImageURI(headshotImageUri);

                    Uri backgroundImageUri = Uri.parse(statLayer.getBackgroundImagePath());
                    ((ImageView) mUnityChildView.findViewById(R.id.ufc_stat_layer_background_iv)).setImageURI(backgroundImageUri);

                    ((TextView) mUnityChildView.findViewById(R.id.ufc_stat_layer_name_tv)).setText(statName);
                    ((TextView) mUnityChildView.findViewById(R.id.ufc_stat_layer_fighter1_stat_tv)).setText(stat1);
                    ((TextView) mUnityChildView.findViewById(R.id.ufc_stat_layer_fighter2_stat_tv)).setText(stat2);

                    mSimpleMediaLayersView.bringChildToFront(mUfcStatLayerView);
                }

                // Closeable layers get the close button, except while the web view is in front.
                mCloseMediaLayerButton.setVisibility(layer.isCloseable() && mActiveView != OverlayView.Webview ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateAdminLayer() {
        // Handles one admin message. It updates the RSSI average and, for heartbeats, the standby
        // state. It shows the data and brand, restarts the green highlight, and then updates the
        // timing or packet run statistics before redrawing the session text.
        BaseMessage message = LuminaireManager.getInstance().getAdminMessage();
        // A sliding window of 20: the oldest reading is dropped before a new one is added. For
        // example, readings of -60, -62 and -65 average to -62.33, which rounds to -62.
        if (mRSSIs.size() == 20) mRSSIs.remove(0);
        mRSSIs.add(message.getRSSI());

        Integer sum = 0;
        for (Integer num : mRSSIs) sum += num;
        long rssiAvg = Math.round(sum.doubleValue() / (double) mRSSIs.size());
        mRSSITextView.setText(getString(R.string.admin_rssi_base, Long.toString(rssiAvg)));

        if (message.getType() == BaseMessage.MessageType.HEARTBEAT) {
            HeartbeatMessage heartbeat = (HeartbeatMessage) message;
            boolean isStandby = heartbeat.getStandbyMode() != 0;
            mStandbyTextView.setText(getString(R.string.admin_standby_base, isStandby ? "ON" : "OFF"));
            mStandbyTextView.setTextColor(Color.parseColor(isStandby ? "red" : "green"));
        }

        String data = message.getMessageDataString();

        // The data string is split at its midpoint into two lines of groups of four characters;
        // with an odd length, the second line gets the extra character.
        String parsedData = Utils.formatDataString(
                data.substring(0, data.length() / 2), 4, " ")
                + "\n"
                + Utils.formatDataString(data.substring(data.length() / 2), 4, " ");

        mMessageDataTextView.setText(parsedData);

        // The first five characters are compared, ignoring case, with three fixed codes to choose
        // a brand label; any other prefix shows an empty brand.
        String brandCode = data.substring(0, 5);
        String brandName;

        if (brandCode.equalsIgnoreCase("BA115")) brandName = "ALLENIX";
        else if (brandCode.equalsIgnoreCase("BA116")) brandName = "UFC";
        else if (brandCode.equalsIgnoreCase("BA117")) brandName = "ADMIN";
        else brandName = "";

        mBrandTextView.setText(getString(R.string.admin_brand_base, brandName));

        // Highlight effect
        if (mAdminHandler != null) mAdminHandler.removeCallbacks(mAdminRunnable);
        else mAdminHandler = new Handler();

        mAdminHandler.postDelayed(mAdminRunnable, 3000);

        mRSSITextView.setTextColor(Color.parseColor("green"));
        mMessageDataTextView.setTextColor(Color.parseColor("green"));
        mBrandTextView.setTextColor(Color.parseColor("green"));

        long delta;

        Date now = new Date();

        if (message instanceof HeartbeatMessage) {

            // A heartbeat closes any open run of identical messages and records its length before
            // the heartbeat itself is timed.
            if (mActiveMessageDataString != null) {
                updatePacketsPerMessageStats();
                mActiveMessageDataString = null;
                mActivePacketsPerMessage = 0;
            }

            if (mLastHeartbeatTime != null) {
                mHeartbeatTotalCount++;

                // The gap since the last heartbeat picks the first bucket whose limit it does not
                // exceed; for example 180 ms is over 100 but within 250, so it counts as regular.
                // The first heartbeat only sets the baseline and is not counted.
                delta = now.getTime() - mLastHeartbeatTime.getTime();
                if (delta > mHeartbeatHighWaterMark) mHeartbeatHighWaterMark = delta;
                if (delta <= HEARTBEAT_FAST_PERIOD_MAX) mHeartbeatFastCount++;
                else if (delta <= HEARTBEAT_REGULAR_PERIOD_MAX) mHeartbeatRegularCount++;
                else if (delta <= HEARTBEAT_SLOW_PERIOD_MAX) mHeartbeatSlowCount++;
                else if (delta <= HEARTBEAT_VERY_SLOW_PERIOD_MAX) mHeartbeatVerySlowCount++;
                else mHeartbeatErrorCount++;

            }
            mLastHeartbeatTime = now;

        } else {

            String currentMessageDataString = message.getMessageDataString();

            // Data strings that match, ignoring case, are counted as repeat packets of one
            // message. A different string closes the earlier run, recording its length, and opens
            // a new run with a count of 1.
            if (mActiveMessageDataString != null && mActiveMessageDataString.equalsIgnoreCase(currentMessageDataString)) {

                mActivePacketsPerMessage++;

            } else {

                if (mActiveMessageDataString != null) updatePacketsPerMessageStats();
                mActiveMessageDataString = currentMessageDataString;
                mActivePacketsPerMessage = 1;
            }

            if (mLastMessageTime != null) {
                mMessageTotalCount++;

                // Message gaps are bucketed like heartbeats. Every non-heartbeat reception is
                // timed, including repeats in one run, so a run of 10 packets sent 50 ms apart
                // adds 9 fast counts.
                delta = now.getTime() - mLastMessageTime.getTime();
                if (delta > mMessageHighWaterMark) mMessageHighWaterMark = delta;
                if (delta <= MESSAGE_FAST_PERIOD_MAX) mMessageFastCount++;
                else if (delta <= MESSAGE_REGULAR_PERIOD_MAX) mMessageRegularCount++;
                else if (delta <= MESSAGE_SLOW_PERIOD_MAX) mMessageSlowCount++;
                else if (delta <= MESSAGE_VERY_SLOW_PERIOD_MAX) mMessageVerySlowCount++;
                else mMessageErrorCount++;
            }
            mLastMessageTime = now;
        }

        updateAdminOverlaySessionData();
    }

    /**
     * Records the length of the run that just ended. It slides it into the 20-entry window for the
     * average, updates the session-wide low and high marks, and adds it to one threshold bucket;
     * for example a run of 12 counts as ideal, being at least 10 and below 20. Callers reset the
     * run fields afterwards.
     */
    private void updatePacketsPerMessageStats() {

        Log.d(LOG_TAG, "ADMIN: Message Count: " + mActivePacketsPerMessage);

        if (mPacketsPerMessages.size() == 20) mPacketsPerMessages.remove(0);
        mPacketsPerMessages.add(mActivePacketsPerMessage);

        Integer sum = 0;
        for (Integer num : mPacketsPerMessages) sum += num;
        mPacketsPerMessageAverage = (float) sum / (float) mPacketsPerMessages.size();

        if (mActivePacketsPerMessage < mPacketsPerMessageLowWaterMark)
            mPacketsPerMessageLowWaterMark = mActivePacketsPerMessage;

        if (mActivePacketsPerMessage > mPacketsPerMessageHighWaterMark)
            mPacketsPerMessageHighWaterMark = mActivePacketsPerMessage;

        if (mActivePacketsPerMessage < PACKETS_PER_MESSAGE_BAD)
            mPacketsPerMessageBadCount++;
        else if (mActivePacketsPerMessage < PACKETS_PER_MESSAGE_BORDERLINE)
            mPacketsPerMessageBorderlineCount++;
        else if (mActivePacketsPerMessage < PACKETS_PER_MESSAGE_IDEAL)
            mPacketsPerMessageIdealCount++;
        else if (mActivePacketsPerMessage < PACKETS_PER_MESSAGE_OVERKILL)
            mPacketsPerMessageOverkillCount++;
        else mPacketsPerMessageSillyCount++;

        mPacketsPerMessageTotalCount++;
    }

    private void updateAdminOverlaySessionData() {

        // Frequencies are counts per second over the session so far; for example 50 timed
        // heartbeats in 25000 ms give 1000 × 50 / 25000 = 2.0. A zero duration leaves them at 0 to
        // avoid dividing by zero.
        float sessionDuration = (float) (new Date().getTime() - mStartOfSession.getTime());
        float heartbeatFrequency = 0f;
        float messageFrequency = 0f;
        if (sessionDuration != 0) {
            heartbeatFrequency = 1000f * (float) mHeartbeatTotalCount / sessionDuration;
            messageFrequency = 1000f * (float) mMessageTotalCount / sessionDuration;
        }

        mHeartbeatHighWaterMarkTextView.setText(getString(R.string.admin_heartbeat_high_water_mark_base, mHeartbeatHighWaterMark));
        mHeartbeatFrequencyTextView.setText(getString(R.string.admin_heartbeat_frequency_base, heartbeatFrequency));
        // Percentages use whole-number division and are 0 while the total is zero; for example 3
        // fast of 7 heartbeats shows 42. Each line is formatted with its bucket limit, its count
        // and its share.
        mHeartbeatFastCountTextView.setText(getString(R.string.admin_heartbeat_count_base, HEARTBEAT_FAST_PERIOD_MAX, mHeartbeatFastCount, mHeartbeatTotalCount == 0 ? 0 : (100 * mHeartbeatFastCount / mHeartbeatTotalCount)));
        mHeartbeatRegularCountTextView.setText(getString(R.string.admin_heartbeat_count_base, HEARTBEAT_REGULAR_PERIOD_MAX, mHeartbeatRegularCount, mHeartbeatTotalCount == 0 ? 0 : (100 * mHeartbeatRegularCount / mHeartbeatTotalCount)));
        mHeartbeatSlowCountTextView.setText(getString(R.string.admin_heartbeat_count_base, HEARTBEAT_SLOW_PERIOD_MAX, mHeartbeatSlowCount, mHeartbeatTotalCount == 0 ? 0 : (100 * mHeartbeatSlowCount / mHeartbeatTotalCount)));
        mHeartbeatVerySlowCountTextView.setText(getString(R.string.admin_heartbeat_count_base, HEARTBEAT_VERY_SLOW_PERIOD_MAX, mHeartbeatVerySlowCount, mHeartbeatTotalCount == 0 ? 0 : (100 * mHeartbeatVerySlowCount / mHeartbeatTotalCount)));
        // The error line takes the very slow limit, since errors are gaps above it.
        mHeartbeatErrorCountTextView.setText(getString(R.string.admin_heartbeat_error_count_base, HEARTBEAT_VERY_SLOW_PERIOD_MAX, mHeartbeatErrorCount, mHeartbeatTotalCount == 0 ? 0 : (100 * mHeartbeatErrorCount / mHeartbeatTotalCount)));

        mMessageHighWaterMarkTextView.setText(getString(R.string.admin_message_high_water_mark_base, mMessageHighWaterMark));
        mMessageFrequencyTextView.setText(getString(R.string.admin_message_frequency_base, messageFrequency));
        mMessageFastCountTextView.setText(getString(R.string.admin_message_count_base, MESSAGE_FAST_PERIOD_MAX, mMessageFastCount, mMessageTotalCount == 0 ? 0 : (100 * mMessageFastCount / mMessageTotalCount)));
        mMessageRegularCountTextView.setText(getString(R.string.admin_message_count_base, MESSAGE_REGULAR_PERIOD_MAX, mMessageRegularCount, mMessageTotalCount == 0 ? 0 : (100 * mMessageRegularCount / mMessageTotalCount)));
        mMessageSlowCountTextView.setText(getString(R.string.admin_message_count_base, MESSAGE_SLOW_PERIOD_MAX, mMessageSlowCount, mMessageTotalCount == 0 ? 0 : (100 * mMessageSlowCount / mMessageTotalCount)));
        mMessageVerySlowCountTextView.setText(getString(R.string.admin_message_count_base, MESSAGE_VERY_SLOW_PERIOD_MAX, mMessageVerySlowCount, mMessageTotalCount == 0 ? 0 : (100 * mMessageVerySlowCount / mMessageTotalCount)));
        mMessageErrorCountTextView.setText(getString(R.string.admin_message_error_count_base, MESSAGE_VERY_SLOW_PERIOD_MAX, mMessageErrorCount, mMessageTotalCount == 0 ? 0 : (100 * mMessageErrorCount / mMessageTotalCount)));

        // Shows 0 instead of the Integer.MAX_VALUE sentinel until a run has been recorded.
        mPacketsPerMessageLowWaterMarkTextView.setText(getString(R.string.admin_packets_per_message_low_water_base, mPacketsPerMessageLowWaterMark == Integer.MAX_VALUE ? 0 : mPacketsPerMessageLowWaterMark));
        mPacketsPerMessageAverageTextView.setText(getString(R.string.admin_packets_per_message_average_base, mPacketsPerMessageAverage));
        mPacketsPerMessageHighWaterMarkTextView.setText(getString(R.string.admin_packets_per_message_high_water_base, mPacketsPerMessageHighWaterMark));
        mPacketsPerMessageBadCountTextView.setText(getString(R.string.admin_packets_per_message_count_base, PACKETS_PER_MESSAGE_BAD, mPacketsPerMessageBadCount, mPacketsPerMessageTotalCount == 0 ? 0 : (100 * mPacketsPerMessageBadCount / mPacketsPerMessageTotalCount)));
        mPacketsPerMessageBorderlineCountTextView.setText(getString(R.string.admin_packets_per_message_count_base, PACKETS_PER_MESSAGE_BORDERLINE, mPacketsPerMessageBorderlineCount, mPacketsPerMessageTotalCount == 0 ? 0 : (100 * mPacketsPerMessageBorderlineCount / mPacketsPerMessageTotalCount)));
        mPacketsPerMessageIdealCountTextView.setText(getString(R.string.admin_packets_per_message_count_base, PACKETS_PER_MESSAGE_IDEAL, mPacketsPerMessageIdealCount, mPacketsPerMessageTotalCount == 0 ? 0 : (100 * mPacketsPerMessageIdealCount / mPacketsPerMessageTotalCount)));
        mPacketsPerMessageOverkillCountTextView.setText(getString(R.string.admin_packets_per_message_count_base, PACKETS_PER_MESSAGE_OVERKILL, mPacketsPerMessageOverkillCount, mPacketsPerMessageTotalCount == 0 ? 0 : (100 * mPacketsPerMessageOverkillCount / mPacketsPerMessageTotalCount)));
        // The silly line is formatted with the overkill limit, since silly counts are runs at or
        // above it.
        mPacketsPerMessageSillyCountTextView.setText(getString(R.string.admin_packets_per_message_count_silly_base, PACKETS_PER_MESSAGE_OVERKILL, mPacketsPerMessageSillyCount, mPacketsPerMessageTotalCount == 0 ? 0 : (100 * mPacketsPerMessageSillyCount / mPacketsPerMessageTotalCount)));
    }

    // Overrides

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity with the manager and lets queued luminaire messages be processed
        // while it is visible. The guide is then refreshed in case the event changed while the
        // activity was in the background.
        AllenixManager.getInstance().setCurrentActivity(this);
        AllenixManager.getInstance().onMoveToForeground();
        LuminaireManager.getInstance().processQueuedMessages();
        updateProgramGuide();
    }

    @Override
    public void onStop() {
        super.onStop();
        AllenixManager.getInstance().onMoveToBackground();
        // A pending highlight fade is removed so it does not run while the activity is stopped;
        // the next admin message schedules it again.
        if (mAdminHandler != null) mAdminHandler.removeCallbacks(mAdminRunnable);
    }


    @Override
    public void onDestroy() {
        // The camera is released and the receiver unregistered before the process is killed, since
        // the process ends at killProcess.
        releaseCamera();
        AllenixManager.getInstance().setLuminaireActive(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The system back key is ignored only while updateBackHandling has set mSuppressBack; the
        // on-screen back button is hidden in that state too.
        if (!mSuppressBack) {
            super.onBackPressed();
        }
    }


    // Local BroadcastReceiver
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches local broadcasts by action on the main thread. Admin updates are left out
            // of the debug log, while every other action is logged before it is handled.
            final String action = intent.getAction();
            if (action != null) {
                if (!action.equalsIgnoreCase(ACTION_UPDATE_ADMIN_LAYER)) {
                    Log.d(LOG_TAG, "Broadcast receive " + action);
                }
                switch (action) {
                    case ACTION_BLE_STATE_UPDATED:
                        updateBackgroundMessage();
                        break;
                    case ACTION_PREPARE_CAMERA:
                        initCamera();
                        break;
                    case ACTION_STOP_CAMERA:
                        releaseCamera();
                        break;
                    case ACTION_EVENT_PACKAGE_UPDATED:
                        // A changed package is downloaded at once when the active event allows
                        // auto download; otherwise the banner lets the user start it.
                        if (AllenixManager.getInstance().getEventManager().getActiveEvent().autoDownloadContent) {
                            mDownloadBanner.setVisibility(View.GONE);
                            AllenixManager.getInstance().requestUpdate(true);
                        } else {
                            mDownloadBanner.setVisibility(View.VISIBLE);
                        }
                        break;
                    case ACTION_EVENT_PACKAGE_DOWNLOADED:
                        // A finished download hides the banner and sends Unity the new content
                        // path.
                        mDownloadBanner.setVisibility(View.GONE);
                        updateMediaPath();
                        break;
                    case ACTION_EVENT_PACKAGE_AVAILABLE:
                        // With a media pack update pending, the package follows the same auto
                        // download or banner choice as above; otherwise the banner is hidden. The
                        // guide, screen-on flag and back handling are then refreshed in any case,
                        // since the active event may have changed.
                        if (AllenixManager.getInstance().getEventManager().isMediaPackUpdateAvailable()) {
                            if (AllenixManager.getInstance().getEventManager().getActiveEvent().autoDownloadContent) {
                                mDownloadBanner.setVisibility(View.GONE);
                                AllenixManager.getInstance().requestUpdate(true);
                            } else {
                                mDownloadBanner.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mDownloadBanner.setVisibility(View.GONE);
                        }

                        updateProgramGuide();
                        updateKeepScreenOn();
                        updateBackHandling();
                        break;
                    case ACTION_SHOW_EVENT_CHOOSER:
                        // Selecting a null event sends the event manager back to having no chosen
                        // event.
                        AllenixManager.getInstance().getEventManager().selectEvent(null);
                        break;
                    case ACTION_UPDATE_MEDIA_LAYER:
                        updateSimpleMediaLayers();
                        break;
                    case ACTION_UPDATE_ADMIN_LAYER:
                        updateAdminLayer();
                        break;
                    case ACTION_PROGRAM_GUIDE_UPDATE:
                    case ACTION_SCRIPT_DID_UPDATE_NOTIFICATION:
                        updateProgramGuide();
                        break;
                    case ACTION_SCRIPT_COMMAND_NOTIFICATION:
                        // Script commands come as a serializable extra holding the command type.
                        // Each recognised type maps to one overlay swap or camera action, and any
                        // other type, including a missing extra, does nothing.
                        ScriptCommand.ScriptCommandType scriptCommandType = (ScriptCommand.ScriptCommandType) intent.getSerializableExtra(ScriptManager.SCRIPT_COMMAND_NOTIFICATION_COMMAND_TYPE);
                        if (scriptCommandType == ScriptCommand.ScriptCommandType.SCRIPT_COMMAND_TYPE_SWAP_FROM_BROADCAST_TO_DPG) {
                            swapToDPG();
                        } else if (scriptCommandType == ScriptCommand.ScriptCommandType.SCRIPT_COMMAND_TYPE_SWAP_FROM_DPG_TO_BROADCAST) {
                            swapToBroadcast();
                        } else if (scriptCommandType == ScriptCommand.ScriptCommandType.SCRIPT_COMMAND_TYPE_FLASH_ON) {
                            torchOn();
                        } else if (scriptCommandType == ScriptCommand.ScriptCommandType.SCRIPT_COMMAND_TYPE_FLASH_OFF) {
                            torchOff();
                        } else if (scriptCommandType == ScriptCommand.ScriptCommandType.SCRIPT_COMMAND_TYPE_START_CAMERA) {
                            initCamera();
                        } else if (scriptCommandType == ScriptCommand.ScriptCommandType.SCRIPT_COMMAND_TYPE_STOP_CAMERA) {
                            releaseCamera();
                        }
                        break;
                    case ACTION_KEEP_SCREEN_ON_UPDATE:
                        updateKeepScreenOn();
                        break;
                }
            }
        }
    };

    /**
     * The one place where the overlay changes. It records the outgoing view for the back button,
     * then updates screen-on and back handling, which both read mActiveView.
     */
    private void switchOverlayView(OverlayView view) {
        mPreviousView = mActiveView;
        mActiveView = view;
        updateKeepScreenOn();
        updateBackHandling();
    }


    /**
     * The image notification currently shown, if any; showImage dismisses it before showing a new
     * one, and its done button clears it.
     */
    private PopupWindow mImageMessagePopup;

    @Override
    public void onNotificationMessage(NotificationMessage message) {

        // The notification is looked up by id in the predefined or the event-defined map,
        // depending on the message type. An unknown id or type returns with nothing shown.
        BaseNotification notification = null;

        switch (message.getNotificationMessageType()) {
            case Predefined:
                notification = DataManager.getInstance().getPredefinedNotifications().get(message.getNotificationMessageId());
                break;
            case EventDefined:
                notification = DataManager.getInstance().getEventDefinedNotifications().get(message.getNotificationMessageId());
                break;
        }

        if (notification == null) {
            return;
        }

        // The image is shown only when the message asks for one and the notification has an image
        // name.
        if (message.hasImage() && !TextUtils.isEmpty(notification.getImage())) {
            showImage(notification);
        }

        if (message.hasAlert()) {

            final BaseNotification finalNotification = notification;
            // The alert is posted 100 ms later on a handler for the calling thread's looper, so it
            // comes after the image popup that may have just opened.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(finalNotification.getAlertTitle(), finalNotification.getAlertBody(), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMessageDialog.dismiss();
                            mMessageDialog = null;
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Shows the notification image in a full-screen popup over the content view, replacing any
     * popup already showing. The done button dismisses it and clears the field.
     */
    public void showImage(BaseNotification notification){
        if (mImageMessagePopup != null && mImageMessagePopup.isShowing()) {
            mImageMessagePopup.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.image_message, null);

        ImageView messageImage = popupView.findViewById(R.id.message_iv);
        // The drawable is looked up by the image name without its extension, lower-cased. For
        // example, "Banner.PNG" becomes "banner".
        int extension = notification.getImage().lastIndexOf('.');
        int resourceId = getResources().getIdentifier(notification.getImage().substring(0, extension < 0 ? notification.getImage().length() : extension).toLowerCase(), "drawable", getPackageName());
        messageImage.setImageResource(resourceId);

        popupView.findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mImageMessagePopup.dismiss();
                mImageMessagePopup = null;
            }
        });

        mImageMessagePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Anchored to the activity's content view and centred with no offset; as the popup fills
        // the parent, it covers the whole screen.
        mImageMessagePopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it builds the dialog on the UI
     * thread, so callers on any thread can use it, and any dialog already showing is dismissed
     * first, so only one stays open.
     */
    public void showDialog(final String title, final String message, final String actionString, final DialogInterface.OnClickListener actionListener) {
        if (!isFinishing()) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            mMessageDialog.dismiss();
                        }
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(LuminaireActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                        builder.setTitle(title).setMessage(message);
                        if (actionString != null) {
                            builder.setPositiveButton(actionString, actionListener);
                        }
                        // With an action there are two buttons, the action and Cancel; with no
                        // action the single dismiss button reads OK.
                        builder.setNegativeButton((actionString != null) ? android.R.string.cancel : android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Kept so the next showDialog can dismiss it before showing its own.
                        mMessageDialog = builder.show();
                    }
                });
            } catch (Throwable r) {
                Log.e(LOG_TAG, "Failed to show dialog: " + Log.getStackTraceString(r));
            }
        }
    }

    void updateKeepScreenOn() {
        // The screen is kept on while Broadcast is the active overlay, or whenever the manager
        // asks for it, whatever overlay is in front.
        boolean keepScreenOn = mActiveView == OverlayView.Broadcast || AllenixManager.getInstance().keepScreenOn();
        Log.d(LOG_TAG, "Keep screen on: " + keepScreenOn);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void updateBackHandling() {
        // Back is suppressed only on the program guide with an active event whose suppressBack
        // flag is set; any other overlay always allows back.
        mSuppressBack = mActiveView == OverlayView.ProgramGuide && AllenixManager.getInstance().getEventManager().getActiveEvent() != null && AllenixManager.getInstance().getEventManager().getActiveEvent().suppressBack;
        Log.d(LOG_TAG, "Suppress back: " + mSuppressBack);
        if (mSuppressBack) {
            // INVISIBLE rather than GONE keeps the back button's space in the layout, which the
            // download banner is placed below while the guide is shown.
            mBackButton.setVisibility(View.INVISIBLE);
        } else {
            mBackButton.setVisibility(View.VISIBLE);
        }
    }
}
