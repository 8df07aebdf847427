/*
 * Drives the invoker from the command line against a server given as domain, user and password.
 * Each call reports through a callback built by printer. When that callback gets a latch, it
 * counts the latch down on either outcome, so main can wait for a call that returns before its
 * result arrives. The client-event handler is registered before any call, so it is in place when
 * the second call raises its event.
 */
package br.com.meldaria.totalcross.services.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import br.com.meldaria.totalcross.services.CallbackCallService;
import br.com.meldaria.totalcross.services.SessionInfo;
import br.com.meldaria.totalcross.services.TCServiceInvoker;
import totalcross.json.JSONObject;
import totalcross.ui.MainWindow;

/**
 * Logs in, makes a blocking call, calls a service that raises a client event behind the progress
 * box, and logs out. Arguments: domain user password.
 */
public class ServiceInvokerExample {

    private static final String ECHO_SERVICE = "ExemploSP.eco";
    private static final String EVENT_SERVICE = "ExemploSP.confirmar";
    private static final String EVENT_ID = "br.com.meldaria.confirmacao";

    public static void main(String[] args) throws Exception {
        new MainWindow();
        TCServiceInvoker invoker;
        // The catch covers every exception, so a refused login and a command line with fewer than
        // three arguments both print the refusal and end the program here.
        try {
            invoker = TCServiceInvoker.buildTCServiceInvoker(new TCServiceInvoker.ParamsInvoker(args[0], args[1], args[2]));
        } catch (Exception e) {
            System.out.println("Login recusado: " + e.getMessage());
            return;
        }
        System.out.println("Sessão: " + SessionInfo.getCurrent().getJsessionID());

        // The handler repeats the call with reCall(null), as the test's resumer does to repeat it
        // with its first parameters.
        invoker.addClientEvent(EVENT_ID, (jsObjectEvent, serviceRecaller) -> {
            System.out.println("Evento de cliente: " + jsObjectEvent);
            serviceRecaller.reCall(null);
        });

        JSONObject param = new JSONObject();
        param.put("mensagem", "Olá, servidor");
        // The callback must not be null: the test shows this form throws IllegalStateException for
        // a null callback.
        invoker.callService(ECHO_SERVICE, "mge", param, false, printer("Resposta da chamada bloqueante", null));

        // The four-argument form returns before its result comes, so main waits on the latch. The
        // await result is not checked, so after 60 seconds logout runs whether or not a callback
        // has come.
        CountDownLatch done = new CountDownLatch(1);
        invoker.callService(EVENT_SERVICE, "mge", new JSONObject(), printer("Resultado da chamada repetida", done));
        done.await(60, TimeUnit.SECONDS);

        invoker.doLogout();
        System.out.println("Logout feito.");
    }

    private static CallbackCallService printer(String label, CountDownLatch done) {
        return new CallbackCallService() {

            @Override
            public void onSuccess(JSONObject jsResult) {
                System.out.println(label + ": " + jsResult);
                // done is null for the blocking call, which needs no wait.
                if (done != null) {
                    done.countDown();
                }
            }

            @Override
            public void onError(String message) {
                System.out.println("Erro: " + message);
                if (done != null) {
                    done.countDown();
                }
            }
        };
    }
}
