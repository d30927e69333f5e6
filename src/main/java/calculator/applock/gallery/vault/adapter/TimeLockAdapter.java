/*
 * Shows each stored time lock as a row whose controls edit that lock in the database and schedule
 * its weekly alarms. Every edit follows the same path: an ORMLite UpdateBuilder matched on
 * timeLock_id writes one column, the matching TimeLock in timeLocksList is changed too, and the
 * rows are redrawn. Days are kept as a comma-separated string of checkbox labels; forDay edits it
 * one label at a time, and startAlarm, cancelAlarm and setAlarms turn labels into repeating
 * AlarmManager broadcasts to AlarmReceiver, one per lock and day. A day's alarm is set only while
 * the lock's isTimeLocked flag is true; the switch sets or cancels all listed days at once, and
 * deleting a lock cancels them.
 */
package calculator.applock.gallery.vault.adapter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.TimeLock;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.locks.AddNewProfileActivity;
import calculator.applock.gallery.vault.receiver.AlarmReceiver;
import calculator.applock.gallery.vault.utils.Utility;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Listeners bound to a row capture its adapter position at bind time and index timeLocksList with
 * it. removeItems and setData redraw every row, so each captured position is refreshed after the
 * list changes.
 */
public class TimeLockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    String TAG = getClass().getSimpleName();
    Context context;
    /**
     * Held by reference, not copied: row listeners change its TimeLock objects in place and
     * removeItems removes from it, so the caller's list sees the same changes.
     */
    List<TimeLock> timeLocksList;
    private DatabaseHelper databaseHelper;
    /**
     * The pending intent and alarm manager from the latest startAlarm or cancelAlarm call; each
     * call reassigns them, so no earlier alarm can be reached through these fields.
     */
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    /**
     * A label's index plus one gives Calendar.SUNDAY (1) through Calendar.SATURDAY (7); the labels
     * looked up here come from the day checkbox texts and the stored days string.
     */
    private static final String[] DAYS = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Starts empty and is replaced with every stored profile each time the profile dialog opens;
     * if that query throws, the previous list is shown instead.
     */
    List<UserProfile> userProfilesList;
    /**
     * The adapter of the most recently opened profile dialog; that dialog's dismiss listener reads
     * the picked profile from it.
     */
    ProfileListInTimeLockAdapter profileListAdapter;
    Dao<TimeLock, Integer> timeLocksDao;


    public TimeLockAdapter(Context context, List<TimeLock> timeLocksList, DatabaseHelper databaseHelper) {
        this.context = context;
        this.timeLocksList = timeLocksList;
        this.databaseHelper = databaseHelper;
        this.userProfilesList = new ArrayList<>();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_lock_itemlist, parent, false);
        return new TimeLockViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Log.i(TAG, "onBindViewHolder: ");
        final TimeLockViewHolder timeLockViewHolder = (TimeLockViewHolder) holder;
        // This position and this TimeLock are captured by every listener below, so each action
        // edits the lock this row was bound to.
        final TimeLock timeLock = timeLocksList.get(position);
        Log.i(TAG, "onBindViewHolder: timeLock-->"+timeLocksList.get(position));
        timeLockViewHolder.txtTime.setText(timeLock.getCurrentTime());
        // A recycled holder still has the listeners of the lock it showed before. They are
        // dropped first, so setting this lock's switch and days writes nothing to that lock.
        timeLockViewHolder.switchTimeLock.setOnCheckedChangeListener(null);
        for (CheckBox day : new CheckBox[]{timeLockViewHolder.chkSunday, timeLockViewHolder.chkMonday, timeLockViewHolder.chkTuesday,
                timeLockViewHolder.chkWednesday, timeLockViewHolder.chkThursday, timeLockViewHolder.chkFriday, timeLockViewHolder.chkSaturday}) {
            day.setOnCheckedChangeListener(null);
        }
        if (timeLock.isTimeLocked){
            timeLockViewHolder.switchTimeLock.setChecked(true);
        }else {
            timeLockViewHolder.switchTimeLock.setChecked(false);
        }
        // The day checkboxes are set from the stored days while their listeners are null, so
        // binding runs no forDay and writes nothing.
        setCheckedDays(timeLock, timeLockViewHolder);
        timeLockViewHolder.txtTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: ");
                // The picker opens at the device's current time, not at the lock's stored time; in
                // 24-hour mode selectedHour runs from 0 to 23.
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        try {
                            UpdateBuilder<TimeLock, Integer> updateBuilder = databaseHelper.getTimeLockDao().updateBuilder();
                            updateBuilder.where().eq("timeLock_id", timeLocksList.get(position).getTimeLockId());
                            // The time is stored without zero padding: 9:05 is saved as "9:5", and
                            // startAlarm splits on the colon and parses each side, reading 9 and 5
                            // back.
                            updateBuilder.updateColumnValue("currentTime", "" + selectedHour + ":" + selectedMinute);
                            timeLocksList.get(position).setCurrentTime("" + selectedHour + ":" + selectedMinute);
                            // The list and rows show the new time before update() runs; if the
                            // update throws, the exception is only printed and the database row
                            // keeps its old time.
                            notifyDataSetChanged();
                            updateBuilder.update();
                            Log.i(TAG, "onTimeSet: time->" + "" + selectedHour + ":" + selectedMinute);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });

        timeLockViewHolder.chkSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox's own label is passed as the day, so the same text is both stored
                // in days and looked up in DAYS when an alarm is set or cancelled.
                forDay((String) buttonView.getText(), timeLock, isChecked, position);
            }
        });

        timeLockViewHolder.chkMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                forDay((String) buttonView.getText(), timeLock, isChecked, position);
            }
        });

        timeLockViewHolder.chkTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                forDay((String) buttonView.getText(), timeLock, isChecked, position);
            }
        });

        timeLockViewHolder.chkWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                forDay((String) buttonView.getText(), timeLock, isChecked, position);
            }
        });

        timeLockViewHolder.chkThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                forDay((String) buttonView.getText(), timeLock, isChecked, position);
            }
        });
        timeLockViewHolder.chkFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                forDay((String) buttonView.getText(), timeLock, isChecked, position);
            }
        });
        timeLockViewHolder.chkSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                forDay((String) buttonView.getText(), timeLock, isChecked, position);
            }
        });
        timeLockViewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Nothing is deleted here; deleteDialog removes the lock only when its Ok
                    // button is pressed.
                    deleteDialog(position,timeLock);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        timeLockViewHolder.imgCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: imgCollapse");
                // Collapsing hides layoutCollapse and shows the expand icon; the expand listener
                // below does the reverse and hides the icon again.
                timeLockViewHolder.imgExpand.setVisibility(View.VISIBLE);
                Utility.collapse(timeLockViewHolder.layoutCollapse);
            }
        });
        timeLockViewHolder.imgExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: imgExpand");
                Utility.expand(timeLockViewHolder.layoutCollapse);
                timeLockViewHolder.imgExpand.setVisibility(View.GONE);
            }
        });
        timeLockViewHolder.layoutEnableProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a dialog listing every profile; the one picked there is written to this
                // lock when the dialog closes.
                enableProfileDialog(position,timeLockViewHolder);
            }
        });

        // This writes the isTimeLocked flag and sets or cancels the alarms of the lock's days. forDay
        // schedules a day's alarm only while this flag is true.
        timeLockViewHolder.switchTimeLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    try {
                        // The flag is set on the list object as well as in the database, because
                        // forDay reads it from timeLocksList to decide whether a later day change
                        // touches alarms.
                        timeLocksList.get(position).isTimeLocked=true;
                        UpdateBuilder<TimeLock, Integer> updateBuilder = databaseHelper.getTimeLockDao().updateBuilder();
                        updateBuilder.where().eq("timeLock_id", timeLocksList.get(position).getTimeLockId());
                        updateBuilder.updateColumnValue("isTimeLocked",true);
                        updateBuilder.update();
                        // Alarms are set from the list object, so they use its current time and
                        // days, one alarm for each listed day.
                        setAlarms(timeLocksList.get(position), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        timeLocksList.get(position).isTimeLocked=false;
                        UpdateBuilder<TimeLock, Integer> updateBuilder = databaseHelper.getTimeLockDao().updateBuilder();
                        updateBuilder.where().eq("timeLock_id", timeLocksList.get(position).getTimeLockId());
                        updateBuilder.updateColumnValue("isTimeLocked",false);
                        updateBuilder.update();
                        setAlarms(timeLocksList.get(position), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        timeLockViewHolder.editName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLabelDialog(position,timeLockViewHolder);
            }
        });
        timeLockViewHolder.editName.setText(timeLocksList.get(position).getTimeLockTitle());
        // The profile name is read without a null check, so each bound lock needs a user profile.
        timeLockViewHolder.txtProfileTitle.setText(timeLock.getUserProfile().getProfileName());

    }

    /**
     * Checks a day box when its label appears in the lock's comma-separated days: "Mon,Wed,"
     * checks Mon and Wed and clears the other five; empty or null days clears all seven.
     */
    private void setCheckedDays(TimeLock timeLock, TimeLockViewHolder timeLockViewHolder) {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(timeLock.getDays())) {
            list = new ArrayList<String>(Arrays.asList(timeLock.getDays().split(",")));
        }
        timeLockViewHolder.chkSunday.setChecked(list.contains(timeLockViewHolder.chkSunday.getText().toString()));
        timeLockViewHolder.chkMonday.setChecked(list.contains(timeLockViewHolder.chkMonday.getText().toString()));
        timeLockViewHolder.chkTuesday.setChecked(list.contains(timeLockViewHolder.chkTuesday.getText().toString()));
        timeLockViewHolder.chkWednesday.setChecked(list.contains(timeLockViewHolder.chkWednesday.getText().toString()));
        timeLockViewHolder.chkThursday.setChecked(list.contains(timeLockViewHolder.chkThursday.getText().toString()));
        timeLockViewHolder.chkFriday.setChecked(list.contains(timeLockViewHolder.chkFriday.getText().toString()));
        timeLockViewHolder.chkSaturday.setChecked(list.contains(timeLockViewHolder.chkSaturday.getText().toString()));

    }

    /**
     * Adds or removes one day label in the item's comma-separated "days" value, saves it, and
     * sets or cancels the alarm for that label when the lock is on.
     */
    private void forDay(String day, TimeLock timeLock, boolean isChecked, int position) {
        // Empty or null days start an empty list; split drops the trailing empty piece, so
        // "Mon,Wed," gives ["Mon", "Wed"].
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(timeLock.getDays())) {
            list = new ArrayList<String>(Arrays.asList(timeLock.getDays().split(",")));
        }

        if (isChecked) {
            // The contains checks keep each label at most once, and unchecking a label that is not
            // stored leaves the list as it was.
            if (!list.contains(day)) {
                list.add(day);
            }
        } else {
            if (list.contains(day)) {
                list.remove(day);
            }
        }
        // Each label is written with a trailing comma: ["Mon"] plus a checked "Wed" gives
        // "Mon,Wed,", and unchecking "Mon" from that gives "Wed,". With no days left the string is
        // empty, which setCheckedDays and setAlarms read as no days.
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s.trim());
            sb.append(",");
        }
        Log.i(TAG, "forDay: days List-->" + list.toString() + "--" + sb.toString());

        try {
            // The row is saved before the in-memory lock changes; if the update throws, setDays
            // and the alarm step are skipped and the lock keeps its old days.
            UpdateBuilder<TimeLock, Integer> updateBuilder = databaseHelper.getTimeLockDao().updateBuilder();
            updateBuilder.where().eq("timeLock_id", timeLock.getTimeLockId());
            updateBuilder.updateColumnValue("days", sb.toString());
            updateBuilder.update();
            timeLock.setDays(sb.toString());
            // With the lock off, the day is only saved; switching the lock on later sets alarms
            // for every stored day through setAlarms.
            if (timeLocksList.get(position).isTimeLocked()) {
                Log.i(TAG, "forDay: T-" + timeLocksList.get(position));
                if (isChecked) {
                    startAlarm(day, timeLock);
                } else {
                    cancelAlarm(day, timeLock);
                }
            }
            // Puts the captured lock back at this position, so the list holds the object whose
            // days were just set.
            timeLocksList.set(position, timeLock);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws every row rather than only the removed one, so the positions captured by the
     * remaining rows' listeners are rebound to their new indexes.
     */
    public void removeItems(int position) {
        timeLocksList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the list and redraws every row; the new list object is kept as given, not copied.
     */
    public void setData(List<TimeLock> timeLockList) {
        this.timeLocksList = timeLockList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: " + timeLocksList.size());
        // The row count is the size of the current list, so an empty list shows no rows.
        return timeLocksList.size();

    }

    /**
     * Looks up each view of a row once when the holder is created; onBindViewHolder then only sets
     * values and listeners on them.
     */
    public class TimeLockViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTime, txtProfileTitle;
        private Switch switchTimeLock;
        private ImageView imgDelete;
        private CheckBox chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday;
        private EditText editName;
        private ImageView imgCollapse;
        private LinearLayout layoutCollapse;
        private ImageView imgExpand;
        private RelativeLayout layoutEnableProfile;

        public TimeLockViewHolder(View itemView) {
            super(itemView);
            txtTime = (TextView) itemView.findViewById(R.id.txt_time);
            txtProfileTitle = (TextView) itemView.findViewById(R.id.txt_profile_title);
            switchTimeLock = (Switch) itemView.findViewById(R.id.switch_time_lock);
            imgDelete = (ImageView) itemView.findViewById(R.id.img_delete);
            chkSunday = (CheckBox) itemView.findViewById(R.id.chk_sunday);
            chkMonday = (CheckBox) itemView.findViewById(R.id.chk_monday);
            chkTuesday = (CheckBox) itemView.findViewById(R.id.chk_tuesday);
            chkWednesday = (CheckBox) itemView.findViewById(R.id.chk_wednesday);
            chkThursday = (CheckBox) itemView.findViewById(R.id.chk_thursday);
            chkFriday = (CheckBox) itemView.findViewById(R.id.chk_friday);
            chkSaturday = (CheckBox) itemView.findViewById(R.id.chk_saturday);
            editName = (EditText) itemView.findViewById(R.id.edit_name);
            imgCollapse = (ImageView) itemView.findViewById(R.id.img_collapse);
            layoutCollapse = (LinearLayout) itemView.findViewById(R.id.layout_collapse);
            imgExpand = (ImageView) itemView.findViewById(R.id.img_expand);
            layoutEnableProfile = (RelativeLayout) itemView.findViewById(R.id.layout_enable_profile);

        }
    }

    /**
     * Builds a dialog that lists all profiles through ProfileListInTimeLockAdapter and, on
     * dismissal, saves the picked profile to the lock at this position and shows its name in the
     * row.
     */
    private void enableProfileDialog(final int position, final TimeLockViewHolder timeLockViewHolder) {
        Log.i(TAG, "enableProfileDialog: ");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enable_profile);
        RecyclerView rvTimeLock = (RecyclerView) dialog.findViewById(R.id.rv_time_lock);
        Button btnAddNewProfile = (Button) dialog.findViewById(R.id.btn_add_new_profile);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        rvTimeLock.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        rvTimeLock.setLayoutManager(layoutManager);

        try {
            Dao<UserProfile, Integer> profileDao = databaseHelper.getUserProfilesDao();
            // The profile list is loaded anew each time the dialog opens, so profiles stored since
            // the last opening are included.
            userProfilesList = profileDao.queryForAll();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is given the dialog, and its getUserProfile result is what the dismiss
        // listener saves.
        profileListAdapter = new ProfileListInTimeLockAdapter(context, userProfilesList, databaseHelper, dialog);

        rvTimeLock.setAdapter(profileListAdapter);

        btnAddNewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddNewProfileActivity.class);
                // The new-profile screen is started from the adapter's context, on top of this
                // dialog.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "onDismiss: ");
                // A dismissal with no profile picked (Cancel, back) leaves the lock as it was.
                if (profileListAdapter != null && profileListAdapter.getUserProfile() != null) {
                    try {
                        timeLocksDao=databaseHelper.getTimeLockDao();
                        UpdateBuilder<TimeLock, Integer> updateBuilder = databaseHelper.getTimeLockDao().updateBuilder();
                        updateBuilder.where().eq("timeLock_id", timeLocksList.get(position).getTimeLockId());
                        // The picked profile is written to the userProfile_id column and set on
                        // the list object, so both the database and the row refer to the same
                        // profile.
                        updateBuilder.updateColumnValue("userProfile_id", profileListAdapter.getUserProfile());
                        timeLocksList.get(position).setUserProfile(profileListAdapter.getUserProfile());
                        Log.i(TAG, "onDismiss: timeLockList-->"+timeLocksList.get(position));
                        notifyDataSetChanged();
                        updateBuilder.update();
                        // The row's profile title is also set directly on the holder passed in,
                        // besides the full redraw above.
                        timeLockViewHolder.txtProfileTitle.setText(timeLocksList.get(position).getUserProfile().getProfileName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation; Ok deletes the lock's row, cancels its day alarms and removes it from
     * the list, and Cancel only closes the dialog.
     */
    private void deleteDialog(final int position, final TimeLock timeLock) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete_time_lock_dialog_title))
                .setMessage(context.getString(R.string.delete_time_lock_dialog_message))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            DeleteBuilder<TimeLock, Integer> deleteBuilder = databaseHelper.getTimeLockDao().deleteBuilder();
                            deleteBuilder.where().eq("timeLock_id", timeLock.timeLockId);
                            deleteBuilder.delete();
                            // Every listed day's alarm is cancelled whether or not the lock was
                            // switched on, so no broadcast for a deleted lock stays scheduled.
                            setAlarms(timeLock, false);
                            // The lock leaves the list only after the delete and the cancels
                            // succeed; a SQLException is printed and the row stays.
                            removeItems(position);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Shows a text dialog seeded with the lock's current title; Ok writes the entered text to the
     * timeLockTitle column and the list object, then shows it in the row's name field.
     */
    private void addLabelDialog(final int position, final TimeLockViewHolder timeLockViewHolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();
        View subView = LayoutInflater.from(context).inflate(R.layout.add_new_profile_dialog, null);

        final EditText editName = (EditText) subView.findViewById(R.id.edit_profile_name);
        editName.setText(timeLocksList.get(position).getTimeLockTitle());
        builder.setTitle("Name");
        builder.setView(subView);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "onClick: ");
                try {
                    UpdateBuilder<TimeLock, Integer> updateBuilder = databaseHelper.getTimeLockDao().updateBuilder();
                    updateBuilder.where().eq("timeLock_id", timeLocksList.get(position).getTimeLockId());
                    // The column gets the field's Editable value, while the list object gets it as
                    // a String through toString.
                    updateBuilder.updateColumnValue("timeLockTitle", editName.getText());
                    timeLocksList.get(position).setTimeLockTitle(editName.getText().toString());
                    notifyDataSetChanged();
                    updateBuilder.update();
                    timeLockViewHolder.editName.setText(timeLocksList.get(position).getTimeLockTitle());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                Toast.makeText(context, "Cancel", Toast.LENGTH_LONG).show();
            }
        });
        builder.show();
    }

    /**
     * Schedules a weekly alarm for one day of the lock at its stored "H:M" time, carrying the lock
     * and the day label in the intent extras. The stored time must contain a colon; without one
     * indexOf returns -1 and the substring call throws.
     */
    public void startAlarm(String day, TimeLock timeLock) {
        String time = timeLock.getCurrentTime();
        Calendar cal = Calendar.getInstance();
        // Hour and minute are parsed from either side of the first colon: "21:30" sets 21 and 30,
        // and seconds and milliseconds are zeroed so the alarm fires on the minute.
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, time.indexOf(":"))));
        cal.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":") + 1)));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Setting DAY_OF_WEEK moves the date to that weekday within the calendar's current week;
        // a moment already past goes to the same weekday of next week.
        cal.set(Calendar.DAY_OF_WEEK, (Arrays.asList(DAYS).indexOf(day) + 1));
        // With a Sunday-first week, on a Saturday at noon a "Sun" alarm at "8:0" first lands on
        // the past Sunday, which is not after now, so seven days are added and it fires the next
        // morning. Using <= also moves a time equal to now to the next week.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 7);
        }
        Log.i(TAG, "startAlarm: get Days->" + cal.get(Calendar.DAY_OF_WEEK) + "cal-->" + cal);
        Long alarmTime = cal.getTimeInMillis();
        Log.i(TAG, "startAlarm: alrmTime->" + alarmTime);

        Intent intent = new Intent(context, AlarmReceiver.class);
        Bundle bundle=new Bundle();
        // The whole lock is serialized into the extras with its day label, so the receiver gets
        // the lock's values as they were when this alarm was set.
        bundle.putSerializable("TimeLock",timeLock);
        bundle.putString("day", day);
        Log.i(TAG, "startAlarm: get Bundle-->"+bundle.getSerializable("TimeLock"));
        intent.putExtras(bundle);
        // One request code per time lock and day, so each day keeps its own alarm; setting a day
        // again replaces that day's alarm and its TimeLock.
        pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode(day, timeLock),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires at the wall-clock time even when the device sleeps, and the seven-day
        // interval repeats it on the same weekday and time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);

        Toast.makeText(context, "Alarm set on Time Interval" + (alarmTime) + " seconds", Toast.LENGTH_LONG).show();
    }

    /**
     * The request code of a lock's alarm for the day, one per time lock and day; startAlarm and
     * cancelAlarm both use it.
     */
    private int alarmRequestCode(String day, TimeLock timeLock) {
        // For lock id 3 and "Tue" (index 2) this gives 11450 + 21 + 2 = 11473; lock 4's codes
        // begin at 11478, and because the day index stays below 7, no two locks or days share a
        // code.
        return 11450 + timeLock.getTimeLockId() * 7 + Arrays.asList(DAYS).indexOf(day);
    }

    /**
     * Cancels the alarm startAlarm set for the day: the same receiver and request code.
     */
    private void cancelAlarm(String day, TimeLock timeLock) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching compares the receiver component and request code, not extras, so
        // this bare intent finds the alarm that startAlarm set with the TimeLock extras.
        alarmManager.cancel(PendingIntent.getBroadcast(context, alarmRequestCode(day, timeLock), intent, 0));
    }

    /**
     * Sets (on) or cancels (off) the alarm of each day the lock lists.
     */
    private void setAlarms(TimeLock timeLock, boolean on) {
        // A lock with no days has no alarms to set or cancel.
        if (TextUtils.isEmpty(timeLock.getDays())) {
            return;
        }
        // Split drops the trailing empty piece left by the stored format, so "Mon,Wed," sets or
        // cancels exactly two alarms.
        for (String day : timeLock.getDays().split(",")) {
            if (on) {
                startAlarm(day, timeLock);
            } else {
                cancelAlarm(day, timeLock);
            }
        }
    }
}
