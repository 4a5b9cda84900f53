/*
 * Downloads the content at a URL into a named file inside a given directory. It rejects blank
 * inputs and any file name that resolves outside that directory. The fetch goes through a web
 * client from WebClientFactory, and the response stream is copied to the file. I/O and HTTP status
 * failures are logged and not rethrown, so the caller is not told that a download failed.
 */
package com.zenvebex.htmlunit.service.file;

import com.zenvebex.htmlunit.exception.InvalidInputException;
import com.zenvebex.htmlunit.factory.CustomWebClient;
import com.zenvebex.htmlunit.factory.WebClientFactory;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FileDownloaderService{
    private static final Logger log = LoggerFactory.getLogger(FileDownloaderService.class);

    public void downloadImage(
            String imageUrl,
            String fileName,
            String destination
    ) {
        // A null argument throws NullPointerException here, not InvalidInputException.
        if (imageUrl.isBlank() || fileName.isBlank() || destination.isBlank()) {
            throw new InvalidInputException("Invalid Input, File Name or Destination is undefined");
        }
        Path basePath = Path.of(destination).toAbsolutePath().normalize();
        Path filePath = Path.of(destination, fileName).toAbsolutePath().normalize();
        // Both paths are normalized, so with destination "out" the name "../x.png" resolves to the
        // parent of out and fails startsWith. The name "." resolves to out itself and is caught by
        // equals.
        if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
            throw new InvalidInputException("Invalid Input, File Name must stay inside the Destination");
        }
        String absFilePath = filePath.toString();
        // The output file is opened only after the page fetch succeeds, so a failed fetch creates
        // no file. An existing file is truncated. The web client is closed with the streams.
        try (
                final CustomWebClient webClient = WebClientFactory.getDefaultWebClient();
                final InputStream in = webClient
                        .getPage(imageUrl)
                        .getWebResponse()
                        .getContentAsStream();
                final OutputStream out = new FileOutputStream(absFilePath)
        ) {
            log.info("URL: {} -> Downloading... {}", imageUrl, fileName);

            int read;
            byte[] bytes = new byte[1024];

            // read returns -1 only at end of stream, and only the bytes read this time are
            // written, so a short last chunk adds no stale bytes from the buffer.
            while ((read = in.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
        } catch (IOException | FailingHttpStatusCodeException e) {
            String errorMsg = MessageFormat.format("Failed to Download {0}", fileName);
            log.info(errorMsg);
            log.error(e.getMessage() + ": " + errorMsg, e);
        }
    }
}
