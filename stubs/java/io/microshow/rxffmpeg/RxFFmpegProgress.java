// Stand-in for RxFFmpeg's RxFFmpegProgress (io.microshow.rxffmpeg): one report of a running ffmpeg command.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    public static final int STATE_RUNNING = 0;
    public static final int STATE_FINISH = 1;
    public static final int STATE_CANCEL = 2;

    public final int state;
    /** Percent of the first input's duration written so far. */
    public final int progress;
    /** Milliseconds of output written so far. */
    public final long progressTime;

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
