package com.pelbevio.index.kindergarten;

import com.a.a.a.a.a.a_2;
import com.a.a.a.a.b_2;
import com.a.a.a.a.d.h;
import com.a.a.a.a.d.i;
import com.a.a.a.a.d.k;
import com.a.a.a.a.d.l;
import com.a.a.a.a.e_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Casts the request to k and the result to l before handling, so any other request or result type
 * throws ClassCastException.
 */
public class ImageUploadCallback implements a_2 {
    private KindergartenProfileActivity activity;
    private JSONObject parameters;

    @Override
    public void onFailure(h request, b_2 clientException, e_2 serviceException) {
        handleUploadFailure((k) request, clientException, serviceException);
    }

    @Override
    public void onSuccess(h request, i result) {
        handleUploadSuccess((k) request, (l) result);
    }

    public ImageUploadCallback(KindergartenProfileActivity context, JSONObject parameters) {
        activity = context;
        this.parameters = parameters;
    }

    public void handleUploadSuccess(k putObjectRequest, l putObjectResult) {

        String attchPathInOOS = putObjectRequest.b();
        // "bigImg" is replaced only when the key already exists; parameters without it reach
        // uploadShopInfo unchanged.
        if(parameters.has("bigImg")) {
            try {
                parameters.put("bigImg", attchPathInOOS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        activity.uploadShopInfo(parameters);

    }

    /**
     * On failure only the progress dialog is closed; uploadShopInfo is not called.
     */
    public void handleUploadFailure(k putObjectRequest, b_2 clientException, e_2 serviceException) {
        activity.dismissProgressDialog();
    }
}
