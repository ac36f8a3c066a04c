package tv.tok;

/**
 * Supplies the social selfie (group photo) the panel's group item and the group-photo preview
 * open: its id, the upload address, a title and share texts. Any value may be null.
 */
public interface TokTvSocialSelfieDataProvider {

    String getSocialSelfieId();

    String getSocialSelfieServerURL();

    String getSocialSelfieTitle();

    /**
     * The share text for "default", "facebook", "twitter", "instagram" or "wechat".
     */
    String getSocialSelfieShareText(String network);
}
