// Stand-in for the platform's file service lookup: attachments in a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.host.Host;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService() {

        private Path file(String path) {
            return Host.filesFolder().resolve("attachment").resolve(path.replaceFirst("^/+", ""));
        }

        // Writes to a local folder under the host's files folder, not the platform's file server;
        // the path is /bdm/, a random id and the file name.
        @Override
        public String upload(String fileName, byte[] content) {
            String path = "/bdm/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
            try {
                Files.createDirectories(file(path).getParent());
                Files.write(file(path), content);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void delete(String path) {
            try {
                Files.deleteIfExists(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public boolean exists(String path) {
            return Files.exists(file(path));
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
