/*
 * Shows one folder of the phone's storage, folders first and then files by name, and opens each
 * sub-folder as a new instance of itself with the same extras. A choice made at any depth is set
 * as the activity result and passed up through each parent instance, so the caller receives a
 * single path. Outside picker mode, a tapped file is offered in a context menu that can open it or
 * return it.
 */
package com.dalnono.prontoapp.android.view.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

import java.io.File;
import java.util.Comparator;

/**
 * Browses the phone's storage and returns the path of the chosen file ("uploadPicker"), or of the chosen
 * folder ("onlyFolders": a long press on a folder, or select_folder_detail for the folder shown),
 * as extra "com.dalnono.prontoapp.fileName". Otherwise a file can be opened, or returned for upload.
 */
public class SDBrowserActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Marks results that come back from a sub-folder instance.
	 */
	private static final int FOLDER_REQUEST = 0x201;

	private File directory;
	private boolean uploadPicker;
	private boolean onlyFolders;
	private ArrayAdapter<File> theAdapter;
	/**
	 * The file chosen by the last tap, read later by onContextItemSelected.
	 */
	private File selectedFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files_browser_local);
		setOnClickListeners(new int[] { R.id.back_button, R.id.select_folder_detail });

		uploadPicker = getIntent().getBooleanExtra("uploadPicker", false);
		onlyFolders = getIntent().getBooleanExtra("onlyFolders", false);
		String path = getIntent().getStringExtra(Core.Extra.directory);
		// Without a directory extra, browsing starts at the external storage root.
		directory = path != null ? new File(path) : Environment.getExternalStorageDirectory();
		((TextView) findViewById(R.id.directory_name)).setText(directory.getPath());
		((TextView) findViewById(R.id.stub_header_text)).setText(onlyFolders ? R.string.emptyFoldersStubHeader : R.string.emptyFilesStubHeader);
		// The select-folder control is shown only in folder mode.
		findViewById(R.id.select_folder_detail).setVisibility(onlyFolders ? View.VISIBLE : View.GONE);
		// The result stays canceled unless a path is chosen, so backing out returns nothing.
		setResult(RESULT_CANCELED);

		ListView mList = (ListView) findViewById(R.id.files_list);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		theAdapter = new LocalFilesAdapter(this);
		mList.setAdapter(theAdapter);
		listFiles();
	}

	private void listFiles() {
		// listFiles returns null for a folder that cannot be read; the list then stays empty and
		// the empty panel is shown.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				// In folder mode only folders are listed.
				if (!onlyFolders || file.isDirectory()) theAdapter.add(file);
			}
		}
		// folders first, then by name
		theAdapter.sort(new Comparator<File>() {
			public int compare(File f1, File f2) {
				// A folder sorts before a file; names are then compared without case, so "b" comes
				// before "C".
				if (f1.isDirectory() != f2.isDirectory()) return f1.isDirectory() ? -1 : 1;
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		// The empty panel replaces the list when no entry is left.
		setVisibleListView(R.id.files_list, R.id.files_empty_panel, theAdapter.getCount() != 0);
	}

	/**
	 * No broadcasts need handling in this screen.
	 */
	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;
			case R.id.select_folder_detail:
				finishWith(directory);
				break;
		}
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		File file = theAdapter.getItem(position);
		if (file.isDirectory()) {
			// The incoming extras, uploadPicker and onlyFolders, are copied, and only the
			// directory is replaced with the tapped folder.
			startActivityForResult(new Intent(this, SDBrowserActivity.class).putExtras(getIntent())
					.putExtra(Core.Extra.directory, file.getPath()), FOLDER_REQUEST);
		} else if (uploadPicker) {
			finishWith(file);
		} else {
			selectedFile = file;
			// The menu is registered only for this one showing, so a long press does not open it.
			registerForContextMenu(adapterView);
			adapterView.showContextMenu();
			unregisterForContextMenu(adapterView);
		}
	}

	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (onlyFolders) {
			// Folder mode lists only folders, so the long-pressed entry is a folder; returning
			// true consumes the press, and false leaves it to the list.
			finishWith(theAdapter.getItem(position));
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.sdbrowser_list_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.fileOpen:
				String name = selectedFile.getName();
				// The text after the last dot, lower-cased, selects the type: "Photo.JPG" gives
				// "jpg" and image/jpeg. A name without a dot is looked up whole, and an unknown
				// extension gives a null type.
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf(".") + 1).toLowerCase());
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(selectedFile), type));
				} catch (ActivityNotFoundException err) {
					// When no app can view the file, an error alert is shown instead of a crash.
					showErrorAlert(R.string.operationFailed, err.getMessage());
				}
				return true;
			case R.id.fileUpload:
				finishWith(selectedFile);
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// a choice made in a sub-folder is passed on
		if (requestCode == FOLDER_REQUEST && resultCode == Activity.RESULT_OK) {
			// Each parent passes the same data up and finishes, so a pick made three folders deep
			// closes every instance; a cancel returns the user to this folder.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void finishWith(File file) {
		// The path goes back in the fileName extra, which FileCategoriesActivity reads.
		setResult(RESULT_OK, new Intent().putExtra(Core.Extra.fileName, file.getPath()));
		finish();
	}

	/**
	 * Renders local files with the eDisc list layout.
	 */
	private static class LocalFilesAdapter extends ArrayAdapter<File> {
		LocalFilesAdapter(Context context) {
			super(context, R.layout.edisc_list_item);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused, and only a new row is inflated.
			if (view == null) {
				view = View.inflate(getContext(), R.layout.edisc_list_item, null);
			}
			// Sizes round up to whole kilobytes: 1 byte and 1024 bytes both show 1, 1025 shows 2,
			// and an empty file shows 0; folders show no size.
			File file = getItem(position);
			((TextView) view.findViewById(R.id.edisc_item_name)).setText(file.getName());
			((TextView) view.findViewById(R.id.edisc_item_size)).setText(file.isDirectory() ? "" : (file.length() + 1023) / 1024 + getContext().getString(R.string.kb));
			// Folders and files get different backgrounds; the icon set next marks names ending in
			// "wav", in any case, as sound.
			view.findViewById(R.id.edisc_item_root).setBackgroundResource(file.isDirectory() ? R.drawable.edisc_item_bg_folder : R.drawable.edisc_item_bg_file);
			((ImageView) view.findViewById(R.id.edisc_item_image)).setImageResource(file.isDirectory() ? R.drawable.edisc_filetype_folder
					: file.getName().toLowerCase().endsWith("wav") ? R.drawable.edisc_filetype_sound : R.drawable.edisc_filetype_file);
			// The info line is hidden for local files.
			view.findViewById(R.id.edisc_item_info).setVisibility(View.GONE);
			return view;
		}
	}
}
