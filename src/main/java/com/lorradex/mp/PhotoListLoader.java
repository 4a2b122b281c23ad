/*
 * Builds one photo view item per PhotoInfo record and later binds each record to its item.
 * createItems makes the list in record order and hands it to the callback; bindItems pairs items
 * and records by position and passes each pair to the item binder.
 */
package com.lorradex.mp;

import com.lorradex.ax.AppContext;
import com.lorradex.iw.PhotoViewItem;
import com.lorradex.od.LoaderParams;
import com.lorradex.phg.AsyncLoader;
import com.lorradex.qf.LoadRequest;
import com.lorradex.ta.SupportedFlags;
import com.lorradex.xt.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 最基础的照片内容加载器
 */
@SupportedFlags(
        flags = {
                0,
                1,
                152,
                26
        }
)
public class PhotoListLoader extends AsyncLoader<List<PhotoViewItem>> {

    public PhotoListLoader(LoaderParams pParams) {
        super(pParams);
    }

    @Override
    public void createItems(LoadRequest pRequest, List<PhotoInfo> pKey, LoadCallback<List<PhotoViewItem>> pReceiver) {
        List<PhotoViewItem> lObject = new ArrayList<>();
        for (PhotoInfo ltext : pKey) {
            // Each view gets the application context, its record, the constant 5 and the current
            // request.
            lObject.add(new PhotoItemView(AppContext.getContext(), ltext, 5, pRequest));
        }
        // With no receiver, the built list is simply dropped.
        if (pReceiver != null) {
            pReceiver.onLoaded(lObject);
        }
    }

    @Override
    public void bindItems(LoadRequest pRequest, List<PhotoInfo> pKey, List<PhotoViewItem> pValue) {
        // Loops over the item count, so pKey needs at least as many entries; three items with two
        // records makes pKey.get(2) throw.
        for (int li = 0; li < pValue.size(); li++) {
            PhotoInfo ltext = pKey.get(li);
            PhotoViewItem lView = pValue.get(li);
            // Without a binder source, nothing is bound.
            if (itemBinderSource != null) {
                itemBinderSource.getItemBinder().bind(pRequest, ltext, lView, false);
            }
        }
    }
}
