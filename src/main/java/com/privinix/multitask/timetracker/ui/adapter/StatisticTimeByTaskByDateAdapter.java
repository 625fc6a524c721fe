/*
 * Shows statistic rows in a RecyclerView, one card per item, with the item's title and its
 * automatic, manual and total time texts. The constructor keeps the caller's list as the same
 * reference, so the caller must notify the adapter after changing it. A holder is created once per
 * inflated row and refilled on each bind, with the card tinted by the item's color or a default
 * background.
 */
package com.privinix.multitask.timetracker.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.StatisticTimeByTaskByDateUiItem;

import java.util.ArrayList;

public class StatisticTimeByTaskByDateAdapter extends RecyclerView.Adapter<StatisticTimeByTaskByDateAdapter.ViewHolder> {

    private LayoutInflater inflater;

    private Context mContext;

    /**
     * Shared with the caller and read on every bind and size query, so positions stay valid only
     * while they are below its current size.
     */
    private ArrayList<StatisticTimeByTaskByDateUiItem> mTimes;

    public StatisticTimeByTaskByDateAdapter(Context context, ArrayList<StatisticTimeByTaskByDateUiItem> objects) {
        mContext = context;
        mTimes = objects;
        // Fetched once from the context and reused for every row that is inflated.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public StatisticTimeByTaskByDateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The parent is passed only to resolve layout params; attachToRoot is false because the
        // RecyclerView adds the row itself.
        View convertView = inflater.inflate(R.layout.statistic_title_3time_list_item, parent, false);

        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(StatisticTimeByTaskByDateAdapter.ViewHolder holder, int position) {
        StatisticTimeByTaskByDateUiItem item = mTimes.get(position);
        // An item color of 0 selects the default card background. Setting a color in both branches
        // keeps recycled holders from showing the tint of the item they showed before.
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
     * Caches the row's views at creation so that binding only sets their values.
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
