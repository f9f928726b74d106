/*
 * Binds a list of events to rows that show a thumbnail, name, date and venue, plus a delete button
 * shown only when content has been downloaded. Row taps go to the OnEventClickListener. Delete
 * taps open a confirmation through the manager's dialog and then delete that event's content.
 */
package com.allenix.allenix.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.R;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.helpers.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Event}.
 */
public class EventRecyclerViewAdapter extends RecyclerView.Adapter<EventRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so changes the caller makes to these items show on the next
     * bind. It may be null, which getItemCount treats as empty.
     */
    private final List<Event> mValues;
    private final OnEventClickListener mListener;

    public EventRecyclerViewAdapter(List<Event> items, OnEventClickListener listener) {
        mValues = items;
        mListener = listener;
    }


    @NonNull
    @Override
    public EventRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final EventRecyclerViewAdapter.ViewHolder holder, int position) {
        final Event event = mValues.get(position);
        // Stored on the holder so the row click reports whichever event was last bound to this
        // recycled view.
        holder.mEvent = event;
        holder.mNameTv.setText(event.eventName);
        holder.mDateTv.setText(Utils.getFormattedDate(event.startDate));
        holder.mAddressTv.setText(event.eventVenue);
        holder.mDateTv.setVisibility(event.hideDateTime ? View.GONE : View.VISIBLE);
        // The delete button is visible only when the event has a non-empty downloadedContentPath.
        holder.mDeleteIb.setVisibility(!TextUtils.isEmpty(event.downloadedContentPath) ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty(event.thumbnailUrl)) {
            // Setting the placeholder explicitly replaces any thumbnail left over from a recycled
            // row.
            holder.mThumbnailIv.setImageResource(R.drawable.event_placeholder);
        } else {
            // Picasso shows the placeholder until the thumbnail loads.
            Picasso.get().load(event.thumbnailUrl).placeholder(R.drawable.event_placeholder).into(holder.mThumbnailIv);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onEventClicked(holder.mEvent);
                }
            }
        });
        holder.mDeleteIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The delete only happens after the user confirms in the dialog with the "yes"
                // button.
                AllenixManager.getInstance().showDialog(
                        view.getContext().getString(R.string.delete_content),
                        view.getContext().getString(R.string.delete_content_confirmation, event.eventName),
                        view.getContext().getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AllenixManager.getInstance().getEventManager().deleteEventContent(event);
                                // Hides the tapped button directly instead of rebinding the row.
                                view.setVisibility(View.GONE);
                            }
                        });
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than throwing.
        return mValues == null ? 0 : mValues.size();
    }

    /**
     * Caches the row's views once so that binds don't repeat findViewById. mEvent is the only
     * field that changes, being reassigned on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mThumbnailIv;
        public final TextView mNameTv;
        public final TextView mDateTv;
        public final TextView mAddressTv;
        public final ImageButton mDeleteIb;
        public Event mEvent;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mThumbnailIv = view.findViewById(R.id.event_thumb_iv);
            mNameTv = view.findViewById(R.id.event_name_tv);
            mDateTv = view.findViewById(R.id.event_date_tv);
            mAddressTv = view.findViewById(R.id.event_address_tv);
            mDeleteIb = view.findViewById(R.id.delete_event_ib);
        }

        @Override
        public String toString() {
            // Adds the row's name text to the default string to help in debugging.
            return super.toString() + " '" + mNameTv.getText() + "'";
        }
    }

    /**
     * Implemented by EventChooserFragment, which receives the event of the tapped row.
     */
    public interface OnEventClickListener {
        void onEventClicked(Event event);
    }
}
