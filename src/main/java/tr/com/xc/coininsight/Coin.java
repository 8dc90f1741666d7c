package tr.com.xc.coininsight;

import org.json.JSONException;
import org.json.JSONObject;

/** One coin of a snapshot; raw keeps its JSON object, to which Snapshot adds research_rank. */
final class Coin {
    final JSONObject raw;
    final String id;
    Coin(JSONObject object) throws JSONException { raw = object; id = object.getString("id"); }
    /** The value as a Double, or null where it is absent or JSON null. */
    Double number(String key) { return raw.isNull(key) ? null : raw.optDouble(key); }
    /** The number, or negative infinity so that coins without one rank last. */
    double sortValue(String key) { Double value = number(key); return value == null ? Double.NEGATIVE_INFINITY : value; }
}
