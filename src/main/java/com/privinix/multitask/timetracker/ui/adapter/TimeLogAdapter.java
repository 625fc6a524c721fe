/*
 * Binds time log entries, already formatted as text, to RecyclerView rows: card colour, an edited
 * or auto-logged marker, optional title, start, stop and total time. While binding, the row of the
 * active entry has its total view remembered, so updateTimeViews can write the elapsed time of the
 * global active log into it without rebinding; clearTimeViews forgets it.
 */
package com.privinix.multitask.timetracker.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.TimeLogUiItem;
import com.privinix.multitask.timetracker.util.Utils;

import java.util.ArrayList;

public class TimeLogAdapter extends RecyclerView.Adapter<TimeLogAdapter.ViewHolder> {
    private ArrayList<TimeLogUiItem> mTimes;
    private Context mContext;
    private LayoutInflater inflater;
    private TextView currentTimeTextView = null;

    public TimeLogAdapter(Context context, ArrayList<TimeLogUiItem> objects) {
        mContext = context;
        mTimes = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.timelog_list_item, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final TimeLogUiItem timeLogUiItem = mTimes.get(position);

        // A colour of 0 falls back to the default card background.
        if (timeLogUiItem.color != 0) {
            viewHolder.layoutCard.setBackgroundColor(timeLogUiItem.color);
        } else {
            viewHolder.layoutCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorCardBackground));
        }

        // An entry with no stop time that is not the active one gets the edited marker; every
        // other entry gets the auto-logged marker.
        if (timeLogUiItem.timeStop.isEmpty() && !timeLogUiItem.isActive)
            viewHolder.edited.setImageResource(R.drawable.ic_edited_24dp);
        else
            viewHolder.edited.setImageResource(R.drawable.ic_autologged_24dp);

        if (timeLogUiItem.title.isEmpty())
            viewHolder.title.setVisibility(View.GONE);
        else {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(timeLogUiItem.title);
        }

        viewHolder.startTime.setText(timeLogUiItem.timeStart);

        // The stop time is shown only when present; the active entry usually has none yet.
        if (!timeLogUiItem.timeStop.isEmpty()) {
            viewHolder.stopTime.setVisibility(View.VISIBLE);
            viewHolder.stopTime.setText(timeLogUiItem.timeStop);
        } else
            viewHolder.stopTime.setVisibility(View.GONE);

        viewHolder.totalTime.setText(timeLogUiItem.timeTotal);

        // The active row's total view becomes the live view; a recycled holder that was the live
        // view but now shows another entry is dropped, so updates don't overwrite it.
        if (timeLogUiItem.isActive)
            currentTimeTextView = viewHolder.totalTime;
        else if (currentTimeTextView == viewHolder.totalTime)
            clearTimeViews();
    }

    @Override
    public int getItemCount() {
        return mTimes.size();
    }

    private Context getContext() {
        return mContext;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layoutCard;
        public TextView title;
        public TextView startTime;
        public TextView stopTime;
        public TextView totalTime;
        public ImageView edited;

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textTitle);
            startTime = (TextView) itemView.findViewById(R.id.textTimeStart);
            stopTime = (TextView) itemView.findViewById(R.id.textTimeStop);
            totalTime = (TextView) itemView.findViewById(R.id.textTimeTotal);
            layoutCard = itemView.findViewById(R.id.layoutItem);
            edited = (ImageView) itemView.findViewById(R.id.imageViewEdited);
        }
    }

    public void updateTimeViews() {
        // Relies on the global active log being set whenever an open active log is reported.
        if (Utils.isHaveOpenActiveLog() && currentTimeTextView != null) {

            // Elapsed time is now minus the log start, both in seconds, e.g. start 1000 and now
            // 1090 shows 90 s.
            currentTimeTextView.setText(Utils.timeToString(System.currentTimeMillis() / 1000 -
                    MultiTaskTimeTrackerApplication.activeAutoTimeLog.getTimeStart()));
        }
    }

    /**
     * Called to forget the live view, after which updateTimeViews does nothing until an active row
     * is bound again.
     */
    public void clearTimeViews() {
        currentTimeTextView = null;
    }
}
