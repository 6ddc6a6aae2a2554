/*
 * Exposes a Cordova plugin that lets JavaScript start file downloads, list stored download
 * records, look one up by URL and cancel one, with the work done through the GizDownload
 * singleton. execute records each request's CallbackContext under its callback id and hands that
 * id to a worker method. Each worker runs on Cordova's thread pool and answers through
 * keepCallBack, which finds the context again by id. Replies are JSON strings or empty strings,
 * and all of them keep the JavaScript callback open, so one download call can receive many
 * progress messages and then a completion or failure.
 */
package com.melviria;

import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class melviria extends CordovaPlugin {
    /**
     * 请求参数
     **/
    private JSONArray requestArgs;
    /**
     * 下载对象
     **/
    private GizDownload gizDownload;

    // Written on the WebView thread and read from the pool threads that reply.
    private Map<String, CallbackContext> callbackContextMap = new ConcurrentHashMap<>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gizDownload = GizDownload.getInstance();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        requestArgs = args;
        // The context must be stored before dispatch, because the workers reply later from pool
        // threads carrying only the id, and keepCallBack looks the context up from this map.
        callbackContextMap.put(callbackContext.getCallbackId(), callbackContext);
        Log.e("下载当前操作",action + args.toString());
        // Each known action returns true as soon as its work is queued, and the reply arrives
        // asynchronously. Any other action name falls to the false branch, which Cordova treats as
        // an unrecognised action.
        if (action.equals("download")) {
            //下载
            download(callbackContext.getCallbackId(), args);
        } else if (action.equals("getDownloadInfo")) {
            //获取所有下载
            getDownloadInfo(callbackContext.getCallbackId());
        } else if (action.equals("getDownloadInfoByUrl")) {
            //根据url获取下载
            getDownloadInfoByUrl(callbackContext.getCallbackId(), args);
        } else if (action.equals("cancelDownload")) {
            //取消下载
            cancelDownload(callbackContext.getCallbackId(), args);
        }else{
            return false;
        }
        return true;
    }

    /**
     * 下载
     *
     * @param callbackId 回调id
     * @param args       请求参数
     */
    public void download(String callbackId, JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // If the first argument has no url, the exception is only printed and the method
                // carries on with the empty string as the url.
                String url = "";
                try {
                    url = args.getJSONObject(0).getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("下载url", url);

                // Downloads need the base directory to exist already. When it is missing, the
                // request fails at once with a fail status and the requested url, and GizDownload
                // is not asked to start anything.
                if (!new File(GizDownload.BASE_PATH).exists()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", "fail");
                        jsonObject.put("url", url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    keepCallBack(callbackId, PluginResult.Status.ERROR, jsonObject.toString());
                    return;
                }

                //判断是否已经下载
                if (GizDownload.getInstance().isDownloadFinish(url)) {
                    JSONObject jsonObject = new JSONObject();
                    LocalDownloadBean localDownloadBean = GizDownload.getInstance().getLocalDownloadByUrl(url);
                    try {
                        jsonObject.put("status", "complete");
                        jsonObject.put("url", localDownloadBean.getUrl());
                        jsonObject.put("fileURL", localDownloadBean.getFileURL());
                        jsonObject.put("fileDirURL", localDownloadBean.getFileDirURL());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("下载成功",jsonObject.toString());
                    keepCallBack(callbackId, PluginResult.Status.OK, jsonObject.toString());
                } else {
                    //判断是否正在下载
                    if (GizDownload.getInstance().getDownCalls().containsKey(url)) {
                        keepCallBack(callbackId, PluginResult.Status.OK, "");
                    } else {
                        //进行下载
                        GizDownload.getInstance().download(url, new DownloadObserver() {
                            @Override
                            public void onComplete() {
                                super.onComplete();
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("status", "complete");
                                    // downloadInfo here is the field inherited from
                                    // DownloadObserver, not a parameter. Its values therefore come
                                    // from the observer's own state rather than from this
                                    // callback.
                                    jsonObject.put("url", downloadInfo.getUrl());
                                    jsonObject.put("fileURL", downloadInfo.getFileURL());
                                    jsonObject.put("fileDirURL", downloadInfo.getFileDirURL());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                keepCallBack(callbackId, PluginResult.Status.OK, jsonObject.toString());
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                Log.e("下载失败","url"+downloadInfo.getUrl());
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("status", "fail");
                                    jsonObject.put("url", downloadInfo.getUrl());
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                // Failure is sent with ERROR status, so it reaches the JavaScript
                                // error handler, while progress and completion reach the success
                                // handler.
                                keepCallBack(callbackId, PluginResult.Status.ERROR, jsonObject.toString());
                            }

                            @Override
                            public void onNext(DownloadInfo downloadInfo) {
                                super.onNext(downloadInfo);
                                // This parameter shadows the inherited downloadInfo field, so the
                                // sizes come from the event passed in. JavaScript can derive a
                                // fraction from them, for example currentSize 512000 of totalSize
                                // 1024000 means half done.
                                Log.e("开始下载","total:"+downloadInfo.getTotal() + " current:" + downloadInfo.getProgress());
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("status", "progress");
                                    jsonObject.put("url", downloadInfo.getUrl());
                                    jsonObject.put("currentSize", downloadInfo.getProgress());
                                    jsonObject.put("totalSize", downloadInfo.getTotal());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                keepCallBack(callbackId, PluginResult.Status.OK, jsonObject.toString());
                            }


                        });
                    }
                }
            }

        });
    }


    /**
     * Replies with a JSON array holding one object per stored download record, each with the same
     * nine keys that getDownloadInfoByUrl sends. With no records, the reply is the string [] with
     * OK status.
     */
    public void getDownloadInfo( String callBackId) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray jsonArray = new JSONArray();
                    List<LocalDownloadBean> localDownloadBeanList = GizDownload.getInstance().getLocalDownloadBean();
                    for (int i = 0; i < localDownloadBeanList.size(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("createTime", localDownloadBeanList.get(i).getCreatTime());
                        jsonObject.put("url", localDownloadBeanList.get(i).getUrl());
                        jsonObject.put("currentSize", localDownloadBeanList.get(i).getCurrentSize());
                        jsonObject.put("fileName", localDownloadBeanList.get(i).getFileName());
                        jsonObject.put("fileURL", localDownloadBeanList.get(i).getFileURL());
                        jsonObject.put("totalSize", localDownloadBeanList.get(i).getTotalSize());
                        jsonObject.put("updateTime", localDownloadBeanList.get(i).getUpdateTime());
                        jsonObject.put("fileDirURL", localDownloadBeanList.get(i).getFileDirURL());
                        jsonObject.put("fileType", localDownloadBeanList.get(i).getFileType());
                        jsonArray.put(jsonObject);
                    }
                    keepCallBack(callBackId, PluginResult.Status.OK, jsonArray.toString());
                } catch (JSONException e) {
                    // A JSON failure while building the array discards the partial result and
                    // sends ERROR with an empty message.
                    e.printStackTrace();
                    keepCallBack(callBackId, PluginResult.Status.ERROR, "");
                }
            }
        });
    }

    public void getDownloadInfoByUrl( String callbackId, JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.e("获取下载", args.toString());
                try {
                    String url = args.getJSONObject(0).getString("url");
                    LocalDownloadBean localDownloadBean = GizDownload.getInstance().getLocalDownloadByUrl(url);
                    // A url with no stored record gets ERROR with an empty message. A malformed
                    // argument gets the same reply, so JavaScript cannot tell the two cases apart.
                    if (localDownloadBean != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("createTime", localDownloadBean.getCreatTime());
                        jsonObject.put("url", localDownloadBean.getUrl());
                        jsonObject.put("currentSize", localDownloadBean.getCurrentSize());
                        jsonObject.put("fileName", localDownloadBean.getFileName());
                        jsonObject.put("fileURL", localDownloadBean.getFileURL());
                        jsonObject.put("totalSize", localDownloadBean.getTotalSize());
                        jsonObject.put("updateTime", localDownloadBean.getUpdateTime());
                        jsonObject.put("fileDirURL", localDownloadBean.getFileDirURL());
                        jsonObject.put("fileType", localDownloadBean.getFileType());
                        keepCallBack(callbackId, PluginResult.Status.OK, jsonObject.toString());
                    } else {
                        keepCallBack(callbackId, PluginResult.Status.ERROR, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    keepCallBack(callbackId, PluginResult.Status.ERROR, "");
                }
            }
        });
    }

    /**
     * Cancels the transfer for the given url, then reports the stored record for it.
     */
    public void cancelDownload( String callBackId, JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.e("暂停下载", args.toString());
                try {
                    String url = args.getJSONObject(0).getString("url");
                    // Cancelling runs before the lookup, so the reply reflects the record as it
                    // stands after cancelling. If no record exists, cancel has still been called,
                    // but the answer is ERROR with an empty message.
                    GizDownload.getInstance().cancel(url);
                    LocalDownloadBean localDownloadBean = GizDownload.getInstance().getLocalDownloadByUrl(url);
                    if (localDownloadBean == null) {
                        keepCallBack(callBackId, PluginResult.Status.ERROR, "");
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        // Only url and fileURL are reported alongside the cancel status, not the
                        // sizes that getDownloadInfoByUrl would give.
                        jsonObject.put("status", "cancel");
                        jsonObject.put("url", localDownloadBean.getUrl());
                        jsonObject.put("fileURL", localDownloadBean.getFileURL());
                        keepCallBack(callBackId, PluginResult.Status.OK, jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    keepCallBack(callBackId, PluginResult.Status.ERROR, "");
                }
            }
        });
    }

    /**
     * Every reply goes through here. setKeepCallback(true) keeps the JavaScript callback
     * registered after each result, which is what lets one download call receive repeated progress
     * updates. The context is found by the id that execute saved, so this must only be called with
     * ids that came through execute.
     */
    public void keepCallBack(String callBackId, PluginResult.Status status, String message) {
        PluginResult pluginResult = new PluginResult(status, message);
        pluginResult.setKeepCallback(true);
        callbackContextMap.get(callBackId).sendPluginResult(pluginResult);
    }
}
