/*
 * Stand-in for the FileScanner of the maker's own Android library, which no registry serves:
 * a small working replacement with just the members the app calls.
 */
package com.beldabex.android.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches a folder and its subfolders off the main thread for the files a filter accepts, and
 * tells the listener on the main thread of each one and, at the end, of all of them. A cancelled
 * scan tells nothing more.
 */
public class FileScanner {

	public interface FileScannerListener {
		void onFileFound(File file);

		void onScanCompleted(List<File> files);
	}

	private final File root;
	private final FilenameFilter filter;
	private final FileScannerListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	public FileScanner(File root, FilenameFilter filter, FileScannerListener listener) {
		this.root = root;
		this.filter = filter;
		this.listener = listener;
	}

	public void scan() {
		new Thread(() -> {
			List<File> found = new ArrayList<>();
			search(root, found);
			post(() -> listener.onScanCompleted(found));
		}).start();
	}

	public void cancel() {
		cancelled = true;
	}

	private void search(File dir, List<File> found) {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length && !cancelled; i++) {
			File child = children[i];
			if (child.isDirectory()) {
				search(child, found);
			} else if (filter.accept(dir, child.getName())) {
				found.add(child);
				post(() -> listener.onFileFound(child));
			}
		}
	}

	private void post(Runnable call) {
		handler.post(() -> {
			if (!cancelled) {
				call.run();
			}
		});
	}
}
