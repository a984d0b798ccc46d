/*
 * Browses one folder of the remote file store in a list, and acts in one of three modes set by
 * intent extras: a file picker that returns a chosen path, a folder picker ("onlyFolders") used as
 * a copy or move target, or a full browser with menus for viewing, copying, moving, downloading,
 * deleting, selecting, uploading and creating folders. Listing is asynchronous: loadFiles asks
 * Files to query the folder, and the list is filled when the fileListUpdated broadcast for the
 * same directory arrives. Subfolders open as new instances of this activity for result, and each
 * level passes an OK result upward and finishes. Multi-selection lives in the shared
 * Files.selectedFiles list, so every stacked instance sees it. Downloads stream through
 * DownloadFileAsync behind a progress dialog.
 */
package com.dalnono.prontoapp.android.view.files;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.Files;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.Alerts;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class EdiscBrowserActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * request code for a child browser opened on a subfolder; its OK result is forwarded to this
	 * activity's caller
	 */
	public static final int FILE_SELECTION_REQUEST = 0x200;

	/**
	 * request codes for the upload sources, the local download folder and the copy/move target
	 * picker, all handled in onActivityResult
	 */
	public static final int REQUEST_UPLOAD_IMAGE_PICK = 0x3A0;
	public static final int REQUEST_UPLOAD_VIDEO_PICK = 0x3A1;
	public static final int REQUEST_UPLOAD_LOCAL_FILE = 0x3A2;
	public static final int REQUEST_DOWNLOAD_LOCAL_FOLDER = 0x3A3;
	public static final int REQUEST_EDISK_FOLDER = 0x3A4;

	/**
	 * id of the download progress dialog built in onCreateDialog
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 1000;

	/**
	 * created by onCreateDialog, so it stays null until the first download
	 */
	private ProgressDialog progressDownload;


	/**
	 * remote path shown here; child paths append "/" and a name, e.g. "private" and "docs" give
	 * "private/docs"
	 */
	private String directoryName = "private";

	/**
	 * when true, tapping a file returns its path as the result instead of opening the context
	 * menu; defaults to true when the extra is absent
	 */
	private boolean uploadPicker;
	/**
	 * when true, the adapter lists only folders, and a long press or select_folder returns a
	 * folder path
	 */
	private Boolean onlyFolders;
	/**
	 * id returned by Files.uploadFile; non-null marks an upload started here, and only then does a
	 * fileUploaded broadcast reload the list
	 */
	private String uploadID;

	private EdiscAdapter theAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * item last tapped or long-pressed; the context menu actions and the download and copy results
	 * act on it, so it must be set before those flows start
	 */
	private Files.FileInfo selectedFile;

	/**
	 * whether the folder was cached when loading began; sets the delay before an empty folder
	 * picker closes
	 */
	private boolean isCached;
	/**
	 * carried from selectEDiskFolder to the REQUEST_EDISK_FOLDER result to choose move over copy
	 */
	private boolean isMove;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.files_browser_edisk);
		setOnClickListeners(new int[] { R.id.back_button });

		// both flags are passed on to child browsers so the mode holds through the whole tree
		uploadPicker = getIntent().getBooleanExtra("uploadPicker", true);
		onlyFolders = getIntent().getBooleanExtra("onlyFolders", false);

		ListView mList = (ListView) findViewById(R.id.files_list);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setCacheColorHint(Color.TRANSPARENT);
		theAdapter = new EdiscAdapter(this);
		mList.setAdapter(theAdapter);

		if (getIntent().hasExtra(Core.Extra.directory)) {
			directoryName = getIntent().getStringExtra(Core.Extra.directory);
			((TextView)findViewById(R.id.directory_name)).setText(directoryName);
		}

		// default result, so backing out tells the caller nothing was picked
		setResult(RESULT_CANCELED);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.loading));

		// these three broadcasts drive all list and dialog updates; see onProntoBroadcast
		subscribeToProntoEvent(Core.Broadcast.fileListUpdated);
		subscribeToProntoEvent(Core.Broadcast.fileUploaded);
		subscribeToProntoEvent(Core.Broadcast.fileOperation);

		// first load keeps any cached listing
		loadFiles(false);
	}

	@Override
	protected void onDestroy() {
		// dialogs are dismissed so they do not outlive the window
		mProgressDialog.dismiss();
		if (progressDownload != null)
			progressDownload.dismiss();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// another instance may have changed the shared selection while this one was hidden
		showSelectedFiles();
	}

	public void onProntoServiceConnected() {
	}

	@Override
	public void onProntoBroadcast(Context context, Intent intent) {
		if (intent.getAction().equals(Core.Broadcast.fileListUpdated)) {
			// several browser instances can be stacked and all subscribe, so listings for other
			// directories are ignored
			if (directoryName.equals(intent.getStringExtra(Core.Extra.directory))) {
				mProgressDialog.hide();
				theAdapter.update(Files.getCachedRemoteFolder(directoryName), onlyFolders);
				showSelectedFiles();
			}
		} else if (Core.Broadcast.fileUploaded.equals(intent.getAction())) {
			if (uploadID == null)
				return;

			// reload without cache so the new file appears; clearing uploadID afterwards makes
			// later upload broadcasts a no-op here
			loadFiles(true);
			uploadID = null;
		} else if (Core.Broadcast.fileOperation.equals(intent.getAction())) {
			if (directoryName.equals(intent.getStringExtra(Core.Extra.directory))) {
				// a missing value defaults to 1 and counts as success; zero or below is reported
				// as failure
				long rez = intent.getLongExtra(Core.Extra.fileOperation, 1);

				Alerts.showToast(this, rez > 0 ? R.string.operationDone:R.string.operationFailed);
			}
			// the dialog is hidden for every operation broadcast, whatever its directory
			mProgressDialog.hide();
			showSelectedFiles();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.edisk_list_options, menu);
		MenuItem fileDeselectMenuItem = menu.findItem(R.id.fileDeselect);
		// deselect only makes sense with a non-empty shared selection
		fileDeselectMenuItem.setVisible(Files.selectedFiles.size() > 0);

	}

	private void loadFiles(boolean refresh) {

		mProgressDialog.setMessage(getResources().getString(R.string.loading));
		mProgressDialog.show();

		// a refresh drops the cached listing so the query fetches fresh data
		if (refresh)
			Files.clearCachedRemoteFolder(directoryName);

		// cache state is read before the query so listViewChanged knows where the listing came
		// from
		isCached = Files.checkCachedRemoteFolder(directoryName);
		Files.queryRemoteFolder(directoryName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				finish();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		selectedFile = theAdapter.getItem(position);

		if (!selectedFile.isDirectory()) {

			if (uploadPicker) {
				setResult(RESULT_OK, new Intent(this, EdiscBrowserActivity.class).putExtra(Core.Extra.fileName, directoryName + "/" + selectedFile.getFileName()));
				finish();
			} else {
				// registering just around showContextMenu keeps the list from holding a standing
				// context menu
				registerForContextMenu(adapterView);
				adapterView.showContextMenu();
				unregisterForContextMenu(adapterView);
			}

		} else {
			// the child reports back under FILE_SELECTION_REQUEST and inherits both mode flags
			startActivityForResult(new Intent(this, EdiscBrowserActivity.class).putExtra(Core.Extra.directory, directoryName + "/" + selectedFile.getFileName()).putExtra("onlyFolders", onlyFolders).putExtra("uploadPicker", uploadPicker), FILE_SELECTION_REQUEST);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.fileView:
				// the directory is encoded with "/" kept as separator, e.g. "my docs/a" becomes
				// "my%20docs/a", while the file name is encoded whole
				String url = String.format("%s/DOWNLOAD/%s/%s", Core.getSessionUrl(), Uri.encode(directoryName, "/"),
						Uri.encode(selectedFile.getFileName()));

				Intent viewIntent = new Intent("android.intent.action.VIEW");
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// extension is what follows the last dot of the whole URL, lowercased;
				// getMimeTypeFromExtension gives null for unknown ones
				String ext = url.substring(url.lastIndexOf(".") + 1).toLowerCase();

				String type = mime.getMimeTypeFromExtension(ext);
				viewIntent.setDataAndType(Uri.parse(url), type);
				startActivity(viewIntent);
				return true;
			case R.id.fileCopy:
				selectEDiskFolder(false);
				return true;
			case R.id.fileMove:
				selectEDiskFolder(true);
				return true;
			case R.id.fileDownload:
				// picks a local target folder, handled under REQUEST_DOWNLOAD_LOCAL_FOLDER
				startActivityForResult(new Intent(this, SDBrowserActivity.class).putExtra("onlyFolders", true).putExtra("uploadPicker", false), REQUEST_DOWNLOAD_LOCAL_FOLDER);
				return true;
			case R.id.fileDelete:
				deleteFile(String.format("%s/%s", directoryName, selectedFile.getFileName()), false);
				return true;
			case R.id.fileSelect:
				// entries are stored as "directory/name", so equal names in different folders stay
				// distinct; selecting again toggles the entry off
				int index = Files.selectedFiles.indexOf(String.format("%s/%s", directoryName, selectedFile.getFileName()));
				if (index < 0)
					Files.selectedFiles.add(String.format("%s/%s", directoryName, selectedFile.getFileName()));
				else
					Files.selectedFiles.remove(index);

				showSelectedFiles();
				// the cached listing is fed to the adapter again after the selection changes
				theAdapter.update(Files.getCachedRemoteFolder(directoryName), onlyFolders);
				return true;
			case R.id.fileDeselect:
				Files.selectedFiles.clear();
				showSelectedFiles();
				theAdapter.update(Files.getCachedRemoteFolder(directoryName), onlyFolders);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showSelectedFiles() {
		((TextView)findViewById(R.id.selected_files_text)).setText("Selected " + Files.selectedFiles.size() + " files");
		// the selection bar shows only when at least one path is selected
		findViewById(R.id.edisk_selected_files).setVisibility(Files.selectedFiles.size() > 0 ? View.VISIBLE : View.GONE);
	}


	@Override
	public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
		// in folder-picker mode a long press returns the pressed item, e.g. "private/docs", as the
		// target
		if (onlyFolders) {

			Files.FileInfo file = (Files.FileInfo) adapterView.getItemAtPosition(position);
			finishFolderSelection(directoryName + "/" + file.getFileName());
			return true;
		}

		return false;
	}

	private void finishFolderSelection(String targetFolder) {
		// the target's cached listing is dropped so it reloads with the copied or moved files next
		// time
		Files.clearCachedRemoteFolder(targetFolder);
		setResult(RESULT_OK, new Intent(this, EdiscBrowserActivity.class).putExtra(Core.Extra.fileName, targetFolder));
		finish();
	}

	// the local path of a photo or video picked from the media store
	static String getPickedFilePath(Activity activity, Uri theURI) {
		String filePath;

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(theURI, filePathColumn, null, null, null);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// no row or no path column: no local file
			filePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
		} else {
			// with no cursor from the resolver, the URI's own path is used as it is
			filePath = theURI.getPath();
		}
		return filePath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// cancelled results are ignored entirely
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_UPLOAD_VIDEO_PICK:
				case REQUEST_UPLOAD_IMAGE_PICK: {
					// a null path is possible here; doProcessLocalFile skips empty input
					doProcessLocalFile(getPickedFilePath(this, data.getData()));
					break;
				}
				case REQUEST_UPLOAD_LOCAL_FILE: {
					doProcessLocalFile(data.getStringExtra(Core.Extra.fileName));
					break;
				}
				case REQUEST_DOWNLOAD_LOCAL_FOLDER: {
					// fName is the chosen local folder; the task writes selectedFile's name into
					// it
					String fName = data.getStringExtra(Core.Extra.fileName);
					mProgressDialog.setMessage(fName.substring(fName.lastIndexOf("/") + 1));
					String url = String.format("%s/DOWNLOAD", Core.getSessionUrl());
					// parameters are base URL, remote file name and local folder, in that order
					new DownloadFileAsync().execute(url, selectedFile.getFileName(), fName);
					break;
				}
				case FILE_SELECTION_REQUEST: {
					// forwards whichever extra the child set and finishes, so a pick made deep in
					// the tree reaches the first caller
					Intent intent = new Intent(this, EdiscBrowserActivity.class);
					if (data.hasExtra(Core.Extra.directory))
						intent.putExtra(Core.Extra.directory, data.getStringExtra(Core.Extra.directory));
					else
						intent.putExtra(Core.Extra.fileName, data.getStringExtra(Core.Extra.fileName));

					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
				}
				case REQUEST_EDISK_FOLDER: {
					String targetFolder = data.getStringExtra(Core.Extra.fileName);
					// a non-empty selection is copied or moved as a whole and the tapped file is
					// ignored; otherwise only the tapped file is
					if (Files.selectedFiles.size() > 0)
						Files.fileCopy(targetFolder, isMove);
					else
						Files.fileCopy(targetFolder, isMove, new String[]{directoryName + "/" + selectedFile.getFileName()});
					break;
				}
			}
		}
	}

	@Override
	public void listViewChanged() {
		// in folder-picker mode an empty listing means no subfolders to pick, so the picker closes
		if (onlyFolders) {
			if (theAdapter != null && theAdapter.getCount() == 0) {
				directoryName.lastIndexOf("/");
				((TextView)findViewById(R.id.stub_header_text)).setText(getString(R.string.emptyFoldersStubHeader));

				// close the empty folder picker, after a short delay when the listing came from cache
				if (isCached)
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 700);
				else
					finish();
			} else
				findViewById(R.id.select_folder_detail).setVisibility(View.VISIBLE);
		}
		// shows the list when it has items, otherwise the empty panel
		setVisibleListView(R.id.files_list, R.id.files_empty_panel, theAdapter != null && theAdapter.getCount() != 0);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_list_options, menu);

		// editing items appear only in full browsing mode; copy and move need a selection, while
		// upload is offered only without one
		boolean browseEDisc = !uploadPicker && !onlyFolders;
		boolean selectedFiles = Files.selectedFiles.size() > 0;
		menu.findItem(R.id.select_folder).setVisible(browseEDisc && selectedFiles);
		menu.findItem(R.id.copy_to_folder).setVisible(browseEDisc && selectedFiles);
		menu.findItem(R.id.move_to_folder).setVisible(browseEDisc && selectedFiles);
		menu.findItem(R.id.delete_folder).setVisible(browseEDisc);
		menu.findItem(R.id.upload_to_folder).setVisible(browseEDisc && !selectedFiles);
		menu.findItem(R.id.new_folder).setVisible(browseEDisc);


		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// re-evaluated on each menu open because the shared selection may have changed;
		// select_folder shows only in folder-picker mode
		boolean selectedFiles = Files.selectedFiles.size() > 0;
		if (!uploadPicker && !onlyFolders) {
			menu.findItem(R.id.copy_to_folder).setVisible(selectedFiles);
			menu.findItem(R.id.move_to_folder).setVisible(selectedFiles);
			menu.findItem(R.id.upload_to_folder).setVisible(!selectedFiles);
		}
		menu.findItem(R.id.select_folder).setVisible(onlyFolders);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.file_list_refresh:
				loadFiles(true);
				return true;
			case R.id.upload_to_folder:
				// cache dropped before uploading so a later reload fetches fresh data
				Files.clearCachedRemoteFolder(directoryName);
				startUpload(directoryName);
				return true;
			case R.id.new_folder:
				enterTextAddress("");
				return true;
			case R.id.delete_folder:
				// deletes the selection if there is one, otherwise the current folder itself
				if (Files.selectedFiles.size() > 0)
					deleteSelectedFiles();
				else
					deleteFile(directoryName, true);
				return true;
			case R.id.copy_to_folder:
				selectEDiskFolder(false);
				return true;
			case R.id.move_to_folder:
				selectEDiskFolder(true);
				return true;
			case R.id.select_folder:
				finishFolderSelection(directoryName);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void deleteFile(final String path, final boolean isFolder) {
		// this message is replaced with the loading text once the user confirms
		mProgressDialog.setMessage(getResources().getString(R.string.deleting));

		Alerts.YesNoMessageDialogResult dialogResult = new Alerts.YesNoMessageDialogResult() {
			@Override
			public void positiveAnswer() {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.show();

				Files.deleteFile(path, isFolder);

				// a deleted folder closes its own browser
				if (isFolder)
					finish();
			}

			@Override
			public void negativeAnswer() {
			}
		};

		Alerts.showYesNoMessage(this,
				getString(isFolder ? R.string.folderDeleteConfirm : R.string.fileDeleteConfirm),
				path, dialogResult);
	}

	private void deleteSelectedFiles() {
		mProgressDialog.setMessage(getResources().getString(R.string.deleting));

		Alerts.YesNoMessageDialogResult dialogResult = new Alerts.YesNoMessageDialogResult() {
			@Override
			public void positiveAnswer() {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.show();

				Files.deleteSelectedFiles();
			}

			@Override
			public void negativeAnswer() {
			}
		};

		StringBuilder message = new StringBuilder();
		// the confirmation lists at most 10 paths, e.g. 12 selected gives 10 lines and "..."
		for (int j = 0; j < Math.min(Files.selectedFiles.size(),10); j++) {
			message.append(Files.selectedFiles.get(j));
			message.append("\n");
		}

		if (Files.selectedFiles.size() > 10)
			message.append("...");

		Alerts.showYesNoMessage(this,
				getString(R.string.fileDeleteConfirm),
				message.toString(), dialogResult);
	}


	@Override
	protected void enterTextAddress(String currentValue) {
		// the base dialog opens with null rather than currentValue, then gets the new-folder title
		super.enterTextAddress(null);
		activeAlert.setTitle(R.string.newFolder);
	}

	@Override
	protected void textAddressEntered(String nm) {
		// the new folder is created under the current directory
		Files.folderCreate(String.format("%s/%s", directoryName, nm));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_DOWNLOAD_PROGRESS:
				progressDownload = new ProgressDialog(this);
				progressDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDownload.setTitle(R.string.loading);
				// not cancellable; onPostExecute dismisses it
				progressDownload.setCancelable(false);
				progressDownload.show();
				return progressDownload;
			default:
				return null;
		}
	}

	private void selectEDiskFolder(boolean oper) {
		isMove = oper;
		// the picker gets no uploadPicker extra, so it defaults to true there
		startActivityForResult(new Intent(this, EdiscBrowserActivity.class).putExtra("onlyFolders", true), REQUEST_EDISK_FOLDER);
	}

	public String getDirectory() {
		return directoryName;
	}

	private void doProcessLocalFile(String localFile) {

		if (TextUtils.isEmpty(localFile))
			return;

		mProgressDialog.setMessage(getString(R.string.textFileUploadInProgress));
		mProgressDialog.show();

		String path = directoryName;
		// ensures a trailing slash, e.g. "private" becomes "private/"
		if (path.charAt(path.length()-1) != '/')
			path += "/";

		uploadID = Files.uploadFile(new File(localFile), path);
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// canonical paths resolve ".." and links; walking the file's parents up to the root
		// returns true only if the folder is an ancestor, e.g. a name "../x" under /sdcard/d
		// resolves to /sdcard/x and gives false
		File base = folder.getCanonicalFile();
		for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile())
			if (f.equals(base))
				return true;
		return false;
	}

	private void startUpload(String directoryName) {
		final Dialog dialog = new Dialog(EdiscBrowserActivity.this);
		dialog.setContentView(R.layout.upload_source);
		dialog.setTitle(getString(R.string.selectUploadSource));

		dialog.findViewById(R.id.fc_photos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_UPLOAD_IMAGE_PICK);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.fc_videos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_UPLOAD_VIDEO_PICK);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.fc_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(EdiscBrowserActivity.this, SDBrowserActivity.class).putExtra("uploadPicker", true), REQUEST_UPLOAD_LOCAL_FILE);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * runs the download in the background; returns null on success or the error text for
	 * onPostExecute
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... params) {
			int count;
			try {
				String path = "";
				// each directory segment is encoded on its own and joined with "/", e.g.
				// "private/my docs" gives "private/my%20docs/"
				String[] parts = directoryName.split("/");
				for (int j = 0; j < parts.length; j++)
					path += Uri.encode(parts[j]) + "/";

				URL url = new URL(String.format("%s/%s%s", params[0], path, Uri.encode(params[1])));
				File targetFile = new File(params[2], params[1]);
				// a file name that would resolve outside the chosen local folder is refused before
				// anything is written
				if (!isInsideFolder(new File(params[2]), targetFile))
					throw new IOException("Invalid file name: " + params[1]);
				String targetPath = targetFile.getPath();

				DebugLog.debug("download path=" + targetPath + " source=" + params[0]);

				URLConnection conection = url.openConnection();
				conection.connect();

				// -1 when the server sends no length, in which case no progress is published
				int lenghtOfFile = conection.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(targetFile);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					if (lenghtOfFile > 0)
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				// any failure is logged and its text becomes the task's result
				DebugLog.err("Download", e);
				return e.toString();
			}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			// progress arrives as text and is parsed back to a percentage
			progressDownload.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String error) {
			// the dialog closes whether or not the download succeeded; an error then shows an
			// alert
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			if (error != null)
				showErrorAlert(R.string.operationFailed, error);
		}
	}

}
