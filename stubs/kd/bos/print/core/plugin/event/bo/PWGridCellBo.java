// Stand-in for the host platform's print grid cell: a text, or a data source field it shows.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {
    private final int width;
    private String cellValue;
    private String dataSource;
    private String field;

    public PWGridCellBo(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setCellValue(String text) {
        this.cellValue = text;
    }

    public void setCellValue(String dataSource, String field) {
        this.dataSource = dataSource;
        this.field = field;
    }

    public String getCellValue() {
        return cellValue;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getField() {
        return field;
    }
}
