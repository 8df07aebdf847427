/*
 * Plain stand-in for the TotalCross SDK class totalcross.ui.MainWindow, the app's window in the
 * TotalCross UI host, which is not here. The last window built is the main window; runnables given
 * to runOnMainThread run in order on one daemon thread that stands for the UI thread.
 */
package totalcross.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainWindow {

    private static final ExecutorService MAIN_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "main-window");
        thread.setDaemon(true);
        return thread;
    });

    private static MainWindow mainWindow;

    public MainWindow() {
        mainWindow = this;
    }

    public static MainWindow getMainWindow() {
        return mainWindow;
    }

    /**
     * Queues the runnable and returns without waiting for it.
     */
    public void runOnMainThread(Runnable runnable) {
        MAIN_THREAD.execute(runnable);
    }
}
