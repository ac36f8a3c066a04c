package tv.tok.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;
import tv.tok.view.TextView;

/**
 *
 * Activity for showing the privacy policy and select the options that will be applied.
 *
 * <p>This activity can be started after a facebook login and before a registration or from an email registration activity.</p>
 *
 */
public class PrivacyPolicyLoginActivity extends BaseActivity {


	private static final String logTag = AppConfig.logTag+".PPLoginActivity";

	/**
	 * Checkbox 1 (terms) is mandatory. Checkboxes 2 and 3 are the optional sharing and marketing
	 * choices.
	 */
	private CheckBox termsCheckbox;
	private CheckBox sharingCheckbox;
	private CheckBox marketingCheckbox;

	public PrivacyPolicyLoginActivity() {
		super(R.layout.toktv_activity_login_privacy_policy);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (redirectIfNeeded()) return;

		setToolbarTitle(R.string.toktv_login_privacy_title);
		setHomeEnabled(true);

		termsCheckbox = findViewById(R.id.toktv_privacypolicy_checkbox1);
		sharingCheckbox = findViewById(R.id.toktv_privacypolicy_checkbox2);
		marketingCheckbox = findViewById(R.id.toktv_privacypolicy_checkbox3);
		Button acceptButton = findViewById(R.id.toktv_privacypolicy_accept);
		TextView policyText = findViewById(R.id.toktv_privacypolicy_text);

		BufferedReader reader = null;

		String termsLabel = null;
		String sharingLabel = null;
		String marketingLabel = null;
		String txtPolicy = null;

		// Raw file format: the first three lines are the checkbox labels, each trimmed. The
		// remaining lines are joined with "\r\n" and trimmed as the policy text. For example,
		// "A\nB\nC\nx\ny" gives labels A, B, C and policy "x\r\ny". On any error, including fewer
		// than three lines, the error is logged and the unread texts stay null.
		try {
			reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.toktv_privacy), "UTF-8"));
			// first three lines are the checkboxes
			termsLabel = reader.readLine().trim();
			sharingLabel = reader.readLine().trim();
			marketingLabel = reader.readLine().trim();

			StringBuilder builder = new StringBuilder();
			for (String line; (line= reader.readLine())!=null; ) {
				builder.append(line).append("\r\n");
			}

			txtPolicy =  builder.toString().trim();
		}
		catch(Throwable th) {
			Log.e(logTag, "error loading privacy policy", th);
		}
		finally {
			IoUtils.closeQuietly(reader);
		}

		// show texts
		termsCheckbox.setText(StringUtils.formatText(termsLabel));
		sharingCheckbox.setText(StringUtils.formatText(sharingLabel));
		marketingCheckbox.setText(StringUtils.formatText(marketingLabel));
		policyText.setText(txtPolicy);

		// implement click listener
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Accepting requires the terms box. Otherwise a toast is shown and the screen
				// stays open.
				if (termsCheckbox.isChecked()) {
					acceptPolicy();
				}
				else {
					// Show a message indication that the selection of terms checkbox is mandatory
					Toast.makeText(AppConfig.appContext, R.string.toktv_login_privacy_toast_mandatory, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Back counts as declining, and the caller receives RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		declinePolicy();
	}




	/**
	 * Always starts with "none", followed by the optional choices joined by '|' in the order
	 * sharing, marketing. Only marketing checked gives "none|marketing". Terms are not encoded,
	 * since they are always checked when this runs.
	 */
	private String buildPrivacyChoices() {
		boolean sharingChecked = sharingCheckbox.isChecked();
		boolean marketingChecked = marketingCheckbox.isChecked();

		if (sharingChecked && marketingChecked)
			return "none|sharing|marketing";

		if (sharingChecked)
			return "none|sharing";

		if (marketingChecked)
			return "none|marketing";

		return "none";
	}






	private void acceptPolicy() {
		// return to the calling activity the results
		Intent result = new Intent();
		// Both login activities read the "privacy" extra in their onActivityResult.
		result.putExtra("privacy", buildPrivacyChoices());
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	private void declinePolicy() {
		// return to the calling activity a cancelled result
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
