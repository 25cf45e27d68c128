// Stand-in for the host platform's temporary file cache: a file saved goes under its name to a folder of
// its own in the temporary folder, and its download address is that file's URL (file:, as this machine
// serves no files); getInputStream reads a file back from its address. Files are not expired.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TempFileCache {
    TempFileCache() {
    }

    /** Saves the stream's content as a file of that name; gives its download address. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(name);
            Files.copy(in, file);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(URI.create(url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
