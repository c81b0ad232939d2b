/*
 * Lists meal columns in rows, letting the user show or hide a column, rename it and recolor it;
 * positions 0 to 6 each map to a fixed column. getView takes each row's color from static fields
 * on EMPApplication and its shown state from MainActivity, and attaches a ColumnRenameListener for
 * the edit dialog. Hiding a column goes through a confirmation dialog before calling a
 * MainActivity setter, while showing it again takes effect at once. saveColumn, reached from the
 * rename flow, updates the same static fields and the activity's preferences together and logs
 * each rename to Answers.
 */
package com.jalvania.easymenuplanner.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.ui.MainActivity;

import java.util.List;

public class MealColumnAdapter extends ArrayAdapter<String> {

    /**
     * Set once from the constructor's context; the rename listeners reach the activity through
     * this field to build dialogs, read strings, save preferences and find the current fragment.
     */
    MainActivity activity;

    public MealColumnAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        // The cast requires the adapter to be built with a MainActivity as its context; any other
        // Context throws ClassCastException here.
        activity = (MainActivity) context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and writes getItem(position) into the text
        // view whose id was passed to the constructor, so the column name shown comes from the
        // list given to the adapter.
        View v = super.getView(position, convertView, parent);

        TextView text = v.findViewById(R.id.text1);
        final CheckBox checkBox = v.findViewById(R.id.checkBox);
        Button colorButton = v.findViewById(R.id.color_button);
        ImageButton editButton = v.findViewById(R.id.edit_button);
        // A new listener per getView call holds this row's position, so a recycled convertView is
        // rebound to its current column; the row itself, the edit button and the color button all
        // open the same rename and color dialog.
        ColumnRenameListener listener = new ColumnRenameListener(this, text, colorButton, position);
        v.setOnClickListener(listener);
        editButton.setOnClickListener(listener);
        colorButton.setOnClickListener(listener);

        // Unchecking a column asks for confirmation, since its dishes will be lost
        switch (position) {
            // Position 0 is breakfast; positions 1 to 3 use the lunch fields and accessors and 4
            // to 6 the dinner ones, each case repeating this pattern with its own color field,
            // getter, setter and warning text.
            case 0:
                colorButton.setBackgroundColor(EMPApplication.breakfastColor);
                // Read from the activity every time the row is bound, so a rebuilt row shows the
                // state last set through the setters below.
                checkBox.setChecked(activity.isBreakfastShown());
                // An OnClickListener, not a checked-change listener: when onClick runs the click
                // has already toggled the box, and the setChecked calls in the dialog callbacks do
                // not fire onClick again, so restoring the check cannot reopen the dialog.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unchecked here means the box went from checked to unchecked with this
                        // click, which is the only case that asks for confirmation.
                        if (!checkBox.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.breakfast_dishes_will_be_lost));
                            // Only confirming hides the column; the box already shows unchecked,
                            // so setChecked(false) just keeps it in step with the new state.
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setBreakfastIncluded(false);
                                    checkBox.setChecked(false);
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancel, like closing the dialog, puts the check back to
                                    // undo the toggle the click already made.
                                    checkBox.setChecked(true);
                                }
                            });
                            // Dismissal by back press or a touch outside calls neither button, so
                            // without this the box would stay unchecked while the column stays
                            // shown.
                            builder.setOnCancelListener(dialogInterface -> checkBox.setChecked(true));
                            builder.show();
                        } else {
                            // Re-checking needs no dialog and restores the column straight away.
                            activity.setBreakfastIncluded(true);
                            checkBox.setChecked(true);
                        }
                    }
                });
                break;
            // Position 1 follows the same flow as position 0, with lunch1Color, isLunchShown,
            // setIncludeLunch and the lunch warning.
            case 1:
                colorButton.setBackgroundColor(EMPApplication.lunch1Color);
                checkBox.setChecked(activity.isLunchShown());
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!checkBox.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.lunch_dishes_will_be_lost));
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setIncludeLunch(false);
                                    checkBox.setChecked(false);
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBox.setChecked(true);
                                }
                            });
                            builder.setOnCancelListener(dialogInterface -> checkBox.setChecked(true));
                            builder.show();
                        } else {
                            activity.setIncludeLunch(true);
                            checkBox.setChecked(true);
                        }
                    }
                });
                break;
            // Position 2 pairs lunch2Color with the lunch side 1 getter and setter, and shares the
            // lunch warning text with positions 1 and 3.
            case 2:
                colorButton.setBackgroundColor(EMPApplication.lunch2Color);
                checkBox.setChecked(activity.isLunchSide1Shown());
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!checkBox.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.lunch_dishes_will_be_lost));
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setLunchSide1Included(false);
                                    checkBox.setChecked(false);
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBox.setChecked(true);
                                }
                            });
                            builder.setOnCancelListener(dialogInterface -> checkBox.setChecked(true));
                            builder.show();
                        } else {
                            activity.setLunchSide1Included(true);
                            checkBox.setChecked(true);
                        }
                    }
                });
                break;
            // Position 3 pairs lunch3Color with the lunch side 2 accessors, so the color field
            // numbers run one higher than the side accessor numbers.
            case 3:
                colorButton.setBackgroundColor(EMPApplication.lunch3Color);
                checkBox.setChecked(activity.isLunchSide2Shown());
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!checkBox.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.lunch_dishes_will_be_lost));
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setLunchSide2Included(false);
                                    checkBox.setChecked(false);
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBox.setChecked(true);
                                }
                            });
                            builder.setOnCancelListener(dialogInterface -> checkBox.setChecked(true));
                            builder.show();
                        } else {
                            activity.setLunchSide2Included(true);
                            checkBox.setChecked(true);
                        }
                    }
                });
                break;
            // Position 4 switches to the dinner fields and the dinner warning, which positions 5
            // and 6 reuse.
            case 4:
                colorButton.setBackgroundColor(EMPApplication.dinner1Color);
                checkBox.setChecked(activity.isDinnerShown());
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!checkBox.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.dinner_dishes_will_be_lost));
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setDinnerIncluded(false);
                                    checkBox.setChecked(false);
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBox.setChecked(true);
                                }
                            });
                            builder.setOnCancelListener(dialogInterface -> checkBox.setChecked(true));
                            builder.show();
                        } else {
                            activity.setDinnerIncluded(true);
                            checkBox.setChecked(true);
                        }
                    }
                });
                break;
            // Position 5 pairs dinner2Color with the dinner side 1 accessors, mirroring position 2
            // for dinner.
            case 5:
                colorButton.setBackgroundColor(EMPApplication.dinner2Color);
                checkBox.setChecked(activity.isDinnerSide1Shown());
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!checkBox.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.dinner_dishes_will_be_lost));
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setDinnerSide1Included(false);
                                    checkBox.setChecked(false);
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBox.setChecked(true);
                                }
                            });
                            builder.setOnCancelListener(dialogInterface -> checkBox.setChecked(true));
                            builder.show();
                        } else {
                            activity.setDinnerSide1Included(true);
                            checkBox.setChecked(true);
                        }
                    }
                });
                break;
            // Position 6 pairs dinner3Color with the dinner side 2 accessors; no case follows, so
            // any higher position gets no color, check state or checkbox listener from this
            // switch.
            case 6:
                colorButton.setBackgroundColor(EMPApplication.dinner3Color);
                checkBox.setChecked(activity.isDinnerSide2Shown());
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!checkBox.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.dinner_dishes_will_be_lost));
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setDinnerSide2Included(false);
                                    checkBox.setChecked(false);
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBox.setChecked(true);
                                }
                            });
                            builder.setOnCancelListener(dialogInterface -> checkBox.setChecked(true));
                            builder.show();
                        } else {
                            activity.setDinnerSide2Included(true);
                            checkBox.setChecked(true);
                        }
                    }
                });
                break;
        }

        // Applied to every row after the switch whatever its position, using the accent color
        // resource resolved through ContextCompat.
        text.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.accent));
        // Draws a white shadow with radius 2, offset 2 right and 2 down, behind the accent-colored
        // text.
        text.setShadowLayer(2, 2, 2, Color.WHITE);

        return v;
    }

    // A color of 0 means the color was not changed
    void saveColumn(int columnId, String name, int color) {
        // getPreferences(MODE_PRIVATE) opens the activity's own private preference file, so these
        // values are only visible through that same activity's preferences.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        // Each case logs the rename, overwrites the static name on EMPApplication and queues the
        // name write; the color takes the same path only when nonzero. A columnId outside 0 to 6
        // matches no case, so nothing is logged and apply() commits an empty edit.
        switch (columnId) {
            case 0:
                // Logging comes before the assignment so the event still sees the name being
                // replaced rather than the new one twice.
                logColumnRename(columnId, EMPApplication.breakfastName, name);
                EMPApplication.breakfastName = name;
                editor.putString("prefBreakfastName", name);
                // With color 0 both the static field and the stored color keep their previous
                // values, so the row's button and palette show the old color the next time the row
                // is bound.
                if (color != 0) {
                    EMPApplication.breakfastColor = color;
                    editor.putInt("prefBreackfastColor", color);
                }
                break;
            case 1:
                // Position 1 writes lunch1Name and prefLunch1Name; the lunch and dinner columns
                // are numbered 1 to 3 in both field names and keys.
                logColumnRename(columnId, EMPApplication.lunch1Name, name);
                EMPApplication.lunch1Name = name;
                editor.putString("prefLunch1Name", name);
                if (color != 0) {
                    EMPApplication.lunch1Color = color;
                    editor.putInt("prefLunch1Color", color);
                }
                break;
            case 2:
                logColumnRename(columnId, EMPApplication.lunch2Name, name);
                EMPApplication.lunch2Name = name;
                editor.putString("prefLunch2Name", name);
                if (color != 0) {
                    EMPApplication.lunch2Color = color;
                    editor.putInt("prefLunch2Color", color);
                }
                break;
            case 3:
                logColumnRename(columnId, EMPApplication.lunch3Name, name);
                EMPApplication.lunch3Name = name;
                editor.putString("prefLunch3Name", name);
                if (color != 0) {
                    EMPApplication.lunch3Color = color;
                    editor.putInt("prefLunch3Color", color);
                }
                break;
            case 4:
                // From here the dinner columns are stored, dinner1 for position 4 up to dinner3
                // for position 6.
                logColumnRename(columnId, EMPApplication.dinner1Name, name);
                EMPApplication.dinner1Name = name;
                editor.putString("prefDinner1Name", name);
                if (color != 0) {
                    EMPApplication.dinner1Color = color;
                    editor.putInt("prefDinner1Color", color);
                }
                break;
            case 5:
                logColumnRename(columnId, EMPApplication.dinner2Name, name);
                EMPApplication.dinner2Name = name;
                editor.putString("prefDinner2Name", name);
                if (color != 0) {
                    EMPApplication.dinner2Color = color;
                    editor.putInt("prefDinner2Color", color);
                }
                break;
            case 6:
                logColumnRename(columnId, EMPApplication.dinner3Name, name);
                EMPApplication.dinner3Name = name;
                editor.putString("prefDinner3Name", name);
                if (color != 0) {
                    EMPApplication.dinner3Color = color;
                    editor.putInt("prefDinner3Color", color);
                }
                break;
        }

        // apply() writes to disk asynchronously, but the static fields above already hold the new
        // values, so code reading them sees the change before the write finishes.
        editor.apply();
    }

    /**
     * Sends one custom Answers event for every save of a known column, even when the new name
     * equals the old one, since saveColumn calls it unconditionally.
     */
    private void logColumnRename(int columnId, String oldName, String newName) {
        // The attribute joins id, old and new name with " / ", e.g. columnId 2, old "Side", new
        // "Salad" gives "2 / Side / Salad"; a null old name appears as "null" by Java string
        // concatenation.
        Answers.getInstance().logCustom(new CustomEvent("Name of column changed")
                .putCustomAttribute("Column / Old name / New name", Integer.toString(columnId) + " / " + oldName + " / " + newName));
    }
}
