/*
 * Scrapes a paginated wallpaper listing and downloads the full-size images. It first reads the
 * page count from the listing header. A scheduled task then fetches one listing page every 5
 * seconds and turns each figure element into a file name and a full-image URL. The pairs are
 * handed in batches to a new cached pool for download through FileDownloaderService. The scheduled
 * runs share one Ajax web client and an AtomicInteger page counter. scrap waits until the schedule
 * ends and then closes the client. The mapping variant fetches only the given URL and returns its
 * pairs.
 */
package com.zenvebex.htmlunit.service.scrapper;

import com.zenvebex.htmlunit.factory.CustomWebClient;
import com.zenvebex.htmlunit.factory.WebClientFactory;
import com.zenvebex.htmlunit.models.KeyValuePair;
import com.zenvebex.htmlunit.service.file.FileDownloaderService;
import com.zenvebex.htmlunit.service.scrapper.ifaces.ImageScrapper;
import com.zenvebex.htmlunit.utils.ListUtils;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlFigure;
import com.gargoylesoftware.htmlunit.html.HtmlHeader;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSpan;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("wallHavenImageScrapper")
public class WallHavenImageScrapperImpl implements ImageScrapper {
    private static final Logger log = LoggerFactory.getLogger(WallHavenImageScrapperImpl.class);
    private final String destination;
    private final FileDownloaderService downloaderService;
    /**
     * Joined directly with a two-character folder name, so it must end with "/".
     */
    private final String fullImageUrl;

    public WallHavenImageScrapperImpl(
            @Value("${wallHaven.download.directory.format}")
            String directoryFormat,
            FileDownloaderService fileDownloaderService,
            @Value("${wallHaven.full.image.url}")
            String fullImageUrl
    ) {
        this.destination = getDestinationPath(directoryFormat);
        this.downloaderService = fileDownloaderService;
        this.fullImageUrl = fullImageUrl;
    }

    @Override
    public void scrap(String url) throws IOException {
        // Created before any page is scraped, since download tasks write into it.
        createDestinationIfNotExists(this.destination);

        try (
                CustomWebClient webClient = WebClientFactory.getDefaultAjaxWebClient()
        ) {
            // The count must be known first, because the scheduled runs stop once the counter
            // reaches it.
            int maxPageCount = getMaxPageCount(webClient, url);
            executeScheduledThread(webClient, url, maxPageCount);
        }
    }

    @Override
    public Object scrap(String url, Function<Object, Object> mapFunction) throws IOException {
        try (
                CustomWebClient webClient = WebClientFactory.getDefaultAjaxWebClient()
        ) {
            return mapFunction.apply(getHDImageUrlKVP(webClient, url));
        }
    }

    private int getMaxPageCount(WebClient webClient, String url) throws IOException {
        // The url must already carry a query string, because the page parameter is appended with
        // "&".
        HtmlPage page = webClient.getPage(url.concat("&page=2"));
        List<HtmlHeader> headers =
                page.getByXPath("//header[contains(@class, 'thumb-listing-page-header')]");
        return headers.stream()
                .findFirst()
                .map(header -> {
                    String[] texts = header.getTextContent().split("/");
                    String maxPageNo = StringUtils.trimToEmpty(texts[texts.length - 1]);
                    // A header text of "Page 2 / 14" splits on "/" and its last piece trims to
                    // "14", giving 14. A missing header or a blank last piece gives 1. A
                    // non-numeric last piece throws NumberFormatException out of scrap.
                    return StringUtils.isBlank(maxPageNo) ? 1 : Integer.parseInt(maxPageNo);
                })
                .orElse(1);
    }

    private void executeScheduledThread(
            WebClient webClient,
            String url,
            int maxPageNo
    ) {
        // Used both as the period between page fetches and as the poll interval in
        // shutdownWhenDone.
        long waitingTime = 5; //seconds
        AtomicInteger counter = new AtomicInteger(0);
        // scheduleAtFixedRate never overlaps runs of the same task, so the counter and web client
        // are used by one run at a time. A run slower than the period only delays the next one.
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
        // The first page is fetched after a 2-second delay.
        Future<?> pageRuns = executorService.scheduleAtFixedRate(
                getScrapperRunnable(webClient, counter, maxPageNo, url, executorService),
                2,
                waitingTime,
                TimeUnit.SECONDS
        );
        // The run that has taken the last page shuts the pool down, so this blocks scrap until every
        // page is scraped, however slow the fetches are; the web client is closed right after.
        shutdownWhenDone(executorService, pageRuns, waitingTime);
    }

    private void shutdownWhenDone(ExecutorService executorService, Future<?> pageRuns, long waitingTime){
        try {
            // A run that throws ends the schedule without shutting the pool down.
            while (!executorService.awaitTermination(waitingTime, TimeUnit.SECONDS)) {
                // If a run threw, the schedule is done but the pool is still open, so shutdownNow
                // ends the wait. Otherwise the loop checks again every 5 seconds.
                if (pageRuns.isDone()) executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            log.info(e.getMessage());
            // On interrupt the pool is stopped and scrap goes on to close the client.
            executorService.shutdownNow();
        }
    }

    /**
     * A page that fails to load yields an empty list, so nothing downloads for it, but the counter
     * has already advanced past that page.
     */
    private List<KeyValuePair<String, String>> getHDImageUrlKVP(WebClient webClient, String url) {
        try {
            HtmlPage page = webClient.getPage(url);
            return Collections.checkedList(page.getByXPath("//figure"), HtmlFigure.class)
                    .stream()
                    .map(this::getImageKVP)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    private KeyValuePair<String, String> getImageKVP(HtmlFigure figure) {
        String imageId = figure.getAttribute("data-wallpaper-id");
        String extension = getFileExtension(figure);
        String fileName = imageId + '.' + extension;
        return new KeyValuePair<>(
                fileName,
                generateHDImageUrl(imageId, extension)
        );
    }

    private String getFileExtension(HtmlFigure figure) {
        // A descendant span whose class attribute equals "png" marks a PNG image; anything else is
        // treated as jpg.
        List<HtmlSpan> spans = figure.getElementsByAttribute("span", "class", "png");
        return CollectionUtils.isEmpty(spans) ? "jpg" : "png";
    }

    private String generateHDImageUrl(String wallpaperId, String extension) {
        // With id "abc123" and extension "jpg", the result is fullImageUrl +
        // "ab/wallhaven-abc123.jpg". An id shorter than two characters throws
        // StringIndexOutOfBoundsException.
        String prefix = wallpaperId.substring(0, 2);
        return fullImageUrl + prefix + "/" +
                String.format("wallhaven-%s.%s", wallpaperId, extension);
    }

    private void downloadAsync(List<KeyValuePair<String, String>> imageUrlsKVP) {
        // An empty page creates no thread pool.
        if (CollectionUtils.isEmpty(imageUrlsKVP)) return;

        // Each listing page gets its own pool, separate from the scheduler, so its downloads can
        // outlive scrap and the closed web client.
        ExecutorService executorService = Executors.newCachedThreadPool();

        ListUtils.getBatchesStream(imageUrlsKVP, 10)
                .forEach(chunkedKvp -> executorService.submit(getDownloaderRunnable(chunkedKvp)));
    }

    private void download(List<KeyValuePair<String, String>> imageUrlsKVP) {
        imageUrlsKVP
                .forEach(kvp -> downloaderService.downloadImage(
                        kvp.getValue(),
                        kvp.getKey(),
                        destination
                ));
    }


    /*
    ****************************************
     THREADING
    ****************************************
     */
    private Runnable getScrapperRunnable(
            final WebClient webClient,
            final AtomicInteger counter,
            final int maxPageCount,
            String url,
            final ExecutorService executorService
    ) {
        return () -> {
            // With maxPageCount 3, the runs fetch url, then url&page=2, then url&page=3, and the
            // third run also shuts the scheduler down. Calling get right after incrementAndGet is
            // consistent only because runs never overlap.
            if (counter.get() < maxPageCount) {
                String paginatedUrl = counter.incrementAndGet() > 1
                        ? url + "&page=" + counter.get()
                        : url;
                log.info(paginatedUrl);

                List<KeyValuePair<String, String>> hdImageUrlKVP = getHDImageUrlKVP(webClient, paginatedUrl);
                downloadAsync(hdImageUrlKVP);
            }
            // shutdown cancels the periodic schedule, which lets awaitTermination return. Download
            // pools already started keep running.
            if (counter.get() >= maxPageCount) executorService.shutdown();
        };
    }

    private Runnable getDownloaderRunnable(List<KeyValuePair<String, String>> chunkedUrlKVP) {
        // Images in the batch download one after another. A throwing downloadImage call skips the
        // rest of the batch.
        return () -> {
            final Thread thread = Thread.currentThread();
            thread.setPriority(Thread.MAX_PRIORITY);
            log.info(thread.getName() + "is Working...");
            chunkedUrlKVP.forEach(kvp -> downloaderService.downloadImage(
                    kvp.getValue(),
                    kvp.getKey(),
                    destination
            ));
        };
    }
}
