/*
 * Sorts files into numeric type codes by suffix (0 image, 1 document, 2 video, 3 audio, 4 archive,
 * 7 directory) and recursively collects matching paths from a directory tree. The static suffix
 * lists are filled once in the static block and are shared by newFileBean and the scan. A scanner
 * instance is built with an activity and needs a listener before scanner(File, int) is called. It
 * can also take a name keyword. The scan runs on its own thread, posts each match to onItemSuccess
 * on the UI thread, and then posts the whole list to onSuccess.
 */
package com.thl.zipframe.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.thl.utils.FileUtil;
import com.thl.zipframe.bean.FileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件扫描器
 * 1.支持全盘扫描 通过设置-1，不按类型筛选
 * 2.支持按已知文件类型扫描 通过集合定义的文件类型进行筛选
 * 3.按文件扫描的方式为递归方式，同时忽略文件小于1KB的文件
 */

public class FileScanner {

	/**
	 * Every entry is lower case, and callers lower-case the suffix before testing membership.
	 */
	public static List<String> imgType; //0.图片类型
	public static List<String> videoType; //2.视频
	public static List<String> voiceType; //3.音频
	public static List<String> docType; //1.文档
	public static List<String> zipType; //4.压缩包
	/**
	 * Six maps in order: one combined map of every extension to its MIME string, then separate
	 * maps for Word, Excel, PowerPoint, PDF and text.
	 */
	public static List<Map<String, String>> docMimeType; //文档、xlsx、ppt、word、pdf、txt mime类型

	/**
	 * Directories get 7 whatever their suffix. For other files the lists are tried as image,
	 * video, audio, archive, document, so zip and rar get 4 even though docType holds them too.
	 * Any other non-empty suffix falls back to 1, and a file without a suffix gets no type set.
	 * Example: /a/B.JPG gives suffix JPG, which is lower-cased to jpg and matched as 0.
	 */
	public static FileBean newFileBean(String path) {
		File file = new File(path);
		FileBean bean = new FileBean();
		try {
			bean.setFileTime(file.lastModified());
		} catch (Exception e) {
			e.printStackTrace();
			// If reading the timestamp throws, the bean keeps time 0 instead of failing.
			bean.setFileTime(0L);
		}
		bean.setFilePath(path);
		bean.setFileSize(file.length());
		String suffix = FileUtil.getFileSuffix(path);
		// The mime type field gets the bare suffix as written, such as JPG, not a MIME string.
		bean.setMimeType(suffix);
		if (file.isDirectory()) {
			bean.setFileType(7);
		} else if (!TextUtils.isEmpty(suffix)) {
			suffix = suffix.toLowerCase();
			if (FileScanner.imgType.contains(suffix)) {
				bean.setFileType(0);

			} else if (FileScanner.videoType.contains(suffix)) {
				bean.setFileType(2);

			} else if (FileScanner.voiceType.contains(suffix)) {
				bean.setFileType(3);

			} else if (FileScanner.zipType.contains(suffix)) {
				bean.setFileType(4);

			} else if (FileScanner.docType.contains(suffix)) {
				bean.setFileType(1);

			} else {
				bean.setFileType(1);
			}
		}
		return bean;
	}

	/**
	 * Must be set before scanner, since every callback calls the listener directly.
	 */
	public void setListener(OnFileScannerListener listener) {
		this.listener = listener;
	}

	public interface OnFileScannerListener {
		void onSuccess(List<String> fileList);

		void onItemSuccess(String filePath);
	}

	OnFileScannerListener listener;
	Activity activity;
	/**
	 * When non-empty, only files whose name with suffix contains it, case-sensitively, are kept.
	 */
	String keyWords;

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	public FileScanner(Activity activity) {
		this.activity = activity;
	}

	/**
	 * fileList is filled only by the worker thread, and is then handed to the UI thread. If the
	 * activity is null or finishing at the end, onSuccess is skipped.
	 */
	public void scanner(final File file, final int fileType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> fileList = new ArrayList<>();
				scanner(fileList, file, fileType);
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(fileList);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Depth-first walk. A directory whose listFiles returns null is skipped without error.
	 */
	private void scanner(final List<String> fileList, final File file, final int fileType) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (File file1 : files) {
						scanner(fileList, file1, fileType);
					}
				}
			} else {
				final String fileSuffix = FileUtil.getFileSuffix(file.getAbsolutePath());
				// The keyword test comes before the size and suffix checks, so non-matching names
				// are dropped first.
				if (!TextUtils.isEmpty(keyWords)
						&& !FileUtil.getFileNameWithSuffix(file.getAbsolutePath()).contains(keyWords)) {
					return;
				}
				// Strictly more than 1024 bytes: a 1024-byte file is skipped, and a 1025-byte file
				// is checked.
				if (!TextUtils.isEmpty(fileSuffix) && file.length() > 1024) {
					String suffix = fileSuffix.toLowerCase();
					switch (fileType) {
						// -1 accepts any file that has a suffix. A fileType with no case adds
						// nothing.
						case -1:
							// Each match is posted to the UI thread as soon as it is found. These
							// posts are queued before the final onSuccess post, so items arrive
							// before the full list.
							fileList.add(file.getAbsolutePath());
							if (activity != null && !activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onItemSuccess(file.getAbsolutePath());
									}
								});
							}
							break;
						case 0:
							if (imgType.contains(suffix)) {
								fileList.add(file.getAbsolutePath());
								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onItemSuccess(file.getAbsolutePath());
										}
									});
								}
							}
							break;
						case 2:
							if (videoType.contains(suffix)) {
								fileList.add(file.getAbsolutePath());
								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onItemSuccess(file.getAbsolutePath());
										}
									});
								}
							}
							break;
						case 3:
							if (voiceType.contains(suffix)) {
								fileList.add(file.getAbsolutePath());
								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onItemSuccess(file.getAbsolutePath());
										}
									});
								}
							}
							break;
						case 4:
							if (zipType.contains(suffix)) {
								fileList.add(file.getAbsolutePath());
								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onItemSuccess(file.getAbsolutePath());
										}
									});
								}
							}
							break;
						// docType also lists zip and rar, so a type-1 scan returns archives,
						// unlike newFileBean, which labels them 4.
						case 1:
							if (docType.contains(suffix)) {
								fileList.add(file.getAbsolutePath());
								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onItemSuccess(file.getAbsolutePath());
										}
									});
								}
							}
							break;
						default:
					}

				}
			}
		}
	}

	static {
		docMimeType = new ArrayList<>();
		docMimeType.clear();
		// docMime collects every pair, while each format map holds only its own extensions.
		Map<String, String> docMime = new HashMap<>();
		Map<String, String> doc = new HashMap<>();
		doc.put("doc", "application/msword");
		docMime.put("doc", "application/msword");
		doc.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		docMime.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		Map<String, String> xlsx = new HashMap<>();
		xlsx.put("xls", "application/vnd.ms-excel");
		docMime.put("xls", "application/vnd.ms-excel");
		xlsx.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		docMime.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		Map<String, String> ppt = new HashMap<>();
		ppt.put("ppt", "application/vnd.ms-powerpoint");
		docMime.put("ppt", "application/vnd.ms-powerpoint");
		ppt.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		docMime.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		Map<String, String> pdf = new HashMap<>();
		pdf.put("pdf", "application/pdf");
		docMime.put("pdf", "application/pdf");
		Map<String, String> txt = new HashMap<>();
		txt.put("txt", "text/plain");
		docMime.put("txt", "text/plain");
		docMimeType.add(docMime);
		docMimeType.add(doc);
		docMimeType.add(xlsx);
		docMimeType.add(ppt);
		docMimeType.add(pdf);
		docMimeType.add(txt);

		imgType = new ArrayList<>();
		videoType = new ArrayList<>();
		voiceType = new ArrayList<>();
		docType = new ArrayList<>();
		zipType = new ArrayList<>();

		imgType.clear();
		imgType.add("jpg");
		imgType.add("png");
		imgType.add("jpeg");
		imgType.add("gif");
		imgType.add("bmp");
		imgType.add("thumb");
		imgType.add("webp");
		imgType.add("thumbnails");

		videoType.clear();
		videoType.add("mpg");
		videoType.add("mpeg");
		videoType.add("rmvb");
		videoType.add("mp4");
		videoType.add("avi");
		videoType.add("3gp");
		videoType.add("mov");
		videoType.add("asf");
		videoType.add("rm");

		voiceType.clear();
		voiceType.add("wav");
		voiceType.add("mp3");
		voiceType.add("cda");
		voiceType.add("midi");
		voiceType.add("wma");
		voiceType.add("wv");
		voiceType.add("alac");
		voiceType.add("aac");
		voiceType.add("flac");

		docType.clear();
		docType.add("txt");
		docType.add("pdf");
		docType.add("ppt");
		docType.add("pptx");
		docType.add("doc");
		docType.add("docx");
		docType.add("html");
		docType.add("xlsx");
		docType.add("xls");
		docType.add("zip");
		docType.add("rar");

		zipType.clear();
		zipType.add("zip");
		zipType.add("rar");
	}

}
