/*
 * Holds a result-set index and a column index within that set. The constructor throws for column
 * index 0, and toString gives, for example, 3@1.
 */
package com.vellelia.yes.mid.mysqls.resultset;

public class RsIndexColumnIndex {
    public final int rsIndex;
    public final int columnIndex;

    public RsIndexColumnIndex(int rsIndex, int columnIndex) {
        this.rsIndex = rsIndex;
        this.columnIndex = columnIndex;
        if (columnIndex == 0) {
            throw new RuntimeException("分库出错，调用错误。");
        }
    }

    @Override
    public String toString() {
        return columnIndex + "@" + rsIndex;
    }
}
