/*
 * Carries five independent flags, each false until its setter runs. A sender sets only the flags
 * it needs, and a receiver checks each getter. Several flags may be true in one event.
 */
package com.ralvania.file.event;

/**
 * EventBus 刷新通知，名称沿用发送方和接收方的拼写
 */
public class RefreshEvent {
    private boolean refrshAppLock;
    private boolean refrshUnZip;
    private boolean refrshMemo;
    private boolean refrshAideo;
    private boolean refrshVideo;

    public boolean isRefrshAppLock() {
        return refrshAppLock;
    }

    public void setRefrshAppLock(boolean refrshAppLock) {
        this.refrshAppLock = refrshAppLock;
    }

    public boolean isRefrshUnZip() {
        return refrshUnZip;
    }

    public void setRefrshUnZip(boolean refrshUnZip) {
        this.refrshUnZip = refrshUnZip;
    }

    public boolean isRefrshMemo() {
        return refrshMemo;
    }

    public void setRefrshMemo(boolean refrshMemo) {
        this.refrshMemo = refrshMemo;
    }

    public boolean isRefrshAideo() {
        return refrshAideo;
    }

    public void setRefrshAideo(boolean refrshAideo) {
        this.refrshAideo = refrshAideo;
    }

    public boolean isRefrshVideo() {
        return refrshVideo;
    }

    public void setRefrshVideo(boolean refrshVideo) {
        this.refrshVideo = refrshVideo;
    }
}
