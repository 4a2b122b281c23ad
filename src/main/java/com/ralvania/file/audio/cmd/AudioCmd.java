/*
 * Builds ffmpeg argument arrays for audio edits: trimming with fades, volume and speed,
 * resampling, reversing, picking channels, cutting out a middle section, mixing two files, format
 * conversion, audio extraction and silence. Every method is static, keeps no state and only
 * assembles strings; nothing here runs ffmpeg or checks that the paths exist. Most methods use
 * RxFFmpegCommandList. The three mix methods write the array out themselves and put "ffmpeg" as
 * its first element. Times are milliseconds in getCutAudioCmd and seconds everywhere else.
 */
package com.ralvania.file.audio.cmd;

import android.util.Log;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

public class AudioCmd {

    // 裁剪音频
    public static String[] getCutAudioCmd(String srcPath,long times, long endTimes, int fadeTime, float volume, float speed, String targetPath) {
        // Converts milliseconds to seconds for atrim; 2500 becomes "2.5". The cast to double keeps
        // the fraction that long division would drop.
        String startTime = ((double)times)/1000 +"";
        String endTime = ((double)endTimes)/1000 +"";

        // The fade-out starts fadeTime before the end of the trimmed clip: start 2000, end 12000,
        // fade 3 gives (10000 - 3000) / 1000.0 = 7.0, because fadeTime is taken in whole seconds by
        // d= and is turned into milliseconds before the subtraction.
        String filterComplex = "[0:a]atrim=" + startTime + ":" + endTime + ",asetpts=PTS-STARTPTS[aud1];" +
                "[aud1]afade=t=in:ss=0:d=" + fadeTime + "[aud2];" +
                "[aud2]afade=t=out:st=" + (endTimes - times - fadeTime * 1000L) / 1000.0 + ":d=" + fadeTime + "[aud3];" +
                "[aud3]volume=" + volume + "[aud4];" +
                "[aud4]atempo=" + speed;
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcPath);
        cmdList.append("-filter_complex");
        cmdList.append(filterComplex);
        cmdList.append("-y");
        cmdList.append(targetPath);
        return cmdList.build();
    }

    /**
     * hz is passed as-is to -ar as the output sample rate, so it must be a number string ffmpeg
     * accepts.
     */
    public static String[] getHzAudioCmd(String srcpath,String  hz,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-ar");
        cmdList.append(hz);
        cmdList.append("-y");
        cmdList.append(endPath);
        return cmdList.build();
    }

    public static String[] getStepAudioCmd(String srcpath,float speed,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        // atempo takes a speed factor.
        String filter = "atempo="+speed;
        // -vn drops any video stream, so only the audio goes into endPath.
        cmdList.append("-filter:a")
                .append(filter)
                .append("-vn") //去掉视频，不加入视频生成视频
                .append("-y")
                .append(endPath);
        return cmdList.build();
    }

    /**
     * areverse plays the whole input backwards. It must hold the entire stream before it can write
     * anything.
     */
    public static String[] getBackAudioCmd(String srcpath,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-af");
        cmdList.append("areverse");
        cmdList.append("-preset");
        cmdList.append("superfast");
        cmdList.append(endPath);
        return cmdList.build();
    }

    /**
     * Keeps the left channel, inverts the right one, and then -ac 1 mixes the two into one
     * channel. Sound that is the same in both channels cancels out, and what differs between them
     * remains.
     */
    public static String[] getBanZAudioCmd(String srcpath,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-af");
        cmdList.append("pan=stereo|c0=c0|c1=-1*c1");
        cmdList.append("-ac");
        cmdList.append("1");
        cmdList.append(endPath);
        return cmdList.build();
    }

    /**
     * -map_channel 0.0.0 takes input 0, stream 0, channel 0 (the first channel) as the output.
     */
    public static String[] getChannelLeftAudioCmd(String srcpath,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-map_channel");
        cmdList.append("0.0.0");
        cmdList.append("-y");
        cmdList.append(endPath);
        return cmdList.build();
    }

    /**
     * Same as the left-channel command, but channel index 1 takes the second channel.
     */
    public static String[] getChannelRightAudioCmd(String srcpath,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-map_channel");
        cmdList.append("0.0.1");
        cmdList.append("-y");
        cmdList.append(endPath);
        return cmdList.build();
    }

    /**
     * -ac 2 makes the output two channels, so a mono input comes out as stereo.
     */
    public static String[] getChannelStereoscopicAudioCmd(String srcpath,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-ac");
        cmdList.append("2");
        cmdList.append("-y");
        cmdList.append(endPath);
        return cmdList.build();
    }



    // 删除中间一段：保留 0~cutStart 与 cutEnd~totalEnd 并拼接
    public static String[] getCutAudioMid(String inputFile, double cutStart, double cutEnd, double totalEnd, String outputFile) {
        // The same file is opened twice so each atrim chain gets its own input. Times are in
        // seconds: cutStart 5, cutEnd 8 and totalEnd 20 keep 0–5 and 8–20, which are joined into
        // 17 seconds. asetpts resets the second part's timestamps to zero so concat can join the
        // parts end to end.
        String filter = "[0:a]atrim=0:" + cutStart + ",asetpts=PTS-STARTPTS[a0];" +
                "[1:a]atrim=" + cutEnd + ":" + totalEnd + ",asetpts=PTS-STARTPTS[a1];" +
                "[a0][a1]concat=n=2:v=0:a=1[out]";

        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(inputFile);
        cmdList.append("-i");
        cmdList.append(inputFile);
        cmdList.append("-filter_complex");
        cmdList.append(filter);
        cmdList.append("-map");
        cmdList.append("[out]");
        cmdList.append("-vn");
        cmdList.append("-acodec");
        cmdList.append("libmp3lame");
        cmdList.append("-ac");
        cmdList.append("2");
        cmdList.append(outputFile);
        Log.e("++++++",cmdList.build()+"");
        return cmdList.build();
    }
    /**
     * Trims each file in whole seconds, sets each part's volume, and mixes them. duration=shortest
     * ends the output with the shorter part: clips 0:30 and 10:20 give 10 seconds.
     */
    public static String[] cutandmixAudio(String file1,int cutStart, int cutEnd,String file2,int playStart, int playEnd,
                                          String outputFile,double vol1, double vol2) {

        String filterComplex =
                // 第一个音频：裁剪→时间重置
                "[0:a]atrim=" + cutStart + ":" + cutEnd + ",asetpts=PTS-STARTPTS[aud1];" +
                        // 第二个音频：裁剪→时间重置
                        "[1:a]atrim=" + playStart + ":" + playEnd + ",asetpts=PTS-STARTPTS[aud2];" +
                        // 调整音量
                        "[aud1]volume=" + vol1 + "[a0];" +
                        "[aud2]volume=" + vol2 + "[a1];" +

                        "[a0][a1]amix=inputs=2:duration=shortest[out]";

        // 生成MP3命令
        return new String[]{
                "ffmpeg",
                "-i", file1,
                "-i", file2,
                "-filter_complex", filterComplex,
                "-map", "[out]",
                "-vn",              // 移除视频流
                "-acodec", "libmp3lame", // MP3编码器
                "-ac", "2",         // 立体声
                "-metadata", "title=临时混合",
                "-metadata", "album=AudioMix",
                "-y",               // 覆盖输出
                outputFile
        };
    }
    /**
     * Same as cutandmixAudio except duration=longest. Clips of 30 and 10 seconds give 30 seconds,
     * and the last 20 seconds contain only the first part.
     */
    public static String[] cutandmixAudioForLong(String file1,int cutStart, int cutEnd,String file2,int playStart, int playEnd,
                                                 String outputFile,double vol1, double vol2) {
                String filterComplex =
                // 第一个音频：裁剪→时间重置
                        "[0:a]atrim=" + cutStart + ":" + cutEnd + ",asetpts=PTS-STARTPTS[aud1];" +
                        // 第二个音频：裁剪→时间重置
                        "[1:a]atrim=" + playStart + ":" + playEnd + ",asetpts=PTS-STARTPTS[aud2];" +
                        // 调整音量
                        "[aud1]volume=" + vol1 + "[a0];" +
                        "[aud2]volume=" + vol2 + "[a1];" +
                        // 音频混合（以最长音频为准）
                        "[a0][a1]amix=inputs=2:duration=longest[out]";

                // 生成MP3命令
                return new String[]{
                        "ffmpeg",
                        "-i", file1,
                        "-i", file2,
                        "-filter_complex", filterComplex,
                        "-map", "[out]",
                        "-vn",              // 移除视频流
                        "-acodec", "libmp3lame", // MP3编码器
                        "-ac", "2",         // 立体声
                        "-metadata", "title=临时混合",
                        "-metadata", "album=AudioMix",
                        "-y",               // 覆盖输出
                        outputFile
                };
             }
    /**
     * aloop with loop=-1 repeats the second clip forever, and duration=first ends the mix when the
     * first clip ends. A 30-second first clip with a 10-second second clip hears the second clip
     * three times.
     */
    public static String[] cutandmixAudioForLongLoop(String file1,int cutStart, int cutEnd,String file2,int playStart, int playEnd,
                                                 String outputFile,double vol1, double vol2) {
        String filterComplex =
                // 第一个音频：裁剪→时间重置
                "[0:a]atrim=" + cutStart + ":" + cutEnd + ",asetpts=PTS-STARTPTS[aud1];" +
                        // 第二个音频：裁剪→时间重置
                        "[1:a]atrim=" + playStart + ":" + playEnd + ",asetpts=PTS-STARTPTS[aud2];" +
                        // 调整音量
                        "[aud1]volume=" + vol1 + "[a0];" +
                        "[aud2]volume=" + vol2 + "[a1];" +
                        // 第二个音频循环播放
                        "[a1]aloop=loop=-1:size=2e+09[aud3];" +
                        // 音频混合（以第一个音频长度为准）
                        "[a0][aud3]amix=inputs=2:duration=first[out]";

        // 生成MP3命令
        return new String[]{
                "ffmpeg",
                "-i", file1,
                "-i", file2,
                "-filter_complex", filterComplex,
                "-map", "[out]",
                "-vn",              // 移除视频流
                "-acodec", "libmp3lame", // MP3编码器
                "-ac", "2",         // 立体声
                "-metadata", "title=临时混合",
                "-metadata", "album=AudioMix",
                "-y",               // 覆盖输出
                outputFile
        };
    }



    /**
     * No codec options are given, so ffmpeg chooses the output format and encoder from endPath's
     * extension.
     */
    public static String[] getFormatAudioCmd(String srcpath,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-y");
        cmdList.append(endPath);
        return cmdList.build();
    }

    /**
     * -acodec copy writes the audio stream without re-encoding it, so endPath's container must
     * accept the source's audio codec.
     */
    public static String[] getExtractAudioCmd(String srcpath,String endPath){
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcpath);
        cmdList.append("-acodec");
        cmdList.append("copy");
        cmdList.append("-vn");
        cmdList.append("-y");
        cmdList.append(endPath);
        return cmdList.build();
    }

    /**
     * Uses the lavfi input with anullsrc to produce silence; times is the length in seconds passed
     * to -t.
     */
    public static String[] getBlankAudioCmd( int times, String outputFile) {
        // 生成空白音频命令
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-f");
        cmdList.append("lavfi");
        cmdList.append("-t");
        cmdList.append("" + times);
        cmdList.append("-i");
        cmdList.append("anullsrc");
        cmdList.append("-y");
        cmdList.append(outputFile);
        return cmdList.build();
    }




}
