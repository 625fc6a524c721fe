/*
 * Builds the shared task-editing screen: the form, the drag-sortable subtask list and the controls
 * for adding subtasks. It never loads or saves a task itself. A subclass must set task before any
 * subtask is added, because addNewSubTasks reads its id. The subTasks list is handed to
 * SubTaskAdapter by reference, so code that changes it must call notifyDataSetChanged and then
 * setHeightOfSubTaskListByContent to resize the list. subTasksToRemove holds subtasks that whoever
 * saves should delete.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.SubTaskSort;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.adapter.SubTaskAdapter;
import com.privinix.multitask.timetracker.util.DividerItemDecoration;
import com.privinix.multitask.timetracker.util.InputFilterMinMax;
import com.privinix.multitask.timetracker.util.OnStartDragListener;
import com.privinix.multitask.timetracker.util.SimpleItemTouchHelperCallback;
import com.privinix.multitask.timetracker.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements OnStartDragListener so a drag on a subtask row can be passed to the ItemTouchHelper
 * attached in onCreate.
 */
public class BaseTaskActivity extends AppCompatActivity implements OnStartDragListener {
    protected Task task;
    protected RecyclerView recyclerView;
    protected EditText title, description;
    protected EditText hours, minutes;
    protected Switch isPinned, isHaveLimit, isNoOverLimit, isLimitAsCountdown;
    protected View limitLayout;
    protected EditText newSubTaskTitle;
    protected View addSubTaskButton;
    protected SubTaskAdapter adapter;
    protected ArrayList<SubTask> subTasks;
    public ArrayList<SubTask> subTasksToRemove;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        subTasks = new ArrayList<>();
        subTasksToRemove = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter gets this activity and the same list object as subTasks, so later additions
        // and sorts on subTasks are seen by it.
        adapter = new SubTaskAdapter(this, subTasks, true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Attaching SimpleItemTouchHelperCallback, wired to the adapter, enables row dragging;
        // onStartDrag relies on mItemTouchHelper being set here.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        title = (EditText) findViewById(R.id.editTitle);
        description = (EditText) findViewById(R.id.editDesctiption);
        // Turning off horizontal scrolling and allowing unlimited lines lets the title and
        // description wrap onto as many lines as the text needs.
        title.setHorizontallyScrolling(false);
        title.setMaxLines(Integer.MAX_VALUE);
        description.setHorizontallyScrolling(false);
        description.setMaxLines(Integer.MAX_VALUE);

        hours = (EditText) findViewById(R.id.editLimitHours);
        // Hours accept 0 to 999 and minutes accept 0 to 9999, so more than 59 minutes can be
        // typed. When the minutes field loses focus, both fields are passed to
        // Utils.minutesToHours.
        hours.setFilters(new InputFilter[]{new InputFilterMinMax(0, 999)});
        minutes = (EditText) findViewById(R.id.editLimitMinutes);
        minutes.setFilters(new InputFilter[]{new InputFilterMinMax(0, 9999)});
        minutes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.minutesToHours(minutes, hours);
                }
            }
        });
        limitLayout = findViewById(R.id.layoutLimit);

        isPinned = (Switch) findViewById(R.id.switchPinned);
        isHaveLimit = (Switch) findViewById(R.id.switchLimit);
        isNoOverLimit = (Switch) findViewById(R.id.switchOverLimit);
        isLimitAsCountdown = (Switch) findViewById(R.id.switchLimitAsCountdown);

        // The limit fields are shown only while the limit switch is on; a subclass that calls
        // setChecked gets the same visibility change whenever the state flips.
        isHaveLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    limitLayout.setVisibility(View.VISIBLE);
                } else {
                    limitLayout.setVisibility(View.GONE);
                }
            }
        });

        newSubTaskTitle = (EditText) findViewById(R.id.editNewSubTask);
        newSubTaskTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Reacts to a hardware Enter key or the keyboard's Next action. Blank text adds
                // nothing, but the action is still reported as handled, so the default Next
                // behaviour does not run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (!newSubTaskTitle.getText().toString().trim().isEmpty()) {
                        addNewSubTasks(newSubTaskTitle.getText().toString().trim());
                        newSubTaskTitle.setText("");
                    }

                    handled = true;
                }
                return handled;
            }
        });

        addSubTaskButton = findViewById(R.id.buttonAddSubTask);
        addSubTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same rule as the editor action: the text is trimmed, ignored when
                // blank, and the field is cleared after adding.
                if (!newSubTaskTitle.getText().toString().trim().isEmpty()) {
                    addNewSubTasks(newSubTaskTitle.getText().toString().trim());
                    newSubTaskTitle.setText("");
                }
            }
        });
    }

    /**
     * Appends a subtask bound to the current task, with a fresh id and a position from
     * Utils.getMaxSubTaskPosition over the current list. The empty check guards direct callers,
     * since both UI paths already trim and skip blank text.
     */
    protected void addNewSubTasks(String title) {
        if (!title.isEmpty()) {
            SubTask subTask = new SubTask();
            subTask.setId(Utils.newId());
            subTask.setPosition(Utils.getMaxSubTaskPosition(subTasks));
            subTask.setTitle(title);
            subTask.setTaskId(task.getId());
            subTask.setTask(task);
            subTasks.add(subTask);
            adapter.notifyDataSetChanged();
            setHeightOfSubTaskListByContent();
        }
    }

    /**
     * Sorts in place with SubTaskSort; callers notify the adapter afterwards.
     */
    protected void sortSubTasks() {
        Collections.sort(subTasks, new SubTaskSort());
    }

    /**
     * Each call registers a one-shot pre-draw listener, which removes itself first so it runs for
     * a single frame. It then sets the list's layout height to its computed content height. A
     * result of 0 keeps the old height, and returning true lets that frame draw.
     */
    public void setHeightOfSubTaskListByContent() {
        // Once laid out, stretch the list to the full height of its content
        recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        final int listViewHeight = recyclerView.computeVerticalScrollRange();
                        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                        if (listViewHeight > 0) {
                            params.height = listViewHeight;
                            recyclerView.setLayoutParams(params);
                        }
                        return true;
                    }
                });
    }

    /**
     * Starts a drag on a row's view holder through the attached ItemTouchHelper.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }
}
