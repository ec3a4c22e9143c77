package org.tordetro.linear_model;

/**
 * Least squares with an L2 penalty alpha on the coefficients (not the intercept)
 */
public class Ridge extends LinearRegression {
    /**
     * Ridge with alpha 1.0
     */
    public Ridge() {
        params.put("alpha", 1.0);
    }

    @Override
    protected double[] solveCentered(double[][] Xc, double[] yc) {
        return normalEquations(Xc, yc, param("alpha"));
    }
}
