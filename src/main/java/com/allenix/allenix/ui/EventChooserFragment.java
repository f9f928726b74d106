/*
 * Shows a full-screen dialog that lists events from the event manager and hands the user's pick to
 * the manager's selectEvent. onCreate loads the list and copies download data onto it before
 * onCreateView builds the adapter over that same list, so each row sees the merged data. Row taps
 * come back to onEventClicked, which either selects at once or first asks for a password and
 * compares its MD5 with the event's stored hash. A hash that matches is kept in prefs under a
 * per-event key, so later taps skip the prompt. Cancel dismisses the dialog and selects null.
 */
package com.allenix.allenix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.appixcontentlibrary.content.Utils;
import com.allenix.allenix.components.AllenixManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A fragment for choosing events to navigate to.
 */

public class EventChooserFragment extends DialogFragment implements EventRecyclerViewAdapter.OnEventClickListener {

    /**
     * Loaded once in onCreate and given by reference to the adapter, so the in-place changes made
     * by updateEvents show in the rows.
     */
    private List<Event> mEvents;

    /**
     * Base key that prefKeyForEvent combines with an event id, so each event keeps its own
     * remembered password hash.
     */
    private static final String EVENT_PASSWORD_KEY = "EventPassword";

    public EventChooserFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the dialog is created so the chooser fills the screen with no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar);

        super.onCreate(savedInstanceState);

        // Fetched before updateEvents runs, which needs this list to be non-null.
        mEvents = AllenixManager.getInstance().getEventManager().getSpecificEvents(true, false);
        updateEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_chooser, container, false);

        RecyclerView rv = view.findViewById(R.id.events_rv);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv.getContext(), llm.getOrientation());
        // Both requireNonNull calls throw if the fragment has no context or the divider drawable
        // cannot be loaded.
        dividerItemDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(Objects.requireNonNull(this.getContext()), R.drawable.list_divider)));

        rv.addItemDecoration(dividerItemDecoration);

        // This fragment is the click listener, so row taps arrive in onEventClicked.
        EventRecyclerViewAdapter adapter = new EventRecyclerViewAdapter(mEvents, this);
        rv.setAdapter(adapter);

        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting null tells the event manager that the chooser closed without a choice.
                EventChooserFragment.this.dismiss();
                AllenixManager.getInstance().getEventManager().selectEvent(null);
            }
        });

        return view;
    }


    @Override
    public void onEventClicked(final Event event) {
        // Prompts only when the event has a password and the stored hash for it doesn't match;
        // otherwise the else branch selects directly.
        if (isPasswordRequiredForEvent(event)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);

            final EditText passwordEt = new EditText(builder.getContext());
            passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEt.setHint("Password");

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, so the field is inset 60 px on each side whatever the screen
            // density.
            layoutParams.setMargins(60, 0, 60, 0);

            // The EditText is wrapped in a LinearLayout so its LinearLayout.LayoutParams margins
            // take effect inside the dialog.
            LinearLayout ll = new LinearLayout(getActivity());

            passwordEt.setLayoutParams(layoutParams);
            ll.addView(passwordEt);

            builder
                    .setTitle("Password Required")
                    .setView(ll)
                    .setMessage(String.format("Please enter the event password for %s.", event.eventName))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // event.password holds a hash, so the typed text is hashed before it
                            // is compared.
                            String enteredMd5 = Utils.MD5(passwordEt.getText().toString());

                            // Remember the entered hash so a matching password is not asked for again
                            AllenixApp.get().getPrefs().put(Objects.requireNonNull(Utils.prefKeyForEvent(EVENT_PASSWORD_KEY, event.id)), enteredMd5);

                            // A wrong hash is saved too, but because it still differs from
                            // event.password, the next tap prompts again. On a mismatch the
                            // chooser stays open for another try.
                            if (event.password.equals(enteredMd5)) {
                                EventChooserFragment.this.dismiss();
                                AllenixManager.getInstance().getEventManager().selectEvent(event);
                            } else {
                                new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert)
                                        .setMessage(String.format("Invalid password entered for event %s.", event.eventName))
                                        .setTitle("Invalid Password")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // No prompt is needed, so the event is selected as soon as the chooser closes.
            this.dismiss();
            AllenixManager.getInstance().getEventManager().selectEvent(event);
        }
    }

    /**
     * Returns true only for a non-empty event password that differs from the saved hash. With
     * nothing saved, the empty default never equals a non-empty hash, so the first tap always
     * prompts.
     */
    private boolean isPasswordRequiredForEvent(Event event) {
        return (!TextUtils.isEmpty(event.password) && !AllenixApp.get().getPrefs().getString(Objects.requireNonNull(Utils.prefKeyForEvent(EVENT_PASSWORD_KEY, event.id)), "").equals(event.password));
    }

    /**
     * Looks up each listed event by id in the saved events and copies that saved copy's download
     * data onto it. Events with no saved copy are left as they are.
     */
    private void updateEvents(){
        Map<String, Event> downloadedEvents = AllenixManager.getInstance().getEventManager().getEventUtils().savedEvents();
        for (Event event : mEvents) {
            Event e = downloadedEvents.get(event.id);
            if (e != null) {
                event.updateDownloadDataWithEvent(e);
            }
        }
    }
}
