// Stand-in for the host platform's list exporter: the rows written go to a CSV file (a caption line,
// then one line a row) in the temporary folder; flush gives the file's path.
package kd.bos.mvc.export;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import standin.Values;

public class ListExporter {
    private final List<String> lines = new ArrayList<>();

    /** The captions: a column's key, with its title (a KeyValue whose key is the title, or the text) as value. */
    public ListExporter(String entryKey, List<KeyValue> captions) {
        List<Object> titles = new ArrayList<>();
        for (KeyValue caption : captions) {
            // a title with layout values (an amount column) is the text value itself
            titles.add(caption.getValue() instanceof KeyValue ? ((KeyValue) caption.getValue()).getKey()
                    : caption.getValue() instanceof String ? (String) caption.getValue() : caption.getKey());
        }
        lines.add(line(titles));
    }

    public void writeLine(List<Object> row, int rowIndex) {
        lines.add(line(row));
    }

    /** Writes the file, named after the export, and gives its path. */
    public String flush(MainEntityType entityType, String fileName) {
        Path file = Paths.get(System.getProperty("java.io.tmpdir"), fileName + ".csv");
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.toString();
    }

    private static String line(List<Object> values) {
        List<String> cells = new ArrayList<>();
        for (Object v : values) {
            cells.add("\"" + Values.text(v).replace("\"", "\"\"") + "\"");
        }
        return String.join(",", cells);
    }
}
