/*
 * Parses a reply as a JSON object and accepts it only when it holds a "dcupResponse" object whose
 * "status" is "OK", returning that inner object as the callback body; any other shape throws,
 * which Backend turns into onFailure.
 */
package net.zalsarix.app;

import android.content.Context;

import org.json.JSONObject;

public class BackendForm extends Backend {

    public BackendForm(Context context) {
        super(context);
    }

    @Override
    protected Object parseResponse(String data) throws Exception {

        JSONObject jObj = new JSONObject(data);

        if (jObj.toString().equals("{}"))
            throw new Exception("Empty json {}");

        if (!jObj.has("dcupResponse"))
            throw new Exception("No dcupResponse");

        JSONObject jResp = jObj.getJSONObject("dcupResponse");

        if (!jResp.has("status"))
            throw new Exception("No status");

        String status = jResp.getString("status");

        if (!status.equals("OK"))
            throw new Exception("Status != OK");

        return jResp;
    }
}
