/*
 * A scraper contract with helpers that build and create a destination directory.
 */
package com.zenvebex.htmlunit.service.scrapper.ifaces;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface ImageScrapper extends WebScrapper<Object, Object> {

    /**
     * The format's first placeholder receives the working directory, e.g. "%s/img" becomes
     * "<dir>/img".
     */
    default String getDestinationPath(String directoryFormat){
        return String.format(directoryFormat,
                System.getProperty("user.dir"));
    }

    default Path createDestinationIfNotExists(String directoryAbsPath) throws IOException {
        Path directoryPath = Path.of(directoryAbsPath);
        // createDirectories also creates any missing parent directories.
        return Files.exists(directoryPath)? directoryPath :
                Files.createDirectories(directoryPath);
    }

}
