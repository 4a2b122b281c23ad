/*
 * Base RxJava observer: subclasses handle onNext, errors are only logged, and subscription and
 * completion are ignored.
 */
package com.thl.thl_advertlibrary.retrofit;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class FhAd_BaseObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public abstract void onNext(T t);

    @Override
    public void onError(Throwable e) {
        // Errors go no further than the log unless a subclass overrides this.
        Log.d("FhAd_BaseObserver", "onError:" + e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
