/*
 * Builds the dialog for launching a task or an alarm from a MSGLaunchables.Launch entry. The user
 * enters a title and message, picks one of the task's locations, chooses whether to send the
 * current position and attaches a picture. The constructor syncs the "cbSendPosition" preference
 * with the device location state, wires all views, then picks the task or alarm layout from the
 * task's TYPE. The chosen location is kept as an index into m_valuesLocation, whose entry 0 is a
 * prompt meaning none. startProcess and endProcess lock and unlock the dialog while a picture is
 * prepared, and dismiss recycles the attached bitmap.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.records.MSGLaunchables;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.ViewUtils;

public class LaunchDialog extends ADialog
{
    // Variables
    private final TextView m_taskName;
    private final EditText m_taskTitle;
    private final EditText m_taskMessage;
    private final TextView m_alertTypeLocation;
    private final CheckBox m_cbSendLocation;
    private final Button m_btnLocation;
    private final Button m_btnPicture;
    private final ImageView m_AttachmentImage;

    private final LinearLayout m_loadingPanel;
    private final TextView m_tv_preparing_picture;

    private final MSGLaunchables.Launch m_task;
    /**
     * The localized prompt at index 0, followed by the task's location keys; stays null when the
     * task has no locations.
     */
    private String[] m_valuesLocation;
    /**
     * Index into m_valuesLocation; 0 means nothing chosen, which getLocation reports as null.
     */
    private int m_chosenLocation;

    private final LinearLayout m_layout;

    public LaunchDialog(final Context _context, MSGLaunchables.Launch task)
    {
        super(_context);

        resetLayoutView();
        includeLayout(R.layout.dialog_include_launch);


        SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
        //check if location for current position is possible, if not, reset the send position preference
        boolean locationPossible = Utils.isLocationServiceEnabled(_context);
        // With location services off, the stored preference is forced to false, so the checkbox
        // below starts unchecked.
        if (!locationPossible) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("cbSendPosition", false);
            editor.apply();
        }
        //having previously set to true, ask for a refresh of the current location
        if (sharedPreferences.getBoolean("cbSendPosition",false)) {
            LocationService.triggerCurrentLocationRefresh();
        }

        m_task = task;

        m_layout = findViewById(R.id.dialog_panel_launchtaskdialog_layout);
        m_layout.setVisibility(View.VISIBLE);

        m_taskName = findViewById(R.id.dialog_task_type_name);
        m_taskTitle = findViewById(R.id.dialog_task_et_title);
        m_taskMessage = findViewById(R.id.dialog_task_et_message);
        m_btnPicture = findViewById(R.id.dialog_task_btn_picture);
        // The picture button is hidden when Utils.areSpecialHBAFeaturesEnabled() returns true.
        if (Utils.areSpecialHBAFeaturesEnabled()) {
            m_btnPicture.setVisibility(View.GONE);
        }
        m_alertTypeLocation = findViewById(R.id.dialog_launchtask_tv_location);
        m_cbSendLocation = findViewById(R.id.dialog_launch_cb_sendlocation);
        m_cbSendLocation.setChecked(sharedPreferences.getBoolean("cbSendPosition",false));
        // When the box is checked, it is set to the result of Utils.checkSystemLocationSettings,
        // so it falls back to unchecked if that check fails. A refresh is only requested if the
        // box stays checked, and the final state is written back to the preference either way.
        m_cbSendLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()){
                    cb.setChecked(Utils.checkSystemLocationSettings(_context));
                }
                if(cb.isChecked()){
                    LocationService.triggerCurrentLocationRefresh();
                }
                //update the shared pref
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("cbSendPosition",cb.isChecked());
                editor.apply();
            }
        });
        m_btnLocation = findViewById(R.id.dialog_launchtask_btn_location);

        m_AttachmentImage = findViewById(R.id.task_pic);

        m_AttachmentImage.setAdjustViewBounds(true);
        // The image keeps its aspect ratio and is capped at the width ViewUtils.getImageWidth
        // returns for this context.
        m_AttachmentImage.setMaxWidth(ViewUtils.getImageWidth(_context, 0));

        m_loadingPanel = findViewById(R.id.loadingPanel);
        m_tv_preparing_picture = findViewById(R.id.tv_preparing_picture);

        Animation mFlipAnimation = AnimationUtils.loadAnimation(_context, R.anim.expand_horizontal);
        // The preparing-picture label is animated once here; startProcess and endProcess only
        // change the visibility of the panel that holds it.
        m_tv_preparing_picture.startAnimation(mFlipAnimation);

        // A null task or TYPE 101 gets the task layout, and TYPE 100 gets the alarm layout. Any
        // other TYPE gets neither, so no icon is set and the location row keeps its layout
        // visibility.
        if (m_task == null || m_task.TYPE == 101) setupLaunchTaskLayout();
        else if (m_task.TYPE == 100) setupLaunchAlarmLayout();
    }

    /**
     * Alarm layout: no location picker, an alarm-specific heading, and the comment title hidden.
     */
    private void setupLaunchAlarmLayout()
    {
        setIcon(R.drawable.alert_small_n);
        m_alertTypeLocation.setVisibility(View.GONE);
        m_btnLocation.setVisibility(View.GONE);
        TextView title = findViewById(R.id.dialog_task_type_title);
        title.setText(R.string.dialog_choose_alarmtype_launch_msg);
        View line = findViewById(R.id.dialog_task_comment_title);
        line.setVisibility(View.GONE);
    }

    /**
     * With at least one location, the button shows the prompt entry and opens a list dialog of all
     * entries. Without locations, or with a null task, the location label and button are hidden,
     * m_valuesLocation stays null and m_chosenLocation stays 0.
     */
    private void setupLaunchTaskLayout()
    {
        setIcon(R.drawable.task_small_n);

        if (m_task != null && m_task.LOCATIONS.size() > 0)
        {
            m_valuesLocation = getLocations();

            m_chosenLocation = 0;

            m_btnLocation.setText(m_valuesLocation[0]);

            m_btnLocation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A new list dialog is built on each click; picking a row updates the button
                    // text and m_chosenLocation, then closes the list.
                    final ADialog dialog = new ADialog(m_context);
                    dialog.setType(ADialog.Type.list);
                    dialog.setTitle(m_context.getString(R.string.dialog_choose_alerttype_location_task));
                    dialog.setMessage("");
                    dialog.setIcon(R.drawable.task_small_n);
                    dialog.setAdapter(new DialogListAdapter(m_context, m_valuesLocation, null));
                    dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int pos, long arg) {
                            // pos indexes the same array the adapter shows, so picking pos 0
                            // selects the prompt again and clears the choice.
                            m_btnLocation.setText(m_valuesLocation[pos]);

                            m_chosenLocation = pos;

                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            });
        } else
        {
            m_alertTypeLocation.setVisibility(View.GONE);
            m_btnLocation.setVisibility(View.GONE);
        }
    }

    public String getLocation()
    {
        // Index 0 returns null before m_valuesLocation is touched, which matters because that
        // array is null when the task has no locations. Example: with LOCATIONS of size 2 the
        // array is [prompt, key0, key1], and choosing pos 2 returns LOCATIONS.get(1).KEY.
        if (m_chosenLocation == 0)
        {
            return null;
        } else
        {
            return m_valuesLocation[m_chosenLocation];
        }
    }

    /**
     * Builds an array one longer than LOCATIONS, with the localized prompt first and each
     * location's KEY shifted up by one; returns null for a null task or an empty list.
     */
    private String[] getLocations()
    {
        String[] locations = null;
        if (m_task != null && m_task.LOCATIONS.size() > 0)
        {
            locations = new String[m_task.LOCATIONS.size() + 1];

            int i;
            locations[0] = m_context.getString(R.string.dialog_choose_alerttype_location_choose);

            for (i = 1; i < locations.length; ++i)
            {
                locations[i] = m_task.LOCATIONS.get(i - 1).KEY;
            }
        }
        return locations;
    }

    public String getTaskTitle()
    {
        return m_taskTitle.getText().toString();
    }

    public String getTaskMessage()
    {
        // Real line breaks become the two characters backslash and n. A message typed as "a",
        // newline, "b" comes back on one line as a\nb.
        return m_taskMessage.getText().toString().replace("\n", "\\n");
    }

    public void setTaskName(String name)
    {
        m_taskName.setText(name);
    }

    public void setTaskSubject(String subject)
    {
        m_taskTitle.setText(subject);
    }

    public void setMessage(String message)
    {
        m_taskMessage.setText(message);
    }

    public void setOnPictureButtonClickListener(View.OnClickListener listener)
    {
        m_btnPicture.setOnClickListener(listener);
    }

    public boolean sendLocation()
    {
        return m_cbSendLocation.isChecked();
    }

    /**
     * The first attachment (no drawable yet) sets wrap-content layout params with 10-pixel margins
     * on the left, top and right and relabels the button as a change action; later calls skip that
     * step. The previous image is then cleared, and the new file is decoded scaled to the layout's
     * width, or to 320 if the layout has not been measured. An OutOfMemoryError is logged and
     * leaves the image empty.
     */
    public void setAttachmentPicture(String picturePath)
    {
        if (m_AttachmentImage.getDrawable() == null)
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 10, 10, 0);
            m_AttachmentImage.setLayoutParams(layoutParams);
            m_btnPicture.setText(R.string.dialog_choose_task_comment_btn_attachment_change);
        }
        m_AttachmentImage.setImageURI(null);
        try
        {
            int imageWidth = m_layout.getWidth();

            // fall back to a default width if the layout has not been measured yet
            if (imageWidth == 0)
            {
                imageWidth = 320;
            }

            m_AttachmentImage.setImageBitmap(ViewUtils.loadBitmapScaled(picturePath, imageWidth));
        } catch (OutOfMemoryError e)
        {
            L.e(e);
        }
    }

    @Override
    public void dismiss() {
        // The attached bitmap is recycled before the dialog closes to free its pixel memory, so
        // the view must not draw it afterwards.
        Drawable drawable = m_AttachmentImage.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap.recycle();
        }
        super.dismiss();
    }

    /**
     * Shows the loading panel and disables OK, Cancel and back-press cancelling while a picture is
     * processed. endProcess reverses each step and must follow, or the dialog stays locked.
     */
    public void startProcess()
    {
        m_loadingPanel.setVisibility(View.VISIBLE);
        m_AttachmentImage.setVisibility(View.GONE);
        m_btnPicture.setVisibility(View.GONE);
        m_btnOk.setEnabled(false);
        m_btnCancel.setEnabled(false);
        setCancelable(false);

        m_tv_preparing_picture.requestFocus();
    }

    public void endProcess()
    {
        m_loadingPanel.setVisibility(View.GONE);
        m_AttachmentImage.setVisibility(View.VISIBLE);
        m_btnPicture.setVisibility(View.VISIBLE);
        m_btnOk.setEnabled(true);
        m_btnCancel.setEnabled(true);
        setCancelable(true);
    }
}
