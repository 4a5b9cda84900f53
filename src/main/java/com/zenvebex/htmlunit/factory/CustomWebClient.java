package com.zenvebex.htmlunit.factory;

import com.gargoylesoftware.htmlunit.WebClient;

/**
 * The project's web client. WebClientFactory sets its options.
 */
public class CustomWebClient extends WebClient {
}
