/*
 * Fits linear models by centring rows and target, solving for coefficients without an intercept,
 * and then deriving the intercept from the means. Subclasses replace only solveCentered, so Ridge
 * and Lasso reuse fit, predict and score. normalEquations builds XᵀX and Xᵀy and solves them by
 * elimination with partial pivoting. predict and score need fit to have run, since coef is only
 * set there.
 */
package org.tordetro.linear_model;

import org.tordetro.core.BaseEstimator;
import org.tordetro.core.SupervisedLearner;
import org.tordetro.metrics.Metrics;

/**
 * Ordinary least squares with an intercept; score is R²
 */
public class LinearRegression extends BaseEstimator implements SupervisedLearner {
    /**
     * Null until fit runs.
     */
    protected double[] coef;
    protected double intercept;

    /**
     * Fit the coefficients on centred rows, then the intercept from the means
     */
    @Override
    public void fit(double[][] X, double[] y) {
        int n = X.length;
        int m = X[0].length;
        double[] xMean = new double[m];
        double yMean = 0;
        for (int i = 0; i < n; i++) {
            yMean += y[i] / n;
            for (int j = 0; j < m; j++) xMean[j] += X[i][j] / n;
        }
        double[][] Xc = new double[n][m];
        double[] yc = new double[n];
        for (int i = 0; i < n; i++) {
            yc[i] = y[i] - yMean;
            for (int j = 0; j < m; j++) Xc[i][j] = X[i][j] - xMean[j];
        }
        // Because the data are centred, the solver needs no intercept column, and a penalty added
        // by a subclass never reaches the intercept.
        coef = solveCentered(Xc, yc);
        // Intercept = yMean − coef·xMean, e.g. yMean 5, coef 2 and xMean 1 give 3.
        intercept = yMean;
        for (int j = 0; j < m; j++) intercept -= coef[j] * xMean[j];
    }

    /**
     * Coefficients for centred rows; subclasses add their penalty here
     */
    protected double[] solveCentered(double[][] Xc, double[] yc) {
        return normalEquations(Xc, yc, 0);
    }

    /**
     * Solve (XᵀX + alpha·I) w = Xᵀy by Gaussian elimination; a column with no variance gets 0
     */
    protected static double[] normalEquations(double[][] X, double[] y, double alpha) {
        int m = X[0].length;
        double[][] a = new double[m][m];
        double[] b = new double[m];
        for (int i = 0; i < X.length; i++) {
            for (int j = 0; j < m; j++) {
                b[j] += X[i][j] * y[i];
                for (int k = 0; k < m; k++) a[j][k] += X[i][j] * X[i][k];
            }
        }
        // Alpha goes on the diagonal only; plain least squares passes 0.
        for (int j = 0; j < m; j++) a[j][j] += alpha;
        for (int c = 0; c < m; c++) {
            int pivot = c;
            for (int r = c + 1; r < m; r++) {
                // Partial pivoting moves the largest magnitude in column c up to row c, which
                // keeps the divisions below well scaled.
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) pivot = r;
            }
            double[] row = a[c]; a[c] = a[pivot]; a[pivot] = row;
            double t = b[c]; b[c] = b[pivot]; b[pivot] = t;
            // A near-zero pivot means the column adds nothing beyond earlier ones; elimination
            // skips it instead of dividing by almost zero.
            if (Math.abs(a[c][c]) < 1e-12) continue;
            for (int r = c + 1; r < m; r++) {
                double f = a[r][c] / a[c][c];
                for (int k = c; k < m; k++) a[r][k] -= f * a[c][k];
                b[r] -= f * b[c];
            }
        }
        double[] w = new double[m];
        for (int c = m - 1; c >= 0; c--) {
            // Skipped columns keep coefficient 0, e.g. a constant feature centres to all zeros,
            // giving a zero row and column and a zero weight.
            if (Math.abs(a[c][c]) < 1e-12) continue;
            double s = b[c];
            for (int k = c + 1; k < m; k++) s -= a[c][k] * w[k];
            w[c] = s / a[c][c];
        }
        return w;
    }

    /**
     * Predict intercept + coef·x for each row
     */
    @Override
    public double[] predict(double[][] X) {
        double[] out = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            out[i] = intercept;
            for (int j = 0; j < coef.length; j++) out[i] += coef[j] * X[i][j];
        }
        return out;
    }

    /**
     * R² of the predictions
     */
    @Override
    public double score(double[][] X, double[] y) {
        return Metrics.r2Score(y, predict(X));
    }
}
