package org.tordetro.examples;

import java.util.Arrays;
import java.util.List;

import org.tordetro.datasets.KaggleIntegration;
import org.tordetro.datasets.KaggleTrainingManager;

/**
 * Example: search Kaggle, train on a dataset, print the results and predict a few rows
 */
public class KaggleTrainingExample {
    /**
     * Run with a kaggle.json path, or without one to use ~/.kaggle/kaggle.json
     */
    public static void main(String[] args) {
        KaggleIntegration.KaggleCredentials credentials = args.length > 0
            ? KaggleIntegration.KaggleCredentials.fromFile(args[0])
            : KaggleIntegration.KaggleCredentials.fromDefaultLocation();
        KaggleTrainingManager manager = new KaggleTrainingManager(credentials);
        try {
            manager.searchDatasets("flowers", 5);
            List<KaggleTrainingManager.TrainingResult> results =
                manager.trainOnDataset("tordetro", "flowers", "species");
            System.out.println("Results, best first:");
            results.forEach(result -> System.out.println("  " + result + " " + result.metrics));
            double[][] rows = {{456, 41, 157}, {321, 20, 116}, {527, 34, 165}};
            System.out.println("Predictions for " + Arrays.deepToString(rows) + ": "
                + Arrays.toString(manager.predict(results, rows)));
        } finally {
            manager.close();
        }
    }
}
