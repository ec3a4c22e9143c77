/*
 * Static functions that compare true and predicted arrays index by index, so both must have the
 * same length. Classification metrics test labels by exact double equality. Precision, recall and
 * F1 are unweighted averages over labels, computed by averageOverLabels, which treats each label
 * in turn as the positive class.
 */
package org.tordetro.metrics;

import java.util.TreeSet;

/**
 * Classification and regression metrics
 */
public class Metrics {
    /**
     * Selectors telling averageOverLabels which ratio to add up.
     */
    private static final int PRECISION = 0;
    private static final int RECALL = 1;
    private static final int F1 = 2;

    /**
     * Fraction of predictions equal to the true value
     */
    public static double accuracy(double[] yTrue, double[] yPred) {
        int correct = 0;
        for (int i = 0; i < yTrue.length; i++) {
            if (yTrue[i] == yPred[i]) correct++;
        }
        // E.g. 3 of 4 equal gives 0.75.
        return (double) correct / yTrue.length;
    }

    /**
     * Precision averaged over the labels
     */
    public static double precision(double[] yTrue, double[] yPred) {
        return averageOverLabels(yTrue, yPred, PRECISION);
    }

    /**
     * Recall averaged over the labels
     */
    public static double recall(double[] yTrue, double[] yPred) {
        return averageOverLabels(yTrue, yPred, RECALL);
    }

    /**
     * F1 score averaged over the labels
     */
    public static double f1Score(double[] yTrue, double[] yPred) {
        return averageOverLabels(yTrue, yPred, F1);
    }

    /**
     * Coefficient of determination R²
     */
    public static double r2Score(double[] yTrue, double[] yPred) {
        double mean = 0;
        for (double v : yTrue) mean += v / yTrue.length;
        double residual = 0;
        double total = 0;
        for (int i = 0; i < yTrue.length; i++) {
            residual += (yTrue[i] - yPred[i]) * (yTrue[i] - yPred[i]);
            total += (yTrue[i] - mean) * (yTrue[i] - mean);
        }
        // 1 for a perfect fit, 0 when no better than predicting the mean, negative when worse.
        return 1 - residual / total;
    }

    /**
     * Mean of the squared errors
     */
    public static double meanSquaredError(double[] yTrue, double[] yPred) {
        double sum = 0;
        for (int i = 0; i < yTrue.length; i++) sum += (yTrue[i] - yPred[i]) * (yTrue[i] - yPred[i]);
        return sum / yTrue.length;
    }

    /**
     * Mean of the absolute errors
     */
    public static double meanAbsoluteError(double[] yTrue, double[] yPred) {
        double sum = 0;
        for (int i = 0; i < yTrue.length; i++) sum += Math.abs(yTrue[i] - yPred[i]);
        return sum / yTrue.length;
    }

    /**
     * Each label in turn is the positive class; a ratio with nothing to count is 0
     */
    private static double averageOverLabels(double[] yTrue, double[] yPred, int kind) {
        // Labels come from both arrays, so a label that is only ever predicted still counts, with
        // recall 0, and lowers the average.
        TreeSet<Double> labels = new TreeSet<>();
        for (int i = 0; i < yTrue.length; i++) {
            labels.add(yTrue[i]);
            labels.add(yPred[i]);
        }
        double sum = 0;
        for (double label : labels) {
            int tp = 0, fp = 0, fn = 0;
            for (int i = 0; i < yTrue.length; i++) {
                // Each row counts toward at most one of tp, fp or fn for this label; rows where
                // neither side is the label are true negatives and are ignored.
                if (yPred[i] == label && yTrue[i] == label) tp++;
                else if (yPred[i] == label) fp++;
                else if (yTrue[i] == label) fn++;
            }
            double p = tp + fp == 0 ? 0 : (double) tp / (tp + fp);
            double r = tp + fn == 0 ? 0 : (double) tp / (tp + fn);
            // F1 is the harmonic mean, e.g. p 0.5 and r 1 give 2·0.5 / 1.5 ≈ 0.667.
            sum += kind == PRECISION ? p : kind == RECALL ? r : (p + r == 0 ? 0 : 2 * p * r / (p + r));
        }
        // E.g. yTrue {0,0,1} and yPred {0,1,1}: label 0 has precision 1, label 1 has 0.5, so
        // precision is 0.75.
        return sum / labels.size();
    }
}
