/*
 * Shows the app and SDK versions on an about screen, and after ten presses on the logo loads a
 * credits panel from a zipped raw resource. The touch listener counts presses and calls
 * loadCredits. loadCredits reads each zip entry as Base64, splits entry "0" into text parts and
 * decodes the other entries into bitmaps kept in a map. The two collect helpers walk the credits
 * layout so those parts can be placed in tree order, and onDestroy recycles the bitmaps that
 * loadCredits kept.
 */
package tv.tok.ui.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.util.BitmapLoader;
import tv.tok.util.IoUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

public class AboutActivity extends BaseActivity {
    /**
     * Decoded credit images keyed by zip entry name; null until loadCredits runs, so onDestroy can
     * tell whether there is anything to recycle.
     */
    private Map<String, Bitmap> bitmaps;
    /**
     * Logo presses counted since the last reset; it goes back to zero when it reaches ten.
     */
    private int clickCount;

    public AboutActivity() {
        super(R.layout.toktv_activity_about);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class redirects, setup stops here and neither the labels nor the logo
        // listener are set.
        if (redirectIfNeeded()) {
            return;
        }
        clickCount = 0;
        setToolbarTitle(R.string.toktv_about_title);
        setHomeEnabled(true);
        TextView appVersion = findViewById(R.id.toktv_app_version);
        appVersion.setText(getString(R.string.toktv_about_version, AppConfig.versionName,
                String.valueOf(AppConfig.versionCode)));
        final TextView sdkVersion = findViewById(R.id.toktv_sdk_version);
        sdkVersion.setText("Acme SDK v." + AppConfig.sdkVersion);
        // tapping the logo ten times reveals the credits
        findViewById(R.id.toktv_logo).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only press-down events count, so a press and release is one tap; the listener
                // returns true for every event, so the view consumes them all.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clickCount++;
                    // Worked example: presses one to four change nothing, the fifth shows 5, the
                    // ninth shows 1, and the tenth gives zero and loads the credits.
                    int countdown = 10 - clickCount;
                    if (countdown == 0) {
                        // Resetting lets another ten presses load the credits again, and the
                        // label shows the SDK version again.
                        clickCount = 0;
                        sdkVersion.setText("Acme SDK v." + AppConfig.sdkVersion);
                        loadCredits();
                    } else if (countdown <= 5) {
                        sdkVersion.setText(getString(R.string.toktv_about_credits, String.valueOf(countdown)));
                    }
                }
                return true;
            }
        });
        bitmaps = null;
    }

    private void loadCredits() {
        bitmaps = new HashMap<>();
        ZipInputStream inputStream = null;
        String[] accolades = null;
        try {
            // Each entry of the zip holds Base64 text; the entry named "0" carries the credit text
            // and every other entry carries an image.
            inputStream = new ZipInputStream(getResources().openRawResource(R.raw.toktv_cr));
            ZipEntry zipEntry;
            while ((zipEntry = inputStream.getNextEntry()) != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int count;
                byte[] buffer = new byte[1024];
                // The zip stream returns -1 at the end of the current entry, not of the whole
                // archive, so this loop collects exactly one entry.
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.close();
                byte[] bytes = Base64.decode(outputStream.toByteArray(), Base64.DEFAULT);
                if ("0".equals(zipEntry.getName())) {
                    String text = new String(bytes);
                    // The text is split on the pipe character; the first three parts fill the
                    // three text views, and parts 1 and 2 also become the image description and
                    // the mail address.
                    accolades = text.split("\\|");
                } else {
                    // Entries that do not decode as an image give null and are left out of the
                    // map.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        if (!zipEntry.getName().equals("0")) {
                            int newWidth = bitmap.getWidth();
                            Bitmap newBitmap = BitmapLoader.scale(bitmap, newWidth);
                            bitmap.recycle();
                            bitmap = newBitmap;
                        }
                        bitmaps.put(zipEntry.getName(), bitmap);
                    }
                }
            }
        } catch (Exception e) {
            // credits could not be read; leave the screen as it is
            return;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        // With no text entry, or fewer than three text parts, the panel cannot be filled, so
        // nothing is shown.
        if (accolades == null || accolades.length < 3) {
            return;
        }
        ViewGroup credits = findViewById(R.id.toktv_credits);
        List<TextView> textViews = new ArrayList<>();
        collectTextViews(credits, textViews);
        // Text views are filled in layout tree order, so the first three found under the credits
        // panel get parts 0, 1 and 2.
        for (int t = 0; t < 3; t++) {
            TextView textView = textViews.get(t);
            textView.setText(accolades[t]);
        }
        List<ImageView> imageViews = new ArrayList<>();
        collectImageViews(credits, imageViews);
        // Image views are matched to entries by position: the first view found gets entry "1", the
        // second gets "2", and so on; a view whose entry is missing keeps its current image.
        for (int t = 0, n = 1; t < imageViews.size(); t++, n++) {
            Bitmap bitmap = bitmaps.get(String.valueOf(n));
            if (bitmap != null) {
                imageViews.get(t).setImageBitmap(bitmap);
            }
        }
        // The first image becomes a tap target that opens a mail app addressed to the third text
        // part.
        imageViews.get(0).setContentDescription(accolades[1]);
        final String email = accolades[2];
        imageViews.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Acme] " + getString(R.string.toktv_app_name));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no app can take the mail intent, the tap does nothing.
                try {
                    AboutActivity.this.startActivity(intent);
                } catch (Throwable ignore) {
                }
            }
        });
        // Once the panel is filled, the about and host app panels fade out and the credits fade
        // in.
        View aboutPanel = findViewById(R.id.toktv_about);
        FadeOut.of(aboutPanel).start();
        View hostAppPanel = findViewById(R.id.toktv_hostapp);
        FadeOut.of(hostAppPanel).start();
        FadeIn.of(credits).start();
    }

    /**
     * Depth-first walk that adds every TextView under the group in child order; a TextView's own
     * children are not searched, and subclasses such as buttons count as text views too.
     */
    private static void collectTextViews(ViewGroup viewGroup, List<TextView> collector) {
        final int childCount = viewGroup.getChildCount();
        for (int t = 0; t < childCount; t++) {
            View child = viewGroup.getChildAt(t);
            if (child instanceof TextView) {
                collector.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                collectTextViews((ViewGroup) child, collector);
            }
        }
    }

    /**
     * Depth-first walk like collectTextViews, but for ImageViews; subclasses such as image buttons
     * are included.
     */
    private static void collectImageViews(ViewGroup viewGroup, List<ImageView> collector) {
        final int childCount = viewGroup.getChildCount();
        for (int t = 0; t < childCount; t++) {
            View child = viewGroup.getChildAt(t);
            if (child instanceof ImageView) {
                collector.add((ImageView) child);
            } else if (child instanceof ViewGroup) {
                collectImageViews((ViewGroup) child, collector);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles every kept credit image so its pixel memory is freed along with the screen; the
        // map is null when the credits were never loaded.
        if (bitmaps != null) {
            for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
                entry.getValue().recycle();
            }
            bitmaps = null;
        }
    }
}
