/*
 * Boots Spring, then runs the scrapper bean named by the first non-option argument on the URL in
 * the second. With too few arguments or an unknown name, it logs the bean names and returns.
 */
package com.zenvebex.htmlunit;

import com.zenvebex.htmlunit.service.scrapper.ifaces.WebScrapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class HtmlUnitApplication implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(HtmlUnitApplication.class);
    /**
     * Spring fills this with every WebScrapper bean, keyed by bean name, which is what the first
     * argument must match.
     */
    private final Map<String, WebScrapper<?, ?>> scrappers;

    public HtmlUnitApplication(Map<String, WebScrapper<?, ?>> scrappers) {
        this.scrappers = scrappers;
    }

    public static void main(String[] args) {
        SpringApplication.run(HtmlUnitApplication.class, args);
    }

    /**
     * Runs the scrapper bean named by the first argument on the url in the second. Download pools
     * that it leaves running keep the program alive until they finish.
     */
    @Override
    public void run(ApplicationArguments args) throws IOException {
        List<String> arguments = args.getNonOptionArgs();
        // Map.get gives null for an unknown name, so both failures reach the usage line. Options
        // such as --setting=value are not in this list.
        WebScrapper<?, ?> scrapper = arguments.size() < 2 ? null : scrappers.get(arguments.get(0));
        if (scrapper == null) {
            log.info("Usage: <{}> <url> [--setting=value ...]", String.join("|", scrappers.keySet()));
            return;
        }
        scrapper.scrap(arguments.get(1));
    }
}
