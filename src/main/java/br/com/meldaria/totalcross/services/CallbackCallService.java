package br.com.meldaria.totalcross.services;

import totalcross.json.JSONObject;

/**
 * Receives the outcome of a service call; onError may be called from a background thread.
 */
public interface CallbackCallService {
    void onSuccess(JSONObject jsResult);
    void onError(String message);
}
