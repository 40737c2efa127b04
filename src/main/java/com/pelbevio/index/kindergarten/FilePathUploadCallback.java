package com.pelbevio.index.kindergarten;

import com.a.a.a.a.a.a_2;
import com.a.a.a.a.b_2;
import com.a.a.a.a.d.h;
import com.a.a.a.a.d.i;
import com.a.a.a.a.d.k;
import com.a.a.a.a.d.l;
import com.a.a.a.a.e_2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * parameters must hold at least one entry. Only the first entry in iteration order is changed, and
 * an empty map throws NoSuchElementException.
 */
public class FilePathUploadCallback implements a_2 {
    private KindergartenProfileActivity activity;
    private Map parameters;

    @Override
    public void onFailure(h request, b_2 clientException, e_2 serviceException) {
        handleUploadFailure((k) request, clientException, serviceException);
    }

    @Override
    public void onSuccess(h request, i result) {
        handleUploadSuccess((k) request, (l) result);
    }

    public FilePathUploadCallback(KindergartenProfileActivity activity, Map parameters) {
        this.activity = activity;
        this.parameters = parameters;
    }

    public void handleUploadSuccess(k putObjectRequest, l putObjectResult) {

        String attchPathInOOS = putObjectRequest.b();
        JSONObject parameter = (JSONObject) parameters.get(parameters.keySet().iterator().next());
        // "filePath" is replaced by the lower-case key "filepath" carrying the request's value.
        // Without "filePath" the entry is left unchanged.
        if(parameter.has("filePath")) {
            try {
                parameter.remove("filePath");
                parameter.put("filepath", attchPathInOOS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The whole map is passed on, not just the changed entry.
        activity.postSubType(parameters);
    }

    /**
     * On failure only the progress dialog is closed; postSubType is not called.
     */
    public void handleUploadFailure(k putObjectRequest, b_2 clientException, e_2 serviceException) {
        activity.dismissProgressDialog();
    }
}
