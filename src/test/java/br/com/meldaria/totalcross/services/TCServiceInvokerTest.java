/*
 * Checks the invoker against an ErpServer on a free loopback port, which ties three services to
 * client events. Each test uses the singleton and session the one before it left, from a refused
 * login through logout and relogin to a call on an unserved module. Outcome puts each callback's
 * result or message in a queue, so assertions can wait for calls that finish on another thread.
 */
package br.com.meldaria.totalcross.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import br.com.meldaria.totalcross.services.TCServiceInvoker.ParamsInvoker;
import erp.ErpServer;
import totalcross.json.JSONObject;
import totalcross.ui.MainWindow;

/**
 * The jobs of the invoker, in order: the invoker is a singleton that nothing resets.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TCServiceInvokerTest {

    private static ErpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Built before any call, so MainWindow.getMainWindow in the tests returns a window whose
        // runOnMainThread queue they can use.
        new MainWindow();
        // Port 0 takes a free port, and url() gives the domain. Each entry maps a service to the
        // client event the server asks for on its first request in a session.
        server = ErpServer.start(0, "admin", "segredo",
                Map.of("PedidoSP.confirmar", "confirmacao", "PedidoSP.aprovar", "aprovacao", "PedidoSP.progresso", "progresso"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    @Order(1)
    void refusedLoginLeavesNoInstance() {
        // Asked both before and after the refused build, this shows that a failed login leaves no
        // instance behind.
        assertThrows(IllegalStateException.class, TCServiceInvoker::getInstance);

        Exception refused = assertThrows(Exception.class,
                () -> TCServiceInvoker.buildTCServiceInvoker(new ParamsInvoker(server.url(), "admin", "errada")));
        // The exception carries the status-0 statusMessage that ErpServer's login returns for a
        // wrong password.
        assertEquals("Usuário ou senha inválidos.", refused.getMessage());
        assertThrows(IllegalStateException.class, TCServiceInvoker::getInstance);
    }

    @Test
    @Order(2)
    void loginKeepsTheServersSession() throws Exception {
        TCServiceInvoker invoker = TCServiceInvoker.buildTCServiceInvoker(new ParamsInvoker(server.url(), "admin", "segredo"));

        // The server still holds this id open, so SessionInfo keeps the jsessionid the login
        // returned.
        assertTrue(server.isOpen(SessionInfo.getCurrent().getJsessionID()));
        assertNotNull(SessionInfo.getCurrent().getCallID());
        assertEquals(invoker, TCServiceInvoker.getInstance());
    }

    @Test
    @Order(3)
    void blockingCallHandsTheResponseBodyToTheCallback() throws Exception {
        Outcome outcome = new Outcome();
        // ErpServer echoes the requestBody of services that have no event, so PEDIDO comes back as
        // sent.
        TCServiceInvoker.getInstance().callService("PedidoSP.consultar", "mge", param("42"), false, outcome);

        assertEquals("42", outcome.result().getString("PEDIDO"));
        // A null callback is refused with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> TCServiceInvoker.getInstance().callService("PedidoSP.consultar", "mge", param("42"), false, null));
    }

    @Test
    @Order(4)
    void clientEventRunsItsHandlerWhichRepeatsTheCall() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The server asks for an event only if the request lists it in clientEventList, so the
        // handler must be registered before the call.
        TCServiceInvoker.getInstance().addClientEvent("confirmacao", resumer(events));

        Outcome outcome = new Outcome();
        TCServiceInvoker.getInstance().callService("PedidoSP.confirmar", "mge", param("7"), false, outcome);

        // The handler runs first. Its reCall sends the request again, and the server, having asked
        // once in this session, echoes it as the result.
        assertEquals("confirmacao", events.poll(30, TimeUnit.SECONDS));
        assertEquals("7", outcome.result().getString("PEDIDO"));

        // No handler is registered for aprovacao, so the request does not announce it. The
        // server's status-0 message, which names the event, reaches onError.
        Outcome unannounced = new Outcome();
        TCServiceInvoker.getInstance().callService("PedidoSP.aprovar", "mge", param("8"), false, unannounced);
        assertTrue(unannounced.error().contains("aprovacao"));
    }

    @Test
    @Order(5)
    void progressBoxCallRunsClientEventAndDeliversTheRepeatedResult() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TCServiceInvoker.getInstance().addClientEvent("progresso", resumer(events));

        Outcome outcome = new Outcome();
        TCServiceInvoker invoker = TCServiceInvoker.getInstance();
        // While another call holds the invoker, the request waits on its worker thread and the
        // main thread stays free: the box's screen is not frozen.
        synchronized (invoker) {
            invoker.callService("PedidoSP.progresso", "mge", param("9"), outcome);
            // Gives the worker time to start and wait on the invoker's monitor before the main
            // thread is checked.
            Thread.sleep(200);
            CountDownLatch mainThreadFree = new CountDownLatch(1);
            MainWindow.getMainWindow().runOnMainThread(mainThreadFree::countDown);
            // The main-window thread runs runnables one at a time in order, so if the call waited
            // there, this countDown would queue behind it and the await would fail.
            assertTrue(mainThreadFree.await(5, TimeUnit.SECONDS));
        }

        // Leaving the synchronized block frees the invoker, so the call proceeds, raises progresso
        // and delivers the repeated result.
        assertEquals("progresso", events.poll(30, TimeUnit.SECONDS));
        assertEquals("9", outcome.result().getString("PEDIDO"));
    }

    @Test
    @Order(6)
    void logoutEndsTheSessionAndTheNextCallLogsInAgain() throws Exception {
        String sessionId = SessionInfo.getCurrent().getJsessionID();
        TCServiceInvoker.getInstance().doLogout();
        assertFalse(server.isOpen(sessionId));

        Outcome outcome = new Outcome();
        // The old session id now gets HTTP 401 from the server, and the invoker logs in again.
        // This gives a new, open session and still delivers the echoed result.
        TCServiceInvoker.getInstance().callService("PedidoSP.consultar", "mge", param("43"), false, outcome);

        assertEquals("43", outcome.result().getString("PEDIDO"));
        assertNotEquals(sessionId, SessionInfo.getCurrent().getJsessionID());
        assertTrue(server.isOpen(SessionInfo.getCurrent().getJsessionID()));
    }

    @Test
    @Order(7)
    void callWithoutSessionReportsTheFailureOnce() throws Exception {
        SessionInfo session = SessionInfo.getCurrent();
        // With no SessionInfo registered, getCurrent throws, and the call must report that through
        // onError.
        SessionInfo.unregistry();
        assertThrows(IllegalStateException.class, SessionInfo::getCurrent);

        Outcome outcome = new Outcome();
        TCServiceInvoker.getInstance().callService("PedidoSP.consultar", "mge", param("44"), false, outcome);

        assertEquals("Não existe SessionInfo nesse processo.", outcome.error());
        // An empty runnable queued after the call runs only after anything the call queued
        // earlier. Once it has run, an empty queue shows the error was delivered just once.
        CountDownLatch mainThreadDone = new CountDownLatch(1);
        MainWindow.getMainWindow().runOnMainThread(mainThreadDone::countDown);
        assertTrue(mainThreadDone.await(5, TimeUnit.SECONDS));
        assertTrue(outcome.received.isEmpty());
        // Restores the session so the last test starts logged in.
        SessionInfo.buildSessionInfo(session.getJsessionID(), session.getCallID());
    }

    /** Last: before its fix the call never ended and kept the invoker. */
    @Test
    @Order(8)
    void callThatKeepsFailingAfterTheReloginReportsAnError() throws Exception {
        Outcome outcome = new Outcome();
        // ErpServer answers 404 for any module but mge, so the call also fails after the relogin,
        // and its error must reach onError.
        TCServiceInvoker.getInstance().callService("PedidoSP.consultar", "mgecom", param("45"), outcome);

        assertEquals("Problemas ao realizar a requisição do serviço: PedidoSP.consultar", outcome.error());
    }

    private static JSONObject param(String pedido) {
        JSONObject param = new JSONObject();
        param.put("PEDIDO", pedido);
        return param;
    }

    /** A handler that records the event's id and repeats the call with its first parameters. */
    private static CallBackClientEvent resumer(BlockingQueue<String> events) {
        return (jsObjectEvent, serviceRecaller) -> {
            // The id field is the one the server puts in each object of clientEvents.
            events.add(jsObjectEvent.getString("id"));
            serviceRecaller.reCall(null);
        };
    }

    /** Keeps what a call hands to its callback: a result, or an error message. */
    private static class Outcome implements CallbackCallService {

        /**
         * Holds JSONObjects from onSuccess and Strings from onError, in arrival order.
         */
        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(JSONObject jsResult) {
            received.add(jsResult);
        }

        @Override
        public void onError(String message) {
            received.add(message);
        }

        JSONObject result() throws InterruptedException {
            // poll gives null after 60 seconds, so a call that never answers fails the assertion
            // with "got: null".
            Object first = received.poll(60, TimeUnit.SECONDS);
            assertTrue(first instanceof JSONObject, "no result, got: " + first);
            return (JSONObject) first;
        }

        String error() throws InterruptedException {
            // As in result(), a timeout leaves null and fails the check.
            Object first = received.poll(60, TimeUnit.SECONDS);
            assertTrue(first instanceof String, "no error, got: " + first);
            return (String) first;
        }
    }
}
