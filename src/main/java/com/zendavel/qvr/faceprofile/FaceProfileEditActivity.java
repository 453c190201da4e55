/*
 * Hosts the face profile edit fragment and reads the profile id and target server and subject from
 * the launching intent, using empty strings when an extra is absent. Back presses go through
 * processBackPressed. When the fragment reports unsaved changes, a dialog offers to save first. If
 * OK is chosen and the fragment's save check passes, it saves. If the check fails, a toast is
 * shown and the activity stays open. Choosing No finishes the activity without saving.
 */
package com.zendavel.qvr.faceprofile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;

public class FaceProfileEditActivity extends BaseActionBarActivity
{
    /**
     * Created in initMainFrameControl, so it is null before that runs; both processBackPressed and
     * the dialog's OK handler check it for null.
     */
    protected FaceProfileEditFragment mFaceProfileEditFragment = null;
    protected String mFaceProfileID="";
    /**
     * This and the subject come from the "target_server_id" and "target_subject" extras, and stay
     * empty when the launcher added no target.
     */
    private String mTargetServerId = "";
    private String mTargetSubject = "";

    public String getTargetServerId() { return mTargetServerId; }
    public String getTargetSubject()  { return mTargetSubject;  }

    @Override
    public void notifyServerUpdate(int task_id, Object param, String serverHost) {
        // Do nothing
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return false;
    }

    @Override
    protected boolean processBackPressed() {
        if ( mFaceProfileEditFragment != null )
            if ( mFaceProfileEditFragment.isModified() ) {
                showSaveConfirmDlg();
                return true; // consumed
            }
        return false;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        super.initMainFrameControl(savedInstanceState);
        mFaceProfileEditFragment = new FaceProfileEditFragment();

        // The hasExtra check maps a missing extra to "", so getFaceProfileID returns "" when no id
        // was passed, as when launched from the list's add action.
        mFaceProfileID= getIntent().hasExtra("faceProfileID") ? getIntent().getStringExtra("faceProfileID") : "";
        mTargetServerId = getIntent().hasExtra("target_server_id")
                ? getIntent().getStringExtra("target_server_id") : "";
        mTargetSubject  = getIntent().hasExtra("target_subject")
                ? getIntent().getStringExtra("target_subject")  : "";

        if ( mFaceProfileEditFragment == null )
            return false;

        replaceFragmentToMainContainer(mFaceProfileEditFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    public String getFaceProfileID()
    {
        return mFaceProfileID;
    }

    public String getSeedResultId() {
        // Read from the intent on every call rather than cached; returns "" when the extra is
        // absent.
        if (getIntent().hasExtra("seed_face_result_id")) {
            return getIntent().getStringExtra("seed_face_result_id");
        }
        return "";
    }

    protected void showSaveConfirmDlg()
    {
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
        builder
                .setMessage(R.string.are_you_sure_to_leave_and_saving)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            // Saving happens only when checkSaveAvailable passes. Otherwise a
                            // toast asks for the required fields and the activity stays open.
                            if ( mFaceProfileEditFragment != null && mFaceProfileEditFragment.checkSaveAvailable() )
                                mFaceProfileEditFragment.doSaveFaceProfileAction();
                            else
                                Toast.makeText(FaceProfileEditActivity.this, R.string.some_required_fields_are_blank_check_that_all_required_fields_have_been_completed_before_proceeding_to_the_next_step, Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No discards the edits by finishing without saving.
                        finish();
                    }
                });

        builder.show();
    }
}
