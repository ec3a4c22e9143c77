/*
 * Checks ModelSelection.trainTestSplit and GridSearchCV on tiny synthetic data whose rows and
 * labels are easy to trace.
 */
package org.tordetro.model_selection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.tordetro.linear_model.LogisticRegression;

/**
 * Train/test split and grid search
 */
class ModelSelectionTest {
    @Test
    void splitHoldsOutTheFractionAndRepeatsForTheSameSeed() {
        double[][] X = new double[10][];
        double[] y = new double[10];
        for (int i = 0; i < 10; i++) {
            X[i] = new double[]{i};
            // y is ten times x, so every row can be checked to have kept its own label after
            // shuffling.
            y[i] = i * 10;
        }
        ModelSelection.TrainTestSplit split = ModelSelection.trainTestSplit(X, y, 0.3, 42);
        // A fraction of 0.3 on 10 rows holds out 3 rows and trains on 7.
        assertEquals(3, split.XTest.length);
        assertEquals(7, split.XTrain.length);
        for (int i = 0; i < split.XTrain.length; i++) assertEquals(split.XTrain[i][0] * 10, split.yTrain[i]);
        for (int i = 0; i < split.XTest.length; i++) assertEquals(split.XTest[i][0] * 10, split.yTest[i]);
        // The same seed must give the same held-out labels.
        assertArrayEquals(split.yTest, ModelSelection.trainTestSplit(X, y, 0.3, 42).yTest);
    }

    @Test
    void gridSearchKeepsTheBestScoringCombination() {
        double[][] X = new double[30][];
        double[] y = new double[30];
        for (int i = 0; i < 30; i++) {
            y[i] = i % 3;
            // The first feature steps by 4 per class and the second marks class 1, so the three
            // classes separate cleanly.
            X[i] = new double[]{(i % 3) * 4 + (i % 5) * 0.1, (i % 3 == 1 ? 3 : 0) + (i % 4) * 0.1};
        }
        // The grid holds three combinations: three learning rates with one iteration count.
        GridSearchCV search = new GridSearchCV(new LogisticRegression(),
            Map.of("learningRate", new Object[]{0.0, 0.5, 0.0001}, "maxIterations", new Object[]{500}),
            3, "accuracy", true, 42);
        search.fit(X, y);
        assertEquals(Map.of("learningRate", 0.5, "maxIterations", 500), search.getBestParams());
        // After fit, the search itself scores and reports parameters as the winning combination,
        // learning rate 0.5.
        assertEquals(1.0, search.score(X, y));
        assertEquals(0.5, search.getParams().get("learningRate"));
    }
}
