/*
 * Loads a page and reads the link text inside table cells whose class contains "code", rewriting
 * each "U+" code-point label into "0x" form. One scrap logs each code; the other passes the list
 * to a caller-supplied mapping function. Both use the same private fetch, which closes its web
 * client once the codes are extracted.
 */
package com.zenvebex.htmlunit.service.scrapper;

import com.zenvebex.htmlunit.factory.CustomWebClient;
import com.zenvebex.htmlunit.factory.WebClientFactory;
import com.zenvebex.htmlunit.service.scrapper.ifaces.EmojiScrapper;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EmojiScrapperImpl implements EmojiScrapper {
    private static final Logger log = LoggerFactory.getLogger(EmojiScrapperImpl.class);

    @Override
    public void scrap(String url) throws IOException {
        List<String> browserEmojis = getBrowserCompatibleEmojiCodes(url);
        // Each code is logged on its own info line, in page order.
        browserEmojis.forEach(log::info);
    }

    @Override
    public Object scrap(String url, Function<Object, Object> mapFunction) throws IOException {
        // The function receives an unmodifiable List<String> typed as Object, so it must cast and
        // must not try to modify it.
        return mapFunction.apply(getBrowserCompatibleEmojiCodes(url));
    }

    private List<String> getBrowserCompatibleEmojiCodes(String url) throws IOException {
        try (
                CustomWebClient webClient = WebClientFactory.getDefaultWebClient()
        ) {
            HtmlPage page = webClient.getPage(url);
            // The XPath selects only a elements, which HtmlUnit returns as HtmlAnchor. checkedList
            // only checks elements added later, not the ones already in the list.
            List<HtmlAnchor> htmlAnchors = Collections.checkedList(
                    page.getByXPath("//td[contains(@class, 'code')]/a"),
                    HtmlAnchor.class
            );

            // The text is converted while still inside the try, so the anchors are read before the
            // web client is closed.
            return getBrowserCompatibleEmojiCodes(htmlAnchors);
        }
    }

    private List<String> getBrowserCompatibleEmojiCodes(List<HtmlAnchor> htmlAnchors) {
        // Every "U+" is replaced, not only the first. For example, " U+1F1E6 U+1F1E8 " becomes
        // "0x1F1E6 0x1F1E8". Null text yields "", and the result is unmodifiable.
        return htmlAnchors
                .stream()
                .map(a ->
                        StringUtils.trimToEmpty(a.getTextContent())
                                .replace("U+", "0x")
                )
                .collect(Collectors.toUnmodifiableList());
    }



}
