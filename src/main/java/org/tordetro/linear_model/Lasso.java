/*
 * Fits the coefficients of already centred rows by cyclic coordinate descent with
 * soft-thresholding. LinearRegression.fit does the centring, calls solveCentered here, and derives
 * the intercept from the means.
 */
package org.tordetro.linear_model;

/**
 * Least squares with an L1 penalty alpha, fitted by coordinate descent
 */
public class Lasso extends LinearRegression {
    /**
     * Lasso with alpha 1.0 and at most 1000 passes
     */
    public Lasso() {
        params.put("alpha", 1.0);
        params.put("maxIterations", 1000);
    }

    /**
     * Minimises (1/2n)·|y - Xw|² + alpha·|w|₁ one coefficient at a time
     */
    @Override
    protected double[] solveCentered(double[][] Xc, double[] yc) {
        int n = Xc.length;
        int m = Xc[0].length;
        double alpha = param("alpha");
        double[] w = new double[m];
        // Residual stays equal to yc minus Xc·w after every update, so each coordinate step costs
        // one pass over the rows; it starts as yc because w starts at zero.
        double[] residual = yc.clone();
        double[] norm = new double[m];
        for (double[] row : Xc) {
            for (int j = 0; j < m; j++) norm[j] += row[j] * row[j] / n;
        }
        for (int it = 0; it < (int) param("maxIterations"); it++) {
            double maxChange = 0;
            for (int j = 0; j < m; j++) {
                if (norm[j] == 0) continue;
                // Adding norm[j]·w[j] removes coefficient j's own share from the residual, so rho
                // is its correlation with the rest of the fit.
                double rho = norm[j] * w[j];
                for (int i = 0; i < n; i++) rho += Xc[i][j] * residual[i] / n;
                // Soft threshold, e.g. rho 1.5, alpha 1.0, norm 0.5 gives (1.5 − 1.0) / 0.5 = 1.0;
                // any |rho| ≤ alpha sets the coefficient to exactly 0.
                double next = Math.signum(rho) * Math.max(Math.abs(rho) - alpha, 0) / norm[j];
                double change = next - w[j];
                for (int i = 0; i < n; i++) residual[i] -= change * Xc[i][j];
                w[j] = next;
                maxChange = Math.max(maxChange, Math.abs(change));
            }
            if (maxChange < 1e-9) break;
        }
        return w;
    }
}
