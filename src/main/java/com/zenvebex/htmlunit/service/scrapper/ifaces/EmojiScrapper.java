/*
 * A scraper contract whose mapper input and result are both untyped Object.
 */
package com.zenvebex.htmlunit.service.scrapper.ifaces;

public interface EmojiScrapper extends WebScrapper<Object, Object> {
}
