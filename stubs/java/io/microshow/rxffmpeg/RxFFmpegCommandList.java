// Stand-in for RxFFmpeg's RxFFmpegCommandList (io.microshow.rxffmpeg): the ffmpeg arguments, in order.
package io.microshow.rxffmpeg;

import java.util.ArrayList;

/**
 * Starts empty; the library's list starts with ffmpeg and -y.
 */
public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList append(String s) {
        add(s);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
