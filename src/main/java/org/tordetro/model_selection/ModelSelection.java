/*
 * Splits rows for evaluation by picking them through lists of indices, so X and y always stay
 * aligned. shuffledIndices, rows and values are package-private helpers that GridSearchCV also
 * uses to build its folds.
 */
package org.tordetro.model_selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Splitting rows for training and evaluation
 */
public class ModelSelection {
    /**
     * Training and test rows with their targets
     */
    public static class TrainTestSplit {
        public final double[][] XTrain;
        public final double[][] XTest;
        public final double[] yTrain;
        public final double[] yTest;

        public TrainTestSplit(double[][] XTrain, double[][] XTest, double[] yTrain, double[] yTest) {
            this.XTrain = XTrain;
            this.XTest = XTest;
            this.yTrain = yTrain;
            this.yTest = yTest;
        }
    }

    /**
     * Shuffle the rows with the seed and hold out testSize of them (rounded up) for testing
     */
    public static TrainTestSplit trainTestSplit(double[][] X, double[] y, double testSize, int randomState) {
        List<Integer> order = shuffledIndices(X.length, randomState);
        // Rounded up, e.g. 10 rows with testSize 0.25 gives 2.5, which becomes 3 test rows taken
        // from the front of the shuffled order.
        int nTest = (int) Math.ceil(X.length * testSize);
        List<Integer> test = order.subList(0, nTest);
        List<Integer> train = order.subList(nTest, order.size());
        return new TrainTestSplit(rows(X, train), rows(X, test), values(y, train), values(y, test));
    }

    static List<Integer> shuffledIndices(int n, long seed) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) order.add(i);
        // A seeded Random makes the order repeatable: the same n and seed always give the same
        // permutation.
        Collections.shuffle(order, new Random(seed));
        return order;
    }

    static double[][] rows(double[][] X, List<Integer> indices) {
        // The result holds the same row arrays as X, not copies, so changing a selected row also
        // changes X.
        return indices.stream().map(i -> X[i]).toArray(double[][]::new);
    }

    static double[] values(double[] y, List<Integer> indices) {
        return indices.stream().mapToDouble(i -> y[i]).toArray();
    }
}
