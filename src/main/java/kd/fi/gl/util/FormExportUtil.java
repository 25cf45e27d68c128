package kd.fi.gl.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.url.UrlService;

/**
 * 表单引出: writes rows to a file (CSV, UTF-8) for the user to download: a line of captions, a line
 * of the field keys (so that the file can be imported again), then the rows.
 */
public class FormExportUtil {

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
        try {
            Path file = Files.createTempFile(title == null || title.isEmpty() ? "export" : title, ".csv");
            Files.write(file, lines, StandardCharsets.UTF_8);
            return UrlService.getAttachmentFullUrl(file.toString());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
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
