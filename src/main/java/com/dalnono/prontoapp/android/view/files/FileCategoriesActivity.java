/*
 * Lets the user pick a file source and turns the choice into an eDisc file. Photos, videos and
 * phone files are uploaded through Files.uploadFile, and the activity then waits for the
 * fileUploaded broadcast; eDisc files need no upload. In picker mode the resulting eDisc file is
 * shared and its URL returned as the result; otherwise a toast reports the outcome of the upload.
 */
package com.dalnono.prontoapp.android.view.files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.Files;
import com.dalnono.prontoapp.android.view.Alerts;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

import java.io.File;

/**
 * The file sources: photos, videos, the phone's storage and the eDisc. As a picker ("uploadPicker",
 * the default) it returns the shared http URL of the chosen file (extra "com.dalnono.prontoapp.URL"),
 * uploading a local file first; otherwise local files are uploaded to the eDisc and the eDisc is browsed.
 */
public class FileCategoriesActivity extends BaseCallAwareActivity {
	/**
	 * Distinct codes tell onActivityResult which source answered.
	 */
	private static final int REQUEST_IMAGE_PICK = 0x3A0;
	private static final int REQUEST_VIDEO_PICK = 0x3A1;
	private static final int REQUEST_LOCAL_FILE = 0x3A2;
	private static final int REQUEST_EDISC_FILE = 0x3A4;

	private boolean uploadPicker;
	/**
	 * Set only while this activity waits for its own upload, so fileUploaded broadcasts from other
	 * uploads are ignored.
	 */
	private boolean uploading = false;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_categories);
		setOnClickListeners(new int[] { R.id.fc_photos, R.id.fc_videos, R.id.fc_phone, R.id.fc_edisc });

		uploadPicker = getIntent().getBooleanExtra("uploadPicker", true);
		// The result stays canceled unless a file is returned, e.g. when the user backs out.
		setResult(RESULT_CANCELED);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.textFileUploadInProgress));
		// The dialog is not cancelable, so back cannot dismiss it while the upload runs.
		mProgressDialog.setCancelable(false);

		subscribeToProntoEvent(Core.Broadcast.fileUploaded);
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so that the dialog window is not leaked when the activity goes away
		// during an upload.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fc_photos:
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE_PICK);
				break;
			case R.id.fc_videos:
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_VIDEO_PICK);
				break;
			case R.id.fc_phone:
				// The picker flag is passed on so the browser returns the chosen file instead of
				// only acting on it.
				startActivityForResult(new Intent(this, SDBrowserActivity.class).putExtra("uploadPicker", uploadPicker), REQUEST_LOCAL_FILE);
				break;
			case R.id.fc_edisc:
				startActivityForResult(new Intent(this, EdiscBrowserActivity.class).putExtra("uploadPicker", uploadPicker), REQUEST_EDISC_FILE);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled pick, or one without data, changes nothing.
		if (resultCode != Activity.RESULT_OK || data == null) return;
		switch (requestCode) {
			case REQUEST_IMAGE_PICK:
			case REQUEST_VIDEO_PICK:
				// The gallery returns a content URI, which is converted to a file path before the
				// upload.
				uploadLocalFile(EdiscBrowserActivity.getPickedFilePath(this, data.getData()));
				break;
			case REQUEST_LOCAL_FILE:
				uploadLocalFile(data.getStringExtra(Core.Extra.fileName));
				break;
			case REQUEST_EDISC_FILE:
				// An eDisc file is already on the server, so it is shared directly; outside picker
				// mode nothing follows.
				if (uploadPicker) finishWithFile(data.getStringExtra(Core.Extra.fileName));
				break;
		}
	}

	private void uploadLocalFile(String localFile) {
		// A path that could not be resolved is skipped, and no progress dialog is shown.
		if (TextUtils.isEmpty(localFile)) return;
		uploading = true;
		mProgressDialog.show();
		Files.uploadFile(new File(localFile));
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		if (Core.Broadcast.fileUploaded.equals(intent.getAction()) && uploading) {
			uploading = false;
			mProgressDialog.hide();
			String fileName = intent.getStringExtra(Core.Extra.fileName);
			// A missing file name in the broadcast means the upload failed.
			if (fileName == null) {
				Alerts.showToast(this, R.string.operationFailed);
			} else if (uploadPicker) {
				finishWithFile(fileName);
			} else {
				Alerts.showToast(this, R.string.operationDone);
			}
		}
	}

	// the file on the eDisc is shared, and its URL returned
	private void finishWithFile(String fileName) {
		setResult(RESULT_OK, new Intent().putExtra(Core.Extra.URL, Files.shareFile(fileName)));
		finish();
	}
}
