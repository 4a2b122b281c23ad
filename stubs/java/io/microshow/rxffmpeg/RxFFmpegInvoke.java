// Stand-in for RxFFmpeg's RxFFmpegInvoke (io.microshow.rxffmpeg): runs the host's ffmpeg program (Debian's /usr/bin/ffmpeg) with the given arguments.
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxFFmpegInvoke {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /** ffmpeg's exit status when a signal (e.g. SIGINT/SIGTERM) stopped it. */
    private static final int EXIT_SIGNAL = 255;
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** Runs on an io thread; progress, then finish / cancel / error, arrive on the main thread. */
    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> {
            try {
                run(command, emitter);
            } catch (IOException | InterruptedException e) {
                // tryOnError: after a dispose nobody listens any more.
                emitter.tryOnError(e);
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>();
        // The program name is added here, whereas RxFFmpeg expects the command array to start with
        // "ffmpeg" itself, and its RxFFmpegCommandList puts that first.
        args.add("ffmpeg");
        for (String arg : command) {
            args.add(arg);
        }
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        emitter.setCancellable(process::destroy);
        process.getOutputStream().close();
        long durationMs = 0;
        String lastLine = "";
        // ffmpeg ends its status lines with \r, its other lines with \n.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() == 0) {
                continue;
            }
            String text = line.toString();
            line.setLength(0);
            lastLine = text;
            Matcher m = DURATION.matcher(text);
            if (durationMs == 0 && m.find()) {
                durationMs = millis(m);
            }
            m = TIME.matcher(text);
            if (m.find()) {
                long timeMs = millis(m);
                int percent = durationMs > 0 ? (int) Math.min(100, timeMs * 100 / durationMs) : 0;
                emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_RUNNING, percent, timeMs));
            }
        }
        int exit = process.waitFor();
        if (exit == 0) {
            emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_FINISH, 100, durationMs));
            emitter.onComplete();
        } else if (exit == EXIT_SIGNAL) {
            emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_CANCEL, 0, 0));
            emitter.onComplete();
        } else {
            emitter.tryOnError(new IOException(lastLine.isEmpty() ? "ffmpeg exit " + exit : lastLine));
        }
    }

    private static long millis(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000);
    }
}
