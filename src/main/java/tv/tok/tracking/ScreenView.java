/*
 * Tracking hit for a shown screen; it adds only the screen name to the common Hit fields. The
 * empty constructor with fromJson rebuilds one from its JSON.
 */
package tv.tok.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenView extends Hit {
	private String screenName;

	public ScreenView(String screenName) {
		this.screenName = screenName;
	}

  public ScreenView() {
    // do nothing
  }

	public String getScreenName() {
		return screenName;
	}

  @Override
  public JSONObject toJson() {
    try {
      JSONObject json = super.toJson();
      json.put("screenName", screenName);
      return json;
    } catch (Throwable error) {
      throw new RuntimeException("unexpected exception", error);
    }
  }

  @Override
  public Hit fromJson(JSONObject json) throws JSONException {
    super.fromJson(json);
    // A missing screenName key throws JSONException.
    screenName = json.getString("screenName");
    return this;
  }
}
