package com.common.android.newsblast;

/**
 * Hears what happens to the news that {@link NewsBlast} shows.
 */
public interface NewsBlastListener {
    /**
     * The user followed the news link and the news was closed.
     */
    void onRedirectAndClose();

    /**
     * A news item is shown.
     */
    void onMessage(NewsBean bean);

    /**
     * No news was shown: there is none or the request failed.
     */
    void onError(ErrorCode code);

    /**
     * The user closed the news.
     */
    void onClose();
}
