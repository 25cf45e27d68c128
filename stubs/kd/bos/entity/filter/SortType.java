// Stand-in for the host platform's sort of a list field.
package kd.bos.entity.filter;

public enum SortType {
    NotOrder, ASC, DESC
}
