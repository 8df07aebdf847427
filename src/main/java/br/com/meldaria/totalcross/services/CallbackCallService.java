package br.com.meldaria.totalcross.services;

import totalcross.json.JSONObject;

/**
 * Receives the outcome of a service call on the main thread; a ServiceRecaller that can't start
 * its call reports to onError on the handler's own thread.
 */
public interface CallbackCallService {
    void onSuccess(JSONObject jsResult);
    void onError(String message);
}
