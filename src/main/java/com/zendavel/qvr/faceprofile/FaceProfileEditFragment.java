/*
 * Creates or edits a face profile, talking either to a target server (when a server ID is given)
 * or to the connected NAS. Setup loads the group list and, in edit mode, the profile. The form can
 * hold up to nine photos, and saving sends the form as POST or PATCH. Every request is
 * asynchronous and reports to notifyTaskComplete, which dispatches on the task type to update
 * mGroupList, mFaceProfile, mFaces and mFacePhotoPath, then redraws through onLoadData. Each added
 * photo is first uploaded for face detection, then cropped locally using the returned fractional
 * face box and cached by face ID. After a failed edit save the profile is re-read, and the
 * non-zero mPendingSaveErrorCode routes that result to reportSaveOutcome instead of a plain
 * redraw.
 */
package com.zendavel.qvr.faceprofile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.qvrasynctask.DoFaceProfileActionTask;
import com.zendavel.qvr.qvrasynctask.FacePhotoUploadTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileGroupsListTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implements QVRRequestCallback so every request started here reports back to notifyTaskComplete
 * on this same instance.
 */
public class FaceProfileEditFragment extends QBU_BaseFragment implements QVRRequestCallback {

    /**
     * Shared manager instance through which every server request and image URI lookup in this
     * screen goes.
     */
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * An empty value means create mode. It is filled from the hosting activity in init and sent as
     * the profile ID on save.
     */
    protected String            mFaceProfileID = "";
    /**
     * Profile as returned by the server, replaced wholesale by each non-empty query result. Keys
     * read here are name, key, description, group (a map with name), profile_id and faces.
     */
    protected Map<String, Object> mFaceProfile = new HashMap<>();
    /**
     * Each entry is a map with name and group_id. With no profile group, the last entry is used as
     * the default group.
     */
    protected ArrayList<Map<String, Object>> mGroupList = new ArrayList<>();
    /**
     * Ordered face entries, where index 0 is the primary photo shown in mIVProfile. Server entries
     * come from the profile's faces list; uploaded entries carry source "local" plus x, y, w, h.
     */
    protected ArrayList<Map<String, Object>> mFaces = new ArrayList<>();
    protected boolean           mEditMode = false;// true: edit, false: create
    /**
     * Set by text edits, group taps and photo changes, and never reset here, so once true it stays
     * true.
     */
    protected boolean           mbModified = false;
    /**
     * Only one pop-up menu is kept; any open one is dismissed before a new one is shown.
     */
    protected AlertDialog       mPopMenuDialog = null;
    /**
     * Maps face_id to the path of a locally cropped JPEG. Faces found here are drawn from that
     * file instead of being fetched from the server.
     */
    protected Map<String, String>   mFacePhotoPath = new HashMap<>();
    /**
     * Request code of the last OK activity result. On a failed detection it decides between
     * reopening the camera and showing a toast.
     */
    protected int               mRequestCode = 0;

    private static final int    REQUEST_CODE_TAKE_PHOTO = 10;
    private static final int    REQUEST_CODE_OPEN_GALLERY = 20;
    /**
     * Compared in lower case against the resolved MIME type. It also holds alias spellings such as
     * image/jpg, image/pjpeg and image/x-ms-bmp, which resolvers may report for the same formats.
     */
    private static final Set<String> SUPPORTED_IMAGE_MIME_TYPES =
        new HashSet<>(Arrays.asList(
            "image/jpeg", "image/jpg", "image/pjpeg", "image/png", "image/bmp", "image/x-ms-bmp", "image/webp"));
    /**
     * Empty means no target; init turns a null from the activity into "". hasTarget reads this
     * field.
     */
    private String              mTargetServerId = "";
    /**
     * Passed along with the target server ID on every targeted call; seedFromFaceResult also
     * requires it to be non-empty.
     */
    private String              mTargetSubject = "";
    // The exact body last sent for saving, used after a failed save to compare against
    // the profile re-read from the server.
    private Map<String, Object> mLastSavedBody = null;
    // Failure code of the in-flight save, held while the profile is re-read to learn what
    // was actually stored.
    private long mPendingSaveErrorCode = 0;
    // ID of the face result this screen was opened to save as a profile. When set,
    // seedFromFaceResult fetches its image and uploads it; cleared once consumed.
    private String              mSeedResultId = "";
    /**
     * Views are bound in init; onLoadData fills them and the save path reads them back.
     */
    protected GridLayout        mGridLayout;
    protected EditText          mTvName;
    protected TextView          mTvGroup;
    protected EditText          mTvProfile;
    protected EditText          mTvDescription;
    protected ImageView         mIVProfile;
    protected View              mBtnSave;

    /**
     * True when a target server ID is present, so requests go through the targeted
     * overloads; false to use the overloads for the connected NAS.
     */
    private boolean hasTarget() {
        // Both null and empty count as no target.
        return mTargetServerId != null && !mTargetServerId.isEmpty();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        // Layout holding the profile image, the text fields, the photo grid and the save button.
        return R.layout.faceprofile_edit_fragment;
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {

        // Any exception during setup is printed and makes init return false.
        try{
            // Each of these values is read from the hosting activity only when it is a
            // FaceProfileEditActivity; otherwise every one defaults to "".
            mFaceProfileID = getActivity() instanceof FaceProfileEditActivity ? ((FaceProfileEditActivity) getActivity()).getFaceProfileID() : "";
            mTargetServerId = getActivity() instanceof FaceProfileEditActivity
                    ? (((FaceProfileEditActivity) getActivity()).getTargetServerId() != null ? ((FaceProfileEditActivity) getActivity()).getTargetServerId() : "") : "";
            mTargetSubject = getActivity() instanceof FaceProfileEditActivity
                    ? (((FaceProfileEditActivity) getActivity()).getTargetSubject() != null ? ((FaceProfileEditActivity) getActivity()).getTargetSubject() : "") : "";
            // ID of the result this screen was opened to save as a profile (may be blank
            // for create-from-scratch).
            mSeedResultId = getActivity() instanceof FaceProfileEditActivity
                    ? (((FaceProfileEditActivity) getActivity()).getSeedResultId() != null ? ((FaceProfileEditActivity) getActivity()).getSeedResultId() : "") : "";
            mEditMode = (!mFaceProfileID.isEmpty());// edit mode when a profile ID is given

            mIVProfile = viewGroup.findViewById(R.id.iv_face_profile);
            mTvName = viewGroup.findViewById(R.id.tv_name);
            mTvGroup  = viewGroup.findViewById(R.id.tv_group);
            mTvProfile  = viewGroup.findViewById(R.id.tv_id);
            mTvDescription  = viewGroup.findViewById(R.id.tv_description);
            mGridLayout = viewGroup.findViewById(R.id.grid_face);
            mBtnSave  = viewGroup.findViewById(R.id.btn_save);

            // Query the group list from the target server, or from the connected NAS.
            if (hasTarget()) {
                // The group list arrives in notifyTaskComplete as a
                // QueryFaceProfileGroupsListTask; in create mode it sets the default group text.
                mQVRServiceManager.queryFaceProfileGroupList(mTargetServerId, mTargetSubject, FaceProfileEditFragment.this);
            } else {
                mQVRServiceManager.queryFaceProfileGroupList(FaceProfileEditFragment.this);
            }
            // The info icon only shows a fixed explanation dialog with a dismiss button.
            viewGroup.findViewById(R.id.iv_information).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
                    builder.setMessage(getString(R.string.in_order_to_add_face_profile_you_need_to_take_a_photo_or_select_a_photo_from_gallery_the_face_profile_will_be_used_for_face_recognition))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });

            // onRefresh either starts the profile query (edit) or draws the empty form (create).
            // seedFromFaceResult may then start a photo upload; both finish asynchronously through
            // notifyTaskComplete.
            onRefresh();

            // Seed the form with the selected face result's image, if any.
            seedFromFaceResult();

            // Reached only when every setup step ran without throwing.
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    /**
     * In edit mode the loading dialog stays up until notifyTaskComplete hides it after the profile
     * query returns. In create mode the form is drawn at once from the empty mFaceProfile and
     * mFaces. The save listener is reassigned on each call.
     */
    protected void onRefresh(){

        if(!mFaceProfileID.isEmpty()){
            // query face profile
            showLoadingDialog(true);
            if (hasTarget()) {
                mQVRServiceManager.queryFaceProfile(mTargetServerId, mTargetSubject, mFaceProfileID, FaceProfileEditFragment.this);
            } else {
                mQVRServiceManager.queryFaceProfile(mFaceProfileID, FaceProfileEditFragment.this);
            }
        }else{
            // use original data
            onLoadData();
        }

        // 'Save' button to do save action
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving starts only when name, profile ID and group are non-blank after trimming
                // and the ID passes the character check; the description is optional.
                if(checkSaveAvailable()){
                    doSaveFaceProfileAction();
                }else{
                    Toast.makeText(getActivity(), R.string.some_required_fields_are_blank_check_that_all_required_fields_have_been_completed_before_proceeding_to_the_next_step, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    // After a failed save, re-read the profile to learn what was actually stored.
    private void reReadProfileAfterFailedSave(long errorCode) {
        // The boolean return of queryFaceProfile tells whether the request started. If it did, its
        // result comes back as a QueryFaceProfileTask and is reported as a save outcome while
        // mPendingSaveErrorCode is non-zero.
        if (hasTarget() ? !mQVRServiceManager.queryFaceProfile(mTargetServerId, mTargetSubject, mFaceProfileID, FaceProfileEditFragment.this)
                : !mQVRServiceManager.queryFaceProfile(mFaceProfileID, FaceProfileEditFragment.this)) {
            // Re-read didn't start: surface the original error and hide the spinner.
            mPendingSaveErrorCode = 0;
            // The loading dialog was kept up by notifyTaskComplete while a re-read was expected,
            // so it must be hidden here.
            showLoadingDialog(false);
            showUnexpectedError(errorCode);
        }
    }

    // Generic error toast with the error code; the user stays on the screen.
    private void showUnexpectedError(long errorCode) {
        // getString and the toast need an attached activity, so nothing is shown once detached.
        if (getActivity() == null) return;
        // The code is appended in parentheses; for example, a result with no numeric error_code
        // gives -1 and the text ends in " (-1)".
        String nsM = getString(R.string.An_unexpected_error_has_occurred) + " (" + errorCode + ")";
        Toast.makeText(getActivity(), nsM, Toast.LENGTH_LONG).show();
    }

    // The re-read has loaded fresh server state into mFaceProfile; report what was saved.
    private void reportSaveOutcome(long errorCode) {
        // The warning dialog needs a live activity; when finishing or detached the outcome is
        // dropped.
        if (getActivity() == null || getActivity().isFinishing()) return;
        // FaceProfileSaveOutcome compares the body last sent with the freshly re-read profile to
        // decide whether the profile itself was stored despite the error.
        if (FaceProfileSaveOutcome.wasSaved(mLastSavedBody, mFaceProfile)) {
            // The profile is stored, so the error is shown as a warning and the screen still
            // returns success once the dialog is dismissed.
            String msg = getString(R.string.the_profile_was_saved_but_the_face_index_could_not_be_rebuilt);
            // When the photos did not land, ask the user to add them again.
            boolean facesLanded = FaceProfileSaveOutcome.facesLanded(mLastSavedBody, mFaceProfile);
            if (!facesLanded) msg += " " + getString(R.string.the_profile_photos_were_not_updated_add_them_again);
            // The screen closes only once the user dismisses the warning.
            CommonFunctions.createAlertDialogV2(getActivity()).setMessage(msg)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(dialog -> closeAfterSave())
                    .show();
        } else {
            // The profile itself did not save: show the error and stay on the screen.
            showUnexpectedError(errorCode);
            // Redraws from the re-read profile. onLoadData only fills empty text fields, so the
            // user's unsaved input stays in place for another try.
            onLoadData();
        }
    }

    // Returns RESULT_OK with the profile ID to the caller and closes the screen.
    private void closeAfterSave() {
        // The profile ID returned here is mFaceProfileID, which is set only in edit mode, the only
        // mode that reaches this path.
        if (getActivity() == null || getActivity().isFinishing()) return;
        // Result extra uses the same "faceProfileID" key as the normal success path in
        // notifyTaskComplete.
        Intent retData = new Intent();
        retData.putExtra("faceProfileID", mFaceProfileID);
        getActivity().setResult(Activity.RESULT_OK, retData);
        getActivity().finish();
    }

    /**
     * Sends the form and leaves the loading dialog up. The answer comes back as a
     * DoFaceProfileActionTask, which either closes the screen or handles the error.
     */
    public void doSaveFaceProfileAction(){
        try{

            showLoadingDialog(true);

            // Remember exactly what is sent so a failed save can be compared with the re-read profile.
            mLastSavedBody = prepareFaceProfileData();
            // The target overload takes the server ID and subject first; the other arguments match
            // the NAS overload.
            if (hasTarget()) {
                mQVRServiceManager.doFaceProfileAction(mTargetServerId, mTargetSubject, mLastSavedBody,
                        mFaceProfileID, mEditMode ? "PATCH" : "POST", FaceProfileEditFragment.this);
            } else {
                // PATCH updates an existing profile, POST creates a new one
                mQVRServiceManager.doFaceProfileAction(mLastSavedBody,
                        mFaceProfileID, mEditMode ? "PATCH" : "POST", FaceProfileEditFragment.this);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed pickers and captures are ignored.
        if ((Activity.RESULT_OK == resultCode)) {
            try {
                String imageString = "";
                // Recorded before the upload so a later failed detection knows whether the photo
                // came from the camera.
                mRequestCode = requestCode;
                if (requestCode == REQUEST_CODE_OPEN_GALLERY && null != data) {
                    // check the image format before it is uploaded
                    Uri selectedImageUri = data.getData();
                    // The format is checked before decoding so unsupported files never reach the
                    // upload.
                    if (!isSupportedImageFormat(selectedImageUri)) {
                        showUnsupportedImageFormatDialog();
                        return;
                    }
                    // Get the Image from data
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImageUri);
                    if (bitmap == null) {
                        showUnsupportedImageFormatDialog();
                        return;
                    }
                    // Put Image in target File
                    File targetFile = new File(getActivity().getCacheDir(), UUID.randomUUID().toString() + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }
                    imageString = targetFile.getAbsolutePath();
                } else if (requestCode == REQUEST_CODE_TAKE_PHOTO && null != data) {
                    // The capture screen returns the saved file path in the "imagePath" extra.
                    imageString = data.getStringExtra("imagePath");
                }

                // A missing "imagePath" extra gives null here and ends the flow without an upload.
                if (imageString == null) {
                    return;
                }
                // The dialog is hidden by notifyTaskComplete once the upload result arrives.
                showLoadingDialog(true);
                uploadFaceImage(imageString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //-------------------------------------------- UI Process ----------------------------------------------------

    // load data to views
    protected void onLoadData(){
    	
    	// Rebuilds the whole form from mFaceProfile, mGroupList and mFaces, and is called after
    	// every data change. It can run repeatedly because the grid children are removed first and
    	// text fields are filled only when empty, which keeps user edits across redraws.
    	try{

            // reload group grid view
            mGridLayout.removeAllViewsInLayout();

            // Uses the profile's group name, else the last group in the list, else "". For
            // example, with groups A, B, C and no profile group, the field shows C.
            String groupName = mFaceProfile.containsKey("group") ? (String)((Map)mFaceProfile.get("group")).get("name") : mGroupList.isEmpty() ? "" : (String)mGroupList.get(mGroupList.size() - 1).get("name");

            // set values
            mTvName.removeTextChangedListener(mTextWatcher);
            // Watchers are detached while the fields are filled so programmatic setText does not
            // set mbModified; they are reattached right after.
            mTvProfile.removeTextChangedListener(mTextWatcher);
            mTvDescription.removeTextChangedListener(mTextWatcher);

            // clear profile image
            mIVProfile.setImageResource(R.mipmap.ic_avatar);
            // Only empty fields take server values, so text the user already typed survives a
            // redraw.
            if(mTvName.getText().length() == 0) {
                mTvName.setText(mFaceProfile.containsKey("name") ? (String) mFaceProfile.get("name") : "");
            }
            if(mTvProfile.getText().length() == 0) {
                mTvProfile.setText(mFaceProfile.containsKey("key") ? (String) mFaceProfile.get("key") : "");
            }
            // In create mode the group result may already have set this field, and that value is
            // kept.
            if(mTvGroup.getText().length() == 0) {
                mTvGroup.setText(groupName);
            }
            if(mTvDescription.getText().length() == 0) {
                mTvDescription.setText(mFaceProfile.containsKey("description") ? (String) mFaceProfile.get("description") : "");
            }
            mTvName.addTextChangedListener(mTextWatcher);
            mTvProfile.addTextChangedListener(mTextWatcher);
            mTvDescription.addTextChangedListener(mTextWatcher);

            // set titlebar
            refreshActionBarTitle();// update title bar strings

            // set group modify action
            mTvGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the group picker marks the form modified even if the same group is
                    // chosen again.
                    mbModified = true;
                    final ArrayList<String> arraySelectList = new ArrayList<>();
                    for (int i = 0; i < mGroupList.size(); i++) {
                        arraySelectList.add((String) mGroupList.get(i).get("name"));
                    }
                    // Preselects the group whose name matches the field, falling back to index 0
                    // when none matches.
                    int checkindex = 0;
                    for (int i = 0; i < arraySelectList.size(); i++) {
                        if (arraySelectList.get(i).equals(mTvGroup.getText().toString())) {
                            checkindex = i;
                            break;
                        }
                    }
                    showSingleDialog(R.string.group, arraySelectList, checkindex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            try {
                                // The picked name is later mapped back to a group_id by
                                // prepareFaceProfileData.
                                mTvGroup.setText(arraySelectList.get(index));
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

            // load face photos to grid view
            if(mFaces.size() < 9) {
                // The add button comes first in the grid and appears only while there are fewer
                // than nine faces, which caps a profile at nine photos.
                ImageButton btnAdd = new ImageButton(getActivity());
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // Layout params are in pixels: each cell is 200 by 200 with a 15-pixel margin.
                lp.width = 200;
                lp.height = 200;
                lp.setMargins(15, 15, 15, 15);
                btnAdd.setLayoutParams(lp);
                btnAdd.setImageResource(R.mipmap.ic_add_nas_prefix);
                btnAdd.setBackgroundResource(R.drawable.button_circle);
                btnAdd.setClickable(true);
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBtnAddFace();
                    }
                });
                mGridLayout.addView(btnAdd);
            }

            // Cleared first so the primary image is clickable only when a face exists.
            mIVProfile.setOnClickListener(null);
            if(mFaces != null) {
                // A plain circle is drawn first and replaced below when there is a primary face.
                GlideApp.with(mIVProfile).asBitmap()
                        .circleCrop()
                        .load(R.drawable.button_circle)
                        .error(R.mipmap.ic_avatar)
                        .into(mIVProfile);
                if(!mFaces.isEmpty()) {
                    // Index 0 is the primary photo, so its menu does not offer set-as-primary.
                    final String faceID = (String) mFaces.get(0).get("face_id");
                    // A cached crop from a local upload is shown directly; otherwise the server
                    // image URI is fetched asynchronously and loaded when it arrives.
                    if(mFacePhotoPath.containsKey(faceID)) {
                        GlideApp.with(mIVProfile).asBitmap().circleCrop()
                                .load(mFacePhotoPath.get(faceID))
                                .error(R.mipmap.ic_avatar)
                                .into(mIVProfile);
                    }else{
                        // Looks up the image by the profile_id of the loaded profile and the face
                        // ID.
                        mQVRServiceManager.getFaceProfileImageUri(mTargetServerId, mTargetSubject, (String) mFaceProfile.get("profile_id"), faceID, new SnapshotURLCallback() {
                            @Override
                            public void onGetSnapshotURL(String uri) {
                                GlideApp.with(mIVProfile).asBitmap().circleCrop()
                                        .error(R.mipmap.ic_avatar)
                                        .load(mQVRServiceManager.getServerUrlWrapper(uri))
                                        .into(mIVProfile);
                            }
                        });
                    }
                    mIVProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBtnFace(faceID, false);
                        }
                    });
                }
                // Always adds eight cells for faces 1 to 8. With three faces, cells 1 and 2 show
                // photos and cells 3 to 8 stay empty with no click handler.
                for (int i = 1; i < 9; i++) {
                    final ImageButton iv = new ImageButton(getActivity());
                    // Null marks an empty cell past the end of mFaces.
                    final String faceID = mFaces.size() <= i ? null : (String) mFaces.get(i).get("face_id");
                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    lp.width = 200;
                    lp.height = 200;
                    lp.setMargins(15, 15, 15, 15);
                    iv.setBackgroundResource(R.drawable.tranparent);
                    GlideApp.with(iv).asBitmap().circleCrop()
                            .load(R.drawable.button_circle)
                            .into(iv);
                    iv.setLayoutParams(lp);
                    // Only filled cells open the delete or set-as-primary menu.
                    if(faceID != null) {
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBtnFace(faceID, true);
                            }
                        });
                    }
                    mGridLayout.addView(iv);
                    // Same choice as for the primary image: the local crop if cached, otherwise
                    // the server image fetched by URI.
                    if(faceID != null) {
                        if(mFacePhotoPath.containsKey(faceID)){
                            GlideApp.with(iv).asBitmap().circleCrop()
                                    .load(mFacePhotoPath.get(faceID))
                                    .error(R.mipmap.ic_avatar)
                                    .into(iv);
                        }else {
                            mQVRServiceManager.getFaceProfileImageUri(mTargetServerId, mTargetSubject, (String) mFaceProfile.get("profile_id"), faceID, new SnapshotURLCallback() {
                                @Override
                                public void onGetSnapshotURL(String uri) {
                                    GlideApp.with(iv).asBitmap().circleCrop()
                                            .load(mQVRServiceManager.getServerUrlWrapper(uri))
                                            .error(R.mipmap.ic_avatar)
                                            .into(iv);
                                }
                            });
                        }
                    }
                }
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public String getActionBarTitleString() {
        // With a loaded name the title reads edit_profile followed by " - " and the name, for
        // example "... - Lobby"; without one it shows create_profile.
        return mFaceProfile.containsKey("name") ? String.format("%s - %s", getString(R.string.edit_profile), (String) mFaceProfile.get("name")) : getString(R.string.create_profile);
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    /**
     * The dialog is shown only when the host is a BaseActionBarActivity, and errors are only
     * printed.
     */
    protected void showLoadingDialog(boolean bShow){
        try{
            if(getActivity() instanceof BaseActionBarActivity){
                ((BaseActionBarActivity)getActivity()).showLoadingDialog(bShow, true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Menu item 0 deletes the photo; item 1 exists only when bIsEnableSetPrimary is true and makes
     * the photo primary.
     */
    protected void onBtnFace(String faceID, boolean bIsEnableSetPrimary){
        if(mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }
        try {
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(getString(R.string.delete_photo));
            if(bIsEnableSetPrimary) {
                arrayList.add(getString(R.string.set_as_primary_photo));
            }
            // The returned dialog is stored so the click handler can dismiss it and later menus
            // can replace it.
            mPopMenuDialog = showSelectDialog(0, arrayList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if(which == 0) {
                            doDeleteFace(faceID);
                            // Both actions redraw the form through doDeleteFace or setPrimaryFace.
                            mbModified = true;
                        }else if(which == 1) {
                            setPrimaryFace(faceID);
                            mbModified = true;
                        }
                        mPopMenuDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Offers camera capture or gallery pick; both results come back through onActivityResult.
     */
    protected void onBtnAddFace(){
        try{

            if(mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(getString(R.string.take_a_photo));
            arrayList.add(getString(R.string.selectPhoto));
            mPopMenuDialog = showSelectDialog(0, arrayList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if(which == 0) {
                            // The static message is cleared so the capture screen does not show an
                            // error left over from an earlier failed detection.
                            Intent takePhotoIntent = new Intent(getActivity(), FaceCaptureActivity.class);
                            // clean up error message for take photo
                            FaceCaptureActivity.mErrorMsg = "";
                            startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
                        }else if(which == 1) {
                            // Open the Gallery using Intent
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Asks the picker to limit its choices; the chosen file is still
                            // checked by isSupportedImageFormat.
                            photoPickerIntent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/jpeg", "image/png", "image/bmp", "image/webp"});
                            startActivityForResult(photoPickerIntent, REQUEST_CODE_OPEN_GALLERY);
                        }
                        mPopMenuDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Single-choice list with no preselected item, where a tap calls listener with the item index.
     * A title is set only when labelResID is non-zero, and the shown dialog is returned.
     */
    protected AlertDialog showSelectDialog(int labelResID, ArrayList<String> arrayList, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
        builder.setCancelable(true);
        builder.setSingleChoiceItems(new ArrayAdapter<>(getActivity(),
                        R.layout.layout_choose_item,
                        R.id.textView1,
                        arrayList),
                -1,
                listener);
        if (labelResID != 0) {
            builder.setTitle(labelResID);
        }
        return builder.show();
    }

    /**
     * Like showSelectDialog, but always titled and with checkindex preselected.
     */
    protected AlertDialog showSingleDialog(int labelResID, ArrayList<String> arrayList, int checkindex, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
        builder.setCancelable(true);
        builder.setTitle(labelResID);
        builder.setSingleChoiceItems(new ArrayAdapter<>(getActivity(),
                        R.layout.layout_single_choose_item,
                        R.id.textView1,
                        arrayList),
                checkindex,
                listener);
        return builder.show();
    }

    // Loads the image of the selected face result from the target server, stores it as a
    // jpg in the cache and hands it to uploadFaceImage. Requires a seed ID, a target server
    // and a subject; the seed is cleared first so it runs only once.
    private void seedFromFaceResult() {
        // Runs only with a seed result ID, a target server and a subject; otherwise the form stays
        // empty.
        if (mSeedResultId == null || mSeedResultId.isEmpty()) return;
        if (!hasTarget()) return;
        if (mTargetSubject == null || mTargetSubject.isEmpty()) return;

        // No request is made when the manager gives no URI.
        final String qhLiveUrl = mQVRServiceManager.getFaceResultImageUri(
                mTargetServerId, mSeedResultId, mTargetSubject);
        if (qhLiveUrl == null || qhLiveUrl.isEmpty()) return;

        // Copied before the field is cleared so the cache signature still uses it.
        final String seedId = mSeedResultId;
        // Cleared before loading so a second call does nothing.
        mSeedResultId = "";
        showLoadingDialog(true);
        // Glide is bound to this fragment, so the load follows the fragment's lifecycle.
        GlideApp.with(FaceProfileEditFragment.this)
                .asBitmap()
                .load(mQVRServiceManager.getServerUrlWrapper(qhLiveUrl))
                .signature(new ObjectKey("faceresult_" + seedId))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource,
                                                Transition<? super Bitmap> transition) {
                        try {
                            // Saved as JPEG in the cache, the same way gallery picks are, before
                            // the upload.
                            File targetFile = new File(getActivity().getCacheDir(), UUID.randomUUID().toString() + ".jpg");
                            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                                resource.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                            }
                            // The loading dialog stays up until the upload result reaches
                            // notifyTaskComplete.
                            uploadFaceImage(targetFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed save of the image leaves no upload in flight, so the dialog
                            // is hidden here.
                            showLoadingDialog(false);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Image fetch failed: hide the loading UI; the user can still add a photo.
                        showLoadingDialog(false);
                    }

                    // Nothing holds the bitmap after it is written to the file, so there is
                    // nothing to release.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * The result arrives in notifyTaskComplete as a FacePhotoUploadTask.
     */
    protected void uploadFaceImage(String filePath){
        try{
            // Upload to the target server when one is set, otherwise to the connected NAS.
            if (hasTarget()) {
                mQVRServiceManager.uploadFacePhoto(mTargetServerId, mTargetSubject, filePath, FaceProfileEditFragment.this);
            } else {
                mQVRServiceManager.uploadFacePhoto(filePath, FaceProfileEditFragment.this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Accepts only images whose resolved MIME type is in SUPPORTED_IMAGE_MIME_TYPES.
    private boolean isSupportedImageFormat(Uri uri) {
        // A null URI is rejected without reading anything.
        if (uri == null) return false;
        String mimeType = resolveImageMimeType(uri);
        // The check ignores case: a resolved "IMAGE/PNG" is accepted as image/png, while
        // "image/gif" is rejected.
        return mimeType != null && SUPPORTED_IMAGE_MIME_TYPES.contains(mimeType.toLowerCase(Locale.US));
    }

    // Resolve the image MIME type from the file contents (bounds decode) rather than the
    // declared MIME. Falls back to the content resolver type, then the file extension,
    // when the bounds decode yields no type.
    private String resolveImageMimeType(Uri uri) {
        InputStream is = null;
        try {
            // inJustDecodeBounds makes the decoder read only the header, allocating no pixels, and
            // set outMimeType when it recognises the format.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = getActivity().getContentResolver().openInputStream(uri);
            if (is != null) {
                BitmapFactory.decodeStream(is, null, options);
            }
            // An unrecognised header leaves outMimeType null or empty and falls through to the
            // next source.
            if (options.outMimeType != null && !options.outMimeType.isEmpty()) {
                return options.outMimeType;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                // The stream is closed on every path; a close failure is ignored.
                try { is.close(); } catch (Exception ignored) {}
            }
        }
        try {
            // The second source is the type the content provider reports for the URI.
            String resolverType = getActivity().getContentResolver().getType(uri);
            if (resolverType != null && !resolverType.isEmpty()) {
                return resolverType;
            }
        } catch (Exception resolverE) {
            resolverE.printStackTrace();
        }
        // The last source is the extension in the URI string. A URI ending in "photo.PNG" maps to
        // image/png, while a URI with no extension gives null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null && !extension.isEmpty()) {
            // getMimeTypeFromExtension returns null for an unknown extension, which
            // isSupportedImageFormat rejects.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        return null;
    }

    /**
     * Explains which formats are accepted; the user stays on the screen.
     */
    private void showUnsupportedImageFormatDialog() {
        try {
            CommonFunctions.createAlertDialogV2(getActivity())
                    .setTitle(R.string.qvr_face_profile)
                    .setMessage(R.string.this_image_format_is_not_supported_upload_a_jpg_png_bmp_or_webp_file)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatches on the concrete task type. Every exception is printed, and the loading dialog is
     * hidden at the end unless a failed-save re-read is in flight.
     */
    @Override
    public void notifyTaskComplete(QVRRequest<?> task) {

        try{

            if(task instanceof FacePhotoUploadTask){
                FacePhotoUploadTask uploadTask = (FacePhotoUploadTask)task;
                Map<String, Object> mapResult = uploadTask.getResult();
                // Success requires error_code to be present, boxed as an Integer and equal to 0;
                // anything else takes the failed-detection branch.
                if(mapResult.containsKey("error_code") && mapResult.get("error_code") instanceof Integer && ((Integer)mapResult.get("error_code")).intValue() == 0){
                    mbModified = true;
                    // Only the first detected face is used.
                    String faceID = (String)((Map)((ArrayList)mapResult.get("faces")).get(0)).get("face_id");

                    //crop face photo
                    Map facePostion = (Map)((Map)((ArrayList)mapResult.get("faces")).get(0)).get("face_postion");
                    // The face box is given as fractions of the image size. For a 1000 by 800
                    // image with x 0.25, y 0.1, w 0.5, h 0.6, the crop starts at 250, 80 and is
                    // 500 by 480.
                    Bitmap cropFaceImage = CropFace(BitmapFactory.decodeFile(uploadTask.getFilePath()),
                         (double)facePostion.get("x"), (double)facePostion.get("y"), (double)facePostion.get("w"), (double)facePostion.get("h"));

                    // Put cropping face image in target File
                    File cropFile = new File(getActivity().getCacheDir(), UUID.randomUUID().toString() + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(cropFile)) {
                        cropFaceImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }

                    mFacePhotoPath.put(faceID, cropFile.getAbsolutePath());
                    Map facePosition = (Map)((Map)((ArrayList)mapResult.get("faces")).get(0)).get("face_postion");
                    // Marking the entry "local" makes prepareFaces send its x, y, w, h box on
                    // save.
                    Map<String, Object> data = new HashMap<>();
                    data.put("source", "local");
                    data.put("face_id", faceID);
                    data.put("x",  facePosition.get("x"));
                    data.put("y", facePosition.get("y"));
                    data.put("w", facePosition.get("w"));
                    data.put("h", facePosition.get("h"));
                    // A new photo is inserted at index 0, so it becomes the primary photo.
                    mFaces.add(0, data);
                    onLoadData();

                }else{
                    // face detection failed
                    String errorMsg = getString(R.string.this_photo_does_not_meet_the_requirements_it_may_lack_a_clear_human_face_or_contain_multiple_faces_choose_a_valid_photo_and_then_try_again);
                    // A failed camera capture reopens the capture screen, which shows the message
                    // through its static field; a failed gallery pick only shows a toast.
                    if(mRequestCode == REQUEST_CODE_TAKE_PHOTO){
                        // re-capture image after image capture failed
                        Intent takePhotoIntent = new Intent(getActivity(), FaceCaptureActivity.class);
                        FaceCaptureActivity.mErrorMsg = errorMsg;
                        startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
                    }else {
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(task instanceof QueryFaceProfileGroupsListTask){
                // get profile list
                QueryFaceProfileGroupsListTask groupsTask = (QueryFaceProfileGroupsListTask)task;
                // The list is replaced wholesale by the task's groups.
                mGroupList  = groupsTask.getArrayGroups();
                // default group is last
                if((mGroupList != null) && (! mEditMode)) {
                    mTvGroup.setText(! mGroupList.isEmpty() ? (String)mGroupList.get(mGroupList.size() - 1).get("name") : "");
                }
            }else if(task instanceof QueryFaceProfileTask){
                // get selected profile information
                QueryFaceProfileTask queryProfileTask = (QueryFaceProfileTask)task;
                Map<String, Object> mapResult = queryProfileTask.getResult();

                // If data has been set then refresh grid data, otherwise use original ones.
                if(mapResult != null && !mapResult.isEmpty()) {
                    mFaceProfile = mapResult;
                    // A profile without a "faces" key leaves an empty face list.
                    mFaces = mFaceProfile.containsKey("faces") ? (ArrayList) mFaceProfile.get("faces") : new ArrayList<Map<String, Object>>();
                }

                // This re-read was started by a failed save: report the outcome instead of
                // reloading the views.
                if (mPendingSaveErrorCode != 0) {
                    // Cleared before reporting so the finally-style check below hides the dialog
                    // and later queries redraw normally.
                    long code = mPendingSaveErrorCode;
                    mPendingSaveErrorCode = 0;
                    reportSaveOutcome(code);
                } else {
                    onLoadData();
                }

            }else if(task instanceof DoFaceProfileActionTask){
                DoFaceProfileActionTask actionTask = (DoFaceProfileActionTask)task;
                Map<String, Object> result = actionTask.getResult();
                // A missing or non-numeric error_code counts as -1, so it can never be read as
                // success.
                long errorCode = result.get("error_code") instanceof Number ? ((Number)result.get("error_code")).longValue() : -1;
                String errorMessage = result.get("error_message") instanceof String ? (String)result.get("error_message") : "";

                // On success the profile_id from the response is returned to the caller, which
                // covers newly created profiles that have no ID here yet.
                if((int) errorCode == 0){
                    Intent retData = new Intent();
                    retData.putExtra("faceProfileID", (String)result.get("profile_id"));

                    if(getActivity() != null){
                        getActivity().setResult(Activity.RESULT_OK, retData);
                        getActivity().finish();
                    }
                }else{
                    // Both the raw code and the server message are logged before being mapped to
                    // user text.
                    DebugLog.log("[FaceProfile] save failed code=" + errorCode + " message=" + errorMessage);
                    if(errorCode == 3221489938L) { // Cannot use these characters
                        // This code is shown as the valid-characters message, and focus moves to
                        // the profile ID field.
                        errorMessage = getString(R.string.valid_characters_are_a_z_a_z_0_9);
                        mTvProfile.requestFocus();
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }else if(errorCode == 3221488132L) {
                        // profile license quota exhausted
                        errorMessage = getString(R.string.the_profile_license_quota_has_been_exhausted);
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }else if (mEditMode && mFaceProfileID != null && !mFaceProfileID.isEmpty()) {
                        // Edit save failed: re-read the profile to learn what was actually stored.
                        mPendingSaveErrorCode = errorCode;
                        // The code was stored first so the upcoming query result is routed to
                        // reportSaveOutcome; reReadProfileAfterFailedSave resets it if the query
                        // does not start.
                        reReadProfileAfterFailedSave(errorCode);
                    } else {
                        // Create-mode failures and other unmatched codes only show the generic
                        // error, and the form stays as typed.
                        showUnexpectedError(errorCode);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // While a failed-save re-read is in flight, keep the loading dialog shown.
        if (mPendingSaveErrorCode == 0) {
            // Reached after every branch, including when it threw, so the dialog is always hidden
            // except while a re-read is awaited.
            showLoadingDialog(false);
        }
    }

    // delete photo from grid view
    protected void doDeleteFace(String faceID) {
        // Removes only the first entry with a matching face_id and its cached crop, then redraws.
        // A face ID that is not in the list changes nothing but the redraw.
        try {
            for (int i = 0; i < mFaces.size(); i++) {
                if(mFaces.get(i).get("face_id").equals(faceID)) {
                    mFaces.remove(i);
                    break;
                }
            }
            if(mFacePhotoPath.containsKey(faceID)) {
                mFacePhotoPath.remove(faceID);
            }
            onLoadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set primary face
    protected void setPrimaryFace(String faceID) {
        try {
            // Moves the matching face to index 0 and keeps the others in order. For example, with
            // faces A, B, C, choosing C gives C, A, B.
            for (int i = 0; i < mFaces.size(); i++) {
                if(mFaces.get(i).get("face_id").equals(faceID)) {
                    Map<String, Object> primaryItem = mFaces.get(i);
                    mFaces.remove(i);
                    mFaces.add(0 , primaryItem);
                    break;
                }
            }
            onLoadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns fractional x, y, w, h into pixel offsets and sizes, truncating toward zero. If
     * createBitmap throws, for example when the box runs past the image edge, the uncropped image
     * is returned instead.
     */
    protected Bitmap CropFace(Bitmap faceImage, double x, double y, double w, double h) {
        try{
            int offsetX  = (int)(faceImage.getWidth() * x);
            int offsetY = (int)(faceImage.getHeight() * y);
            int width = (int)(faceImage.getWidth() * w);
            int height = (int)(faceImage.getHeight() * h);
            return Bitmap.createBitmap(faceImage, offsetX, offsetY, width, height);
        }catch (Exception e){
            e.printStackTrace();
        }
        return faceImage;
    }

    // Modify UI data to data structure
    protected Map<String, Object> prepareFaceProfileData() {
        // Builds the save body: trimmed name, key and description, plus the group ID and faces.
        Map<String, Object> data = new HashMap<>();

        try {
            data.put("name", mTvName.getText().toString().trim());
            data.put("key", mTvProfile.getText().toString().trim());
            data.put("description", mTvDescription.getText().toString().trim());
            String select_group_id = "";
            for (int i = 0; i < mGroupList.size(); i++) {
                // The group is found by exact name match against the field; with no match,
                // group_id is sent as "".
                if (mGroupList.get(i).get("name").equals(mTvGroup.getText().toString())) {
                    select_group_id = (String) mGroupList.get(i).get("group_id");
                    break;
                }
            }
            data.put("group_id", select_group_id);
            // Faces are sent in list order, so the primary photo goes first.
            data.put("faces", prepareFaces(mFaces));
        }catch (Exception e){
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Copies only face_id, face_key and source from each entry. The x, y, w, h box is added only
     * for "local" entries, so a server face without source sends just face_id and any face_key.
     */
    protected ArrayList<Map<String, Object>> prepareFaces(ArrayList<Map<String, Object>> faces){
        ArrayList<Map<String, Object>> facesList = new ArrayList<Map<String, Object>>();
        try {
            for (Map<String, Object> item : faces) {
                Map<String, Object> data = new HashMap<>();
                data.put("face_id", item.get("face_id"));
                if(item.containsKey("face_key")) {
                    data.put("face_key", item.get("face_key"));
                }
                if(item.containsKey("source")) {
                    String source = (String) item.get("source");
                    data.put("source", source);
                    // Server-sourced faces already have a stored box, so only locally uploaded
                    // faces carry coordinates.
                    if(source.equals("local")) {
                        if(item.containsKey("x")) {
                            data.put("x", item.get("x"));
                        }
                        if(item.containsKey("y")) {
                            data.put("y", item.get("y"));
                        }
                        if(item.containsKey("w")) {
                            data.put("w", item.get("w"));
                        }
                        if(item.containsKey("h")) {
                            data.put("h", item.get("h"));
                        }
                    }
                }
                facesList.add(data);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return facesList;
    }
    
    // Can save action if all the fields are not blank.
    protected boolean checkSaveAvailable(){
    	// Trims the name, ID and group and writes them back to the fields with the cursor at the
    	// end. The character pattern accepts the empty string, so a blank ID passes it and is
    	// caught by the emptiness check.
    	boolean isAvailable = false;
    	
    	try{
            String text = mTvName.getText().toString().trim();
            mTvName.setText(text);
            mTvName.setSelection(text.length());
            String text2 = mTvProfile.getText().toString().trim();
            mTvProfile.setText(text2);
            mTvProfile.setSelection(text2.length());
            String text3 = mTvGroup.getText().toString().trim();
            mTvGroup.setText(text3);
            // The pattern allows only ASCII letters, digits, underscore and hyphen; for example
            // "door_1" passes and "door 1" fails.
            if(!text2.matches("^[a-zA-Z0-9_-]*$")){// Profile ID only contains letters, numbers, underscores, or hyphens
                Toast.makeText(getActivity(), R.string.valid_characters_are_a_z_a_z_0_9, Toast.LENGTH_SHORT).show();
                mTvProfile.requestFocus();
                return false;
            }
            // True only when all three trimmed values are non-empty.
            isAvailable = ((! text.isEmpty()) && (! text2.isEmpty()) && (! text3.isEmpty()));
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return isAvailable;
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // No fragment menu items are handled.
        return false;
    }
    @Override
    protected void doCreateOptionsMenu(Menu menu,
                                       MenuInflater inflater) {
    }
    @Override
    protected boolean hasFragmentOptionsMenu() {
        // The fragment adds no options menu, so the menu callbacks here do nothing.
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean processBackPressed() {
        // Returns false, so the fragment does not handle back presses itself.
        return false;
    }

    public boolean isModified() {
        // Reports whether anything changed since the screen opened.
        return mbModified;
    }

    /**
     * Shared by the name, profile ID and description fields; onLoadData detaches it while filling
     * them.
     */
    protected TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on any change while attached, including the trimming setText calls in
            // checkSaveAvailable.
            mbModified = true;
        }
    };
   
}
