/*
 * Static helpers that turn JSON text into org.json objects and read typed values out of them
 * without throwing. parse and parseAsArray first check the text with valid, then tokenize it and
 * cast the top value, so bad text or the wrong top type gives null. Each query or get pair passes
 * a default (empty string, 0 or null) to its three-argument form, which returns it when the
 * container is null or the lookup throws. The Bundle converters copy every Bundle key into a
 * JSONObject.
 */
package com.qualemex.app.wsgs.net;

import android.os.Bundle;

import com.qualemex.app.wsgs.utils.Utils;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Json {
    /**
     * Example: "[1,2]" passes valid, but nextValue returns a JSONArray, so the cast fails and the
     * result is null; "{\"a\":1}" gives an object with key a.
     */
    public static JSONObject parse(String jsonstring) {
        JSONObject ret = null;
        if (!Utils.isNullOrEmpty(jsonstring) && Json.valid(jsonstring)) {
            try {
                JSONTokener jsonParser = new JSONTokener(jsonstring);
                ret = (JSONObject) jsonParser.nextValue();
            } catch (JSONException | ClassCastException e) {
                // Callers see only the null result; the failure shows up just in the stack trace.
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Works like parse but for arrays, so "{}" passes valid, fails the cast and gives null.
     */
    public static JSONArray parseAsArray(String jsonstring) {
        JSONArray ret = null;
        if (!Utils.isNullOrEmpty(jsonstring)) {
            if (Json.valid(jsonstring)) {
                try {
                    JSONTokener jsonParser = new JSONTokener(jsonstring);
                    ret = (JSONArray) jsonParser.nextValue();
                } catch (JSONException | ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Tries an object parse first and an array parse only after that throws; null or empty text
     * returns false without parsing.
     */
    public static boolean valid(String test) {
        boolean ret = false;
        if (Utils.isNullOrEmpty(test)) {
            return ret;
        }

        try {
            new JSONObject(test);
            ret = true;
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
                ret = true;
            } catch (JSONException ex1) {
            }
        }

        return ret;
    }

    public static String queryAsString(JSONObject jobject, String key) {
        return queryAsString(jobject, key, "");
    }

    /**
     * A missing key, or a value getString rejects, leaves _default; a null jobject returns
     * _default without a lookup.
     */
    public static String queryAsString(JSONObject jobject, String key, String _default) {
        String value = _default;
        if (jobject != null) {
            try {
                value = jobject.getString(key);
            } catch (JSONException e) {
            }
        }

        return value;
    }

    public static int queryAsInt(JSONObject jobject, String key) {
        return queryAsInt(jobject, key, 0);
    }

    /**
     * Same fallback as queryAsString: an absent key or a value getInt rejects returns _default.
     */
    public static int queryAsInt(JSONObject jobject, String key, int _default) {
        int value = _default;
        if (jobject != null) {
            try {
                value = jobject.getInt(key);
            } catch (JSONException e) {
            }
        }

        return value;
    }

    public static long queryAsLong(JSONObject jobject, String key) {
        return queryAsLong(jobject, key, 0);
    }

    public static long queryAsLong(JSONObject jobject, String key, long _default) {
        long value = _default;
        if (jobject != null) {
            try {
                value = jobject.getLong(key);
            } catch (JSONException e) {
            }
        }

        return value;
    }

    public static double queryAsDouble(JSONObject jobject, String key) {
        return queryAsDouble(jobject, key, 0);
    }

    public static double queryAsDouble(JSONObject jobject, String key, double _default) {
        double value = _default;
        if (jobject != null) {
            try {
                value = jobject.getDouble(key);
            } catch (JSONException e) {
            }
        }
        return value;
    }

    public static JSONObject queryAsObject(JSONObject jobject, String key) {
        return queryAsObject(jobject, key, null);
    }

    /**
     * The two-argument form passes null as the default, so its callers must check for null.
     */
    public static JSONObject queryAsObject(JSONObject jobject, String key, JSONObject _default) {
        JSONObject value = _default;
        if (jobject != null) {
            try {
                value = jobject.getJSONObject(key);
            } catch (JSONException e) {
            }
        }
        return value;
    }


    public static JSONArray queryAsArray(JSONObject jobject, String key) {
        return queryAsArray(jobject, key, null);
    }

    public static JSONArray queryAsArray(JSONObject jobject, String key, JSONArray _default) {
        JSONArray value = _default;
        if (jobject != null) {
            try {
                value = jobject.getJSONArray(key);
            } catch (JSONException e) {
            }
        }
        return value;
    }

    public static JSONObject getAsObject(JSONArray jarray, int idx) {
        return getAsObject(jarray, idx, null);
    }

    /**
     * An index outside the array, or an element that is not an object, yields _default.
     */
    public static JSONObject getAsObject(JSONArray jarray, int idx, JSONObject _default) {
        JSONObject value = _default;
        if (jarray != null) {
            try {
                value = jarray.getJSONObject(idx);
            } catch (JSONException e) {
            }
        }
        return value;
    }

    /**
     * A null bundle gives the text {}; otherwise any key whose value put rejects is left out.
     */
    public static String jsonString(Bundle bundle) {
        if (bundle != null) {
            JSONObject json = new JSONObject();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    json.put(key, bundle.get(key));
                } catch (JSONException e) {
                }
            }
            return json.toString();
        }
        return "{}";
    }

    /**
     * Unlike jsonString, a null bundle gives an empty JSONObject, so the result is never null.
     */
    public static JSONObject jsonObject(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    json.put(key, bundle.get(key));
                } catch (JSONException e) {
                }
            }
        }
        return json;
    }
}
