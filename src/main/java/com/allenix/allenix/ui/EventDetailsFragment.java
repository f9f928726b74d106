/*
 * Shows the active event's name, date, venue, description, address and poster, and starts
 * LuminaireActivity when the user enters the event. onStart asks the manager to update the event.
 * The manager's ACTION_EVENT_UPDATED broadcast and onResume both call updateEvent, which redraws
 * the views. The receiver is registered in onCreateView and unregistered in onDestroyView, so
 * broadcasts only reach a live view. ACTION_SHOW_EVENT_CHOOSER opens EventChooserFragment. An
 * optional poster timer enters the event once, and taps on the button or the poster cancel it.
 * Entering needs Bluetooth on unless the event manager reports that BLE is not required.
 */
package com.allenix.allenix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allenix.allenix.R;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.helpers.Utils;
import com.squareup.picasso.Picasso;

/**
 * A fragment to show detailed information about the current Event (if any), with a button to enter the event.
 */
public class EventDetailsFragment extends Fragment {
    private static final String TAG = EventDetailsFragment.class.getSimpleName();

    private Button mEnterEventBtn;
    private TextView mEventNameTv;
    private TextView mEventDescTv;
    private TextView mEventDateTv;
    private TextView mEventVenueTv;
    private TextView mEventAddressTv;
    private ImageView mEventPosterIv;
    private TextView mEventAddressLabelTv;
    private TextView mEventDescLabelTv;
    private View mEventDetailsContainer;

    /**
     * Set when the first auto-enter timer is scheduled and never reset here, so later updates on
     * this fragment instance don't start a second timer.
     */
    private boolean mAutoEnterTimerTriggered;
    /**
     * Created only when a timer is scheduled, which is why every use checks it for null first.
     */
    private Handler mAutoEnterHandler;
    private Runnable mAutoEnterRunnable;
    /**
     * Built on first use so that its failure listener can hide the poster view. It is shut down
     * and cleared in onDestroyView.
     */
    private Picasso mPicasso;

    public EventDetailsFragment() {
        // Required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(null);
        View view = inflater.inflate(R.layout.fragment_event_details, container, false);

        mEnterEventBtn = view.findViewById(R.id.enter_event_btn);
        mEnterEventBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes a pending auto-enter so that a manual tap doesn't lead to a second
                // LuminaireActivity launch when the timer fires.
                if (mAutoEnterHandler != null) {
                    mAutoEnterHandler.removeCallbacksAndMessages(null);
                }
                enterEvent();
            }
        });
        mEventNameTv = view.findViewById(R.id.event_name_tv);
        mEventDescTv = view.findViewById(R.id.event_desc_tv);
        mEventDateTv = view.findViewById(R.id.event_date_tv);
        mEventVenueTv = view.findViewById(R.id.event_venue_tv);
        mEventAddressTv = view.findViewById(R.id.event_address_tv);
        mEventPosterIv = view.findViewById(R.id.event_poster_iv);
        mEventAddressLabelTv = view.findViewById(R.id.event_address_label_tv);
        mEventDescLabelTv = view.findViewById(R.id.event_desc_label_tv);
        mEventDetailsContainer = view.findViewById(R.id.event_details_view);


        //hide the details if the app is configured as poster only.
        //updateEvent() decides again, also taking the event's own flag into account
        boolean posterOnly = getResources().getBoolean(R.bool.event_page_poster_only);
        if (posterOnly) {
            mEventDetailsContainer.setVisibility(View.GONE);
        }

        mEventPosterIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no active event and the no_event_button_find_events flag set, a poster tap
                // starts an event search. Otherwise it behaves like the enter button.
                if (AllenixManager.getInstance().getEventManager().getActiveEvent() == null && getResources().getBoolean(R.bool.no_event_button_find_events)) {
                    AllenixManager.getInstance().findEvents();
                } else {
                    if (mAutoEnterHandler != null) {
                        mAutoEnterHandler.removeCallbacksAndMessages(null);
                    }
                    enterEvent();
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AllenixManager.ACTION_EVENT_UPDATED);
        intentFilter.addAction(AllenixManager.ACTION_SHOW_EVENT_CHOOSER);
        // Paired with the unregister in onDestroyView. Registering here ties broadcast delivery to
        // the view's lifetime, because the receiver touches view fields.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mBroadcastReceiver, intentFilter);

        // Needed for onCreateOptionsMenu to be called and the refresh item to appear.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Runs every time the fragment starts. Any result comes back as ACTION_EVENT_UPDATED and
        // is drawn by updateEvent.
        AllenixManager.getInstance().updateEvent(true, false, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Only requests the update. The views change later, when the event-updated
                // broadcast arrives.
                AllenixManager.getInstance().requestUpdate(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the current active event to cover any change made while the fragment was
        // not resumed.
        updateEvent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must be unregistered before the view fields go stale, since onReceive calls updateEvent
        // on them.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(mBroadcastReceiver);
        if (mPicasso != null) {
            // Frees the private Picasso instance. Clearing the field lets updateEvent build a
            // fresh one if the view is created again.
            mPicasso.shutdown();
            mPicasso = null;
        }
    }

    /**
     * Runs on the main thread through LocalBroadcastManager, so it can update views directly.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "Broadcast receive " + action);
                switch (action) {
                    case AllenixManager.ACTION_EVENT_UPDATED:
                        updateEvent();
                        break;
                    case AllenixManager.ACTION_SHOW_EVENT_CHOOSER:
                        EventChooserFragment chooserFragment = new EventChooserFragment();
                        // Not cancelable, so back presses don't close the chooser; only its Cancel
                        // button or a selection does.
                        chooserFragment.setCancelable(false);
                        // The broadcast may come after the state was saved, while the view
                        // still exists.
                        EventDetailsFragment.this.getFragmentManager().beginTransaction()
                                .add(chooserFragment, null).commitAllowingStateLoss();
                }
            }
        }
    };

    private void enterEvent() {
        // The event can be entered when Bluetooth is on, or when the event manager reports that
        // BLE is not required.
        if (AllenixManager.getInstance().isBleEnabled() || !AllenixManager.getInstance().getEventManager().isBleRequired()) {
            // If Bluetooth is enabled or BLE is not required, just launch the content
            Intent i = new Intent(getActivity(), LuminaireActivity.class);
            startActivity(i);
            AllenixManager.getInstance().setCurrentActivity(null);
        } else {
            // If Bluetooth is turned off, show dialog to turn ON and stop intent
            AllenixManager.getInstance().onBluetoothDisabled();
        }
    }

    private void updateEvent() {
        // Both branches reset every view they use, because this runs many times and the previous
        // call may have hidden fields or shown other text.
        Event currentEvent = AllenixManager.getInstance().getEventManager().getActiveEvent();
        // A poster that failed to load earlier hid the view.
        mEventPosterIv.setVisibility(View.VISIBLE);

        if (currentEvent != null) {
            // Makes visible again the fields that the no-event branch hides.
            mEventVenueTv.setVisibility(View.VISIBLE);
            mEventDescTv.setVisibility(View.VISIBLE);
            mEventAddressTv.setVisibility(View.VISIBLE);
            mEventAddressLabelTv.setVisibility(View.VISIBLE);
            mEventDescLabelTv.setVisibility(View.VISIBLE);
            mEnterEventBtn.setVisibility(View.VISIBLE);

            mEventNameTv.setText(currentEvent.eventName);
            mEventDateTv.setText(Utils.getFormattedDate(currentEvent.startDate));
            mEventVenueTv.setText(currentEvent.eventVenue);
            mEventDescTv.setText(currentEvent.eventDescription);
            mEventAddressTv.setText(currentEvent.getAddress());
            // Uses the event's own hideDateTime flag, separately from the other fields.
            mEventDateTv.setVisibility(currentEvent.hideDateTime ? View.GONE : View.VISIBLE);

            // The poster timer enters the event once per fragment, unless a tap comes first.
            if (currentEvent.posterTimerEnabled && !mAutoEnterTimerTriggered) {
                mAutoEnterTimerTriggered = true;
                mAutoEnterHandler = new Handler();
                mAutoEnterRunnable = new Runnable() {
                    @Override
                    public void run() {
                        enterEvent();
                    }
                };
                // posterTimerDuration is in seconds. For example, 5 becomes 5000 ms. The long
                // literal keeps the multiplication out of int range.
                mAutoEnterHandler.postDelayed(mAutoEnterRunnable, currentEvent.posterTimerDuration * 1000L);
            }

            if (!TextUtils.isEmpty(currentEvent.posterUrl)) {
                // Built only once per view, so the failure listener and its loads share one
                // instance until onDestroyView.
                if (mPicasso == null) {
                    mPicasso = new Picasso.Builder(getContext()).listener(new Picasso.Listener() {
                        @Override
                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                            // The hidden poster is made visible again at the start of the next
                            // updateEvent.
                            mEventPosterIv.setVisibility(View.GONE);
                        }
                    }).loggingEnabled(true).build();
                }

                Log.d(TAG, "Showing event poster from " + currentEvent.posterUrl);
                mPicasso.load(currentEvent.posterUrl).into(mEventPosterIv);

                // Details are hidden when either the app resource or the event's own flag asks for
                // poster-only. A null event flag counts as false. For example, app false and event
                // true gives hidden.
                boolean posterOnlyApp = getResources().getBoolean(R.bool.event_page_poster_only);
                boolean posterOnly = false;
                if (currentEvent.posterOnly != null){
                    posterOnly = currentEvent.posterOnly;
                }
                posterOnly = posterOnlyApp || posterOnly;
                if (posterOnly) {
                    mEventDetailsContainer.setVisibility(View.GONE);
                }else{
                    mEventDetailsContainer.setVisibility(View.VISIBLE);
                }


            } else {
                // Without a poster URL only the app resource decides. The event's posterOnly flag
                // is ignored in this branch.
                Log.d(TAG, "Showing placeholder event poster");
                mEventPosterIv.setImageResource(R.drawable.no_event_poster_image);
                if (getResources().getBoolean(R.bool.event_page_poster_only)) {
                    mEventDetailsContainer.setVisibility(View.GONE);
                } else {
                    mEventDetailsContainer.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no active event the detail fields and the enter button are hidden, and the name
            // and date views show the no-events message instead.
            mEventVenueTv.setVisibility(View.GONE);
            mEventDescTv.setVisibility(View.GONE);
            mEventAddressTv.setVisibility(View.GONE);
            mEventDescLabelTv.setVisibility(View.GONE);
            mEventAddressLabelTv.setVisibility(View.GONE);
            mEnterEventBtn.setVisibility(View.GONE);

            mEventPosterIv.setImageResource(R.drawable.no_event_poster_image);
            mEventNameTv.setText(R.string.no_events);
            mEventDateTv.setText(R.string.check_later);
        }
    }
}
