/*
 * Keeps one service call's name, module, callback and original parameters so a client-event
 * handler can send the call again through the shared TCServiceInvoker.
 */
package br.com.meldaria.totalcross.services;

import totalcross.json.JSONObject;

public class ServiceRecaller {

    private String serviceName;
    private String module;
    private CallbackCallService callBack;
    private JSONObject jsObjectParam;

    public ServiceRecaller(String serviceName, String module, CallbackCallService callBack, JSONObject jsObjectParam) {
        this.serviceName = serviceName;
        this.module = module;
        this.callBack = callBack;
        this.jsObjectParam = jsObjectParam;
    }

    /**
     * Runs without a progress box, so it blocks this thread. A null argument reuses the original
     * parameters. Failures to start, such as no invoker, go straight to onError.
     */
    public void reCall(JSONObject jsResultParam) {
        if (jsResultParam == null) {
            jsResultParam = jsObjectParam;
        }
        try {
            TCServiceInvoker.getInstance().callService(serviceName, module, jsResultParam, false, callBack);
        } catch (Exception e) {
            callBack.onError(e.getMessage());
        }
    }

    public JSONObject getJSONObjectParam() {
        return this.jsObjectParam;
    }
}
