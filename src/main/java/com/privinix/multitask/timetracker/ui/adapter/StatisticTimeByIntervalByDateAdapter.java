/*
 * Shows statistic rows in a RecyclerView, one card per item, with the item's title and three
 * preformatted time texts for automatic, manual and total time. The list passed to the constructor
 * is kept as the same reference, so the caller must notify the adapter after changing it. Each row
 * is inflated once per holder and filled again on every bind, with the card tinted by the item's
 * own color or a default background.
 */
package com.privinix.multitask.timetracker.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.StatisticTimeByIntervalByDateUiItem;

import java.util.ArrayList;

public class StatisticTimeByIntervalByDateAdapter extends RecyclerView.Adapter<StatisticTimeByIntervalByDateAdapter.ViewHolder> {

    private LayoutInflater inflater;

    private Context mContext;

    /**
     * Read directly by getItemCount and onBindViewHolder, so a position is valid only while it is
     * below the current size of this shared list.
     */
    private ArrayList<StatisticTimeByIntervalByDateUiItem> mTimes;

    public StatisticTimeByIntervalByDateAdapter(Context context, ArrayList<StatisticTimeByIntervalByDateUiItem> objects) {
        mContext = context;
        mTimes = objects;
        // Obtained once from the context and reused for every row that onCreateViewHolder
        // inflates.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public StatisticTimeByIntervalByDateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false lets the layout params resolve against the
        // RecyclerView, which attaches the row itself.
        View convertView = inflater.inflate(R.layout.statistic_title_3time_list_item, parent, false);

        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(StatisticTimeByIntervalByDateAdapter.ViewHolder holder, int position) {
        StatisticTimeByIntervalByDateUiItem item = mTimes.get(position);
        // A color of 0 means "no color", so a fully transparent item color falls back to the
        // default card background. Both branches must set a color because holders are recycled,
        // and otherwise a row could keep the previous item's tint.
        if (item.color != 0) {
            holder.layoutCard.setBackgroundColor(item.color);
        } else {
            holder.layoutCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorCardBackground));
        }

        holder.title.setText(item.title);
        holder.timeAuto.setText(item.autoTimeText);
        holder.timeManual.setText(item.manualTimeText);
        holder.totalTime.setText(item.totalTimeText);
    }

    @Override
    public int getItemCount() {
        return mTimes.size();
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the view tree
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView title;
        public TextView timeAuto;
        public TextView timeManual;
        public TextView totalTime;
        public View layoutCard;

        public ViewHolder(View itemView) {

            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textTitle);
            timeAuto = (TextView) itemView.findViewById(R.id.textTimeAuto);
            timeManual = (TextView) itemView.findViewById(R.id.textTimeManual);
            totalTime = (TextView) itemView.findViewById(R.id.textTimeTotal);
            layoutCard = itemView.findViewById(R.id.layoutItem);
        }
    }
}
