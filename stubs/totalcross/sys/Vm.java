/*
 * Stand-in for the TotalCross SDK class totalcross.sys.Vm, which no registry here serves.
 */
package totalcross.sys;

public final class Vm {

    private Vm() {
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
