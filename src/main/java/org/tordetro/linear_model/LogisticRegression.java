package org.tordetro.linear_model;

import java.util.Arrays;

import org.tordetro.core.BaseEstimator;
import org.tordetro.core.SupervisedLearner;
import org.tordetro.metrics.Metrics;

/**
 * Logistic regression by gradient descent, one-vs-rest over the target's labels; score is accuracy
 */
public class LogisticRegression extends BaseEstimator implements SupervisedLearner {
    private double[] labels;
    private double[][] weights; // per label: bias, then one weight per feature

    /**
     * Logistic regression with learning rate 0.01 and 1000 iterations
     */
    public LogisticRegression() {
        params.put("learningRate", 0.01);
        params.put("maxIterations", 1000);
    }

    /**
     * Fit one binary classifier per label
     */
    @Override
    public void fit(double[][] X, double[] y) {
        labels = Arrays.stream(y).distinct().sorted().toArray();
        double rate = param("learningRate");
        int iterations = (int) param("maxIterations");
        weights = new double[labels.length][X[0].length + 1];
        for (int k = 0; k < labels.length; k++) {
            double[] w = weights[k];
            for (int it = 0; it < iterations; it++) {
                double[] gradient = new double[w.length];
                for (int i = 0; i < X.length; i++) {
                    double error = 1 / (1 + Math.exp(-margin(w, X[i]))) - (y[i] == labels[k] ? 1 : 0);
                    gradient[0] += error;
                    for (int j = 0; j < X[i].length; j++) gradient[j + 1] += error * X[i][j];
                }
                for (int j = 0; j < w.length; j++) w[j] -= rate * gradient[j] / X.length;
            }
        }
    }

    /**
     * The label whose classifier is most confident, for each row
     */
    @Override
    public double[] predict(double[][] X) {
        double[] out = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            int best = 0;
            for (int k = 1; k < labels.length; k++) {
                if (margin(weights[k], X[i]) > margin(weights[best], X[i])) best = k;
            }
            out[i] = labels[best];
        }
        return out;
    }

    /**
     * Accuracy of the predictions
     */
    @Override
    public double score(double[][] X, double[] y) {
        return Metrics.accuracy(y, predict(X));
    }

    private static double margin(double[] w, double[] x) {
        double z = w[0];
        for (int j = 0; j < x.length; j++) z += w[j + 1] * x[j];
        return z;
    }
}
