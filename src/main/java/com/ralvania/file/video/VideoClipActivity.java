/*
 * Lets the user pick a time range and a crop rectangle on a video, then writes the result to a
 * temporary mp4 and opens the result screen. A background thread extracts frames from the source
 * video, saves about one every 250 ms to a cache folder, and posts each one to the UI thread,
 * where it is appended to a horizontal thumbnail strip; the first frame also becomes the large
 * crop preview. The range seek bar scales the video duration into microsecond start and end times,
 * stored in a shared VideoProcessData that the thumbnails read to highlight frames inside the
 * range. On confirm, the crop edges become fractions of the displayed image and go, with the time
 * range, to VideoClipper, whose callbacks drive a progress dialog. A shared atomic exit flag stops
 * extraction when the screen is left, clipping starts, or the activity is destroyed.
 */
package com.ralvania.file.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tino.tino_statusbar.StatusBarUtils;

import com.ralvania.file.R;
import com.ralvania.file.constant.AdShowUtils;
import com.ralvania.file.constant.ConstantsUtils;
import com.ralvania.file.utils.DateUtil;
import com.ralvania.file.video.util.CustomProgressDialog;
import com.vellatro.mediaeditbase.ImageManager;
import com.vellatro.mediaeditbase.util.BitmapUtil;
import com.vellatro.mediaeditbase.util.DisplayUtil;
import com.vellatro.mediaeditbase.view.SimpleCropImageView;
import com.thl.zipframe.base.BaseAppActivity;
import com.selnelor.mediaedit.tool.VideoClipper;
import com.selnelor.mediaedit.tool.VideoRetriever;
import com.selnelor.mediaedit.view.RangeSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频裁剪
 */
public class VideoClipActivity extends BaseAppActivity {
    /**
     * Intent extra key for the source video path, written by actionStart and read back in
     * initData.
     */
    public static final String KSourceVideoPath = "source_video_Path";

    private FrameLayout mTitleBackFrameLayout;
    private TextView mDoActionTextView;
    private SimpleCropImageView mVideoClipView;
    private RangeSeekBar mRangeSeekBar;
    private TextView mCurrentPreviewDurationTextView;
    private TextView mTotalPreviewDurationTextView;
    private RecyclerView mPreviewThumbRecyclerView;
    private PreviewThumbAdapter mPreviewThumbAdapter;
    private LinearLayoutManager mPreviewThumbLinearLayoutManager;

    /**
     * Assigned in init before the extraction thread starts, because that thread and doAction both
     * read it.
     */
    private String mSourceVideoPath;
    /**
     * Output file of the latest clip; null until doAction runs, and onDestroy deletes the file it
     * names.
     */
    private String mTempFilePath;

    /**
     * Shared across threads: duration is written on the extraction thread in onVideoInfoExtract,
     * while start and end are written by the seek bar listener and by onFinish on the UI thread.
     */
    private VideoProcessData mVideoProcessData;
    /**
     * Appended only on the UI thread by FrameExtractRunnable; adapter positions index straight
     * into this list.
     */
    private ArrayList<VideoFrameData> mVideoFrameList = new ArrayList<>();
    /**
     * Set once extraction reports onFinish and never cleared; until then onProgressAfter skips the
     * highlight refresh and scrolling.
     */
    private AtomicBoolean mExtractFrameFinishAtomicFlag = new AtomicBoolean(false);
    /**
     * Passed into VideoRetriever.extractMedia and checked at the top of each extraction callback.
     * Set by the back button, by doAction once clipping starts, and by onDestroy; cleared at the
     * start of extractMedia.
     */
    private AtomicBoolean mExtractFrameExitAtomicFlag = new AtomicBoolean(false);
    /**
     * Created on the first successful clipper start and reused after that; progress callbacks that
     * arrive while it is null are dropped.
     */
    private CustomProgressDialog mComposeProgressDialog;
    /**
     * Makes sure only the first extracted frame is loaded into the large preview; reset on the
     * extraction thread, then read and set on the UI thread.
     */
    boolean mIsFirstVideoFrameGot;
    /**
     * Subfolder of getFilesDir that holds the saved frame bitmaps; emptied each time extraction
     * starts.
     */
    private final String KTempCacheFolder = "/mark_clip_cache_video";
    /**
     * Time of the last tapped thumbnail, so a second tap on the same frame does nothing. It starts
     * at 0, so a first tap on a frame at time 0 is treated as a repeat.
     */
    private long mCurrentSelectFramePresentationTimeUS;
    /**
     * Passed to SpacesItemDecoration, which adds this gap on all four sides of every thumbnail, so
     * neighbours end up 2 px apart.
     */
    private final int KItemSpace = 1;

    /**
     * Starts this screen with the video path carried in the KSourceVideoPath extra.
     */
    public static void actionStart(Activity mContext, String videoPath){
        Intent intent = new Intent(mContext, VideoClipActivity.class);
        intent.putExtra(KSourceVideoPath,videoPath);
        mContext.startActivity(intent);
    }

    @Override
    public void initializeView() {
        StatusBarUtils.setFullView(this).setTextBlack(true);

        mTitleBackFrameLayout = this.findViewById(R.id.fl_title_back);
        mDoActionTextView = this.findViewById(R.id.tv_title_action);
        mVideoClipView = this.findViewById(R.id.sciv_clip_preview);
        mRangeSeekBar = this.findViewById(R.id.rsb_seek);
        mCurrentPreviewDurationTextView = this.findViewById(R.id.tv_clip_time_current);
        mTotalPreviewDurationTextView = this.findViewById(R.id.tv_clip_time_total);
        mPreviewThumbRecyclerView = this.findViewById(R.id.rcv_clip_preview_thumb);

        //开启简单裁剪显示框
        mVideoClipView.setCropRectBackgroundColor(Color.TRANSPARENT);
        mVideoClipView.setCropRectBorderColor(Color.TRANSPARENT);
        mVideoClipView.setCornerColor(Color.parseColor("#FF875A"));
       mVideoClipView.setInitFillMode(true);
        // doAction reads only the first entry of getCropRectList, so this single rect is the crop
        // that gets applied.
        mVideoClipView.addCropRect();

        //初始化进度条
        Drawable background = new ColorDrawable(Color.parseColor("#cb69db"));
        Drawable unSelectedSegment = new ColorDrawable(Color.parseColor("#778bf7"));
        Drawable leftThumbDrawable = this.getDrawable(R.drawable.shape_yellow_40);
        // Both thumbs share the same Drawable instance.
        Drawable rightThumbDrawable = leftThumbDrawable;
        mRangeSeekBar.setDrawable(background, unSelectedSegment, leftThumbDrawable, rightThumbDrawable);
        // Track and thumb sizes are given in dp and converted to pixels for the current display.
        mRangeSeekBar.setTrackThickness(DisplayUtil.dp2px(this, 8));
        mRangeSeekBar.setThumbSize(DisplayUtil.dp2px(this, 10), DisplayUtil.dp2px(this, 20));
        mRangeSeekBar.setProgressHigh(100);

        mPreviewThumbRecyclerView.addItemDecoration(new SpacesItemDecoration(KItemSpace));
        // Adapter changes never resize the RecyclerView, so frames inserted during extraction only
        // lay out items.
        mPreviewThumbRecyclerView.setHasFixedSize(true);
        mPreviewThumbRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        mPreviewThumbRecyclerView.setVerticalScrollBarEnabled(true);
        if (mPreviewThumbAdapter == null) {
            mPreviewThumbAdapter = new PreviewThumbAdapter();
        }
        // Horizontal strip. Any exception thrown during child layout is printed and swallowed, so
        // a layout failure does not end the activity.
        mPreviewThumbLinearLayoutManager = new LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public Parcelable onSaveInstanceState() {
                return null;
            }
        };
        // Prefetch is off and the view cache size is 0, so off-screen holders go straight to the
        // recycled pool and are rebound through onBindViewHolder, which reloads their image.
        mPreviewThumbLinearLayoutManager.setInitialPrefetchItemCount(0);
        mPreviewThumbLinearLayoutManager.setItemPrefetchEnabled(false);
        mPreviewThumbRecyclerView.setLayoutManager(mPreviewThumbLinearLayoutManager);
        mPreviewThumbRecyclerView.setAdapter(mPreviewThumbAdapter);
        mPreviewThumbRecyclerView.setItemViewCacheSize(0);
    }

    @Override
    public void initData() {
        super.initData();
        // Created before the extraction thread starts so the thread and the seek bar share one
        // object; its end time starts at -1.
        mVideoProcessData = new VideoProcessData();
        String sourceVideoPath = getIntent().getStringExtra(KSourceVideoPath);
        init(sourceVideoPath);
        mTitleBackFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the exit flag before finishing so extraction callbacks stop touching views.
                mExtractFrameExitAtomicFlag.getAndSet(true);
                finish();
            }
        });

        mDoActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // doAction runs only from the doSkip callback of the listener handed to
                // AdShowUtils.showAdVideo.
                AdShowUtils.showAdVideo(VideoClipActivity.this, new AdShowUtils.AdListener() {
                    @Override
                    public void doSkip() {
                        doAction();
                    }
                });
            }
        });

        mRangeSeekBar.setOnSeekBarChangeListener(new RangeSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(RangeSeekBar seekBar, double progressLow, double progressHigh) {
                // Duration is 0 until onVideoInfoExtract sets it, so both times compute to 0
                // before then.
                if(mVideoProcessData == null){
                    return;
                }
                // Start and end are the duration multiplied by the low and high progress values.
                // For example, a progress of 0.5 on a 90,000,000 µs video gives 45,000,000 µs.
                mVideoProcessData.startPresentationTimeUS = (long) (mVideoProcessData.duration * progressLow);
                mVideoProcessData.endPresentationTimeUS = (long) (mVideoProcessData.duration * progressHigh);

                // Splits whole seconds into h:m:s. For example, 3725 s gives 3725/3600 = 1 hour,
                // 3725%3600/60 = 2 minutes and 125%60 = 5 seconds, shown as "01:02:05".
                long startPresentationTimeSecond = mVideoProcessData.startPresentationTimeUS / 1000000L;
                long startTimeHour = startPresentationTimeSecond / 60 / 60;
                long startTimeMinutes = startPresentationTimeSecond % 3600 / 60;
                long startTimeSecond = startPresentationTimeSecond % 3600 % 60;
                String startTimeTag = String.format("%02d:%02d:%02d", startTimeHour, startTimeMinutes, startTimeSecond);
                mCurrentPreviewDurationTextView.setText(startTimeTag);

                long endPresentationTimeSecond = mVideoProcessData.endPresentationTimeUS / 1000000L;
                long endTimeHour = endPresentationTimeSecond / 60 / 60;
                long endTimeMinutes = endPresentationTimeSecond % 3600 / 60;
                long endTimeSecond = endPresentationTimeSecond % 3600 % 60;
                String endTimeTag = String.format("%02d:%02d:%02d", endTimeHour, endTimeMinutes, endTimeSecond);
                // The total label shows the end of the selected range, not the video length.
                mTotalPreviewDurationTextView.setText(endTimeTag);
            }

            @Override
            public void onProgressAfter() {
                if (!mExtractFrameFinishAtomicFlag.get()) {
                    return;
                }

                // Child index equals adapter position minus the first visible position. With no
                // children, both finds return -1, the count becomes 1 and getChildAt(0) returns
                // null, so nothing changes.
                int firstVisibleItemPosition = mPreviewThumbLinearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = mPreviewThumbLinearLayoutManager.findLastVisibleItemPosition();
                int visibleItemTotalCount = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                for (int i = 0; i < visibleItemTotalCount; i++) {
                    int index = i + firstVisibleItemPosition;
                    View visibleView = mPreviewThumbRecyclerView.getChildAt(index - firstVisibleItemPosition);
                    if (visibleView != null) {
                        PreviewThumbAdapter.PreviewThumbItemViewHolder visibleViewHolder = (PreviewThumbAdapter.PreviewThumbItemViewHolder) mPreviewThumbRecyclerView.getChildViewHolder(visibleView);
                        if (visibleViewHolder != null) {
                            // The range check is inclusive at both ends; frames outside it hide
                            // their background highlight.
                            if (visibleViewHolder.data != null
                                    && visibleViewHolder.data.presentationTimeUs >= mVideoProcessData.startPresentationTimeUS
                                    && visibleViewHolder.data.presentationTimeUs <= mVideoProcessData.endPresentationTimeUS) {
                                visibleViewHolder.backgroundView.setVisibility(View.VISIBLE);
                            } else {
                                visibleViewHolder.backgroundView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                // Scrolls to the first frame, in list order, whose time is at or after the
                // selected start; if none matches, there is no scroll.
                for (int index = 0; index < mVideoFrameList.size(); index++) {
                    VideoFrameData videoFrameData = mVideoFrameList.get(index);
                    if (videoFrameData != null) {
                        if (videoFrameData.presentationTimeUs >= mVideoProcessData.startPresentationTimeUS) {
                            mPreviewThumbRecyclerView.smoothScrollToPosition(index);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onProgressBefore() {

            }
        });
    }

    /**
     * Saves the path first, because the new thread reads mSourceVideoPath as soon as it runs.
     */
    private void init(String sourceVideoPath) {
        mSourceVideoPath = sourceVideoPath;
        ExtractVideoThread extractVideoThread = new ExtractVideoThread();
        extractVideoThread.start();
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_video_clip;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops extraction, releases the large preview's pending image load, and deletes the last
        // clip output if one was made.
        mExtractFrameExitAtomicFlag.getAndSet(true);
        ImageManager.getInstance().releaseImage(null, mPreviewImageDecodeListener);
        if (mTempFilePath != null) {
            File videoPathFile = new File(mTempFilePath);
            videoPathFile.delete();
        }
    }

    /**
     * Validates the crop and time range, converts the crop to edge fractions, empties the temp
     * output folder, and starts VideoClipper. The progress dialog is shown only if start returns
     * true.
     */
    private void doAction(){
        //--根据编辑框坐标，来判断是否进行裁剪
        Rect displayRect = mVideoClipView.getDisplayBounds();
        List<Rect> cropRectList = mVideoClipView.getCropRectList();
        // Needs a non-empty display rect and at least one crop rect; otherwise it shows the
        // invalid-parameters toast and starts nothing.
        if (displayRect == null || cropRectList == null || displayRect.width() <= 0 || displayRect.height() <= 0 || cropRectList.size() <= 0) {
            Toast.makeText(this, "剪裁参数无效！", Toast.LENGTH_SHORT).show();
            return;
        }

        Rect cropRect = cropRectList.get(0);
        // Each value is the fraction cut from that edge of the displayed image. For example, a
        // display spanning 0..1000 px with a crop from 100 to 800 gives left 0.1 and right
        // (1000-800)/1000 = 0.2.
        float left = (float) (cropRect.left - displayRect.left) / displayRect.width();
        float top = (float) (cropRect.top - displayRect.top) / displayRect.height();
        float right = (float) (displayRect.right - cropRect.right) / displayRect.width();
        float bottom = (float) (displayRect.bottom - cropRect.bottom) / displayRect.height();

        // Any positive margin on any edge counts as a crop.
        boolean hasCrop = (left > 0 || top > 0 || right > 0 || bottom > 0);

        // Start is clamped to 0 before the clip check and before it is passed to the clipper.
        if (mVideoProcessData.startPresentationTimeUS < 0) {
            mVideoProcessData.startPresentationTimeUS = 0;
        }
        // A clip exists if the start is past 0 or the end is after the start. For example, start 0
        // with the end still at its initial -1 gives false.
        boolean hasClip = (mVideoProcessData.startPresentationTimeUS > 0
                || (mVideoProcessData.endPresentationTimeUS > mVideoProcessData.startPresentationTimeUS));

        // With neither crop nor clip there is nothing to produce, so it only shows the toast.
        if ((!hasCrop) && (!hasClip)) {
            Toast.makeText(this, "剪裁参数无效！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Output goes to files/temp, named by the current time in milliseconds.
        mTempFilePath = this.getFilesDir().getPath() + "/"  + "temp" + "/" + System.currentTimeMillis()+".mp4";
        // Deletes every file already in the temp folder, which removes earlier clip outputs before
        // this one is written.
        File videoPathFile = new File(mTempFilePath).getParentFile();
        if (videoPathFile.exists() && videoPathFile.isDirectory()) {
            File[] listFiles = videoPathFile.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    file.delete();
                }
            }
        }
        final String outputFilePath = mTempFilePath;
        final VideoClipper videoClipper = new VideoClipper();
        // Passes the four edge fractions, the microsecond range and normal quality. A false return
        // means nothing was started.
        boolean processResult = videoClipper.start(mSourceVideoPath, outputFilePath, left, top, right, bottom, mVideoProcessData.startPresentationTimeUS, mVideoProcessData.endPresentationTimeUS, VideoClipper.EComposeQualityType.EQualityNormal, null, new VideoClipper.OnComposerStateListener() {
            @Override
            public void onProgress(String inputFilePath, String outputFilePath, int progress) {
                // Progress that arrives before the dialog exists is dropped; the dialog is created
                // only after start returns true.
                if (mComposeProgressDialog == null) {
                    return;
                }
                // The dialog is updated on the UI thread, and null is checked again there before
                // use.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mComposeProgressDialog == null) {
                            return;
                        }
                        mComposeProgressDialog.setProgress(progress);
                    }
                });
            }

            @Override
            public void onFinish(String inputFilePath, String outputFilePath, long processConsumed) {
                if (mComposeProgressDialog != null) {
                    mComposeProgressDialog.dismiss();
                }
                String targetFile = ConstantsUtils.video_path + "/剪裁_" + DateUtil.getNowTime() + ".mp4";
                Intent intent = new Intent(VideoClipActivity.this, VideoResultActivity.class);
                intent.putExtra("outputFilePath", outputFilePath);
                intent.putExtra("targetFilePath", targetFile);
                startActivity(intent);
            }

            @Override
            public void onInterrupt(String inputFilePath, String outputFilePath) {
                // On the UI thread, shows the clipper's error text for the input file in the
                // dialog with a close action, then shows a failure toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mComposeProgressDialog != null) {
                            mComposeProgressDialog.setContent(videoClipper.getError(inputFilePath));
                            mComposeProgressDialog.setActionName("关闭");
                            mComposeProgressDialog.setActionVisible(true);
                            mComposeProgressDialog.setActionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mComposeProgressDialog.setActionVisible(false);
                                    mComposeProgressDialog.dismiss();
                                }
                            });
                        }
                        Toast.makeText(VideoClipActivity.this, "剪裁失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // On a failed start only a toast is shown; no dialog appears and extraction keeps running.
        if (!processResult) {
            Toast.makeText(this, "剪裁失败！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Stops frame extraction once clipping has started.
            mExtractFrameExitAtomicFlag.getAndSet(true);
            // Reuses the existing dialog, dismissing it first so show runs from a hidden state.
            if (mComposeProgressDialog == null) {
                mComposeProgressDialog = new CustomProgressDialog(this);
            } else {
                mComposeProgressDialog.dismiss();
            }
            mComposeProgressDialog.show();
            mComposeProgressDialog.setContent("生成中，请稍候...");
        }
    }

    /**
     * Shared listener for the large crop preview, used for the first frame and for thumbnail taps
     * and released in onDestroy. A decoded bitmap goes into the crop view; a failure is ignored.
     */
    private ImageManager.OnImageStateChangeListener mPreviewImageDecodeListener = new ImageManager.OnImageStateChangeListener() {
        @Override
        public void onDecodeSuccess(String imageFile, Bitmap previewBitmap, Bitmap plainBitmap, Object plainTag) {
            mVideoClipView.setImageBitmap(previewBitmap);
        }

        @Override
        public void onDecodeFail(String imageFile, String reason, Object plainTag) {

        }
    };


    /**
     * Runs frame extraction off the UI thread; started once from init.
     */
    private class ExtractVideoThread extends Thread {

        @Override
        public void run() {
            extractMedia();
        }

        /**
         * Clears the flags, prepares an empty cache folder, and runs the extractor. It returns
         * without extracting if the files directory is missing or the cache folder cannot be
         * created. Exceptions from the extractor are printed and swallowed.
         */
        private void extractMedia() {
            mIsFirstVideoFrameGot = false;
            // Clears any earlier exit request so this run is not stopped straight away.
            mExtractFrameExitAtomicFlag.getAndSet(false);
            File cacheVideoClipFolderFile = VideoClipActivity.this.getFilesDir();
            if (cacheVideoClipFolderFile == null || !cacheVideoClipFolderFile.exists()) {
                return;
            }
            final String cacheDirectory = cacheVideoClipFolderFile.getPath() + KTempCacheFolder;
            File cacheDirectoryFile = new File(cacheDirectory);
            if (!cacheDirectoryFile.exists() || !cacheDirectoryFile.isDirectory()) {
                if (!cacheDirectoryFile.mkdirs()) {
                    return;
                }
            } else {
                //--清除所有临时文件
                File[] cacheFileList = cacheDirectoryFile.listFiles();
                // listFiles can return null, for example on an I/O error, so the cleanup is
                // skipped in that case.
                if (cacheFileList != null) {
                    for (File cacheFile : cacheFileList) {
                        cacheFile.delete();
                    }
                }
            }

            try {
                // The exit flag is passed in so the extractor can see stop requests from the UI
                // thread.
                VideoRetriever.extractMedia(mSourceVideoPath,false, mExtractFrameExitAtomicFlag, new VideoRetriever.OnExtractorStateListener() {
                    // Time of the last saved frame; 0 means no frame has been saved yet.
                    private long lastExtractPresentTimeUS;

                    @Override
                    public void onVideoInfoExtract(String sourceFilePath, final long duration, int videoWidth, int videoHeight, int rotation) {
                        // After an exit request, the duration and labels are left alone.
                        if (mExtractFrameExitAtomicFlag.get()) {
                            return;
                        }
                        if (mVideoProcessData == null) {
                            mVideoProcessData = new VideoProcessData();
                        }
                        mVideoProcessData.duration = duration;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Duration arrives in microseconds and is cut to whole seconds
                                // before formatting, using the same h:m:s split as the seek bar
                                // labels.
                                long durationSecond = duration / 1000000;
                                long totalTimeHour = durationSecond / 60 / 60;
                                long totalTimeMinutes = durationSecond % 3600 / 60;
                                long totalTimeSecond = durationSecond % 3600 % 60;
                                String totalTimeTag = String.format("%02d:%02d:%02d", totalTimeHour, totalTimeMinutes, totalTimeSecond);
                                mTotalPreviewDurationTextView.setText(totalTimeTag);
                            }
                        });
                    }

                    @Override
                    public void onFrameExtract(Bitmap bitmap, long currentPresentTimeUS, boolean key) {
                        if (mExtractFrameExitAtomicFlag.get()) {
                            return;
                        }
                        // Throttles saved frames to gaps of at least 250,000 µs. For example, with
                        // the last frame at 1,000,000, a frame at 1,200,000 is skipped and one at
                        // 1,250,000 is saved. A saved frame at time 0 leaves the value at 0, so
                        // the next frame is not throttled.
                        if (lastExtractPresentTimeUS > 0) {
                            long timeUSGap = currentPresentTimeUS - lastExtractPresentTimeUS;
                            long maxTimeUSGap = 250 * 1000;
                            if (timeUSGap < maxTimeUSGap) {
                                return;
                            }
                        }
                        lastExtractPresentTimeUS = currentPresentTimeUS;
                        // The file name is the source path hashCode plus the frame time, so frames
                        // from one video do not collide.
                        String frameFilePath = cacheDirectory + "/" + mSourceVideoPath.hashCode() + "_" + currentPresentTimeUS;
                        // The bitmap is written on the extraction thread; only the path and time
                        // are passed to the UI thread.
                        BitmapUtil.saveBitmap(bitmap, frameFilePath);

                        VideoFrameData videoFrameData = new VideoFrameData();
                        videoFrameData.presentationTimeUs = currentPresentTimeUS;
                        videoFrameData.frameFilePath = frameFilePath;
                        final FrameExtractRunnable frameExtractRunnable = new FrameExtractRunnable();
                        frameExtractRunnable.videoFrameData = videoFrameData;
                        // List changes and adapter notifications happen only on the UI thread.
                        runOnUiThread(frameExtractRunnable);
                    }

                    @Override
                    public void onFinish() {
                        mExtractFrameFinishAtomicFlag.getAndSet(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                long startTimeSecond = mVideoProcessData.startPresentationTimeUS / 1000000;
                                long startTimeHour = startTimeSecond / 60 / 60;
                                long startTimeMinutes = startTimeSecond % 3600 / 60;
                                long startTimeSec = startTimeSecond % 3600 % 60;
                                String startTimeTag = String.format("%02d:%02d:%02d", startTimeHour, startTimeMinutes, startTimeSec);
                                mCurrentPreviewDurationTextView.setText(startTimeTag);

                                // An end of 0 or below, including the initial -1, means no range
                                // has been chosen yet, so the whole video is taken.
                                if(mVideoProcessData.endPresentationTimeUS <=0){
                                    mVideoProcessData.endPresentationTimeUS = mVideoProcessData.duration;
                                }
                                long durationSecond = mVideoProcessData.endPresentationTimeUS / 1000000;
                                long totalTimeHour = durationSecond / 60 / 60;
                                long totalTimeMinutes = durationSecond % 3600 / 60;
                                long totalTimeSecond = durationSecond % 3600 % 60;
                                String totalTimeTag = String.format("%02d:%02d:%02d", totalTimeHour, totalTimeMinutes, totalTimeSecond);
                                mTotalPreviewDurationTextView.setText(totalTimeTag);

                                // Same visible-holder highlight pass as in onProgressAfter, now
                                // using the end time set above.
                                int firstVisibleItemPosition = mPreviewThumbLinearLayoutManager.findFirstVisibleItemPosition();
                                int lastVisibleItemPosition = mPreviewThumbLinearLayoutManager.findLastVisibleItemPosition();
                                int visibleItemTotalCount = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                                for (int i = 0; i < visibleItemTotalCount; i++) {
                                    int index = i + firstVisibleItemPosition;
                                    View visibleView = mPreviewThumbRecyclerView.getChildAt(index - firstVisibleItemPosition);
                                    if (visibleView != null) {
                                        PreviewThumbAdapter.PreviewThumbItemViewHolder visibleViewHolder = (PreviewThumbAdapter.PreviewThumbItemViewHolder) mPreviewThumbRecyclerView.getChildViewHolder(visibleView);
                                        if (visibleViewHolder != null) {
                                            if (visibleViewHolder.data != null
                                                    && visibleViewHolder.data.presentationTimeUs >= mVideoProcessData.startPresentationTimeUS
                                                    && visibleViewHolder.data.presentationTimeUs <= mVideoProcessData.endPresentationTimeUS) {
                                                visibleViewHolder.backgroundView.setVisibility(View.VISIBLE);
                                            } else {
                                                visibleViewHolder.backgroundView.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                                for (int index = 0; index < mVideoFrameList.size(); index++) {
                                    VideoFrameData videoFrameData = mVideoFrameList.get(index);
                                    if (videoFrameData != null) {
                                        if (videoFrameData.presentationTimeUs >= mVideoProcessData.startPresentationTimeUS) {
                                            mPreviewThumbRecyclerView.smoothScrollToPosition(index);
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFrameExtractFailed(String errorMessage) {

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Carries one extracted frame to the UI thread. It appends the frame to the list and notifies
     * the adapter.
     */
    private class FrameExtractRunnable implements Runnable {
        private VideoFrameData videoFrameData;

        @Override
        public void run() {
            if (videoFrameData == null) {
                return;
            }
            mVideoFrameList.add(videoFrameData);
            // The first item gets a full refresh; later ones get a single-item insert at the end.
            if (mVideoFrameList.size() <= 1) {
                mPreviewThumbAdapter.notifyDataSetChanged();
            } else {
                mPreviewThumbAdapter.notifyItemInserted(mVideoFrameList.size() - 1);
            }

            // Only the first frame is loaded into the large preview, as a full image (the false
            // argument), through the shared preview listener.
            if (!mIsFirstVideoFrameGot) {
                if (mVideoFrameList.size() > 0) {
                    mIsFirstVideoFrameGot = true;
                    VideoFrameData videoFrameData = mVideoFrameList.get(0);
                    ImageManager.getInstance().loadImage(videoFrameData.frameFilePath, false, null, mPreviewImageDecodeListener);
                }
            }
        }
    }

    /**
     * Binds mVideoFrameList to square thumbnails and highlights the frames that lie inside the
     * selected range.
     */
    private class PreviewThumbAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mark_erase_prev_thumb, parent, false);
            return new PreviewThumbItemViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PreviewThumbItemViewHolder previewThumbItemViewHolder = (PreviewThumbItemViewHolder) holder;
            ViewGroup.LayoutParams layoutParams = previewThumbItemViewHolder.itemView.getLayoutParams();
            // Each thumbnail is a square whose side equals the strip's current height.
            int itemSize = mPreviewThumbRecyclerView.getHeight();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(itemSize, itemSize);
                previewThumbItemViewHolder.itemView.setLayoutParams(layoutParams);
            } else {
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
            }
            VideoFrameData videoFrameData = mVideoFrameList.get(position);
            previewThumbItemViewHolder.data = videoFrameData;
            if (videoFrameData.presentationTimeUs >= mVideoProcessData.startPresentationTimeUS
                    && videoFrameData.presentationTimeUs <= mVideoProcessData.endPresentationTimeUS) {
                previewThumbItemViewHolder.backgroundView.setVisibility(View.VISIBLE);
            } else {
                previewThumbItemViewHolder.backgroundView.setVisibility(View.INVISIBLE);
            }
            // Releases whatever this holder's listener was loading before requesting the new
            // frame, because a recycled holder is reused for a different position.
            ImageManager.getInstance().releaseImage(null, previewThumbItemViewHolder.imageDecodeListener);
            ImageManager.getInstance().loadImage(videoFrameData.frameFilePath, true, null, previewThumbItemViewHolder.imageDecodeListener);
        }

        @Override
        public int getItemCount() {
            if (mVideoFrameList == null) {
                return 0;
            } else {
                return mVideoFrameList.size();
            }
        }

        /**
         * Holds one thumbnail's views, its bound frame data and its own decode listener.
         */
        private class PreviewThumbItemViewHolder extends RecyclerView.ViewHolder {
            private View backgroundView;
            private ImageView contentImageView;
            private PreviewThumbAdapter.PreviewThumbItemViewHolder.ImageDecodeListener imageDecodeListener;
            private VideoFrameData data;

            public PreviewThumbItemViewHolder(@NonNull View itemView) {
                super(itemView);
                backgroundView = itemView.findViewById(R.id.v_background);
                contentImageView = itemView.findViewById(R.id.iv_content);
                // One listener per holder, reused across binds so releaseImage can cancel the
                // previous load.
                imageDecodeListener = new PreviewThumbAdapter.PreviewThumbItemViewHolder.ImageDecodeListener();
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (data == null) {
                            return;
                        }

                        // A tap on the frame already shown does nothing.
                        if (mCurrentSelectFramePresentationTimeUS == data.presentationTimeUs) {
                            return;
                        }
                        mCurrentSelectFramePresentationTimeUS = data.presentationTimeUs;

                        long startPresentationTimeSecond = data.presentationTimeUs / 1000000L;
                        long startTimeHour = startPresentationTimeSecond / 60 / 60;
                        long startTimeMinutes = startPresentationTimeSecond % 3600 / 60;
                        long startTimeSecond = startPresentationTimeSecond % 3600 % 60;
                        String currentTimeTag = String.format("%02d:%02d:%02d", startTimeHour, startTimeMinutes, startTimeSecond);
                        // Updates only the current-time label and the large preview; the selected
                        // range and the seek bar stay as they are.
                        mCurrentPreviewDurationTextView.setText(currentTimeTag);
                        // Releases the previous preview load before loading the tapped frame into
                        // the crop view.
                        ImageManager.getInstance().releaseImage(null, mPreviewImageDecodeListener);
                        ImageManager.getInstance().loadImage(data.frameFilePath, false, null, mPreviewImageDecodeListener);
                    }
                });
            }

            /**
             * Puts the decoded thumbnail into this holder's image view; a decode failure leaves
             * the old image in place.
             */
            private class ImageDecodeListener implements ImageManager.OnImageStateChangeListener {

                @Override
                public void onDecodeSuccess(String imageFile, Bitmap imageBitmap, Bitmap originalBitmap, Object data) {
                    contentImageView.setImageBitmap(imageBitmap);
                }

                @Override
                public void onDecodeFail(String imageFile, String errorMessage, Object data) {

                }
            }
        }
    }


    /**
     * Times are in microseconds. An end of -1 means not set yet; the seek bar or onFinish fills it
     * in.
     */
    private class VideoProcessData {
        private long duration;
        private long startPresentationTimeUS;
        private long endPresentationTimeUS = -1;
    }


    /**
     * One saved frame: its time in microseconds and the path of its cached bitmap file.
     */
    private class VideoFrameData {
        private long presentationTimeUs;
        private String frameFilePath;
    }


    /**
     * Adds the same pixel gap on all four sides of every item.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.top = space;
            outRect.right = space;
            outRect.bottom = space;
        }
    }
}
