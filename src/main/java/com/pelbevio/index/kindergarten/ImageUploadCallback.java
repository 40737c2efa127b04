/*
 * Receives the OSS completion for a profile image upload and hands the result to
 * KindergartenProfileActivity. On success, the object key written to OSS becomes the "bigImg"
 * value of the JSONObject given to the constructor, and that object is then sent through
 * uploadShopInfo. On failure, only the progress dialog is dismissed.
 */
package com.pelbevio.index.kindergarten;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Casts the request to PutObjectRequest and the result to PutObjectResult before handling, so any other request or result type
 * throws ClassCastException.
 */
public class ImageUploadCallback implements OSSCompletedCallback {
    private KindergartenProfileActivity activity;
    private JSONObject parameters;

    @Override
    public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
        handleUploadFailure((PutObjectRequest) request, clientException, serviceException);
    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
        handleUploadSuccess((PutObjectRequest) request, (PutObjectResult) result);
    }

    public ImageUploadCallback(KindergartenProfileActivity context, JSONObject parameters) {
        activity = context;
        this.parameters = parameters;
    }

    public void handleUploadSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {

        String attchPathInOOS = putObjectRequest.getObjectKey();
        // Only an existing "bigImg" entry is replaced; when the key is absent, the object is sent
        // unchanged, without the uploaded path.
        if(parameters.has("bigImg")) {
            try {
                parameters.put("bigImg", attchPathInOOS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The JSONObject is changed in place, so any other holder of the same reference sees the
        // new "bigImg" value too.
        activity.uploadShopInfo(parameters);

    }

    public void handleUploadFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
        activity.dismissProgressDialog();
    }
}
