/*
 * Stand-in for the TotalCross SDK class totalcross.json.JSONArray, which no registry here serves.
 * It hands on to org.json; an object read back is a totalcross.json.JSONObject view on it.
 */
package totalcross.json;

public class JSONArray {

    final org.json.JSONArray json;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }

    public int length() {
        return json.length();
    }

    public Object get(int index) {
        return JSONObject.wrap(json.get(index));
    }
}
