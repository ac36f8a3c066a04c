package tv.tok.conference.janus;

import org.json.JSONObject;

/**
 * One answer from the signalling server: the request name it answers, "result" ("ok" or
 * "error"), an optional "error" text, the "payload" and the request that caused it
 * ("originating_call").
 */
public class JanusResponse {

    private final String response;
    private final String result;
    private final String error;
    private final JSONObject payload;
    private final JSONObject originatingCall;

    private JanusResponse(JSONObject json) {
        this.response = json.optString("response", null);
        this.result = json.optString("result", null);
        this.error = json.optString("error", null);
        this.payload = json.optJSONObject("payload");
        this.originatingCall = json.optJSONObject("originating_call");
    }

    public static JanusResponse fromJson(JSONObject json) {
        return new JanusResponse(json);
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return error == null && "ok".equals(result);
    }

    public String getError() {
        return error != null ? error : result;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public JSONObject getOriginatingCall() {
        return originatingCall;
    }
}
