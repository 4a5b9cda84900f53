/*
 * Integration tests that start the whole Spring context and serve pages from SiteStub on a
 * loopback port. They drive each job either through HtmlUnitApplication.run with program
 * arguments, or by calling a scrapper directly with a mapper that hands back what it is given.
 * Dynamic properties point the download folders at a JUnit temporary folder and the full-image
 * base URL at SiteStub. Job downloads can finish after run returns, so file checks poll instead of
 * asserting at once.
 */
package com.zenvebex.htmlunit;

import com.sun.net.httpserver.HttpServer;
import com.gargoylesoftware.htmlunit.html.HtmlImage;
import com.zenvebex.htmlunit.exception.InvalidInputException;
import com.zenvebex.htmlunit.models.KeyValuePair;
import com.zenvebex.htmlunit.service.file.FileDownloaderService;
import com.zenvebex.htmlunit.service.file.FileWriterService;
import com.zenvebex.htmlunit.service.scrapper.EmojiScrapperImpl;
import com.zenvebex.htmlunit.service.scrapper.ifaces.ImageScrapper;
import com.zenvebex.htmlunit.utils.ListUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import stubs.SiteStub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Runs each job through the application's own runner against the stand-in site in stubs/.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class HtmlUnitApplicationTests {
    /**
     * The field is static, so one folder serves the whole class. Each job's files go under its own
     * subfolder, while the downloader and writer tests write into its root.
     */
    @TempDir
    static Path downloads;
    /**
     * Started once in startSite before any test. url reads its port, so url must not be called
     * before that.
     */
    static HttpServer site;

    @Autowired
    HtmlUnitApplication application;
    @Autowired
    FileDownloaderService downloaderService;
    @Autowired
    EmojiScrapperImpl emojiScrapper;
    @Autowired
    ImageScrapper glitterFlickScrapper;
    @Autowired
    ImageScrapper wallHavenImageScrapper;

    @BeforeAll
    static void startSite() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the chosen one back.
        site = SiteStub.start(0);
    }

    @AfterAll
    static void stopSite() {
        site.stop(0);
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // The suppliers run only when Spring resolves the properties, not here. The subfolder
        // names must match the ones the download tests resolve.
        registry.add("glitterFlick.download.directory.format", () -> downloads.resolve("glitterFlick").toString());
        registry.add("wallHaven.download.directory.format", () -> downloads.resolve("wallHaven").toString());
        // Expected full-image URLs then start with url("/full/"), as in
        // wallHavenMapperGetsPageImageUrls.
        registry.add("wallHaven.full.image.url", () -> url("/full/"));
    }

    static String url(String path) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    void start(String... args) throws IOException {
        // Uses the same argument parsing as a real launch: strings without "--" are non-option
        // args, so args[0] is the bean name and args[1] the URL.
        application.run(new DefaultApplicationArguments(args));
    }

    /** Waits up to 30 seconds for an async download to leave the stand-in's bytes in the file. */
    static void assertDownloaded(Path file, String sitePath) throws Exception {
        byte[] expected = SiteStub.image(sitePath);
        // Polls every 100 ms, up to 300 times, until the file exists with the expected bytes. A
        // partly written file just keeps the loop going. SiteStub.image rebuilds the bytes from
        // the path alone, so they match what the server sent for that path.
        for (int i = 0; i < 300 && !(Files.exists(file) && Arrays.equals(Files.readAllBytes(file), expected)); i++) {
            Thread.sleep(100);
        }
        assertThat(file).hasBinaryContent(expected);
    }

    static long webClientThreads() {
        // The downloader test compares this count before and after a download.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("JS executor")).count();
    }

    @Test
    void unknownScrapperLogsUsage(CapturedOutput output) throws IOException {
        // Skipping earlier output keeps the check to this run. "currencyScrapper" is not a bean
        // name, so run logs usage.
        int before = output.getOut().length();
        start("currencyScrapper", url("/emoji"));
        assertThat(output.getOut().substring(before)).contains("Usage: <", "emojiScrapperImpl", "glitterFlickScrapper", "wallHavenImageScrapper");
    }

    @Test
    void emojiJobLogsBrowserCompatibleCodes(CapturedOutput output) throws IOException {
        start("emojiScrapperImpl", url("/emoji"));
        // Keeps the EmojiScrapperImpl log lines and takes the text after the last " : ", which
        // separates the message in Spring Boot's default console format.
        List<String> logged = output.getOut().lines()
                .filter(line -> line.contains("EmojiScrapperImpl"))
                .map(line -> line.substring(line.lastIndexOf(" : ") + 3))
                .collect(Collectors.toList());
        // SiteStub serves "U+1F600", "U+1F60D" and "U+1F1E6 U+1F1E8". Each "U+" is expected as
        // "0x", in page order, with the flag's two codes kept on one line.
        assertThat(logged).containsExactly("0x1F600", "0x1F60D", "0x1F1E6 0x1F1E8");
    }

    @Test
    void glitterFlickJobDownloadsEveryImage() throws Exception {
        // For example, i = 3 expects glitter-3.gif in the glitterFlick folder, holding the bytes
        // SiteStub serves for /glitter/glitter-3.gif.
        start("glitterFlickScrapper", url("/gallery"));
        for (int i = 1; i <= SiteStub.GALLERY_SIZE; i++) {
            String name = "glitter-" + i + ".gif";
            assertDownloaded(downloads.resolve("glitterFlick").resolve(name), "/glitter/" + name);
        }
    }

    @Test
    void wallHavenJobDownloadsEveryPage() throws Exception {
        // The last page answers slowly; it is still scraped, however long it takes.
        start("wallHavenImageScrapper", url("/search?q=cats&slow=3"));
        for (int page = 1; page <= SiteStub.PAGE_COUNT; page++) {
            for (int n = 0; n < 2; n++) {
                // Even n are PNG and odd n JPEG. So page 1 gives p1n0.png and p1n1.jpg, served
                // from /full/p1/wallhaven-p1n0.png and /full/p1/wallhaven-p1n1.jpg; the folder is
                // the id's first two characters.
                String id = SiteStub.wallpaperId(page, n);
                String name = id + (n % 2 == 0 ? ".png" : ".jpg");
                assertDownloaded(downloads.resolve("wallHaven").resolve(name),
                        "/full/" + id.substring(0, 2) + "/wallhaven-" + name);
            }
        }
    }

    @Test
    void downloaderWritesBytesAndRejectsBadNames() throws Exception {
        String imageUrl = url("/glitter/glitter-1.gif");
        // Counted before the download, so the later check shows that the download leaves no extra
        // "JS executor" threads running.
        long webClientThreads = webClientThreads();
        downloaderService.downloadImage(imageUrl, "one.gif", downloads.toString());
        // Checked without polling, so downloadImage must have written the file by the time it
        // returns.
        assertThat(downloads.resolve("one.gif")).hasBinaryContent(SiteStub.image("/glitter/glitter-1.gif"));
        assertThat(webClientThreads()).isLessThanOrEqualTo(webClientThreads);
        // A missing image is skipped, so the rest of its batch is still downloaded.
        downloaderService.downloadImage(url("/glitter/missing.png"), "missing.png", downloads.toString());
        assertThat(downloads.resolve("missing.png")).doesNotExist();
        // Both a blank name and a name that climbs out with "../" must throw.
        assertThatThrownBy(() -> downloaderService.downloadImage(imageUrl, " ", downloads.toString()))
                .isInstanceOf(InvalidInputException.class);
        assertThatThrownBy(() -> downloaderService.downloadImage(imageUrl, "../one.gif", downloads.toString()))
                .isInstanceOf(InvalidInputException.class);
    }

    @Test
    void listUtilsSplitsIntoBatches() {
        // Five items in batches of two give two full batches in order, then a last batch holding
        // the remainder, [4].
        assertThat(ListUtils.getBatches(List.of(0, 1, 2, 3, 4), 2))
                .containsExactly(List.of(0, 1), List.of(2, 3), List.of(4));
    }

    @Test
    void emojiMapperGetsBrowserCompatibleCodes() throws IOException {
        // The identity mapper hands back the scrapper's list unchanged, so it must equal what the
        // emoji job logs.
        assertThat(emojiScrapper.scrap(url("/emoji"), codes -> codes))
                .isEqualTo(List.of("0x1F600", "0x1F60D", "0x1F1E6 0x1F1E8"));
    }

    @Test
    void glitterFlickMapperGetsPageImages() throws IOException {
        // The mapper gets the page's images as HtmlImage objects. Their alt texts show that all 12
        // gallery entries were found, including the first and the last.
        Object alts = glitterFlickScrapper.scrap(url("/gallery"), images -> ((List<?>) images).stream()
                .map(image -> ((HtmlImage) image).getAltAttribute())
                .collect(Collectors.toList()));
        assertThat((List<Object>) alts).hasSize(SiteStub.GALLERY_SIZE).contains("glitter-1.gif", "glitter-12.gif");
    }

    @Test
    void wallHavenMapperGetsPageImageUrls() throws IOException {
        // Only page 2 is fetched. toMap throws on a repeated key, so each file name must appear
        // once.
        Object urls = wallHavenImageScrapper.scrap(url("/search?q=cats&page=2"), pairs -> ((List<?>) pairs).stream()
                .map(pair -> (KeyValuePair<?, ?>) pair)
                .collect(Collectors.toMap(KeyValuePair::getKey, KeyValuePair::getValue)));
        assertThat(urls).isEqualTo(Map.of(
                "p2n0.png", url("/full/p2/wallhaven-p2n0.png"),
                "p2n1.jpg", url("/full/p2/wallhaven-p2n1.jpg")));
    }

    @Test
    void writeFileReplacesFileWithLinesOrReturnsFalse() throws IOException {
        FileWriterService writerService = new FileWriterService();
        Path file = downloads.resolve("codes.txt");
        // Three old lines are written first, so the exact two-line result shows that writeFile
        // replaces the file rather than appending to it.
        Files.writeString(file, "old\nlines\nthree\n");
        assertThat(writerService.writeFile(List.of("0x1F600", "0x1F60D"), "codes.txt", downloads.toString())).isTrue();
        assertThat(Files.readAllLines(file)).containsExactly("0x1F600", "0x1F60D");
        // The folder argument here is a file, so nothing can be created under it, and writeFile
        // reports false instead of throwing.
        assertThat(writerService.writeFile(List.of("0x1F600"), "codes.txt", file.toString())).isFalse();
    }
}
