package com.zenvebex.htmlunit.service.file;

import java.util.List;

public class FileWriterService {

    public boolean writeFile(
            List<String> data,
            String fileName,
            String destination
    ) {
        return false;
    }
}
