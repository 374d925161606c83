package com.calnotec.webview.model;

import java.io.Serializable;

/**
 * One drawer menu entry from the portal: its title, icon URL and page URL.
 */
public class ItemMenu implements Serializable {

    private String title;
    private String icon;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
