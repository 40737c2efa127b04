/*
 * Receives the OSS completion for one file upload and passes the outcome to
 * KindergartenProfileActivity. On success, the uploaded object key replaces the "filePath" entry
 * of the submitted JSON item under the lowercase key "filepath", and the whole parameter map goes
 * to postSubType. On failure, only the progress dialog is dismissed.
 */
package com.pelbevio.index.kindergarten;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.ServiceException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FilePathUploadCallback implements OSSCompletedCallback {
    private KindergartenProfileActivity activity;
    private Map parameters;

    @Override
    public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
        handleUploadFailure((PutObjectRequest) request, clientException, serviceException);
    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
        handleUploadSuccess((PutObjectRequest) request, (PutObjectResult) result);
    }

    public FilePathUploadCallback(KindergartenProfileActivity activity, Map parameters) {
        this.activity = activity;
        this.parameters = parameters;
    }

    public void handleUploadSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {

        String attchPathInOOS = putObjectRequest.getObjectKey();
        // Reads the value under the map's first key in iteration order, so the map is expected to
        // hold one JSONObject entry. An empty map makes next() throw NoSuchElementException, and a
        // value that is not a JSONObject throws ClassCastException.
        JSONObject parameter = (JSONObject) parameters.get(parameters.keySet().iterator().next());
        if(parameter.has("filePath")) {
            try {
                // The old key is removed before the new one is written, so the item never carries
                // both "filePath" and "filepath".
                parameter.remove("filePath");
                parameter.put("filepath", attchPathInOOS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        activity.postSubType(parameters);
    }

    public void handleUploadFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
        activity.dismissProgressDialog();
    }
}
