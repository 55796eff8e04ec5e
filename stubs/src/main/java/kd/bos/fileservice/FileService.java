// Stand-in for the platform's attachment file storage.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** stores the content and gives the path it is found under */
    String upload(String fileName, byte[] content);

    InputStream getInputStream(String path);

    void delete(String path);

    boolean exists(String path);
}
