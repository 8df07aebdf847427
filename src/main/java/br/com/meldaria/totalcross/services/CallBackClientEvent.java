/*
 * Handler run with a server client event's payload and a recaller that can repeat the call.
 */
package br.com.meldaria.totalcross.services;

import totalcross.json.JSONObject;

public interface CallBackClientEvent {
    void execute(JSONObject jsObjectEvent, ServiceRecaller serviceRecaller);
}
