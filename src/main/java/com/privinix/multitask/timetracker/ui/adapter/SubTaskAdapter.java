/*
 * Lists subtasks with a title, a visibility icon and a remove button, and can be built as
 * read-only. When it is editable, a tap on the title opens a rename dialog and the eye icon flips
 * the subtask's hidden flag. Remove deletes a subtask at once if it has no automatic or manual
 * time logs, and otherwise asks for confirmation first, showing the subtask's total time. Either
 * way the subtask is added to the host BaseTaskActivity's subTasksToRemove and the activity
 * resizes its list, so the context must be that activity. Drag moves swap both the list entries
 * and the subtasks' stored positions.
 */
package com.privinix.multitask.timetracker.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.ui.activity.BaseTaskActivity;
import com.privinix.multitask.timetracker.util.ItemTouchHelperAdapter;
import com.privinix.multitask.timetracker.util.ItemTouchHelperViewHolder;
import com.privinix.multitask.timetracker.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private LayoutInflater inflater;

    private Context mContext;

    /**
     * Fixed at construction. It decides whether the click listeners are attached and whether the
     * remove button is hidden.
     */
    private boolean isEditable;

    private ArrayList<SubTask> mSubTasks;

    /**
     * Holds the subtasks whose hidden flag has been toggled an odd number of times since the
     * adapter was created. Toggling subtask A once gives {A}, and toggling it again gives {}.
     */
    public HashSet<SubTask> mVisibilityChangedSubTasks = new HashSet<>();

    public SubTaskAdapter(Context context, ArrayList<SubTask> objects, boolean editable) {
        mContext = context;
        mSubTasks = objects;
        isEditable = editable;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public SubTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = inflater.inflate(R.layout.subtask_add_item, parent, false);

        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(SubTaskAdapter.ViewHolder holder, int position) {
        SubTask subTask = mSubTasks.get(position);

        holder.title.setText(subTask.getTitle());
        // Only the read-only state is applied here. This needs no else branch because isEditable
        // never changes, so every recycled holder already has the same state.
        if (!isEditable) {
            holder.title.setClickable(false);
            holder.remove.setVisibility(View.GONE);
        }

        // Both branches set the icon so that a recycled holder never shows the previous subtask's
        // visibility.
        if (subTask.isHidden()) {
            holder.visibility.setImageResource(R.drawable.ic_visibility_off_48dp);
        } else {
            holder.visibility.setImageResource(R.drawable.ic_visibility_48dp);
        }
    }

    @Override
    public int getItemCount() {
        return mSubTasks.size();
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Implements the drag highlight callbacks from ItemTouchHelperViewHolder, dimming the card
     * while it is being moved.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{

        public TextView title;
        public ImageView visibility;
        public View remove;

        public View layoutCard;

        public ViewHolder(View itemView) {

            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textSubTask);
            visibility = (ImageView) itemView.findViewById(R.id.buttonVisibilitySubTask);
            remove = itemView.findViewById(R.id.buttonRemoveSubTask);
            layoutCard = itemView.findViewById(R.id.layoutCard);

            // The listeners are attached once per holder. Each one looks up the subtask by its
            // current adapter position at click time, so it acts on the right item after recycling
            // or moves.
            if (isEditable) {
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the holder no longer maps to an item, for example
                        // while it is being removed, so the click is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            SubTask subTask = mSubTasks.get(position);
                            editSubTaskDialog(title, subTask);
                        }

                    }
                });

                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            SubTask subTask = mSubTasks.get(position);
                            // Only a subtask with no recorded time is removed without asking. Any
                            // logged time sends it through the confirmation dialog.
                            if (subTask.getAutoTimeLogs().isEmpty() && subTask.getManualTimeLogs().isEmpty()) {
                                ((BaseTaskActivity) mContext).subTasksToRemove.add(subTask);
                                // Removal is by object, while notifyItemRemoved uses the position
                                // captured before the list shrank.
                                mSubTasks.remove(subTask);
                                notifyItemRemoved(position);
                                ((BaseTaskActivity) mContext).setHeightOfSubTaskListByContent();
                            } else {
                                removeSubTaskDialog(subTask, position);
                            }
                        }
                    }
                });

                visibility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            SubTask subTask = mSubTasks.get(position);
                            // Changes the flag on the shared SubTask object itself, so the change
                            // is visible to whoever owns the list.
                            subTask.setHidden(!subTask.isHidden());

                            if (mVisibilityChangedSubTasks.contains(subTask)) {
                                mVisibilityChangedSubTasks.remove(subTask);
                            } else {
                                mVisibilityChangedSubTasks.add(subTask);
                            }

                            // Updates this holder's icon directly instead of rebinding the row
                            // through a notify call.
                            if (subTask.isHidden()) {
                                visibility.setImageResource(R.drawable.ic_visibility_off_48dp);
                            } else {
                                visibility.setImageResource(R.drawable.ic_visibility_48dp);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onItemSelected() {
            // Half alpha marks the card being dragged, and onItemClear restores it to full
            // opacity.
            layoutCard.setAlpha(0.5f);
        }

        @Override
        public void onItemClear() {
            layoutCard.setAlpha(1f);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        SubTask fromSubTask = mSubTasks.get(fromPosition);
        SubTask toSubTask = mSubTasks.get(toPosition);

        Utils.swapSubTaskPositions(fromSubTask, toSubTask);

        Collections.swap(mSubTasks, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    private void editSubTaskDialog(final TextView subTaskTitle, final SubTask subTask) {

        // Inflated with no parent because the dialog supplies the container when setView attaches
        // it.
        View viewInflated = inflater.inflate(R.layout.edit_subtask_dialog, null);

        final EditText editText = (EditText) viewInflated.findViewById(R.id.input);
        final String subject = subTask.getTitle();
        editText.setText(subject);
        // Places the cursor after the current title so that the user can append to it or delete
        // from its end.
        editText.setSelection(subject.length());

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.edit_subtask_title)
                .setView(viewInflated)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes a title of only spaces count as empty. That case shows a
                        // toast, the dialog closes and the old title stays.
                        String newTitle = editText.getText().toString().trim();

                        if (newTitle.isEmpty()) {
                            Toast.makeText(mContext, R.string.subtask_name_empty_error,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            // Updates the model and the row's TextView directly, and then asks the
                            // activity to resize the list for the new text.
                            subTask.setTitle(newTitle);
                            subTaskTitle.setText(newTitle);

                            ((BaseTaskActivity) mContext).setHeightOfSubTaskListByContent();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

    private void removeSubTaskDialog(final SubTask subTask, final int position) {
        // The message embeds the subtask's total time formatted by Utils.timeToString. Because the
        // dialog cannot be cancelled, the user must choose yes or no.
        new AlertDialog.Builder(mContext)
                .setMessage(String.format(mContext.getString(R.string.request_to_remove_subtask),
                        Utils.timeToString(subTask.getTotalTime())))
                .setCancelable(false)
                .setTitle(R.string.confirm_please)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        ((BaseTaskActivity) mContext).subTasksToRemove.add(subTask);
                        // Uses the position captured when the dialog was opened, and performs the
                        // same removal steps as the no-logs path.
                        mSubTasks.remove(subTask);
                        notifyItemRemoved(position);
                        ((BaseTaskActivity) mContext).setHeightOfSubTaskListByContent();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                })
                .show();
    }
}
