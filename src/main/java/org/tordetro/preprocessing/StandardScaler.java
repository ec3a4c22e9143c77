package org.tordetro.preprocessing;

import org.tordetro.core.BaseEstimator;

/**
 * Scales each column to zero mean and unit variance; a constant column becomes 0
 */
public class StandardScaler extends BaseEstimator {
    private double[] mean;
    private double[] std;

    /**
     * Learn each column's mean and deviation from X, then scale X with them
     */
    public double[][] fitTransform(double[][] X) {
        int m = X[0].length;
        mean = new double[m];
        std = new double[m];
        for (double[] row : X) {
            for (int j = 0; j < m; j++) mean[j] += row[j] / X.length;
        }
        for (double[] row : X) {
            for (int j = 0; j < m; j++) std[j] += (row[j] - mean[j]) * (row[j] - mean[j]) / X.length;
        }
        for (int j = 0; j < m; j++) std[j] = Math.sqrt(std[j]);
        return transform(X);
    }

    /**
     * Scale X with the fitted mean and deviation
     */
    public double[][] transform(double[][] X) {
        double[][] out = new double[X.length][mean.length];
        for (int i = 0; i < X.length; i++) {
            for (int j = 0; j < mean.length; j++) {
                out[i][j] = std[j] == 0 ? 0 : (X[i][j] - mean[j]) / std[j];
            }
        }
        return out;
    }
}
