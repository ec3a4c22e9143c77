package org.tordetro.core;

import java.util.Map;

/**
 * A model that learns to predict a target from rows of features
 */
public interface SupervisedLearner {
    /**
     * Fit the model to the rows X and their targets y
     */
    void fit(double[][] X, double[] y);

    /**
     * Predict one target for each row
     */
    double[] predict(double[][] X);

    /**
     * Score the predictions for X against y (higher is better)
     */
    double score(double[][] X, double[] y);

    /**
     * The model's parameters by name
     */
    Map<String, Object> getParams();
}
