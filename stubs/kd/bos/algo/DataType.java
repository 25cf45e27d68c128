// Stand-in for the host platform's data set field types; each names the SQL type the stand-in's
// H2 engine keeps it as.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class DataType {
    public static final DataType IntegerType = new DataType("Integer", "INTEGER");
    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "NUMERIC(38,10)");
    public static final DataType DoubleType = new DataType("Double", "DOUBLE PRECISION");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");
    public static final DataType StringType = new DataType("String", "VARCHAR");

    private final String name;
    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    /** The SQL type that holds values of this type. */
    public String sqlType() {
        return sqlType;
    }

    /** The type of a Java value; null for null. */
    public static DataType of(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof BigDecimal || v instanceof java.math.BigInteger) {
            return BigDecimalType;
        }
        if (v instanceof Number) {
            return DoubleType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        return v instanceof Date ? TimestampType : StringType;
    }

    /** The type that holds values of both types: the wider number, else text. */
    public static DataType common(DataType a, DataType b) {
        if (a == null || a == b) {
            return b == null ? a : b;
        }
        if (b == null) {
            return a;
        }
        if (isNumber(a) && isNumber(b)) {
            if (a == DoubleType || b == DoubleType) {
                return DoubleType;
            }
            return a == BigDecimalType || b == BigDecimalType ? BigDecimalType : LongType;
        }
        return StringType;
    }

    private static boolean isNumber(DataType t) {
        return t == IntegerType || t == LongType || t == BigDecimalType || t == DoubleType;
    }

    /** The type of a JDBC column type (java.sql.Types). */
    public static DataType ofSql(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
                return BigDecimalType;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DoubleType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            default:
                return StringType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
