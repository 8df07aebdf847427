/*
 * Stand-in for the TotalCross SDK class totalcross.json.JSONObject, which no registry here serves.
 * It hands on to org.json; nested objects and arrays are views on the same org.json values, so a
 * value put in stays the same object.
 */
package totalcross.json;

public class JSONObject {

    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) {
        this(new org.json.JSONObject(source));
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject put(String key, Object value) {
        json.put(key, unwrap(value));
        return this;
    }

    public JSONObject append(String key, Object value) {
        json.append(key, unwrap(value));
        return this;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public JSONObject getJSONObject(String key) {
        return new JSONObject(json.getJSONObject(key));
    }

    public JSONArray getJSONArray(String key) {
        return new JSONArray(json.getJSONArray(key));
    }

    @Override
    public String toString() {
        return json.toString();
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value;
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }
}
