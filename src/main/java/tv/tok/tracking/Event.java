/*
 * Tracking hit for a user action: a category and an action, plus an optional label and numeric
 * value, on top of the common Hit fields. toJson extends the parent's JSON, and the empty
 * constructor plus fromJson rebuilds an Event from that form.
 */
package tv.tok.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends Hit {
	private String category;
	private String action;
	private String label;
	private Long value;

	public Event(String category, String action, String label, Long value) {
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}

	public Event(String category, String action, String label) {
		this(category, action, label, null);
	}

	public Event(String category, String action) {
		this(category, action, null, null);
	}

  public Event() {
    // do nothing
  }

	public String getCategory() {
		return category;
	}

	public String getAction() {
		return action;
	}

	public String getLabel() {
		return label;
	}

	public Long getValue() {
		return value;
	}

  @Override
  public JSONObject toJson() {
    try {
      JSONObject json = super.toJson();
      json.put("category", category);
      json.put("action", action);
      // Label and value are left out when null, and fromJson turns their absence back into null.
      if (label != null) {
        json.put("label", label);
      }
      if (value != null) {
        json.put("value", value.longValue());
      }
      return json;
    } catch (Throwable error) {
      throw new RuntimeException("unexpected exception", error);
    }
  }

  @Override
  public Hit fromJson(JSONObject json) throws JSONException {
    super.fromJson(json);
    // Category and action are required: getString throws JSONException when either is absent.
    category = json.getString("category");
    this.action = json.getString("action");
    this.label = json.optString("label", null);
    if (json.isNull("value")) {
      this.value = null;
    } else {
      this.value = json.getLong("value");
    }
    return this;
  }
}
