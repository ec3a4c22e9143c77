/*
 * Fits linear, ridge, lasso and logistic models on small generated data with known answers, then
 * checks their predictions, scores and metric values. The helper slopes reads regression slopes
 * back: it sets alpha, fits, predicts PROBES and takes differences. The pipeline test checks that
 * a StandardScaler step feeding LogisticRegression predicts raw rows.
 */
package org.tordetro.linear_model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.tordetro.metrics.Metrics;
import org.tordetro.pipeline.Pipeline;
import org.tordetro.preprocessing.StandardScaler;

/**
 * Linear models, scaling pipeline and metrics on data whose answer is known
 */
class LearnersTest {
    /**
     * The origin plus one unit vector per feature. The first prediction is the intercept, and each
     * other prediction minus it is that feature's slope.
     */
    private static final double[][] PROBES = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    @Test
    void regressionsRecoverKnownCoefficients() {
        Random random = new Random(3);
        double[][] X = new double[60][3];
        double[] y = new double[60];
        for (int i = 0; i < X.length; i++) {
            for (int j = 0; j < 3; j++) X[i][j] = random.nextDouble() * 10;
            // The true model is y = 3 + 2·x0 − x1 with tiny noise; x2 plays no part.
            y[i] = 3 + 2 * X[i][0] - X[i][1] + random.nextGaussian() * 0.01;
        }
        LinearRegression linear = new LinearRegression();
        linear.fit(X, y);
        // The expected values are 3, 3+2, 3−1 and 3+0 at the four probes.
        assertArrayEquals(new double[]{3, 5, 2, 3}, linear.predict(PROBES), 0.05);
        assertTrue(linear.score(X, y) > 0.999);

        double[] weak = slopes(new Ridge(), 0.1, X, y);
        double[] strong = slopes(new Ridge(), 5000.0, X, y);
        assertEquals(2, weak[0], 0.01);
        assertTrue(Math.abs(strong[0]) < 1.5 && Math.abs(strong[1]) < 0.8);

        double[] lasso = slopes(new Lasso(), 0.1, X, y);
        // Lasso must set the slope of the unused x2 to exactly zero.
        assertEquals(0.0, lasso[2]);
        assertEquals(2, lasso[0], 0.1);
        assertEquals(-1, lasso[1], 0.1);
    }

    @Test
    void logisticSeparatesThreeLabelledClasses() {
        double[][] X = {{0, 0}, {0.5, 0.3}, {5, 5}, {5.4, 4.6}, {0, 5}, {0.3, 5.5}};
        // Labels 7, 8 and 9 rather than 0 to 2, so predictions must map back to the original label
        // values.
        double[] y = {7, 7, 8, 8, 9, 9};
        LogisticRegression logistic = new LogisticRegression();
        logistic.setParams(Map.of("learningRate", 0.5, "maxIterations", 2000));
        logistic.fit(X, y);
        assertArrayEquals(new double[]{7, 8, 9}, logistic.predict(new double[][]{{0.2, 0.1}, {4.8, 5.2}, {0.1, 4.9}}));
        assertEquals(1.0, logistic.score(X, y));
    }

    @Test
    void pipelinePredictsRawRowsThroughItsFittedScaler() {
        double[][] X = new double[40][3];
        double[] y = new double[40];
        for (int i = 0; i < X.length; i++) {
            y[i] = i % 2;
            // The class shows only as +40 in the first column, on top of a large offset; the
            // middle column is constant.
            X[i] = new double[]{1000 + (i % 2) * 40 + i % 7, 500, -300 + i % 5};
        }
        Pipeline pipeline = new Pipeline().addStep("scaler", new StandardScaler()).addStep("model", new LogisticRegression());
        pipeline.fit(X, y);
        assertEquals(1.0, pipeline.score(X, y));
        assertArrayEquals(new double[]{0, 1}, pipeline.predict(new double[][]{{1001, 500, -300}, {1042, 500, -299}}));
        // The model step still reports LogisticRegression's default parameters under its step
        // name.
        assertEquals(Map.of("learningRate", 0.01, "maxIterations", 1000), pipeline.getParams().get("model"));
    }

    @Test
    void metricsMatchHandWorkedValues() {
        // Three of five match, so accuracy is 0.6. Class 0 has precision, recall and F1 of 1/2.
        // Class 1 has precision 2/3, recall 1 and F1 0.8. Class 2 is never predicted, so all three
        // are 0. Each metric is the mean over the three classes.
        double[] yTrue = {0, 0, 1, 1, 2};
        double[] yPred = {0, 1, 1, 1, 0};
        assertEquals(0.6, Metrics.accuracy(yTrue, yPred), 1e-12);
        assertEquals((0.5 + 2.0 / 3 + 0) / 3, Metrics.precision(yTrue, yPred), 1e-12);
        assertEquals((0.5 + 1 + 0) / 3, Metrics.recall(yTrue, yPred), 1e-12);
        assertEquals((0.5 + 0.8 + 0) / 3, Metrics.f1Score(yTrue, yPred), 1e-12);

        // The mean of 2 gives a total sum of squares of 2 and the one error of 1 gives a residual
        // of 1, so R² = 1 − 1/2 = 0.5. MSE and MAE are both 1/3.
        double[] actual = {1, 2, 3};
        double[] predicted = {1, 2, 4};
        assertEquals(0.5, Metrics.r2Score(actual, predicted), 1e-12);
        assertEquals(1.0 / 3, Metrics.meanSquaredError(actual, predicted), 1e-12);
        assertEquals(1.0 / 3, Metrics.meanAbsoluteError(actual, predicted), 1e-12);
    }

    private static double[] slopes(LinearRegression model, double alpha, double[][] X, double[] y) {
        model.setParams(Map.of("alpha", alpha));
        model.fit(X, y);
        double[] p = model.predict(PROBES);
        return new double[]{p[1] - p[0], p[2] - p[0], p[3] - p[0]};
    }
}
