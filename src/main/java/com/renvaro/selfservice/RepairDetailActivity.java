/*
 * Shows one repair, passed in the launching intent's "REPAIR" extra, as a title, a description and
 * a vertical list of steps. From the step matching the repair's current status, the user can start
 * a chase, amend or cancel form. onCreate builds the step views and asks formExists, which scans
 * the form catalogue by case-insensitive name, whether each of the three buttons should show.
 * openForm builds a task seeded with the repair id and action and hands it to TaskActivity as
 * JSON. onResume lets the Application decide whether the inactivity password prompt is due.
 */
package com.renvaro.selfservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaro.business.FormDetails;
import com.renvaro.business.FormManager;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.forms.dataitems.StringDataItem;
import com.renvaro.utilities.EventLog;

import androidx.appcompat.app.AppCompatActivity;

import org.joda.time.DateTime;

public class RepairDetailActivity extends AppCompatActivity {
    /**
     * Performs a linear, case-insensitive name match over all form details, so "Chase Repair"
     * matches "chase repair". Any exception from the form manager is logged and treated as not
     * found, which hides the related button.
     */
    private boolean formExists(String formName) {
        try {
            for (final FormDetails atLoopItem : FormManager.getInstance().getAllFormDetails()) {
                if (atLoopItem.getName().equalsIgnoreCase(formName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            EventLog.logException(e);
        }

        return false;
    }

    /**
     * Uses the first form whose name matches case-insensitively. If nothing matches or anything
     * throws, nothing starts and this screen stays open.
     */
    private void openForm(String formName, String repairId, String repairAction) {
        try {
            for (final FormDetails atLoopItem : FormManager.getInstance().getAllFormDetails()) {
                if (atLoopItem.getName().equalsIgnoreCase(formName)) {
                    final TaskWithData $task = new TaskWithData();
                    // The task is stamped with the current time and the signed-in user's name;
                    // getCurrentCredentials() must be non-null here, or the catch logs the failure
                    // and no form opens.
                    $task.setCreatedAt(new DateTime());
                    $task.setFormTypeId(atLoopItem.getId());
                    $task.setUserName(NewAuthenticator.getInstance().getCurrentCredentials().getUserName());
                    $task.setFormTypeName(formName);

                    // TaskActivity receives the repair id and the chosen action ("Chase", "Amend"
                    // or "Cancel") as two named string data items in the serialized task.
                    final StringDataItem $di = new StringDataItem();
                    $di.setName("RepairId");
                    $di.setValue(repairId);
                    $task.addDataItem($di);

                    final StringDataItem $di2 = new StringDataItem();
                    $di2.setName("RepairAction");
                    $di2.setValue(repairAction);
                    $task.addDataItem($di2);

                    final Intent $myIntent = new Intent(this, TaskActivity.class);
                    $myIntent.putExtra("FormId", atLoopItem.getId());
                    $myIntent.putExtra("InitialData", $task.saveToJsonString());
                    startActivity($myIntent);
                    // Finishing here means returning from TaskActivity goes back past this detail
                    // screen.
                    finish();

                    return;
                }
            }
        } catch (Exception e) {
            EventLog.logException(e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and insecure displays unless the DeveloperModeActive
        // setting is true; the setting defaults to false, so the flag is normally set.
        if (!ConfigSettings.getInstance().getValueBoolean("DeveloperModeActive", false))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_repair_detail);

        // Screens narrower than 600 dp on their smallest side are held in portrait, following the
        // sensor between the two portrait directions; wider screens may rotate freely.
        if (this.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The launching intent must carry a Repair under "REPAIR"; onCreate uses it without a null
        // check.
        final Repair repair = (Repair) getIntent().getSerializableExtra("REPAIR");

        final TextView pushMessage = findViewById(R.id.repair_title);
        pushMessage.setText(String.format(getString(R.string.repair_detail_order_number), repair.getTitle()));

        final TextView description = findViewById(R.id.repair_description);
        description.setText(repair.getDescription());

        final LinearLayout stepList = findViewById(R.id.repair_step_list);
        // Set once the current-status step is reached, so every later step gets the unchecked
        // checkbox. Earlier steps and the current step keep the layout's default image. With steps
        // A, B, C, D and status B, only C and D are unchecked.
        boolean foundCurrentStep = false;
        int stepCount = 0;
        for (Repair.Step step : repair.getSteps()) {
            // Inflating with a null parent skips the step layout's root layout parameters; addView
            // below then applies the list's defaults.
            View stepView = inflater.inflate(R.layout.repair_step_detail, null);

            final TextView stepTitle = stepView.findViewById(R.id.repair_step_title);
            stepTitle.setText(step.getTitle());

            final TextView stepSubtitle = stepView.findViewById(R.id.repair_step_subtitle);
            stepSubtitle.setText(step.getSubtitle());

            if (foundCurrentStep) {
                final ImageView checkbox = stepView.findViewById(R.id.repair_step_checkbox);
                checkbox.setImageResource(R.drawable.checkbox_unchecked);
            }

            stepCount++;

            // The last step hides its connector line and skips the status test. With steps A, B, C
            // and status C, no step shows buttons and all keep the default checkbox.
            if (stepCount == repair.getSteps().size()) {
                View line = stepView.findViewById(R.id.repair_step_line);
                line.setVisibility(View.GONE);
            } else {
                // Every non-final step whose status equals the current status, ignoring case, gets
                // its own set of buttons, so duplicate statuses show several sets.
                if (repair.getCurrentStatus().equalsIgnoreCase(step.getStatus())) {
                    foundCurrentStep = true;

                    // Visibility depends on a fresh catalogue scan for each button, while the
                    // click listener is attached whether or not the button is shown.
                    stepView.findViewById(R.id.repair_step_chase_button).setVisibility(formExists(repair.getChaseFormName()) ? View.VISIBLE : View.GONE);

                    stepView.findViewById(R.id.repair_step_chase_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openForm(repair.getChaseFormName(), repair.getId(), "Chase");
                        }
                    });

                    stepView.findViewById(R.id.repair_step_amend_button).setVisibility(formExists(repair.getAmendFormName()) ? View.VISIBLE : View.GONE);
                    stepView.findViewById(R.id.repair_step_amend_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openForm(repair.getAmendFormName(), repair.getId(), "Amend");
                        }
                    });

                    stepView.findViewById(R.id.repair_step_cancel_button).setVisibility(formExists(repair.getCancelFormName()) ? View.VISIBLE : View.GONE);
                    stepView.findViewById(R.id.repair_step_cancel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openForm(repair.getCancelFormName(), repair.getId(), "Cancel");
                        }
                    });
                }
            }

            stepList.addView(stepView);
        }
    }

    @Override
    public void onResume() {
        ((Application)getApplication()).checkIfInactivityPasswordPromptRequired(this);

        super.onResume();
    }
}
