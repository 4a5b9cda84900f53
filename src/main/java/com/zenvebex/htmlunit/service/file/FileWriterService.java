/*
 * Writes a list of strings to a file in a destination directory and returns true on success. An
 * I/O failure is logged and returns false instead of throwing.
 */
package com.zenvebex.htmlunit.service.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriterService {
    private static final Logger log = LoggerFactory.getLogger(FileWriterService.class);

    public boolean writeFile(
            List<String> data,
            String fileName,
            String destination
    ) {
        // One line each; an existing file is replaced.
        try {
            // The text is written as UTF-8 and the file is created if absent. The directory must
            // already exist, or the IOException leads to false.
            Files.write(Path.of(destination, fileName), data);
            return true;
        } catch (IOException e) {
            String errorMsg = MessageFormat.format("Failed to Write {0}", fileName);
            log.info(errorMsg);
            log.error(e.getMessage() + ": " + errorMsg, e);
            return false;
        }
    }
}
