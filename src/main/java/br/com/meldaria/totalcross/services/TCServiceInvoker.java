/*
 * Sends JSON service requests by HTTP POST to the domain from ParamsInvoker, through one shared
 * invoker whose construction logs in and stores the session in SessionInfo. Each call sends that
 * session id in the URL and as a JSESSIONID cookie, retries failed attempts, and may log in once
 * more. Outcomes reach the CallbackCallService on the main thread. Handler ids registered with
 * addClientEvent are advertised on each non-logout call. Client events in a response are collected
 * in an ExecutorClientEvent and then run by executeClientEvents, where a ServiceRecaller lets a
 * handler repeat the request.
 */
package br.com.meldaria.totalcross.services;

import java.util.HashMap;
import java.util.Map;

import totalcross.json.JSONArray;
import totalcross.json.JSONObject;
import totalcross.net.HttpStream;
import totalcross.net.URI;
import totalcross.sys.Vm;
import totalcross.ui.MainWindow;
import totalcross.ui.dialog.ProgressBox;
import totalcross.util.Hashtable;

public class TCServiceInvoker {

    private String domain;
    private String user;
    private String pass;
    private String appName;
    private String tipoAparelho;
    private String idAparelho;
    private String versaoColetor;
    /**
     * Handlers by client-event id, filled by addClientEvent. Every id is sent with each non-logout
     * call and matched against the events the server returns.
     */
    private Map<String, CallBackClientEvent> mapClientEvent;
    /**
     * Events returned by the most recent call, or null. It is reset at the start of each call, so
     * executeClientEvents never replays an earlier call's events.
     */
    private ExecutorClientEvent executorClientEvent;

    /**
     * The single shared invoker, set only after a constructor whose login succeeded.
     */
    private static TCServiceInvoker instance;

    /**
     * Upper bound on request attempts in both the login loop and the service-call loop.
     */
    private static final int MAX_TENTATIVAS = 10;
    private static final String MOBILE_LOGIN_SP_LOGIN = "MobileLoginSP.login";
    private static final String STATUS_ERROR = "0";
    private static final String STATUS_OK = "1";
    private static final String STATUS_INFO = "2";
    private static final String STATUS_TS_ERROR_LEVEL = "2";
    private static final String STATUS_TIMEOUT = "3";
    private static final String STATUS_SERVICE_CANCELED = "4";

    private TCServiceInvoker(ParamsInvoker paramsInvoker) throws Exception {
        this.domain = paramsInvoker.domain;
        this.user = paramsInvoker.user;
        this.pass = paramsInvoker.password;
        this.appName = paramsInvoker.appName;
        this.tipoAparelho = paramsInvoker.tipoAparelho;
        this.idAparelho = paramsInvoker.idAparelho;
        this.versaoColetor = paramsInvoker.versaoColetor;
        this.mapClientEvent = new HashMap<>();
        // Logging in here means a failed login throws out of the constructor, so
        // buildTCServiceInvoker leaves instance null and can be tried again.
        doLogin();
    }

    /**
     * Returns the existing invoker if one was built and ignores paramsInvoker in that case;
     * otherwise it constructs a new one, which also logs in.
     */
    public static TCServiceInvoker buildTCServiceInvoker(ParamsInvoker paramsInvoker) throws Exception {
        if (instance != null) {
            return instance;
        }
        return instance = new TCServiceInvoker(paramsInvoker);
    }

    /**
     * Throws IllegalStateException until buildTCServiceInvoker has succeeded; ServiceRecaller
     * catches this and reports it through onError.
     */
    public static TCServiceInvoker getInstance() throws Exception {
        if (instance == null) {
            throw new IllegalStateException("Nenhuma instância de TCServiceInvoker inicializada.");
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void doLogin() throws Exception {
        doLogin(null);
    }

    @SuppressWarnings("unchecked")
    private void doLogin(SessionInfo sessionInfo) throws Exception {

        // During the constructor instance is still null, so the new object's own fields are used;
        // on a relogin the shared instance supplies them.
        String userLogin = instance != null ? instance.user : user;
        String passwordLogin = instance != null ? instance.pass : pass;
        String appNameParam = instance != null ? instance.appName : appName;
        String tipoAparelhoParam = instance != null ? instance.tipoAparelho : tipoAparelho;
        String idAparelhoParam = instance != null ? instance.idAparelho : idAparelho;
        String versaoColetorParam = instance != null ? instance.versaoColetor : versaoColetor;

        JSONObject jsonUserObj = new JSONObject();
        // User, password and app name are wrapped as {"$": value} objects, while the three device
        // fields are sent as plain strings.
        jsonUserObj.put("NOMUSU", createMapFieldJson(userLogin));
        jsonUserObj.put("INTERNO", createMapFieldJson(passwordLogin));
        jsonUserObj.put("APPNAME", createMapFieldJson(appNameParam));
        jsonUserObj.put("APARELHO", tipoAparelhoParam);
        jsonUserObj.put("APARELHO_ID", idAparelhoParam);
        jsonUserObj.put("VERSAOCOLETOR", versaoColetorParam);

        JSONObject jsPostData = new JSONObject();
        jsPostData.put("requestBody", jsonUserObj);
        jsPostData.put("serviceName", MOBILE_LOGIN_SP_LOGIN);

        HttpStream.Options options = instance != null ? instance.buildOptionsHttpStream() : buildOptionsHttpStream();

        options.postData = jsPostData.toString();

        HttpStream hs = null;

        boolean connected = false;

        String statusMessage = null;

        // Makes up to MAX_TENTATIVAS (10) attempts. An HTTP failure or an empty response line
        // moves straight to the next attempt; only an exception waits 2000 ms first.
        for (int tentativas = 0; tentativas < MAX_TENTATIVAS; tentativas++) {
            try {
                hs = new HttpStream(new URI(buildServiceRequest(MOBILE_LOGIN_SP_LOGIN, null, null, false)), options);

                if (!hs.isOk()) {
                    continue;
                }

                String response = hs.readLine();

                if (response != null && !"".equals(response.trim())) {
                    JSONObject jsResponse = new JSONObject(response);
                    // Any status other than STATUS_OK stops retrying at once and keeps the
                    // server's statusMessage for the exception below.
                    if (!STATUS_OK.equals(jsResponse.getString("status"))) {
                        statusMessage = jsResponse.getString("statusMessage");
                        break;
                    }
                    JSONObject jsResponseBody = jsResponse.getJSONObject("responseBody");
                    // Both ids are read from the "$" member of their wrapper objects, and storing
                    // them replaces SessionInfo's current session.
                    String jsessionID = jsResponseBody.getJSONObject("jsessionid").getString("$");
                    String callID = jsResponseBody.getJSONObject("callID").getString("$");
                    SessionInfo.buildSessionInfo(jsessionID, callID);
                    connected = true;
                    break;
                }
            } catch (Exception e) {
                Vm.sleep(2000);
                e.printStackTrace();
            } finally {
                if (hs != null) {
                    hs.close();
                }
            }

        }

        // Ten failed attempts, or one non-OK status, end in IllegalStateException carrying the
        // server message when it is not blank.
        if (!connected) {
            throw new IllegalStateException(
                    statusMessage != null && statusMessage.trim().length() > 0 ? statusMessage : "Impossível realizar conexão com o servidor.");
        }

    }

    /**
     * Builds the {"$": value} wrapper used for login fields and for each advertised client-event
     * id; for example, "x" becomes {"$":"x"}.
     */
    private Map<String, String> createMapFieldJson(String valueField) {
        Map<String, String> mapField = new HashMap<>();
        mapField.put("$", valueField);
        return mapField;
    }

    /**
     * Calls the private callService directly with isLogout true. It runs on the caller's thread
     * with no progress box, a null request body, no client-event list and a single attempt, and
     * its outcome reaches only the empty callback.
     */
    public void doLogout() {
        try {
            callService("MobileLoginSP.logout", "mge", null, new CallbackCallService() {

                @Override
                public void onSuccess(JSONObject result) {
                }

                public void onError(String message) {

                }

            }, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as the five-argument form with showProgressBox true, so it returns before the request
     * completes.
     */
    public synchronized void callService(String serviceName, String module, JSONObject jsObjectParam, CallbackCallService callBack) throws Exception {
        callService(serviceName, module, jsObjectParam, true, callBack);
    }

    /**
     * With showProgressBox the request runs on a new thread and this method returns at once;
     * without it the caller's thread blocks through every retry and 2000 ms wait. Either way the
     * private callService takes the same instance lock, so calls run one at a time, and
     * executeClientEvents follows each call.
     */
    public synchronized void callService(String serviceName, String module, JSONObject jsObjectParam, boolean showProgressBox, CallbackCallService callBack)
            throws Exception {
        if (showProgressBox) {
            ProgressBox progressBox = new ProgressBox("Acessando servidor", "Processando chamada de serviço...", null);
            progressBox.setBackForeColors(0xFFFFFF, 0x3A8CCE);
            progressBox.popupNonBlocking();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The private call reports its own outcome through callBack. Exceptions
                        // reaching the catch come from checks before its request loop, such as a
                        // null callBack, which then has no onError to call.
                        callService(serviceName, module, jsObjectParam, callBack, false);

                        // Hides the box and then runs, on the main thread, any client events the
                        // call collected.
                        MainWindow.getMainWindow().runOnMainThread(() -> {
                            progressBox.unpop();
                            executeClientEvents();
                        });

                    } catch (Exception e) {
                        MainWindow.getMainWindow().runOnMainThread(() -> {
                            progressBox.unpop();
                            if (callBack != null) {
                                callBack.onError(e.getMessage());
                            }
                        });
                    }
                }

            }).start();
        } else {
            callService(serviceName, module, jsObjectParam, callBack, false);
            executeClientEvents();
        }

    }

    /**
     * Runs handlers for the events collected by the last call, only when that call set an executor
     * and at least one handler is registered.
     */
    final synchronized void executeClientEvents() {
        if (executorClientEvent != null && mapClientEvent != null && !mapClientEvent.isEmpty()) {
            executorClientEvent.executeEvents(mapClientEvent);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void callService(String serviceName, String module, JSONObject jsObjectParam, CallbackCallService callBack, boolean isLogout)
            throws Exception {
        // Clearing first means a call whose response has no client events leaves nothing for
        // executeClientEvents to run.
        executorClientEvent = null;

        // Checked before anything is sent, so a missing callback fails without contacting the
        // server. Failures after this point are reported through onError rather than thrown.
        if (callBack == null) {
            throw new IllegalStateException("Interface 'CallbackCallService' não foi implementada.");
        }

        HttpStream hs = null;

        boolean callServiceOK = false;

        String statusMessage = null;

        JSONObject jsObjResponseBody = null;

        HttpStream.Options optionsHttpStream = buildOptionsHttpStream();

        try {

            SessionInfo sessionInfo = SessionInfo.getCurrent();

            String jSessionID = sessionInfo.getJsessionID();

            if (!isLogout) {

                JSONObject clientEvent = new JSONObject();

                // Registered ids are sent as clientEventList = {"clientEvent": [{"$": id}, ...]};
                // the first id creates the array and later ones are appended. This writes into the
                // caller's jsObjectParam, so it must not be null while handlers exist, or the put
                // fails and the call ends in onError.
                if (mapClientEvent != null && !mapClientEvent.isEmpty()) {

                    for (Map.Entry<String, CallBackClientEvent> entryClientEvent : mapClientEvent.entrySet()) {

                        if (clientEvent.has("clientEvent")) {
                            clientEvent.append("clientEvent", createMapFieldJson(entryClientEvent.getKey()));
                        } else {

                            JSONArray jsArray = new JSONArray();
                            jsArray.put(createMapFieldJson(entryClientEvent.getKey()));

                            clientEvent.put("clientEvent", jsArray);
                        }

                    }

                    jsObjectParam.put("clientEventList", clientEvent);
                }
            }

            JSONObject jsPostData = new JSONObject();
            jsPostData.put("requestBody", jsObjectParam);
            jsPostData.put("serviceName", serviceName);

            optionsHttpStream.postData = jsPostData.toString();

            if (sessionInfo != null) {
                Hashtable cookies = new Hashtable(1);
                cookies.put("JSESSIONID", sessionInfo.getJsessionID());
                optionsHttpStream.setCookies(cookies);
            }

            // Starting at 1 and incrementing before the request means MAX_TENTATIVAS - 1 attempts
            // up to the one relogin, which resets the counter; MAX_TENTATIVAS attempts follow it.
            int tentativas = 1;

            boolean relogado = false;

            while (tentativas <= MAX_TENTATIVAS) {
                tentativas++;
                try {
                    if (hs != null) {
                        hs.close();
                        hs = null;
                    }
                    // Each attempt opens a new stream after closing the previous one, reusing the
                    // same options, cookie and post data.
                    hs = new HttpStream(new URI(buildServiceRequest(serviceName, module, jSessionID, isLogout)), optionsHttpStream);

                    if (hs.isOk()) {
                        String response = hs.readLine();

                        // A successful HTTP reply with an empty line is not final: it skips the
                        // break and is retried after the 2000 ms wait.
                        if (response != null && !"".equals(response.trim())) {
                            JSONObject jsResponse = new JSONObject(response);

                            String status = jsResponse.getString("status");

                            // STATUS_OK yields the response body. STATUS_SERVICE_CANCELED with
                            // clientEvents ends the call without any callback, leaving the
                            // handlers run later by executeClientEvents to decide whether to call
                            // ServiceRecaller.reCall. Every other status becomes an error carrying
                            // statusMessage.
                            if (STATUS_OK.equals(status)) {
                                jsObjResponseBody = jsResponse.getJSONObject("responseBody");
                                callServiceOK = true;
                            } else if (STATUS_SERVICE_CANCELED.equals(status)) {
                                // The server awaits client events; they are kept so the call can be repeated by ServiceRecaller
                                if (jsResponse.has("clientEvents")) {
                                    executorClientEvent = new ExecutorClientEvent(new ServiceRecaller(serviceName, module, callBack, jsObjectParam));
                                    processClientEvents(executorClientEvent, jsResponse);
                                    // Returning from inside the try still runs the finally below,
                                    // but skips both callbacks.
                                    return;
                                }
                                if (jsResponse.has("statusMessage")) {
                                    statusMessage = jsResponse.getString("statusMessage");
                                }
                            } else {
                                if (jsResponse.has("statusMessage")) {
                                    statusMessage = jsResponse.getString("statusMessage");
                                }
                            }

                            // Events sent with any other status, success included, are collected
                            // too; the callback still fires, and executeClientEvents runs the
                            // handlers afterwards.
                            if (jsResponse.has("clientEvents")) {
                                executorClientEvent = new ExecutorClientEvent(new ServiceRecaller(serviceName, module, callBack, jsObjectParam));
                                processClientEvents(executorClientEvent, jsResponse);
                            }

                            // Any parsed response ends the loop whatever its status; only HTTP
                            // failures, empty replies and exceptions are retried.
                            break;
                        }
                    } else {
                        // After repeated HTTP failures, logs in again once and refreshes the session
                        // id used in the URL and the cookie, then restarts the count.
                        if (tentativas == MAX_TENTATIVAS && !isLogout && !relogado) {

                            // Set before logging in, so a failed relogin is not attempted again.
                            // In that case doLogin's exception goes to the catch below, the
                            // counter keeps its value and the old session id stays in use.
                            relogado = true;

                            doLogin(sessionInfo);

                            sessionInfo = SessionInfo.getCurrent();

                            jSessionID = sessionInfo.getJsessionID();

                            Hashtable cookies = new Hashtable(1);
                            cookies.put("JSESSIONID", jSessionID);
                            optionsHttpStream.setCookies(cookies);

                            optionsHttpStream.postData = jsPostData.toString();

                            tentativas = 1;
                        }
                    }

                    // A logout makes exactly one attempt, whatever its outcome.
                    if (isLogout) {
                        break;   
                    }

                    // Reached after HTTP failures, after empty replies and right after a relogin,
                    // so those attempts are spaced 2000 ms apart.
                    Vm.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isLogout) {
                        break;
                    }
                    Vm.sleep(2000);
                }

            }

        } catch (Exception e) {
            // Setup failures, such as no current session, are reported once below since
            // callServiceOK is still false.
            statusMessage = e.getMessage();
        } finally {
            if (hs != null) {
                hs.close();
            }
            // Clears the request body from the options once the call ends, whether it succeeded,
            // failed or returned early.
            optionsHttpStream.postData = "";
        }

        // Without a success the callback gets onError, with the server message if it is not blank
        // and otherwise a generic message naming serviceName.
        if (!callServiceOK) {
            String finalStatusMessage = statusMessage;
            MainWindow.getMainWindow().runOnMainThread(() -> {
                callBack.onError(finalStatusMessage != null && finalStatusMessage.trim().length() > 0 ? finalStatusMessage
                        : "Problemas ao realizar a requisição do serviço: " + serviceName);
            });
        } else {
            JSONObject finalJsObjResponseBody = jsObjResponseBody;
            // Success and errors are both delivered on the main thread.
            MainWindow.getMainWindow().runOnMainThread(() -> {
                callBack.onSuccess(finalJsObjResponseBody);
            });
        }

    }

    /**
     * Stores each element of the response's clientEvents array under its "id"; a repeated id keeps
     * only the last payload.
     */
    private void processClientEvents(ExecutorClientEvent executorClientEvent, JSONObject jsResponse) {

        JSONArray jsClientEvents = jsResponse.getJSONArray("clientEvents");

        for (int i = 0; i < jsClientEvents.length(); i++) {
            JSONObject jsObjContentEvent = (JSONObject) jsClientEvents.get(i);
            String idClientEvent = jsObjContentEvent.getString("id");

            executorClientEvent.addEventsToExecute(idClientEvent, jsObjContentEvent);
        }

    }

    /**
     * Builds fresh options for every request, so cookies and post data set for one call never
     * carry over to the next. readTimeOut is 50000 and the body is UTF-8 JSON.
     */
    private HttpStream.Options buildOptionsHttpStream() {
        HttpStream.Options options = new HttpStream.Options();
        options.readTimeOut = 50000;
        options.setContentType("application/json");
        options.setCharsetEncoding("UTF-8");
        options.requestHeaders.put("User-Agent", "TCServiceInvoker");
        options.httpType = "POST ";

        return options;
    }

    /**
     * Registering an id again replaces its handler. A registration affects the next call's
     * advertised list and the handlers that executeClientEvents can run.
     */
    public void addClientEvent(String idClientEvent, CallBackClientEvent callBackClientEvent) {
        mapClientEvent.put(idClientEvent, callBackClientEvent);
    }


    /**
     * For example, domain "d", module null, serviceName "S" and sessionID "abc" give
     * "d/mge/service.sbr?serviceName=S&outputType=json&mgeSession=abc". A domain already ending in
     * "/" gets no extra slash, and a null sessionID, as in login, leaves out mgeSession.
     */
    private String buildServiceRequest(String serviceName, String module, String sessionID, boolean isLogout) {
        StringBuffer bufServiceRequest = new StringBuffer();
        bufServiceRequest.append(this.domain).append(this.domain.endsWith("/") ? "" : "/");
        bufServiceRequest.append(module == null ? "mge" : module).append("/service.sbr");
        bufServiceRequest.append("?serviceName=").append(serviceName);
        bufServiceRequest.append("&outputType=json");

        if (sessionID != null) {
            bufServiceRequest.append("&mgeSession=").append(sessionID);
        }

        return bufServiceRequest.toString();
    }

    /**
     * Pairs the event payloads from one response with a ServiceRecaller for the request that
     * produced them.
     */
    protected class ExecutorClientEvent {
        private Map<String, JSONObject> mapIdJSObjectsEvents;
        private ServiceRecaller serviceRecaller;

        public ExecutorClientEvent(ServiceRecaller serviceRecaller) {
            this.serviceRecaller = serviceRecaller;
        }

        /**
         * The payload map is created on first use, so an executor given no events runs nothing.
         */
        public void addEventsToExecute(String id, JSONObject jsObjContentEvent) {

            if (mapIdJSObjectsEvents == null) {
                mapIdJSObjectsEvents = new HashMap<>();
            }

            mapIdJSObjectsEvents.put(id, jsObjContentEvent);

        }

        /**
         * Only events with a registered handler run, each given its payload and the shared
         * recaller. Unmatched events are ignored, and the run order follows HashMap iteration, so
         * it is not fixed.
         */
        public synchronized void executeEvents(Map<String, CallBackClientEvent> mapEvents) {
            if (mapIdJSObjectsEvents != null && !mapIdJSObjectsEvents.isEmpty()) {
                for (Map.Entry<String, JSONObject> entry : mapIdJSObjectsEvents.entrySet()) {
                    String id = entry.getKey();
                    if (mapEvents.containsKey(id)) {
                        JSONObject jsEventContent = entry.getValue();
                        mapEvents.get(id).execute(jsEventContent, serviceRecaller);
                    }
                }
            }
        }

    }

    /**
     * Connection settings for buildTCServiceInvoker. Domain, user and password come through the
     * constructor; the other four fields come from setters, stay null unless set, and are sent in
     * the login request.
     */
    public static class ParamsInvoker {

        private String domain;
        private String user;
        private String password;
        private String appName;
        private String tipoAparelho;
        private String idAparelho;
        private String versaoColetor;

        public ParamsInvoker(String domain, String user, String password) {
            this.domain = domain;
            this.user = user;
            this.password = password;
        }

        public String getDomain() {
            return domain;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public String getAppName() {
            return appName;
        }

        public String getTipoAparelho() {
            return tipoAparelho;
        }

        public String getIdAparelho() {
            return idAparelho;
        }

        public String getVersaoColetor() {
            return versaoColetor;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setTipoAparelho(String tipoAparelho) {
            this.tipoAparelho = tipoAparelho;
        }

        public void setIdAparelho(String idAparelho) {
            this.idAparelho = idAparelho;
        }

        public void setVersaoColetor(String versaoColetor) {
            this.versaoColetor = versaoColetor;
        }

    }

}
