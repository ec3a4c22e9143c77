/*
 * Tries every combination in the grid on fresh copies of the wrapped estimator, scores each by
 * k-fold cross-validation, and refits the combination with the best mean score on all rows.
 * predict and score then delegate to that refitted copy, so fit must come first. Copies are made
 * by reflection from the wrapped estimator's parameters with the combination laid over them. The
 * wrapped estimator itself is never fitted, and it needs an accessible no-argument constructor.
 */
package org.tordetro.model_selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetro.core.BaseEstimator;
import org.tordetro.core.SupervisedLearner;
import org.tordetro.metrics.Metrics;

/**
 * Exhaustive search over a parameter grid with k-fold cross-validation
 */
public class GridSearchCV extends BaseEstimator implements SupervisedLearner {
    private static final Logger logger = LoggerFactory.getLogger(GridSearchCV.class);
    private final BaseEstimator estimator;
    private final Map<String, Object[]> paramGrid;
    private final int cv;
    private final String scoring;
    private final boolean shuffle;
    private final int randomState;
    private Map<String, Object> bestParams;
    private SupervisedLearner bestEstimator;

    /**
     * Search the grid for the estimator; scoring "accuracy" uses Metrics.accuracy, any other name
     * the estimator's own score
     */
    public GridSearchCV(SupervisedLearner estimator, Map<String, Object[]> paramGrid, int cv,
                        String scoring, boolean shuffle, int randomState) {
        // The learner must also extend BaseEstimator; otherwise this cast throws
        // ClassCastException.
        this.estimator = (BaseEstimator) estimator;
        this.paramGrid = paramGrid;
        this.cv = cv;
        this.scoring = scoring;
        this.shuffle = shuffle;
        this.randomState = randomState;
    }

    /**
     * Cross-validate every combination, keep the best mean score and refit it on all rows
     */
    @Override
    public void fit(double[][] X, double[] y) {
        // One order is shared by every combination, so all of them are scored on identical folds;
        // without shuffle it is sorted back to 0..n−1.
        List<Integer> order = ModelSelection.shuffledIndices(X.length, randomState);
        if (!shuffle) Collections.sort(order);
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Map<String, Object> combination : combinations()) {
            double total = 0;
            for (int fold = 0; fold < cv; fold++) {
                List<Integer> train = new ArrayList<>();
                List<Integer> test = new ArrayList<>();
                for (int i = 0; i < order.size(); i++) {
                    (i % cv == fold ? test : train).add(order.get(i));
                }
                // A fresh copy for each fold, so no fitted state carries over from one fold to the
                // next.
                SupervisedLearner model = copyWith(combination);
                model.fit(ModelSelection.rows(X, train), ModelSelection.values(y, train));
                double[][] XTest = ModelSelection.rows(X, test);
                double[] yTest = ModelSelection.values(y, test);
                // Any scoring name other than "accuracy" falls back to the model's own score,
                // which is R² for LinearRegression and accuracy for LogisticRegression.
                total += "accuracy".equals(scoring)
                    ? Metrics.accuracy(yTest, model.predict(XTest)) : model.score(XTest, yTest);
            }
            logger.debug("{} -> mean {} {}", combination, scoring, total / cv);
            // Strict comparison: on a tie, the combination that came earlier in grid order wins.
            if (total / cv > bestScore) {
                bestScore = total / cv;
                bestParams = combination;
            }
        }
        // The winner is refitted on every row, not on a fold.
        bestEstimator = copyWith(bestParams);
        bestEstimator.fit(X, y);
    }

    /**
     * Predict with the refitted best estimator
     */
    @Override
    public double[] predict(double[][] X) {
        return bestEstimator.predict(X);
    }

    /**
     * Score with the refitted best estimator
     */
    @Override
    public double score(double[][] X, double[] y) {
        return bestEstimator.score(X, y);
    }

    /**
     * The best combination of the grid
     */
    public Map<String, Object> getBestParams() {
        return bestParams;
    }

    /**
     * The parameters of the best estimator, or of the estimator before fitting
     */
    @Override
    public Map<String, Object> getParams() {
        // Before fit this gives the wrapped estimator's parameters; after fit it gives the
        // refitted copy's, which include the best combination.
        return ((BaseEstimator) (bestEstimator != null ? bestEstimator : estimator)).getParams();
    }

    /**
     * Cartesian product built one key at a time, e.g. {alpha: [0.1, 1], maxIterations: [100]}
     * gives two maps. An empty grid gives a single empty map, and a key with no values gives none
     * at all.
     */
    private List<Map<String, Object>> combinations() {
        List<Map<String, Object>> all = new ArrayList<>();
        all.add(new LinkedHashMap<>());
        for (Map.Entry<String, Object[]> entry : paramGrid.entrySet()) {
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> partial : all) {
                for (Object value : entry.getValue()) {
                    Map<String, Object> combination = new LinkedHashMap<>(partial);
                    combination.put(entry.getKey(), value);
                    next.add(combination);
                }
            }
            all = next;
        }
        return all;
    }

    private SupervisedLearner copyWith(Map<String, Object> combination) {
        try {
            // Parameters are laid on in order: first the estimator's own, then the combination,
            // which overrides any shared names.
            BaseEstimator copy = estimator.getClass().getDeclaredConstructor().newInstance();
            return (SupervisedLearner) copy.setParams(estimator.getParams()).setParams(combination);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to copy estimator: " + e.getMessage(), e);
        }
    }
}
