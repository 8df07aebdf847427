/*
 * Plain stand-in for the TotalCross SDK class totalcross.ui.dialog.ProgressBox: there is no
 * TotalCross UI host here, so the box shows nothing.
 */
package totalcross.ui.dialog;

public class ProgressBox {

    public ProgressBox(String title, String text, String[] buttonCaptions) {
    }

    public void setBackForeColors(int back, int fore) {
    }

    public void popupNonBlocking() {
    }

    public void unpop() {
    }
}
