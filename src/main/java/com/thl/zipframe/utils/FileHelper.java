/*
 * Tells the Android media scanner that files were changed or removed, then signals
 * OnFileHelperListener.onSuccess. From KitKat on, each path goes to
 * MediaScannerConnection.scanFile, and the completion callbacks are counted in a per-call list, so
 * onSuccess is posted to the UI thread once the count reaches the number of paths. Older devices
 * get one scan broadcast per path, and onSuccess runs on the caller's thread after the last one.
 */
package com.thl.zipframe.utils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

	/**
	 * On KitKat and later, onSuccess waits for the scanner's callback and goes through
	 * runOnUiThread; the broadcast branch gets no completion signal, so onSuccess is called at
	 * once.
	 */
	public static void updateSingleFile(final Activity context, String fileName, final OnFileHelperListener listener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			MediaScannerConnection.scanFile(context, new String[]{fileName}, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onSuccess();
								}
							});
						}
					});

		} else {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + fileName)));
			listener.onSuccess();
		}
	}

	public static void deleteMultiFile(final Activity context, final List<String> pathList, final OnFileHelperListener listener) {
		// Only the size of this list decides when all scans are done, because callbacks can return
		// in any order.
		final List<String> successList = new ArrayList<>();
		for (final String path : pathList) {
			// a folder goes with its content
			FileUtils.delete(path);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				MediaScannerConnection.scanFile(context, new String[]{path}, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String _path, Uri uri) {
								successList.add(_path);
								// With three paths, the first two callbacks only add entries and
								// the third makes the sizes equal, so onSuccess fires once.
								if (pathList.size() == successList.size()) {
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onSuccess();
										}
									});
								}
							}
						});

			} else {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + path)));
				if (!pathList.isEmpty()) {
					successList.add(path);
				}
				// Here one path is added per pass, so the sizes match only on the last pass.
				if (pathList.size() == successList.size()) {
					listener.onSuccess();
				}
			}
		}
	}

	/**
	 * Same counting as deleteMultiFile, but nothing is deleted, so existing files are re-indexed.
	 */
	public static void updateMultiFile(final Activity context, final List<String> pathList, final OnFileHelperListener listener) {
		final List<String> successList = new ArrayList<>();
		for (final String path : pathList) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				MediaScannerConnection.scanFile(context, new String[]{path}, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String _path, Uri uri) {
								successList.add(_path);
								if (pathList.size() == successList.size()) {
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onSuccess();
										}
									});
								}
							}
						});

			} else {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + path)));
				if (!pathList.isEmpty()) {
					successList.add(path);
				}
				if (pathList.size() == successList.size()) {
					listener.onSuccess();
				}
			}
		}
	}

	/**
	 * Both paths go into a list so the same counting waits for two scans.
	 */
	public static void updateTwoFile(final Activity context, String path1, String path2, final OnFileHelperListener listener) {
		final List<String> paths = new ArrayList<>();
		paths.add(path1);
		paths.add(path2);
		final List<String> successList = new ArrayList<>();
		for (final String path : paths) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				MediaScannerConnection.scanFile(context, new String[]{path}, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String _path, Uri uri) {
								successList.add(_path);
								if (paths.size() == successList.size()) {
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onSuccess();
										}
									});
								}
							}
						});

			} else {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + path)));
				if (!paths.isEmpty()) {
					successList.add(path);
				}
				if (paths.size() == successList.size()) {
					listener.onSuccess();
				}
			}
		}
	}

	/**
	 * Carries only a completion signal, with no per-file result or failure.
	 */
	public interface OnFileHelperListener {
		void onSuccess();
	}
}
