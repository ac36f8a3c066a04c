package tv.tok;

public interface TokTvSocialSelfieDataProvider {
}
