// Stand-in for the platform's temporary file store.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String fileName, InputStream in, int timeout);
}
