/*
 * Holds one collected event together with its app, device and session identity, and turns it into
 * a JSON object for sending. toJsonObject copies the scalar fields with putOpt, so null values
 * leave their keys out, then writes each parameter in params.paramsMap that has a value. It then
 * copies the flags and revenue from params. Exceptions and UI scenes become nested JSON through
 * the two private toJsonString overloads and the recursive toJsonObject helpers, and are embedded
 * as strings, not objects. params must be set before toJsonObject runs, because it reads
 * params.paramsMap directly.
 */
package com.raldavio.runtime.network;

import android.util.Pair;

import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.eventdata.UIScene;
import com.raldavio.runtime.eventdata.UISceneWidget;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry {

    public EventData params;
    public long timestampMicros;
    public long probesBuildTime;
    public String applicationId;
    public int appVersionCode;
    public String variantName;
    public String deviceId;
    public String sessionId;
    public String processName;
    public String eventName;
    public String eventId;
    public String propertyEventId;
    public long propertyEventTime;
    public long recordingStartTime;
    public static final int FORMAT_VERSION = 2;

    /**
     * Leaves every field at its default, so propertyEventTime and recordingStartTime are 0.
     * toJsonObject omits those two only when they are negative, so it writes them as "0".
     */
    public LogEntry() {
    }

    public LogEntry(EventData params) {
        this.params = params;
    }

    /**
     * applicationId and variantName are turned into Strings with toString, so both must be
     * non-null here; the other strings are stored as given. Pass a negative propertyEventTime or
     * recordingStartTime to have toJsonObject leave that timestamp out.
     */
    public LogEntry(String eventId,
                    String eventName,
                    EventData params,
                    long timestampMicros,
                    long probesBuildTime,
                    CharSequence variantName,
                    int appVersionCode,
                    CharSequence applicationId,
                    String deviceId,
                    String sessionId,
                    String processName,
                    String propertyEventId,
                    long propertyEventTime,
                    long recordingStartTime) {

        this.params = params;
        this.timestampMicros = timestampMicros;
        this.probesBuildTime = probesBuildTime;
        this.applicationId = applicationId.toString();
        this.appVersionCode = appVersionCode;
        this.variantName = variantName.toString();
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.processName = processName;
        this.eventName = eventName;
        this.eventId = eventId;
        this.propertyEventId = propertyEventId;
        this.propertyEventTime = propertyEventTime;
        this.recordingStartTime = recordingStartTime;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject epJsonObject = new JSONObject();
        // Zero means the timestamp is unset and the key is omitted; any other value is written as
        // a decimal string, e.g. 1234567 becomes "1234567".
        epJsonObject.putOpt("timestampMicros",
                timestampMicros == 0 ? null : Long.toString(timestampMicros));
        epJsonObject.putOpt("variantName", variantName);
        epJsonObject.putOpt("appVersionCode", appVersionCode);
        epJsonObject.putOpt("applicationId", applicationId);
        epJsonObject.putOpt("deviceId", deviceId);
        epJsonObject.putOpt("sessionId", sessionId);
        epJsonObject.putOpt("eventId", eventId);
        epJsonObject.putOpt("processName", processName);
        epJsonObject.putOpt("eventName", eventName);
        epJsonObject.putOpt("propertyEventId", propertyEventId);
        // Here only negative values count as unset, so 0 is written as "0", unlike timestampMicros
        // above.
        epJsonObject.putOpt("propertyEventTimestamp",
                propertyEventTime < 0 ? null : Long.toString(propertyEventTime));
        epJsonObject.putOpt("recordingStartTimestamp",
                recordingStartTime < 0 ? null : Long.toString(recordingStartTime));
        // Written unconditionally, even when probesBuildTime is 0.
        epJsonObject.putOpt("probesTimestamp", Long.toString(probesBuildTime));

        // The "params" array is attached before the loop fills it, so if every entry lacks a value
        // the output still carries an empty array.
        if (!params.paramsMap.isEmpty()) {
            JSONArray suppJsonArray = new JSONArray();
            epJsonObject.put("params", suppJsonArray);
            for (final Map.Entry<String, ParamValue> mapEntry : params.paramsMap.entrySet()) {
                JSONObject supJsonObject = new JSONObject();
                ParamValue paramValue = mapEntry.getValue();
                JSONObject pvjsObject = new JSONObject();
                // The first non-null field wins, in the order string, long, double, boolean. For
                // example, a value with both stringValue and longValue set is sent only as
                // stringValue.
                if (paramValue.stringValue != null) {
                    pvjsObject.put("stringValue", paramValue.stringValue);
                } else if (paramValue.longValue != null) {
                    pvjsObject.put("longValue", paramValue.longValue);
                } else if (paramValue.doubleValue != null) {
                    pvjsObject.put("doubleValue", paramValue.doubleValue);
                } else if (paramValue.booleanValue != null) {
                    pvjsObject.put("booleanValue", paramValue.booleanValue);
                } else {
                    // Parameters without any value are skipped.
                    continue;
                }
                supJsonObject.put("key", mapEntry.getKey());
                supJsonObject.put("value", pvjsObject);
                suppJsonArray.put(supJsonObject);
            }
        }

        epJsonObject.putOpt("summary", params.summary);
        epJsonObject.putOpt("isAudienceProperty", params.isProperty);
        epJsonObject.putOpt("isUserAction", params.isUserActive);
        epJsonObject.putOpt("isScreenView", params.isScreenView);
        epJsonObject.putOpt("isInstall", params.isInstall);
        epJsonObject.putOpt("isOutcome", params.isOutcome);
        // The amount is kept only when a currency is present, so revenueMicros without
        // revenueCurrency is dropped from the output.
        epJsonObject.putOpt("revenueMicros",
                params.revenueCurrency != null ? params.revenueMicros : null);
        epJsonObject.putOpt("revenueCurrency", params.revenueCurrency);
        epJsonObject.putOpt("isCrash", params.isCrash);
        epJsonObject.putOpt("isFatalCrash", params.isFatalCrash);
        // The exception is stored as a JSON-encoded string inside the object, so a reader must
        // parse this field a second time.
        epJsonObject.putOpt("exception", toJsonString(params.exception, params.exceptionRootLocation));
        epJsonObject.putOpt("uiScene", toJsonString(params.uiScene));

        return epJsonObject;
    }

    /**
     * Returns null when there is no exception, which makes putOpt omit the key. The root location
     * adds that stack frame and the class name of the Throwable held in its first element.
     */
    private String toJsonString(Throwable exception,
                                Pair<Throwable, StackTraceElement> exceptionRootLocation)
            throws JSONException {
        if (exception == null)
            return null;
        JSONObject jsonObject = toJsonObject(exception);
        if (exceptionRootLocation != null) {
            jsonObject.putOpt("exceptionRootLocation", toJsonObject(exceptionRootLocation.second));
            jsonObject.putOpt("exceptionRootClassName",
                    exceptionRootLocation.first.getClass().getName());
        }
        return jsonObject.toString();
    }

    /**
     * Recurses through getCause, so each cause in the chain is nested under "cause" with its own
     * full stack trace.
     */
    private JSONObject toJsonObject(Throwable throwable) throws JSONException {
        JSONObject tjsonObject = new JSONObject();
        tjsonObject.put("exceptionClassName", throwable.getClass().getName());
        // A null message makes JSONObject.put remove the key, so "message" is absent rather than
        // null.
        tjsonObject.put("message", throwable.getMessage());
        JSONArray lineJsonArray = new JSONArray();
        if (throwable.getStackTrace() != null) {
            for (StackTraceElement element : throwable.getStackTrace())
                lineJsonArray.put(toJsonObject(element));
        }
        tjsonObject.put("stackTrace", lineJsonArray);
        if (throwable.getCause() != null)
            tjsonObject.put("cause", toJsonObject(throwable.getCause()));
        return tjsonObject;
    }

    /**
     * getLineNumber returns a negative number when the line is unavailable, and that number is
     * passed through unchanged. A null file name drops "fileName", as put with null removes the
     * key.
     */
    private JSONObject toJsonObject(StackTraceElement traceElement) throws JSONException {
        JSONObject eljsonObject = new JSONObject();
        eljsonObject.put("className", traceElement.getClassName());
        eljsonObject.put("methodName", traceElement.getMethodName());
        eljsonObject.put("fileName", traceElement.getFileName());
        eljsonObject.put("line", traceElement.getLineNumber());
        return eljsonObject;
    }

    /**
     * Returns null for a missing scene so the "uiScene" key is omitted; otherwise the scene is
     * encoded as a JSON string.
     */
    private String toJsonString(UIScene uiScene) throws JSONException {
        if (uiScene == null)
            return null;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceWidth", uiScene.deviceWidth);
        jsonObject.put("deviceHeight", uiScene.deviceHeight);
        jsonObject.put("imeHeight", uiScene.imeHeight);
        jsonObject.put("isWatch", uiScene.isWatch);
        jsonObject.put("pressedBackKey", uiScene.pressedBackKey);
        jsonObject.put("pressedKey", uiScene.pressedKey);
        jsonObject.put("touchX", uiScene.touchX);
        jsonObject.put("touchY", uiScene.touchY);
        jsonObject.put("touchX2", uiScene.touchX2);
        jsonObject.put("touchY2", uiScene.touchY2);
        JSONArray jsonArray = new JSONArray();
        // uiScene.widgets must be non-null to iterate. Null widgets are appended as JSON null
        // entries, so each position in the array matches its index in the widget list.
        for (UISceneWidget widget: uiScene.widgets) {
            if (widget == null)
                jsonArray.put(null);
            else {
                JSONObject widgetJson = new JSONObject();
                widgetJson.put("x", widget.x);
                widgetJson.put("y", widget.y);
                widgetJson.put("width", widget.width);
                widgetJson.put("height", widget.height);
                widgetJson.put("fill", widget.fill);
                widgetJson.put("text", widget.text);
                widgetJson.put("textAlignTop", widget.textAlignTop);

                jsonArray.put(widgetJson);
            }
        }
        jsonObject.put("widgets", jsonArray);
        return jsonObject.toString();
    }
}
