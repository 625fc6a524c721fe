/*
 * Binds the task list to RecyclerView rows, showing each task's status, times, limit, pin and
 * subtasks, and starts or stops timing when a timer button is tapped. Starting a timer first stops
 * any open time log, then creates and saves a new log, marks the task active, sets the
 * application-wide active task, subtask and log, stores the active ids and broadcasts the start
 * action to the timer service. During binding the adapter keeps references to the running row's
 * text views and its position, so updateTimeViews can refresh those views in place without
 * rebinding, and clearTimeViews drops them. Drag moves swap task positions and collect the changed
 * tasks, which the view holder saves in one batch when the drag ends.
 */
package com.privinix.multitask.timetracker.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.SubTaskSort;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.ui.service.TaskTimerService;
import com.privinix.multitask.timetracker.util.DbHelper;
import com.privinix.multitask.timetracker.util.ItemTouchHelperAdapter;
import com.privinix.multitask.timetracker.util.ItemTouchHelperViewHolder;
import com.privinix.multitask.timetracker.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    private ArrayList<Task> mTasks;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Live views of the running row, set only while binding an active task or active subtask and
     * null otherwise; updateTimeViews writes to them directly.
     */
    private TextView currentTimeTextView = null;
    private TextView totalTimeTaskTextView = null;
    private TextView totalTimeSubTaskTextView = null;
    /**
     * Adapter position of the task bound as active, or -1 when none is known.
     */
    private int activeItemPosition = -1;
    /**
     * Stop button of the running task or subtask row, set together with the live views and cleared
     * by clearTimeViews.
     */
    public ImageView stopTimerButton = null;
    /**
     * Tasks whose positions changed during the current drag; the set keeps a task moved several
     * times in one drag to a single entry, so it is saved once.
     */
    private HashSet<Task> tasksToSave = new HashSet<Task>();

    public TaskAdapter(Context context, ArrayList<Task> objects) {
        mContext = context;
        mTasks = objects;
        // The inflater is obtained once here and reused for every row and subtask row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = inflater.inflate(R.layout.task_list_item, parent, false);
        return new ViewHolder(convertView);
    }

    /**
     * Resets views a recycled holder may have changed, fills them from the task, chooses the
     * status look and timer button per status, then rebuilds the subtask rows and wires the timer
     * clicks that start or stop logging.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Task task = mTasks.get(position);

        // Reset non-default views
        viewHolder.description.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.timerButton.setVisibility(View.VISIBLE);
        viewHolder.totalTimeLimit.setVisibility(View.GONE);
        viewHolder.currentTime.setVisibility(View.GONE);
        // The text colour is reset here because the over-limit branch below only ever sets the
        // warning colour and never sets it back.
        viewHolder.totalTime.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryText));

        if (task.getStatus() == Task.STATUS_ACTIVE) {
            viewHolder.layoutFrame.setBackgroundResource(R.drawable.active_frame_bg);
        } else {
            // A null background removes the active frame a recycled holder may still carry.
            viewHolder.layoutFrame.setBackgroundDrawable(null);
        }

        viewHolder.title.setText(task.getTitle());

        if (!task.getDescription().isEmpty()) {
            viewHolder.description.setText(task.getDescription());
        } else {
            viewHolder.description.setVisibility(View.GONE);
        }

        if (task.isPinned()) {
            viewHolder.pin.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pin.setVisibility(View.GONE);
        }

        // With a limit set, the limit shows in parentheses and the total turns to the over-limit
        // colour once it exceeds the limit, e.g. limit 3600 s and total 3700 s.
        if (task.getTimeLimit() > 0) {
            viewHolder.totalTimeLimit.setVisibility(View.VISIBLE);
            viewHolder.totalTimeLimit.setText(String.format("(%s)", Utils.timeToString(task.getTimeLimit())));

            if (task.getTotalTime() > task.getTimeLimit()) {
                viewHolder.totalTime.setTextColor(mContext.getResources().getColor(R.color.colorStatusOverLimitBackground));
            }
        }

        // In countdown mode the remaining time is shown instead of the total, e.g. limit 3600 s
        // and total 1000 s gives 2600 s.
        if (task.getTimeLimit() > 0 && task.isLimitAsCountdown()) {
            viewHolder.totalTime.setText(Utils.timeToString(task.getTimeLimit() - task.getTotalTime()));
        } else {
            viewHolder.totalTime.setText(Utils.timeToString(task.getTotalTime()));
        }

        // The current time is filled for every task but stays hidden unless the active case below
        // shows it.
        viewHolder.currentTime.setText(Utils.timeToString(task.getCurrentTime()));

        // This holder was last bound as the running task and is now reused, possibly for another
        // task, so the stale references are dropped. If this task is still active, the active case
        // sets them again.
        if (totalTimeTaskTextView == viewHolder.totalTime)
            clearTimeViews();

        // A task with subtasks is timed per subtask, so in every status branch its own timer
        // button is hidden.
        boolean isHaveSubTasks = !task.getSubTasks().isEmpty();

        switch (task.getStatus()) {
            case Task.STATUS_NEW:
                viewHolder.status.setBackgroundResource(R.drawable.status_new_round);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);

                if (isHaveSubTasks)
                    viewHolder.timerButton.setVisibility(View.GONE);
                else
                    viewHolder.timerButton.setImageResource(R.drawable.ic_timer_on_24dp);

                break;

            // The active row records its total view and position for updateTimeViews; without
            // subtasks its current time view and stop button are recorded too, otherwise the
            // active subtask row below supplies them.
            case Task.STATUS_ACTIVE:
                viewHolder.status.setBackgroundResource(R.drawable.status_active_round);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                totalTimeTaskTextView = viewHolder.totalTime;
                activeItemPosition = position;

                if (isHaveSubTasks) {
                    viewHolder.timerButton.setVisibility(View.GONE);
                } else {
                    currentTimeTextView = viewHolder.currentTime;
                    viewHolder.currentTime.setVisibility(View.VISIBLE);
                    viewHolder.timerButton.setImageResource(R.drawable.ic_timer_off_24dp);
                    stopTimerButton = viewHolder.timerButton;
                }
                break;

            case Task.STATUS_DONE:
                viewHolder.status.setBackgroundResource(R.drawable.status_done_round);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);

                if (isHaveSubTasks) {
                    viewHolder.timerButton.setVisibility(View.GONE);
                } else {
                    // Done tasks: a limit above the total shows the start icon; otherwise, with a
                    // limit set and over-limit time disallowed, the button is hidden; in any other
                    // case, including no limit, the start icon shows. E.g. limit 3600 s, total
                    // 3600 s, no over-limit gives a hidden button.
                    if (task.getTimeLimit() > task.getTotalTime() && task.getTimeLimit() > 0) {
                        viewHolder.timerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                    } else if (task.isNoOverLimit() && task.getTimeLimit() > 0) {
                        viewHolder.timerButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.timerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                    }
                }

                break;

            // Over the limit, the button is hidden only when over-limit time is disallowed;
            // otherwise the task can still be started.
            case Task.STATUS_OVER_LIMIT:
                viewHolder.status.setBackgroundResource(R.drawable.status_overlimit_round);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);

                if (isHaveSubTasks) {
                    viewHolder.timerButton.setVisibility(View.GONE);
                } else {
                    if (task.isNoOverLimit())
                        viewHolder.timerButton.setVisibility(View.GONE);
                    else
                        viewHolder.timerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                }
                break;

            // Archived tasks can't be timed, so both the button and the current time are hidden.
            case Task.STATUS_ARCHIVED:
                viewHolder.status.setBackgroundResource(R.drawable.status_archived_round);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                viewHolder.timerButton.setVisibility(View.GONE);
                viewHolder.currentTime.setVisibility(View.GONE);
                break;
        }

        // Subtasks part
        viewHolder.subTasks.removeAllViews();
        // The remove above empties the container first; without it a recycled holder would keep
        // the subtask rows of the task it showed before.
        if (isHaveSubTasks) {
            // Sorting a new list leaves the order of the task's own subtask collection untouched.
            ArrayList<SubTask> subTasksList = new ArrayList<SubTask>();
            subTasksList.addAll(task.getSubTasks());
            Collections.sort(subTasksList, new SubTaskSort());

            for (final SubTask subTask : subTasksList) {
                // Hidden subtasks get no row at all.
                if (subTask.isHidden()) continue;

                View view = inflater.inflate(R.layout.subtask_list_item, null);
                TextView subTaskTitle = ((TextView) view.findViewById(R.id.textTitle));
                TextView subTaskTotalTime = ((TextView) view.findViewById(R.id.textTime));
                TextView subTaskCurrentTime = ((TextView) view.findViewById(R.id.textCurrentTime));
                ImageView subTaskTimerButton = ((ImageView) view.findViewById(R.id.imageTimer));

                subTaskTitle.setText(subTask.getTitle());
                subTaskTotalTime.setText(Utils.timeToString(subTask.getTotalTime()));
                subTaskCurrentTime.setText(Utils.timeToString(subTask.getCurrentTime()));

                // A subtask's button follows the parent task's status, using the same rules as the
                // task button above.
                switch (task.getStatus()) {
                    case Task.STATUS_NEW:
                        subTaskTimerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                        break;

                    case Task.STATUS_ACTIVE:
                        // Only the subtask identical to the global active subtask gets the stop
                        // icon and becomes the source of the live current and total views.
                        if (subTask == MultiTaskTimeTrackerApplication.activeSubTask) {
                            currentTimeTextView = subTaskCurrentTime;
                            totalTimeSubTaskTextView = subTaskTotalTime;
                            subTaskCurrentTime.setVisibility(View.VISIBLE);
                            subTaskTimerButton.setImageResource(R.drawable.ic_timer_off_24dp);
                            stopTimerButton = subTaskTimerButton;
                        } else
                            subTaskTimerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                        break;

                    case Task.STATUS_DONE:
                        if (task.getTimeLimit() > task.getTotalTime() && task.getTimeLimit() > 0) {
                            subTaskTimerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                        } else if (task.isNoOverLimit() && task.getTimeLimit() > 0) {
                            subTaskTimerButton.setVisibility(View.GONE);
                        } else {
                            subTaskTimerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                        }
                        break;

                    case Task.STATUS_OVER_LIMIT:
                        if (task.isNoOverLimit()) {
                            subTaskTimerButton.setVisibility(View.GONE);
                        } else {
                            subTaskTimerButton.setImageResource(R.drawable.ic_timer_on_24dp);
                        }
                        break;

                    case Task.STATUS_ARCHIVED:
                        subTaskTimerButton.setVisibility(View.GONE);
                        subTaskCurrentTime.setVisibility(View.GONE);
                        break;
                }

                // Tapping the running subtask stops logging; tapping any other subtask stops
                // whatever log is open and starts a new one for this subtask, even when its task
                // is already active.
                subTaskTimerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (task.getStatus() == Task.STATUS_ACTIVE &&
                                MultiTaskTimeTrackerApplication.activeSubTask == subTask) {
                            Utils.stopCurrentAutoTimeLog(mContext);
                            // The stored position and live views are cleared before the full
                            // rebind, so updateTimeViews can't write to views of a stopped row.
                            activeItemPosition = -1;
                            clearTimeViews();
                            notifyDataSetChanged();
                            ((MainActivity) mContext).hideActiveTimer();
                        } else {
                            Utils.stopCurrentAutoTimeLog(mContext);
                            activeItemPosition = -1;
                            clearTimeViews();

                            AutoTimeLog autoTimeLog = new AutoTimeLog();
                            autoTimeLog.setId(Utils.newId());
                            autoTimeLog.setTaskId(task.getId());
                            autoTimeLog.setSubTaskId(subTask.getId());
                            // Start times are kept in whole seconds since the epoch.
                            autoTimeLog.setTimeStart(System.currentTimeMillis() / 1000);
                            autoTimeLog.saveToDb();

                            // The new log is added to the subtask in memory as well as saved, so
                            // totals computed from its logs include it right away.
                            subTask.getAutoTimeLogs().add(autoTimeLog);
                            task.setStatus(Task.STATUS_ACTIVE);
                            task.saveToDb();

                            // Global active state is set before setActiveIds(), which reads it,
                            // and the broadcast.
                            MultiTaskTimeTrackerApplication.activeTask = task;
                            MultiTaskTimeTrackerApplication.activeSubTask = subTask;
                            MultiTaskTimeTrackerApplication.activeAutoTimeLog = autoTimeLog;

                            UserSettings.getInstance().setActiveIds();

                            Intent broadcast = new Intent();
                            broadcast.setAction(TaskTimerService.ACTION_START_TIMER);
                            mContext.sendBroadcast(broadcast);

                            notifyDataSetChanged();
                            ((MainActivity) mContext).setActiveTimer();
                        }
                    }
                });
                viewHolder.subTasks.addView(view);
            }
        } else {
            // A task without subtasks is toggled by its own timer button: the active task stops,
            // any other task stops the open log and starts a new one.
            viewHolder.timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (task.getStatus() == Task.STATUS_ACTIVE) {
                        Utils.stopCurrentAutoTimeLog(mContext);
                        activeItemPosition = -1;
                        clearTimeViews();
                        notifyDataSetChanged();
                        ((MainActivity) mContext).hideActiveTimer();
                    } else {
                        Utils.stopCurrentAutoTimeLog(mContext);
                        activeItemPosition = -1;
                        clearTimeViews();

                        AutoTimeLog autoTimeLog = new AutoTimeLog();
                        autoTimeLog.setId(Utils.newId());
                        autoTimeLog.setTaskId(task.getId());
                        autoTimeLog.setTimeStart(System.currentTimeMillis() / 1000);
                        autoTimeLog.saveToDb();

                        task.getAutoTimeLogs().add(autoTimeLog);
                        task.setStatus(Task.STATUS_ACTIVE);
                        task.saveToDb();

                        // The global state is set before the active ids are stored and the start
                        // broadcast is sent.
                        MultiTaskTimeTrackerApplication.activeTask = task;
                        MultiTaskTimeTrackerApplication.activeAutoTimeLog = autoTimeLog;

                        UserSettings.getInstance().setActiveIds();

                        Intent broadcast = new Intent();
                        broadcast.setAction(TaskTimerService.ACTION_START_TIMER);
                        mContext.sendBroadcast(broadcast);

                        notifyDataSetChanged();
                        ((MainActivity) mContext).setActiveTimer();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mTasks.size();
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Swaps two adjacent rows during a drag: swapTaskPositions is applied to both tasks, both are
     * queued for saving, then the list entries are swapped and the move is announced to the
     * RecyclerView.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Task fromTask = mTasks.get(fromPosition);
        Task toTask = mTasks.get(toPosition);

        Utils.swapTaskPositions(fromTask, toTask);

        tasksToSave.add(fromTask);
        tasksToSave.add(toTask);

        Collections.swap(mTasks, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // The running task's stored position follows it, as the row is not bound again.
        if (activeItemPosition == fromPosition) {
            activeItemPosition = toPosition;
        } else if (activeItemPosition == toPosition) {
            activeItemPosition = fromPosition;
        }

        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Looks up the row views once; the click listeners read the adapter position at click time, so
     * they stay correct after moves without being set again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public View layoutCard;
        public View layoutFrame;
        public TextView title;
        public TextView description;
        public TextView totalTime;
        public TextView totalTimeLimit;
        public TextView currentTime;
        public ImageView timerButton;
        public View status;
        public ProgressBar progressBar;
        public LinearLayout subTasks;
        public View pin;

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textTitle);
            description = (TextView) itemView.findViewById(R.id.textDescription);
            totalTime = (TextView) itemView.findViewById(R.id.textTime);
            totalTimeLimit = (TextView) itemView.findViewById(R.id.textTimeLimit);
            currentTime = (TextView) itemView.findViewById(R.id.textCurrentTime);
            timerButton = (ImageView) itemView.findViewById(R.id.imageTimer);
            status = itemView.findViewById(R.id.viewStatus);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarTimer);
            subTasks = (LinearLayout) itemView.findViewById(R.id.layoutSubTasks);
            pin = itemView.findViewById(R.id.viewPinned);
            layoutFrame = itemView.findViewById(R.id.layoutFrame);
            layoutCard = itemView.findViewById(R.id.layoutCard);

            layoutCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() is NO_POSITION while the item is being removed or
                    // rebound; such clicks are ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((MainActivity) mContext).editTask(v, getAdapterPosition());
                }
            });

            // Tapping the total time opens the time log for this task; the card view is passed
            // along with the position.
            totalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((MainActivity) mContext).openTimeLog(layoutCard, getAdapterPosition());
                }
            });

        }

        @Override
        public void onItemSelected() {
            // The dragged row is drawn at half opacity until the drag ends.
            layoutCard.setAlpha(0.5F);
        }

        @Override
        public void onItemClear() {
            // When the drag ends, full opacity returns and the queued tasks are saved in one call;
            // the set is copied and cleared first so the next drag starts empty and the saved list
            // is separate from it.
            layoutCard.setAlpha(1F);

            if (!tasksToSave.isEmpty()) {
                final ArrayList<Task> tasks = new ArrayList<Task>();
                tasks.addAll(tasksToSave);
                tasksToSave.clear();

                DbHelper.getInstance().saveTasksArrayListToDb(tasks);
            }
        }
    }

    /**
     * While a log is open and a task is active, rewrites the live views from the active task; once
     * no log is open, rebinds the last active row once and forgets it, so that row shows its
     * stopped state.
     */
    public void updateTimeViews() {
        if (Utils.isHaveOpenActiveLog() && MultiTaskTimeTrackerApplication.activeTask != null) {
            Task activeTask = MultiTaskTimeTrackerApplication.activeTask;

            // Both views are null until an active row has been bound; in that case nothing is
            // updated.
            if (totalTimeTaskTextView != null && currentTimeTextView != null) {
                currentTimeTextView.setText(Utils.timeToString(activeTask.getCurrentTime()));

                // The subtask total is rewritten only when a subtask is running and its row has
                // been bound.
                if (MultiTaskTimeTrackerApplication.activeSubTask != null && totalTimeSubTaskTextView != null) {
                    totalTimeSubTaskTextView.setText(Utils.timeToString(MultiTaskTimeTrackerApplication.activeSubTask.getTotalTime()));
                }

                if (activeTask.isLimitAsCountdown() && activeTask.getTimeLimit() > 0) {
                    totalTimeTaskTextView.setText(Utils.timeToString(activeTask.getTimeLimit() - activeTask.getTotalTime()));
                } else {
                    totalTimeTaskTextView.setText(Utils.timeToString(activeTask.getTotalTime()));
                }

                // Only the warning colour is set here; the next bind of the row resets the colour.
                if (activeTask.getTimeLimit() > 0 && activeTask.getTotalTime() > activeTask.getTimeLimit()) {
                    totalTimeTaskTextView.setTextColor(mContext.getResources().getColor(R.color.colorStatusOverLimitBackground));
                }
            }
        } else if (activeItemPosition != -1) {
            notifyItemChanged(activeItemPosition);
            activeItemPosition = -1;
            clearTimeViews();
        }
    }

    /**
     * Drops all live view references so later updates can't write into holders that now show other
     * tasks.
     */
    public void clearTimeViews() {
        currentTimeTextView = null;
        totalTimeTaskTextView = null;
        totalTimeSubTaskTextView = null;
        stopTimerButton = null;
    }

    /**
     * Position of the running row, or -1 when none is recorded.
     */
    public int getActivePosition() {
        return activeItemPosition;
    }
}
