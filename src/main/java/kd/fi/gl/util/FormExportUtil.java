package kd.fi.gl.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;

/**
 * 表单引出: writes rows to a file (CSV, UTF-8) for the user to download: a line of captions, a line
 * of the field keys (so that the file can be imported again), then the rows; the file is saved in the
 * temporary file cache, whose address the user downloads it from.
 */
public class FormExportUtil {
    /** How long (seconds) the temporary file cache keeps the file. */
    private static final int URL_TIMEOUT = 3600;

    public FormExportUtil() {
    }

    /** Writes the file and returns its download address. */
    public String export(List<String> captions, List<String> fieldKeys, List<List<String>> rows, String title) {
        List<String> lines = new ArrayList<>(rows.size() + 2);
        lines.add(line(captions));
        lines.add(line(fieldKeys));
        for (List<String> row : rows) {
            lines.add(line(row));
        }
        String name = title == null || title.isEmpty() ? "export" : title;
        byte[] content = (String.join(System.lineSeparator(), lines) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".csv",
                new ByteArrayInputStream(content), URL_TIMEOUT);
    }

    private static String line(List<String> cells) {
        List<String> quoted = new ArrayList<>(cells.size());
        for (String cell : cells) {
            String text = cell == null ? "" : cell;
            quoted.add(text.contains(",") || text.contains("\"") || text.contains("\n")
                    ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
        }
        return String.join(",", quoted);
    }

    /** Lets the user download the file. */
    public void openUrl(String url, IFormView view) {
        view.download(url);
    }
}
