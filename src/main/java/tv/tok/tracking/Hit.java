/*
 * Holds the fields shared by every tracking hit. Tracker fills them through the package-private
 * setters, and the hit is turned into JSON so it can travel in an Intent extra and be rebuilt.
 * Subclasses call super in toJson and fromJson and add their own keys to the same object.
 */
package tv.tok.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Hit {
  /**
   * - does not change
   */
  private String clientId;
  /**
   * - <code>null</code> if no user is logged in
   */
  private String userId;
  /**
   * - taken from the app settings
   */
  private String appId;
  /**
   * - standard Android package identifier
   */
  private String appPackage;
  /**
   * - app name and version, separated by a slash
   */
  private String appVersion;
  /**
   * - increases every run
   */
  private int visitCounter;
  /**
   * - user's language
   */
  private String userLanguage;
  /**
   * - screen resolution shorter side x longer side (eg. 480x800)
   */
  private String screenResolution;

  /**
   * timestamp when this hit was populated, in device local time, NOT a server time
   */
  private long timestamp;

  String getClientId() {
    return clientId;
  }

  void setClientId(String clientId) {
    this.clientId = clientId;
  }

  String getUserId() {
    return userId;
  }

  void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * No getter exists; the timestamp is only written to and read from JSON.
   */
  void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  String getAppId() {
    return appId;
  }

  void setAppId(String appId) {
    this.appId = appId;
  }

  String getAppPackage() {
    return appPackage;
  }

  void setAppPackage(String appPackage) {
    this.appPackage = appPackage;
  }

  String getAppVersion() {
    return appVersion;
  }

  void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  int getVisitCounter() {
    return visitCounter;
  }

  void setVisitCounter(int visitCounter) {
    this.visitCounter = visitCounter;
  }

  String getUserLanguage() {
    return userLanguage;
  }

  void setUserLanguage(String userLanguage) {
    this.userLanguage = userLanguage;
  }

  String getScreenResolution() {
    return screenResolution;
  }

  void setScreenResolution(String screenResolution) {
    this.screenResolution = screenResolution;
  }

  /**
   * Every field except userId gets a key, but JSONObject.put with a null value removes that key.
   * Any of those fields left null makes fromJson throw on the result.
   */
  public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("clientId", clientId);
      if (userId != null) {
        json.put("userId", userId);
      }
      json.put("appId", appId);
      json.put("appPackage", appPackage);
      json.put("appVersion", appVersion);
      json.put("visitCounter", visitCounter);
      json.put("userLanguage", userLanguage);
      json.put("screenResolution", screenResolution);
      json.put("timestamp", timestamp);
      return json;
    } catch (Throwable error) {
      throw new RuntimeException("unexpected exception", error);
    }
  }

  /**
   * Fills this object from what toJson wrote and returns this, so it chains after the constructor.
   * userId is optional and becomes null when absent; every other key is required, and a missing
   * one throws JSONException.
   */
  public Hit fromJson(JSONObject json) throws JSONException {
    clientId = json.getString("clientId");
    userId = json.optString("userId", null);
    appId = json.getString("appId");
    appPackage = json.getString("appPackage");
    appVersion = json.getString("appVersion");
    visitCounter = json.getInt("visitCounter");
    screenResolution = json.getString("screenResolution");
    userLanguage = json.getString("userLanguage");
    timestamp = json.getLong("timestamp");
    return this;
  }
}
