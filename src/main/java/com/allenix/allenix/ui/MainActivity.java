/*
 * Hosts the main screen: a toolbar and navigation drawer over a fragment container that starts
 * with EventDetailsFragment. On creation it clears luminaire state, subscribes to Nearby iBeacon
 * messages in the foreground for five seconds, and registers a lasting BLE subscription that
 * delivers matches to BeaconMessageReceiver through a PendingIntent. While the activity is
 * started, a local broadcast rebuilds the drawer's event items, and picking one passes the event
 * at that index to the event manager. Notification messages arrive through
 * OnNotificationMessageEventListener and are shown as an image dialog fragment, an alert dialog,
 * or both, each replacing the one already showing.
 */
package com.allenix.allenix.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.BaseNotification;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.luminaire.LuminaireManager;
import com.allenix.allenix.components.messages.NotificationMessage;
import com.allenix.allenix.helpers.BeaconMessageReceiver;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

/**
 * Also listens to its own drawer item selections and to back-stack changes, which switch the
 * toolbar between the drawer toggle and an up arrow.
 */
public class MainActivity extends AppCompatActivity implements OnNotificationMessageEventListener,
        NavigationView.OnNavigationItemSelectedListener,
        FragmentManager
                .OnBackStackChangedListener {

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mToggle;
    private NavigationView navigationView;
    /**
     * Same menu order value given to every dynamically added event item.
     */
    private static final int ORDER_IN_CATEGORY = 101;
    /**
     * Events last fetched by mBroadcastReceiver; the list index is used as the drawer item id, so
     * onNavigationItemSelected looks an event up by the item id. Stays null until the first menu
     * broadcast arrives.
     */
    private  List<Event> mMenuEvents;
    /**
     * Menu group that holds every dynamic event item, so the whole set can be dropped with one
     * removeGroup call before the items are re-added.
     */
    private int GROUP_EVENT_ID = 1001;



    public static final String PERIODIC_SCANNER_WORK_NAME = "com.allenix.periodic.scanner.work";


    /**
     * Latest image dialog, kept so that showImage can dismiss it before showing the next one.
     */
    private ImageMessageFragment mImageMessageFragment;

    /**
     * Current alert dialog; showDialog replaces it, and the alert listener built in
     * onNotificationMessage dismisses and clears it.
     */
    private AlertDialog mMessageDialog;

    static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Matches iBeacons with DataManager's proximity UUID. The null major and minor values accept
     * any value.
     */
    MessageFilter mMessageFilter = new MessageFilter.Builder()
            .includeIBeaconIds(DataManager.getInstance().getIBeaconUUID(), null,
                    null)
            .build();

    /**
     * BLE-only options using the iBeacon filter, shared by the short foreground subscription in
     * refreshBeaconState and the PendingIntent subscription in backgroundSubscribe.
     */
    SubscribeOptions mOptions = new SubscribeOptions.Builder()
            .setStrategy(Strategy.BLE_ONLY)
            .setFilter(mMessageFilter)
            .build();
    /**
     * Only logs found and lost beacons; it is subscribed just for the five-second window in
     * refreshBeaconState.
     */
    MessageListener mMessageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            Log.d("iBeacon", "Pending Intent: Found iBeacon: "
                    + IBeaconId.from(message).toString());
        }

        @Override
        public void onLost(Message message) {
            Log.d("iBeacon", "Pending Intent: Lost iBeacon: "
                    + IBeaconId.from(message).toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window and its views
        // are created.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
        // If a launcher MAIN intent starts this activity on top of other activities in an existing
        // task, it finishes at once, revealing the existing screens instead of stacking a second
        // main screen; the return skips all setup below.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null &&
                    intentAction.equals(Intent.ACTION_MAIN)) {

                finish();
                return;
            }
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button; syncState then matches
        // the indicator to the drawer's current open or closed state.
        mToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string
                .navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(mToggle);

        mToggle.syncState();

        // Queued luminaire messages and state are cleared each time this activity is created; the
        // false argument is passed as is.
        LuminaireManager.getInstance().clearMessageQueue();
        LuminaireManager.getInstance().clearState(false);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The first fragment is added without addToBackStack, so the back-stack count stays 0 and
        // onBackStackChanged keeps the drawer indicator for it.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new
                EventDetailsFragment()).commit();

        // The foreground subscription runs first and the background PendingIntent subscription is
        // registered right after; both use mOptions.
        refreshBeaconState();
        backgroundSubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume so AllenixManager always refers to the visible instance.
        AllenixManager.getInstance().setCurrentActivity(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered here and unregistered in onStop, so drawer menu updates are
        // applied only while the activity is started; broadcasts sent while it is stopped are not
        // received.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AllenixManager.ACTION_GET_UPDATED_MENU_EVENT);
        LocalBroadcastManager.getInstance(this).registerReceiver
                (mBroadcastReceiver,intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise normal handling pops the settings fragment
        // or leaves the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_find_events) {
            AllenixManager.getInstance().findEvents();
        }
        else if (id == R.id.nav_feedback) {

            AllenixManager.getInstance().getEventManager().launchFeedback();
        }
        else if (id == R.id.nav_settings){

            // Settings replaces the container and goes on the back stack under the name "dd",
            // which triggers onBackStackChanged to swap the drawer toggle for an up arrow.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .addToBackStack("dd")
                    .commit();
        }
        else {

            // Any id other than the fixed items is used as an index into mMenuEvents, matching
            // the ids assigned in mBroadcastReceiver.
            AllenixManager.getInstance().getEventManager().selectEvent(mMenuEvents.get(id));
        }


        // The drawer is closed after every selection, including the index-based event items.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackStackChanged() {
        // With entries on the back stack, the indicator is turned off, a toolbar click pops the
        // stack, and the drawer is locked closed so it can't be swiped open; with none, these
        // three settings are restored.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mToggle.setDrawerIndicatorEnabled(false);
            mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getSupportFragmentManager().popBackStack();
                }
            });
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void onNotificationMessage(NotificationMessage notificationMessage) {
        BaseNotification message = null;
        // The message type picks which DataManager collection is searched by id; any other type,
        // or an id with no entry, leaves message null and nothing is shown.
        switch (notificationMessage.getNotificationMessageType()) {
            case Predefined:
                message = DataManager.getInstance().getPredefinedNotifications().get
                        (notificationMessage.getNotificationMessageId());
                break;
            case EventDefined:
                message = DataManager.getInstance().getEventDefinedNotifications().get
                        (notificationMessage.getNotificationMessageId());
                break;
        }
        if (message != null) {
            // An image is shown only when the notification asks for one and the stored message has
            // a non-empty image.
            if (notificationMessage.hasImage() && !TextUtils.isEmpty(message.getImage())) {
                showImage(message);
            }

            if (notificationMessage.hasAlert()) {
                final BaseNotification finalMessage = message;
                // The alert is posted 100 ms later on a Handler bound to the calling thread's
                // looper. No positive label is passed, so showDialog gives it only an OK button.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(finalMessage.getAlertTitle(), finalMessage.getAlertBody(),
                                null, new DialogInterface.OnClickListener() {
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
    }

    /**
     * Dismisses the previous image dialog only when its dialog is showing and the fragment isn't
     * already being removed, then shows a new one that can't be cancelled by back or by touching
     * outside. Any Throwable is logged rather than thrown.
     */
    public void showImage(BaseNotification message) {
        try {
            if (mImageMessageFragment != null) {
                if (mImageMessageFragment.getDialog() != null)
                    if (mImageMessageFragment.getDialog().isShowing()) {
                        if (!mImageMessageFragment.isRemoving()) {
                            mImageMessageFragment.dismiss();
                        }
                    }
            }
            mImageMessageFragment = ImageMessageFragment.newInstance(message);
            mImageMessageFragment.setCancelable(false);
            mImageMessageFragment.show(getSupportFragmentManager(), null);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Failed to show image: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Does nothing once the activity is finishing. On the UI thread it dismisses a showing
     * mMessageDialog and builds a new one: with a positive label, that button calls actionListener
     * and a Cancel button is added; with a null label only an OK button appears. Either negative
     * button just dismisses. For example, showDialog("T", "B", null, l) shows "T"/"B" with only
     * OK, and l is not attached.
     */
    public void showDialog(String title, String body, String actionPositive, final
    DialogInterface.OnClickListener actionListener) {
        if (!isFinishing()) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mMessageDialog != null) {
                            if (mMessageDialog.isShowing()) {
                                mMessageDialog.dismiss();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android
                                .R.style.Theme_Material_Dialog_Alert);
                        builder.setTitle(title)

                                .setMessage(body);
                        if (actionPositive != null) {
                            builder.setPositiveButton(actionPositive, actionListener);
                        }
                        builder.setNegativeButton(actionPositive != null ? android.R.string.cancel :
                                        android
                                                .R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        mMessageDialog = builder.show();
                    }
                });
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Failed to show dialog: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Subscribes the logging listener in the foreground, then posts an unsubscribe 5000 ms later
     * on a Handler, so the foreground subscription lasts about five seconds.
     */
    private void refreshBeaconState() {
        Log.i("iBeacon", "Subscribing for updates to reset beacon state.");
        Nearby.getMessagesClient(this).subscribe(mMessageListener, mOptions);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("iBeacon", "Beacon state should be reset, unsubscribing for " +
                        "updates.");
                Nearby.getMessagesClient(MainActivity.this).unsubscribe(mMessageListener);
            }
        }, 5000);
    }

    private void backgroundSubscribe() {
        Log.i("iBeacon", "Subscribing for background updates.");
        Nearby.getMessagesClient(this).subscribe(getPendingIntent(), mOptions);
    }

    /**
     * Builds a broadcast PendingIntent aimed at BeaconMessageReceiver with request code 0;
     * FLAG_UPDATE_CURRENT makes repeated calls reuse the same PendingIntent. From API 31 (S) a
     * mutability flag must be stated explicitly, and FLAG_MUTABLE is chosen.
     */
    private PendingIntent getPendingIntent() {
        // Set the request flag FLAG_MUTABLE according to the Android SDK version
        int requestFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            requestFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.getBroadcast(AllenixApp.get(), 0,
                new Intent(this, BeaconMessageReceiver.class), requestFlag);

    }
    /**
     * Rebuilds the drawer's event items each time an ACTION_GET_UPDATED_MENU_EVENT broadcast
     * arrives; intents with no action are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        private SubMenu topChannelMenu;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {

                case AllenixManager.ACTION_GET_UPDATED_MENU_EVENT:
                    Menu menu = navigationView.getMenu();

                    // The event manager is asked with the arguments false and true. The whole
                    // event group is removed first, so items from an earlier, longer list don't
                    // remain.
                    mMenuEvents =  AllenixManager.getInstance().getEventManager()
                            .getSpecificEvents(false, true);
                    menu.removeGroup(GROUP_EVENT_ID);
                    if(mMenuEvents != null && mMenuEvents.size() > 0) {

                        // Each event is added with item id equal to its index; for example three
                        // events get ids 0, 1 and 2, which onNavigationItemSelected maps back
                        // through mMenuEvents.get(id). removeItem(i) first drops any remaining
                        // item that already has that id.
                        for (int i = 0; i < mMenuEvents.size(); i++) {
                            menu.removeItem(i);
                            MenuItem menuItem = menu.add(GROUP_EVENT_ID,i, ORDER_IN_CATEGORY,
                                    mMenuEvents.get(i).eventName);
                            menuItem.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_menu_event));
                        }
                    } else {
                        // On an empty or null list, topChannelMenu is cleared only if it has been
                        // set.
                        if (topChannelMenu != null)
                            topChannelMenu.clear();
                    }
                    // Requests a redraw of the navigation view after the menu changes.
                    navigationView.invalidate();
                    break;

            }

        }
    };

}
