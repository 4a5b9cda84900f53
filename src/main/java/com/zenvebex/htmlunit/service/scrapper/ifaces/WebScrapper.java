/*
 * A contract for scraping a URL, either on its own or by mapping T into R.
 */
package com.zenvebex.htmlunit.service.scrapper.ifaces;

import java.io.IOException;
import java.util.function.Function;

public interface WebScrapper<T, R> {

    void scrap(String url) throws IOException;

    R scrap(String url, Function<T, R> mapper) throws IOException;

}
