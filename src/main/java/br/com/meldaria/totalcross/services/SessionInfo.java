/*
 * Holds the session id and call id from the latest successful login as a single process-wide
 * current value.
 */
package br.com.meldaria.totalcross.services;

public class SessionInfo{

    private String jsessionID;
    private String callID;
    private static SessionInfo current;

    private SessionInfo(String jsessionID, String callID) {
        this.jsessionID = jsessionID;
        this.callID = callID;
    }


    /**
     * Each login replaces the current session, and the returned object is that same current value.
     */
    public static SessionInfo buildSessionInfo(String jsessionID, String callID) {
        return current = new SessionInfo(jsessionID, callID);
    }

    public String getJsessionID() {
        return jsessionID;
    }

    public String getCallID() {
        return callID;
    }

    public void setJsessionID(String jsessionID) {
        this.jsessionID = jsessionID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }


    public static void unregistry(){
        current = null;
    }

    /**
     * Throws IllegalStateException before any login or after unregistry; service calls turn this
     * into onError.
     */
    public static SessionInfo getCurrent(){
        if (current == null) {
            throw new IllegalStateException("Não existe SessionInfo nesse processo.");
        }
        return current;
    }

}
