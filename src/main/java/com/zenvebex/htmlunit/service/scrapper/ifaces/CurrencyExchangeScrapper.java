/*
 * Specializes the scraper contract so that mappers take a String input.
 */
package com.zenvebex.htmlunit.service.scrapper.ifaces;

public interface CurrencyExchangeScrapper<R> extends WebScrapper<String, R> {
}
