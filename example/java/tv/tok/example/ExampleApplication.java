package tv.tok.example;

import android.app.Application;
import android.content.Context;

import tv.tok.TokTv;
import tv.tok.TokTvSocialSelfieDataProvider;

/**
 * The host app's Application: the SDK starts with it and picks the app's language. It also hands
 * the SDK the host's social selfie (the group photo of its show).
 */
public class ExampleApplication extends Application implements TokTvSocialSelfieDataProvider {
    /** Where the host's server takes group photos; without one the SDK opens no group photo. */
    public String groupPhotoServerUrl;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(TokTv.onAttachBaseContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TokTv.onApplicationCreate(this);
        TokTv.setSocialSelfieDataProvider(this);
    }

    @Override
    public void onTerminate() {
        TokTv.onApplicationTerminate(this);
        super.onTerminate();
    }

    @Override
    public String getSocialSelfieId() {
        return "live-show";
    }

    @Override
    public String getSocialSelfieServerURL() {
        return groupPhotoServerUrl;
    }

    @Override
    public String getSocialSelfieTitle() {
        return "Live show";
    }

    @Override
    public String getSocialSelfieShareText(String network) {
        return "Watching the live show together";
    }
}
