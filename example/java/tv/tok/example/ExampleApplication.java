package tv.tok.example;

import android.app.Application;
import android.content.Context;

import tv.tok.TokTv;

/**
 * The host app's Application: the SDK starts with it and picks the app's language.
 */
public class ExampleApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(TokTv.onAttachBaseContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TokTv.onApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        TokTv.onApplicationTerminate(this);
        super.onTerminate();
    }
}
