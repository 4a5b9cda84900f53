/*
 * Collects every img element from a page loaded with an Ajax-enabled client. It either passes the
 * images to a mapping function or downloads them into a directory computed once from a configured
 * format. Each download uses the image's data-src attribute as the URL and its alt text as the
 * file name. Batches of images go to tasks on a new cached thread pool, so scrap returns before
 * the files are written.
 */
package com.zenvebex.htmlunit.service.scrapper;

import com.zenvebex.htmlunit.factory.CustomWebClient;
import com.zenvebex.htmlunit.factory.WebClientFactory;
import com.zenvebex.htmlunit.service.file.FileDownloaderService;
import com.zenvebex.htmlunit.service.scrapper.ifaces.ImageScrapper;
import com.zenvebex.htmlunit.utils.ListUtils;
import com.gargoylesoftware.htmlunit.html.HtmlImage;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("glitterFlickScrapper")
public class GlitterFlickImageScrapperImpl implements ImageScrapper {
    private static final Logger log = LoggerFactory.getLogger(GlitterFlickImageScrapperImpl.class);
    /**
     * Shared read-only by all download tasks as the target directory.
     */
    private final  String destination;
    private final FileDownloaderService downloaderService;

    public GlitterFlickImageScrapperImpl(
            @Value("${glitterFlick.download.directory.format}")
            String directoryFormat,
            FileDownloaderService fileDownloaderService
    ) {
        this.destination = getDestinationPath(directoryFormat);
        this.downloaderService = fileDownloaderService;
    }

    @Override
    public void scrap(String url) throws IOException {
        // The directory must exist before any task opens an output file in it.
        createDestinationIfNotExists(destination);

        // This returns right away. The web client is already closed, which is harmless because
        // each download opens its own client.
        downloadAsync(getImages(url));
    }

    @Override
    public Object scrap(String url, Function<Object, Object> mapFunction) throws IOException {
        // The images handed to the function come from a page whose web client has already been
        // closed.
        return mapFunction.apply(getImages(url));
    }

    private List<HtmlImage> getImages(String url) throws IOException {
        try (
                CustomWebClient webClient = WebClientFactory.getDefaultAjaxWebClient()
        ) {
            HtmlPage page = webClient.getPage(url);

            return Collections.checkedList(
                    page.getByXPath("//img"),
                    HtmlImage.class
            );
        }
    }

    private void downloadAsync(List<HtmlImage> htmlImageList) {
        ExecutorService executorService = Executors.newCachedThreadPool();

        // Each batch of up to 10 images becomes one task, so batches download in parallel while
        // images within a batch download one after another.
        ListUtils.getBatchesStream(htmlImageList, 10)
                .forEach(images -> executorService.submit(getRunnable(images)));
    }

    private Runnable getRunnable(List<HtmlImage> images) {
        return () -> {
            final Thread thread = Thread.currentThread();
            thread.setPriority(Thread.MAX_PRIORITY);
            log.info(thread.getName() + "is Working...");
            // A missing data-src or alt attribute gives a blank argument, so downloadImage throws
            // InvalidInputException. That exception ends this batch's task, and it stays in the
            // Future that submit returned, which is never read.
            images.forEach(image -> downloaderService.downloadImage(
                    image.getAttribute("data-src"),
                    image.getAltAttribute(),
                    destination
            ));
        };
    }

}
