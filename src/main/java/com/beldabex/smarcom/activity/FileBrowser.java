/*
 * Lets the user pick a file by walking the file system one directory at a time in a ListView.
 * browseTo rebuilds the shared files list and the title for a directory, and IconAdapter renders
 * that list by position, showing the parent as ".." at the top. Tapping a directory calls browseTo
 * again, while tapping a file returns its file URI with RESULT_OK in an ACTION_PICK intent and
 * finishes. The back key climbs to the parent until the root is reached, and lastSelected tracks
 * which row shows a scrolling name.
 */
package com.beldabex.smarcom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldabex.smarcom.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowser extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	private ListView list;

	private synchronized void browseTo(File newDir) {

		currentDir = newDir;
		files.clear();
		// The root has an empty name, so new File("/") is titled "/" while "/sdcard/music" is
		// titled "music".
		setTitle(currentDir.getName().compareTo("") == 0 ? currentDir.getPath()
				: currentDir.getName());

		// The parent, when there is one, goes in at index 0, which is the slot getView checks for
		// the ".." row.
		if (newDir.getParentFile() != null) {
			files.add(currentDir.getParentFile());
		}

		// listFiles() returns null for directories that cannot be read
		File[] children = currentDir.listFiles();
		if (children != null) {
			for (File file : children) {
				files.add(file);
			}
		}
		// Directories sort before files; within each group names compare case-insensitively, so
		// "b.ini" comes before "C.csr". The parent, if any, stays first.
		Collections.sort(files.subList(newDir.getParentFile() != null ? 1 : 0, files.size()), filesComparator);

		// onCreate calls this before the ListView exists, so the adapter is only swapped here on
		// later navigation.
		if (list != null) {
			list.setAdapter(new IconAdapter());
		}
	}

	public class IconAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return files.size();
		}

		@Override
		public Object getItem(int index) {

			return files.get(index);
		}

		@Override
		public long getItemId(int index) {

			return index;
		}

		@Override
		public boolean isEnabled(int position) {

			// Unreadable entries are disabled, so they cannot be tapped to browse into or pick.
			File currentFile = files.get(position);
			return currentFile.canRead();
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			int iconId;
			String fileName;
			File currentFile = files.get(index);
			// Row 0 is the parent entry only when its own parent differs from currentDir: in
			// /sdcard row 0 is "/", whose parent is null, so it shows ".."; in "/" there is no
			// parent entry and row 0 is a child such as /etc, whose parent equals currentDir, so
			// it keeps its name.
			if (index == 0) {
				if (currentFile.getParentFile() == null
						|| currentFile.getParentFile().getAbsolutePath()
								.compareTo(currentDir.getAbsolutePath()) != 0) {
					iconId = R.drawable.file_up;
					fileName = "..";
				} else {
					iconId = getIconId(index);
					fileName = currentFile.getName();
				}
			} else {
				iconId = getIconId(index);
				fileName = currentFile.getName();
			}
			IconView iconView;
			// Recycled rows are reused by updating the icon and text rather than building a new
			// IconView.
			if (convertView == null) {
				iconView = new IconView(FileBrowser.this, iconId, fileName);
			} else {
				iconView = (IconView) convertView;
				iconView.setIconResId(iconId);
				iconView.setFileName(fileName);
			}
			return iconView;
		}

		private int getIconId(int index) {

			File currentFile = files.get(index);
			return currentFile.isDirectory() ? R.drawable.file_dir
					: R.drawable.file_file;
		}
	}

	public class IconView extends LinearLayout {

		private ImageView mIcon;
		private TextView mFileName;

		public IconView(Context context, int iconId, String fileName) {

			super(context);
			setOrientation(HORIZONTAL);
			setPadding(5, 10, 5, 10);
			setGravity(Gravity.CENTER);
			mIcon = new ImageView(context);
			mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mIcon.setImageResource(iconId);
			addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mFileName = new TextView(context);
			mFileName.setSingleLine();
			mFileName.setEllipsize(TextUtils.TruncateAt.END);
			mFileName.setText(fileName);
			// Weight 1 with fill width gives the name all the space left after the icon, where it
			// is cut with an ellipsis on one line.
			addView(mFileName, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1));
		}

		public void select() {

			mFileName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		}

		public void deselect() {

			mFileName.setEllipsize(TextUtils.TruncateAt.END);
		}

		public void setIconResId(int resId) {

			mIcon.setImageResource(resId);
		}

		public void setFileName(String fileName) {

			mFileName.setText(fileName);
		}
	}

	private ArrayList<File> files;
	private IconView lastSelected;
	private File currentDir;

	Comparator<File> filesComparator = new Comparator<File>() {

		@Override
		public int compare(File f1, File f2) {

			if (f1.isDirectory() && f2.isDirectory()
					|| !f1.isDirectory() && !f2.isDirectory()) {
				return f1.getName().toUpperCase()
						.compareTo(f2.getName().toUpperCase());
			} else {
				if (f1.isDirectory() && !f2.isDirectory()) {
					return -1;
				} else {
					if (!f1.isDirectory() && f2.isDirectory()) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Initialize files
		files = new ArrayList<File>();
		
		// Get the start directory
		Intent intent = getIntent();
		// browseTo clears files, so the list must be created before this call; without intent
		// data, browsing starts at the root.
		if (intent.getData() == null) {
			browseTo(new File("/"));
		} else {
			browseTo(new File(intent.getData().getPath()));
		}
		// Set up ListView
		list = new ListView(this);
		list.setOnItemClickListener(this);
		list.setOnItemSelectedListener(this);
		list.setAdapter(new IconAdapter());
		// Set main view
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// getItemId returns the position, so id indexes files directly.
		File file = files.get((int) id);
		if (file.isDirectory()) {
			browseTo(file);
		} else {
			Uri fileUri = Uri.fromFile(file);
			Intent pickIntent = new Intent(Intent.ACTION_PICK, fileUri);
			setResult(RESULT_OK, pickIntent);
			finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {

		// Only one row scrolls its name at a time: the previous row returns to an end ellipsis
		// before the new one switches to marquee.
		if (lastSelected != null) {
			lastSelected.deselect();
		}
		if (v != null) {
			lastSelected = (IconView) v;
			lastSelected.select();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retVal = true;
		// Back moves up one directory; at the root, which has no parent, the Activity's default
		// back handling runs instead.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& currentDir.getParentFile() != null) {
			browseTo(currentDir.getParentFile());
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

		if (lastSelected != null) {
			lastSelected.deselect();
			lastSelected = null;
		}
	}
}
