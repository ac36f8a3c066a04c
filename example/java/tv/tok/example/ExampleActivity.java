package tv.tok.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import tv.tok.TokTv;

/**
 * A host screen (the app's own content) that hands its lifecycle to the SDK, which lays its
 * button and panel over it.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView content = new TextView(this);
        content.setText("Host app: live show");
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        content.setTextColor(Color.WHITE);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.rgb(20, 40, 80));
        setContentView(content);
        TokTv.onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TokTv.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        TokTv.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        TokTv.onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!TokTv.onActivityBackPressed(this))
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!TokTv.onActivityResult(this, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TokTv.onActivityConfigurationChanged(this, newConfig);
    }
}
