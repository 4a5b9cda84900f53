package com.zenvebex.htmlunit.factory;

import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;

public class WebClientFactory {

    /**
     * For plain pages and file downloads: no JavaScript, no CSS.
     */
    public static CustomWebClient getDefaultWebClient() {
        CustomWebClient webClient = new CustomWebClient();
        webClient.getOptions().setJavaScriptEnabled(false);
        webClient.getOptions().setCssEnabled(false);
        return webClient;
    }

    /**
     * For pages that load with JavaScript: ajax calls are waited for, and script errors are not thrown.
     */
    public static CustomWebClient getDefaultAjaxWebClient() {
        CustomWebClient webClient = new CustomWebClient();
        webClient.getOptions().setJavaScriptEnabled(true);
        webClient.getOptions().setCssEnabled(false);
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        webClient.setAjaxController(new NicelyResynchronizingAjaxController());
        return webClient;
    }
}
