// Stand-in for the host platform's kinds of formats.
package kd.bos.entity.format;

public enum FormatTypes {
    Date, Currency
}
