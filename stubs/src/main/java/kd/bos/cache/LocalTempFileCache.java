// Part of the platform stand-in: temporary files kept in a local folder and handed back as file URLs.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.host.Host;

class LocalTempFileCache implements TempFileCache {

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            Path dir = Host.filesFolder().resolve("temp").resolve(UUID.randomUUID().toString());
            Files.createDirectories(dir);
            Path file = dir.resolve(fileName);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString().replace("file:/", "file:///");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
