/*
 * Decides whether to show an agreement-update dialog from the agreement data fetched by
 * Fhad_HttpMethodUtilsV1V2.checkAgreement, and records confirmation under AGREEMENT_SHOW_TIME in
 * Fhad_SPUtils. Each check sends the request, and its success callback shows a dialog only when
 * the data is non-null, the alert type is 1, and a test against the alert time passes; that time
 * is in seconds and is scaled by 1000 to milliseconds. checkAgreement shows the dialog once that
 * time is reached. checkAgreementAfter shows it only before then, and only if the stored
 * confirmation time is earlier. Overloads that take layout and colour pass them to the matching
 * dialog constructor.
 */
package com.thl.thl_advertlibrary.utils;

import android.content.Context;

import com.thl.thl_advertlibrary.dialog.AgreementUpdateDialog;
import com.thl.thl_advertlibrary.network.Fhad_HttpMethodUtilsV1V2;
import com.thl.thl_advertlibrary.network.bean.AgreementModel;
import com.thl.thl_advertlibrary.network.bean.Fhad_BaseCallBack;
import com.thl.thl_advertlibrary.network.bean.Fhad_BaseModel;

public class UpdateAgreementUtil {
    /**
     * 检查当前是否需要弹窗，如果需要，则展示弹窗。
     */
    public static void checkAgreement(Context mContext,int layoutResId,String url_agreement ,String url_private , int contentColor , UpdateAgreementListener listener) {
        // No stored time is consulted here, so every successful check after the alert time opens a
        // new dialog, even if the user confirmed before.
        Fhad_HttpMethodUtilsV1V2.checkAgreement(mContext,new Fhad_BaseCallBack<Fhad_BaseModel<AgreementModel>>() {
            @Override
            public void success(Fhad_BaseModel<AgreementModel> response) {
                AgreementModel model = response.getData();
                if (model != null) {
                    // Example: an alert time of 100 becomes 100,000 ms, so the dialog opens once
                    // currentTimeMillis() is at least 100,000.
                    if (model.getF_AlertType() == 1) {
                        //根据时间展示弹窗
                        if (System.currentTimeMillis() >= model.getF_AlertTime() * 1000L) {
                            showAgreementDialog(mContext,layoutResId,url_agreement,url_private,contentColor,listener);
                        }
                    }
                }
            }

            @Override
            public void onFailed(Exception ex) {
                // A failed request shows no dialog and leaves the stored time unchanged; the base
                // callback handles the failure.
                super.onFailed(ex);
            }
        });
    }

    public static void  checkAgreement(Context mContext,String url_agreement ,String url_private , UpdateAgreementListener listener){
        Fhad_HttpMethodUtilsV1V2.checkAgreement(mContext,new Fhad_BaseCallBack<Fhad_BaseModel<AgreementModel>>() {
            @Override
            public void success(Fhad_BaseModel<AgreementModel> response) {
                AgreementModel model=response.getData();
                if (model!=null){
                    if (model.getF_AlertType()==1){
                        //根据时间展示弹窗
                        if (System.currentTimeMillis()>=model.getF_AlertTime()*1000L) {
                            showAgreementDialog(mContext,url_agreement,url_private,listener);
                        }
                    }
                }
            }

            @Override
            public void onFailed(Exception ex) {
                super.onFailed(ex);
            }
        });
    }

    /**
     * 检查当前是否展示过弹窗。
     */
    public static void checkAgreementAfter(Context mContext,int layoutResId,String url_agreement ,String url_private , int contentColor , UpdateAgreementListener listener) {
        // 上次确认协议弹窗的时间
        long lastTime = (long) Fhad_SPUtils.get(mContext.getApplicationContext(), Fhad_SPUtils.AGREEMENT_SHOW_TIME, System.currentTimeMillis());
        // lastTime was read before the request is sent. With nothing stored, its default is the
        // call-time clock, so a first-time user sees the dialog while the alert time is still
        // ahead. The (long) cast unboxes the Long that get returns for a Long default.
        Fhad_HttpMethodUtilsV1V2.checkAgreement(mContext,new Fhad_BaseCallBack<Fhad_BaseModel<AgreementModel>>() {
            @Override
            public void success(Fhad_BaseModel<AgreementModel> response) {
                AgreementModel model = response.getData();
                if (model != null) {
                    // Example with alert time 5 (5,000 ms): now at 3,000 and a stored 2,000 shows
                    // the dialog. After onSure stores 5,000, the test 5,000 < 5,000 fails. Once
                    // now passes 5,000, the first test fails too.
                    if (model.getF_AlertType() == 1) {
                        // 协议更新时间未到且此前未确认过，则展示弹窗
                        if (System.currentTimeMillis() <= model.getF_AlertTime() * 1000L && lastTime < model.getF_AlertTime() * 1000L) {
                            showAgreementDialog(mContext,layoutResId,url_agreement,url_private,contentColor,model,listener);
                        }
                    }
                }
            }

            @Override
            public void onFailed(Exception ex) {
                super.onFailed(ex);
            }
        });
    }

    /**
     * The same flow as the overload above, but the dialog is built with the shorter
     * AgreementUpdateDialog constructor, without layout or colour.
     */
    public static void checkAgreementAfter(Context mContext,String url_agreement ,String url_private , UpdateAgreementListener listener){
        // 上次确认协议弹窗的时间
        long lastTime = (long) Fhad_SPUtils.get(mContext.getApplicationContext(), Fhad_SPUtils.AGREEMENT_SHOW_TIME, System.currentTimeMillis());
        //静默请求
        Fhad_HttpMethodUtilsV1V2.checkAgreement(mContext,new Fhad_BaseCallBack<Fhad_BaseModel<AgreementModel>>() {
            @Override
            public void success(Fhad_BaseModel<AgreementModel> response) {
                AgreementModel model = response.getData();
                if (model != null) {
                    if (model.getF_AlertType() == 1) {
                        // 协议更新时间未到且此前未确认过，则展示弹窗
                        if (System.currentTimeMillis() <= model.getF_AlertTime() * 1000L && lastTime < model.getF_AlertTime() * 1000L) {
                            showAgreementDialog(mContext,url_agreement,url_private,model,listener);
                        }
                    }
                }
            }

            @Override
            public void onFailed(Exception ex) {
                super.onFailed(ex);
            }
        });
    }

    /**
     * 显示协议对话框
     */
    public static void showAgreementDialog(Context mContext, int layoutResId, String url_agreement, String url_private, int contentColor, UpdateAgreementListener listener) {
        // Confirming stores the current time, not the alert time. A value stored this way still
        // lets checkAgreementAfter show the dialog while it is earlier than the alert time. Only
        // onExit reaches the listener.
        new AgreementUpdateDialog(mContext,layoutResId,url_agreement,url_private,contentColor,new AgreementUpdateDialog.OnAgreementDialogListener() {
            @Override
            public void onExit() {
                listener.onExit();
            }

            @Override
            public void onSure() {
                Fhad_SPUtils.put(mContext.getApplicationContext(), Fhad_SPUtils.AGREEMENT_SHOW_TIME,System.currentTimeMillis());
            }
        }).show();

    }
    /**
     * Used by checkAgreementAfter, which passes the model so that onSure can store that model's
     * alert time.
     */
    public static void showAgreementDialog(Context mContext, int layoutResId, String url_agreement, String url_private, int contentColor, AgreementModel model, UpdateAgreementListener listener) {
        new AgreementUpdateDialog(mContext,layoutResId,url_agreement,url_private,contentColor,new AgreementUpdateDialog.OnAgreementDialogListener() {
            @Override
            public void onExit() {
                listener.onExit();
            }

            @Override
            public void onSure() {
                // This stores the alert time that checkAgreementAfter later compares against, so
                // a confirmed agreement is not shown again for the same alert time.
                Fhad_SPUtils.put(mContext.getApplicationContext(), Fhad_SPUtils.AGREEMENT_SHOW_TIME,model.getF_AlertTime() * 1000L);
            }
        }).show();
    }


    /**
     * 显示协议对话框
     */
    public static void showAgreementDialog(Context mContext, String url_agreement, String url_private, UpdateAgreementListener listener) {
        // Matches the layout overload above, but is built with the shorter dialog constructor.
        // Confirming stores the current time.
        new AgreementUpdateDialog(mContext,url_agreement,url_private,new AgreementUpdateDialog.OnAgreementDialogListener() {
            @Override
            public void onExit() {
                listener.onExit();
            }

            @Override
            public void onSure() {
                Fhad_SPUtils.put(mContext.getApplicationContext(), Fhad_SPUtils.AGREEMENT_SHOW_TIME,System.currentTimeMillis());
            }
        }).show();

    }

    /**
     * The model-taking counterpart, used by the shorter checkAgreementAfter overload.
     */
    public static void showAgreementDialog(Context mContext, String url_agreement, String url_private, AgreementModel model, UpdateAgreementListener listener) {
        new AgreementUpdateDialog(mContext,url_agreement,url_private,new AgreementUpdateDialog.OnAgreementDialogListener() {
            @Override
            public void onExit() {
                listener.onExit();
            }

            @Override
            public void onSure() {
                // This stores the alert time that checkAgreementAfter later compares against, so
                // a confirmed agreement is not shown again for the same alert time.
                Fhad_SPUtils.put(mContext.getApplicationContext(), Fhad_SPUtils.AGREEMENT_SHOW_TIME,model.getF_AlertTime() * 1000L);
            }
        }).show();
    }


    /**
     * 定义一个接口，用于回调
     */
    public interface UpdateAgreementListener {
        //退出
        void onExit();
    }
}
