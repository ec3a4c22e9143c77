package org.tordetro.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tordetro.core.BaseEstimator;
import org.tordetro.core.SupervisedLearner;
import org.tordetro.preprocessing.StandardScaler;

/**
 * Chains scaling steps and a final learner: the rows pass through each earlier step in turn
 */
public class Pipeline extends BaseEstimator implements SupervisedLearner {
    private final Map<String, Object> steps = new LinkedHashMap<>();

    /**
     * Append a step: a StandardScaler, or the final learner
     */
    public Pipeline addStep(String name, Object step) {
        steps.put(name, step);
        return this;
    }

    /**
     * Fit and transform through each earlier step, then fit the last on the result
     */
    @Override
    public void fit(double[][] X, double[] y) {
        last().fit(transform(X, true), y);
    }

    /**
     * Predict with the last step on the transformed rows
     */
    @Override
    public double[] predict(double[][] X) {
        return last().predict(transform(X, false));
    }

    /**
     * Score the last step on the transformed rows
     */
    @Override
    public double score(double[][] X, double[] y) {
        return last().score(transform(X, false), y);
    }

    /**
     * Each step's parameters under its name
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> all = new LinkedHashMap<>();
        steps.forEach((name, step) -> all.put(name, ((BaseEstimator) step).getParams()));
        return all;
    }

    private double[][] transform(double[][] X, boolean fit) {
        List<Object> all = new ArrayList<>(steps.values());
        for (Object step : all.subList(0, all.size() - 1)) {
            StandardScaler scaler = (StandardScaler) step;
            X = fit ? scaler.fitTransform(X) : scaler.transform(X);
        }
        return X;
    }

    private SupervisedLearner last() {
        List<Object> all = new ArrayList<>(steps.values());
        return (SupervisedLearner) all.get(all.size() - 1);
    }
}
