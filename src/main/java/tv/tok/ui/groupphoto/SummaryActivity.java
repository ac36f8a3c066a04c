/*
 * Builds a scrolling screen in code that shows a picture loaded from the image_url extra, its
 * address as a tappable link, and a column of share buttons. Without an image_url the activity
 * closes at once. Each share button is added only when its shareText extra is non-empty. Tapping a
 * button sends that text plus a link, aimed at one app's package when that app can take it and
 * otherwise through the system chooser. The shared link is message_url when present, else the
 * image address.
 */
package tv.tok.ui.groupphoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.WebImageView;

/**
 * Shows the uploaded group photo and its address, with one share button for each share text the
 * group photo came with.
 */
public class SummaryActivity extends BaseActivity {

    /**
     * Packages for the app-specific buttons; share falls back to the chooser when nothing in the
     * package accepts a plain-text send.
     */
    static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    static final String PACKAGE_TWITTER = "com.twitter.android";
    static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    static final String PACKAGE_WECHAT = "com.tencent.mm";

    /**
     * Filled in onCreate before any button exists, so every share click reads a set value.
     */
    private String link;
    LinearLayout shareButtons;

    public SummaryActivity() {
        super(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectIfNeeded()) {
            return;
        }
        final Intent intent = getIntent();
        final String imageUrl = intent.getStringExtra("image_url");
        if (StringUtils.isEmpty(imageUrl)) {
            finish();
            return;
        }
        final String messageUrl = intent.getStringExtra("message_url");
        // The address shown below is still image_url even when message_url is the link that gets
        // shared.
        link = StringUtils.isEmpty(messageUrl) ? imageUrl : messageUrl;

        // 16dp in pixels; at density 3 this is 48.
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        final LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(padding, padding, padding, padding);

        final WebImageView picture = new WebImageView(this);
        picture.setId(R.id.toktv_groupphoto_summary_picture);
        picture.setAdjustViewBounds(true);
        picture.setImageUrl(imageUrl);
        column.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView address = new TextView(this);
        address.setId(R.id.toktv_groupphoto_summary_address);
        address.setText(imageUrl);
        address.setPadding(0, padding, 0, padding);
        // Makes web addresses in the text clickable.
        Linkify.addLinks(address, Linkify.WEB_URLS);
        column.addView(address);

        shareButtons = new LinearLayout(this);
        shareButtons.setOrientation(LinearLayout.VERTICAL);
        // Buttons appear in the order of these calls; the generic button passes no package, so it
        // always goes through the chooser.
        addShareButton(R.string.toktv_groupphoto_share, intent.getStringExtra("shareText_default"), null);
        addShareButton(R.string.toktv_groupphoto_share_facebook, intent.getStringExtra("shareText_facebook"), PACKAGE_FACEBOOK);
        addShareButton(R.string.toktv_groupphoto_share_twitter, intent.getStringExtra("shareText_twitter"), PACKAGE_TWITTER);
        addShareButton(R.string.toktv_groupphoto_share_instagram, intent.getStringExtra("shareText_instagram"), PACKAGE_INSTAGRAM);
        addShareButton(R.string.toktv_groupphoto_share_wechat, intent.getStringExtra("shareText_wechat"), PACKAGE_WECHAT);
        column.addView(shareButtons);

        final ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        final String title = intent.getStringExtra("title");
        // The stock title is used when the extra is missing or empty.
        setToolbarTitle(StringUtils.isEmpty(title) ? getString(R.string.toktv_groupphoto_summary_title) : title);
        setHomeEnabled(true);
    }

    private void addShareButton(int labelRes, final String text, final String packageName) {
        // No text means no button, so a photo that came with no share texts shows no buttons at
        // all.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        final Button button = new Button(this);
        button.setText(labelRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(text, packageName);
            }
        });
        shareButtons.addView(button);
    }

    void share(String text, String packageName) {
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Text and link are joined by one space, so the text "Look at us" is sent as "Look at us "
        // followed by the link.
        send.putExtra(Intent.EXTRA_TEXT, text + " " + link);
        if (packageName != null) {
            send.setPackage(packageName);
            // resolveActivity returns null when no activity in that package accepts the intent.
            if (send.resolveActivity(getPackageManager()) != null) {
                IntentLauncher.launch(this, send);
                return;
            }
            // Clearing the package lets the chooser offer every app that can take the text.
            send.setPackage(null);
        }
        IntentLauncher.launch(this, Intent.createChooser(send, getString(R.string.toktv_groupphoto_share)));
    }
}
