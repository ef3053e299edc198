/*
 * Forwards Norratia listener callbacks to Unity through a static method found by reflection and
 * given at construction time. Each callback puts its arguments into a map and converts it to a
 * JSON string, or uses an empty string when there are no arguments. It then sends the callback
 * name with a leading underscore to the object "NorratiaPrefab". The first reflective failure
 * clears the stored target, and every later callback becomes a no-op.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityListener implements NorratiaListener {

    /**
     * Both fields are set once by the constructor and set back to null together after a failed
     * invocation. targetClass only serves as the null check in sendUnityMessage.
     */
    private Class<?> targetClass = null;
    private Method targetMethod = null;

    /**
     * Package-private, so only code in this package can build a listener and choose the reflective
     * target.
     */
    UnityListener(Class<?> targetClass, Method targetMethod) {
        this.targetClass = targetClass;
        this.targetMethod = targetMethod;
    }

    /**
     * Sends nothing when either field is null, which covers both a missing target and one disabled
     * by an earlier failure.
     */
    private void sendUnityMessage(String targetObject, String message, String data) {
        if (targetClass != null && targetMethod != null) {
            Object[] methodParams = {targetObject, message, data};
            try {
                // The null receiver means targetMethod must be static and take three String
                // parameters, in the order object name, message name and data.
                targetMethod.invoke(null, methodParams);
            } catch (IllegalArgumentException e) {
                Norratia.NorratiaLog.error("Illegal argument to unity message.");
                e.printStackTrace();
                // Clearing both fields means one failed call turns off Unity messaging for the
                // rest of this listener's life; callbacks afterwards return quietly.
                targetClass = null;
                targetMethod = null;
            } catch (IllegalAccessException e) {
                Norratia.NorratiaLog.error("Illegal access by unity message.");
                e.printStackTrace();
                targetClass = null;
                targetMethod = null;
            } catch (InvocationTargetException e) {
                Norratia.NorratiaLog.error("Invocation target invalid for unity message.");
                e.printStackTrace();
                targetClass = null;
                targetMethod = null;
            }
        }
    }

    @Override
    public void NorratiaVideoFinishedUploading(String videoID, boolean success) {
        // For videoID "abc" and success true, Unity receives message
        // "_NorratiaVideoFinishedUploading" with data holding "videoID":"abc" and "success":true.
        // HashMap gives no fixed key order in the JSON.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("videoID", videoID);
        params.put("success", success);
        JSONObject responseObject = new JSONObject(params);
        // Every callback addresses the object named "NorratiaPrefab", with the callback name
        // prefixed by an underscore as the message.
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoFinishedUploading",
                responseObject.toString());
    }

    @Override
    public void NorratiaVideoSharedTo(String videoID, String shareDestinationString, boolean success) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("videoID", videoID);
        // The share destination is sent under the key "networkName", not under the parameter's own
        // name.
        params.put("networkName", shareDestinationString);
        params.put("success", success);
        JSONObject responseObject = new JSONObject(params);
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedTo",
                responseObject.toString());

    }

    @Override
    public void NorratiaVideoSharedToFacebook(String videoID, boolean success) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("videoID", videoID);
        params.put("success", success);
        JSONObject responseObject = new JSONObject(params);
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToFacebook",
                responseObject.toString());

    }

    @Override
    public void NorratiaVideoSharedToTwitter(String videoID, boolean success) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("videoID", videoID);
        params.put("success", success);
        JSONObject responseObject = new JSONObject(params);
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToTwitter",
                responseObject.toString());

    }

    @Override
    public void NorratiaVideoSharedToYoutube(String videoID, boolean success) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("videoID", videoID);
        params.put("success", success);
        JSONObject responseObject = new JSONObject(params);
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToYoutube",
                responseObject.toString());

    }

    @Override
    public void NorratiaVideoUploadProgressed(String videoId, float progress) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("videoID", videoId);
        // The float progress is boxed into the map and written as a JSON number. The key is
        // "videoID" even though the parameter is spelled videoId.
        params.put("progress", progress);
        JSONObject responseObject = new JSONObject(params);
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoUploadProgressed",
                responseObject.toString());

    }

    @Override
    public void NorratiaVideoWillBeginUploading(String videoId, String videoURL) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("videoID", videoId);
        // The video URL goes under the key "URL", next to the same "videoID" key the other
        // callbacks use.
        params.put("URL", videoURL);
        JSONObject responseObject = new JSONObject(params);
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoWillBeginUploading",
                responseObject.toString());

    }

    @Override
    public void NorratiaViewDidAppear() {
        // The view callbacks have no payload, so the data argument is an empty string rather than
        // a JSON object.
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidAppear", "");

    }

    @Override
    public void NorratiaViewDidDisappear() {
        this.sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidDisappear", "");

    }

}
