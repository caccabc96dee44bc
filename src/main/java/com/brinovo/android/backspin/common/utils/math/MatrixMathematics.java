/*
 * Static matrix product and Gauss-Jordan inverse over Matrix; inverse works on its own augmented
 * copy, so its argument is left unchanged.
 */
package com.brinovo.android.backspin.common.utils.math;

/**
 * Matrix product and inverse.
 */
public final class MatrixMathematics {

    private MatrixMathematics() {
    }

    /**
     * The result is a.rows by b.columns, with k running over a's columns, so b needs at least that
     * many rows or getValueAt throws; for example, 2x3 times 3x1 gives 2x1.
     */
    public static Matrix multiply(final Matrix a, final Matrix b) {
        final Matrix result = new Matrix(a.getRows(), b.getColumns());
        for (int i = 0; i < a.getRows(); i++) {
            for (int j = 0; j < b.getColumns(); j++) {
                double sum = 0;
                for (int k = 0; k < a.getColumns(); k++) {
                    sum += a.getValueAt(i, k) * b.getValueAt(k, j);
                }
                result.setValueAt(i, j, sum);
            }
        }
        return result;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting; a singular matrix gives NaN or infinite
     * entries.
     */
    public static Matrix inverse(final Matrix matrix) throws NoSquareException {
        if (!matrix.isSquare()) {
            throw new NoSquareException("matrix is not square");
        }
        final int n = matrix.getRows();
        // Each row is an A row followed by an identity row; once the left half has become the
        // identity, the right half holds the inverse.
        final double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                a[i][j] = matrix.getValueAt(i, j);
            }
            a[i][n + i] = 1;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                // The row with the largest absolute value in this column, at or below the
                // diagonal, becomes the pivot. For [[0,1],[1,0]], row 1 is swapped up in column 0,
                // which avoids dividing by 0.
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            final double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            final double p = a[col][col];
            for (int j = 0; j < 2 * n; j++) {
                a[col][j] /= p;
            }
            // Every other row, above as well as below the pivot, is cleared in this column, so no
            // back substitution is needed afterwards.
            for (int row = 0; row < n; row++) {
                if (row != col) {
                    final double f = a[row][col];
                    for (int j = 0; j < 2 * n; j++) {
                        a[row][j] -= f * a[col][j];
                    }
                }
            }
        }
        final Matrix result = new Matrix(n, n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                result.setValueAt(i, j, a[i][n + j]);
            }
        }
        return result;
    }
}
