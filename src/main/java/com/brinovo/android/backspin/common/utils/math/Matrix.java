/*
 * Rows-first wrapper around a double[][] that keeps the given array itself, so later changes to
 * that array show through the matrix.
 */
package com.brinovo.android.backspin.common.utils.math;

/**
 * A matrix of doubles, rows first.
 */
public class Matrix {

    private final double[][] mValues;

    public Matrix(final double[][] values) {
        mValues = values;
    }

    public Matrix(final int rows, final int columns) {
        this(new double[rows][columns]);
    }

    public int getRows() {
        return mValues.length;
    }

    public int getColumns() {
        // Reads row 0, so all rows are taken to have the same length, and a matrix with no rows
        // throws here.
        return mValues[0].length;
    }

    public double getValueAt(final int row, final int column) {
        return mValues[row][column];
    }

    public void setValueAt(final int row, final int column, final double value) {
        mValues[row][column] = value;
    }

    public boolean isSquare() {
        return getRows() == getColumns();
    }
}
