package com.common.android.newsblast;

/**
 * One news item of the news service.
 */
public class NewsBean {
    private String id;
    private String title;
    private String message;
    private String url;

    public NewsBean(String id, String title, String message, String url) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
