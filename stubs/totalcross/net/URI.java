/*
 * Stand-in for the TotalCross SDK class totalcross.net.URI, which no registry here serves: it
 * holds the address that HttpStream opens.
 */
package totalcross.net;

public class URI {

    private final String uri;

    public URI(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
