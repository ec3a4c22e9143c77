/*
 * Downloads a Kaggle dataset through one shared KaggleIntegration, splits it into train and test
 * rows, guesses from the target values whether the task is classification or regression, and
 * trains each configured algorithm on the same split. trainOnDataset drives the run, and
 * trainSingleModel handles each algorithm: it builds the learner with createModel, optionally
 * wraps it in grid search and/or a scaling pipeline, scores it on the test rows, computes metrics
 * and optionally saves it. Results come back sorted by test score, best first. getBestModel and
 * predict depend on that order. The integration is created in the constructor and released by
 * close.
 */
package org.tordetro.datasets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetro.core.BaseEstimator;
import org.tordetro.core.SupervisedLearner;
import org.tordetro.linear_model.Lasso;
import org.tordetro.linear_model.LinearRegression;
import org.tordetro.linear_model.LogisticRegression;
import org.tordetro.linear_model.Ridge;
import org.tordetro.metrics.Metrics;
import org.tordetro.model_selection.GridSearchCV;
import org.tordetro.model_selection.ModelSelection;
import org.tordetro.pipeline.Pipeline;
import org.tordetro.preprocessing.StandardScaler;

/**
 * High-level training manager for Kaggle datasets
 */
public class KaggleTrainingManager {
    private static final Logger logger = LoggerFactory.getLogger(KaggleTrainingManager.class);
    /**
     * One integration instance serves searchDatasets, trainOnDataset and quickTrain; close
     * releases it, so calls made after close depend on how KaggleIntegration behaves once closed.
     */
    private final KaggleIntegration kaggleApi;
    
    /**
     * Configuration for training models
     */
    public static class TrainingConfig {
        /**
         * These names are matched in lowercase by createModel. With all four defaults, at most
         * three results come back, because logistic is skipped for regression targets and linear
         * for classification targets.
         */
        public String[] algorithms = {"logistic", "linear", "ridge", "lasso"};
        public boolean useStandardScaler = true;
        public boolean useGridSearch = true;
        /**
         * Passed unchanged to ModelSelection.trainTestSplit together with randomState, and
         * recorded in saved metadata as test_size_ratio.
         */
        public double testSize = 0.2;
        /**
         * Seeds both the train/test split and GridSearchCV, so equal values reproduce the same
         * split and folds for the same data.
         */
        public int randomState = 42;
        /**
         * Passed to GridSearchCV as its fold count; it has no setter, so it is changed by
         * assigning the public field.
         */
        public int gridSearchCV = 5;
        /**
         * Gates only the progress logging in trainOnDataset; failures in trainSingleModel still go
         * to stderr and successful saves are still logged.
         */
        public boolean verbose = true;
        /**
         * When true, each trained model is written under modelsDirectory; a failed save only logs
         * a warning and leaves the result's path null.
         */
        public boolean saveModels = false;
        public String modelsDirectory = "models";
        
        /**
         * Each setter returns this so calls can be chained; the varargs array is stored as given,
         * so a caller's later edits to that array change the config.
         */
        public TrainingConfig setAlgorithms(String... algorithms) {
            this.algorithms = algorithms;
            return this;
        }
        
        public TrainingConfig setStandardScaler(boolean use) {
            this.useStandardScaler = use;
            return this;
        }
        
        public TrainingConfig setGridSearch(boolean use) {
            this.useGridSearch = use;
            return this;
        }
        
        public TrainingConfig setTestSize(double testSize) {
            this.testSize = testSize;
            return this;
        }
        
        public TrainingConfig setRandomState(int randomState) {
            this.randomState = randomState;
            return this;
        }
        
        public TrainingConfig setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }
        
        public TrainingConfig setSaveModels(boolean saveModels) {
            this.saveModels = saveModels;
            return this;
        }
        
        public TrainingConfig setModelsDirectory(String modelsDirectory) {
            this.modelsDirectory = modelsDirectory;
            return this;
        }
    }
    
    /**
     * Training result for a specific algorithm
     */
    public static class TrainingResult {
        public final String algorithm;
        /**
         * Holds whatever trainSingleModel built: a Pipeline when scaling was used, the
         * GridSearchCV itself when grid search ran without scaling, or the bare learner otherwise.
         */
        public final SupervisedLearner model;
        /**
         * Value of the trained model's score on the held-out test rows; results are ordered by
         * this, highest first.
         */
        public final double score;
        public final Map<String, Double> metrics;
        /**
         * Null whenever grid search did not run for this algorithm.
         */
        public final Map<String, Object> bestParams;
        public final long trainingTimeMs;
        public final String modelFilePath; // Path where model was saved (if applicable)
        
        public TrainingResult(String algorithm, SupervisedLearner model, double score, 
                            Map<String, Double> metrics, Map<String, Object> bestParams, long trainingTimeMs) {
            // Delegates with a null path, so toString leaves out the saved-path suffix.
            this(algorithm, model, score, metrics, bestParams, trainingTimeMs, null);
        }
        
        public TrainingResult(String algorithm, SupervisedLearner model, double score, 
                            Map<String, Double> metrics, Map<String, Object> bestParams, 
                            long trainingTimeMs, String modelFilePath) {
            this.algorithm = algorithm;
            this.model = model;
            this.score = score;
            this.metrics = metrics;
            this.bestParams = bestParams;
            this.trainingTimeMs = trainingTimeMs;
            this.modelFilePath = modelFilePath;
        }
        
        @Override
        public String toString() {
            // For example, ridge with score 0.81234 and 45 ms renders as "ridge: Score=0.8123,
            // Time=45ms".
            String result = String.format("%s: Score=%.4f, Time=%dms", algorithm, score, trainingTimeMs);
            if (modelFilePath != null) {
                result += String.format(" [Saved: %s]", modelFilePath);
            }
            return result;
        }
    }
    
    /**
     * Create training manager with Kaggle credentials
     */
    public KaggleTrainingManager(KaggleIntegration.KaggleCredentials credentials, String workingDir) {
        // Every Kaggle call made by this manager goes through this instance, built from the given
        // credentials and working directory.
        this.kaggleApi = new KaggleIntegration(credentials, workingDir);
    }
    
    /**
     * Create training manager with default working directory
     */
    public KaggleTrainingManager(KaggleIntegration.KaggleCredentials credentials) {
        // The default directory is relative to the process's current working directory.
        this(credentials, "./kaggle_training");
    }
    
    /**
     * Search for datasets on Kaggle
     */
    public List<KaggleIntegration.DatasetInfo> searchDatasets(String query, int maxResults) {
        logger.info("Searching Kaggle datasets for: {}", query);
        
        // Results are returned unchanged; the loop below only logs them.
        List<KaggleIntegration.DatasetInfo> datasets = kaggleApi.searchDatasets(query, maxResults);
        
        logger.info("Found {} datasets:", datasets.size());
        for (int i = 0; i < datasets.size(); i++) {
            KaggleIntegration.DatasetInfo dataset = datasets.get(i);
            // Entries are numbered from 1 in the log.
            logger.info("{}. {}", i + 1, dataset.getFullName());
            logger.info("   Title: {}", dataset.title);
            // Size is divided by 1024 squared and shown with two decimals, so 5,242,880 becomes
            // "5.00".
            logger.info("   Size: {} MB, Downloads: {}",
                String.format("%.2f", dataset.size / (1024.0 * 1024.0)), dataset.downloadCount);
        }
        
        return datasets;
    }
    
    /**
     * Download and train models on a Kaggle dataset
     */
    public List<TrainingResult> trainOnDataset(String datasetOwner, String datasetName, 
                                               Object targetColumn, TrainingConfig config) {
        // Any exception from downloading, loading or splitting is rethrown as a RuntimeException
        // with the original as cause. Per-algorithm failures never reach this catch, because
        // trainSingleModel catches them and returns null.
        try {
            if (config.verbose) {
                logger.info("=== Kaggle Training Manager ===");
                logger.info("Dataset: {}/{}", datasetOwner, datasetName);
                logger.info("Target: {}", targetColumn);
                logger.info("Algorithms: {}", Arrays.toString(config.algorithms));
            }
            
            // Download and load dataset
            if (config.verbose) {
                logger.info("Downloading dataset...");
            }
            
            // Download and loading happen on every call, even for a dataset fetched before, as far
            // as this class is concerned.
            DataLoaders.Dataset dataset = kaggleApi.downloadAndLoad(datasetOwner, datasetName, targetColumn);
            
            if (config.verbose) {
                logger.info("Dataset loaded successfully:");
                logger.info(DataLoaders.getDatasetInfo(dataset));
            }
            
            // Split data
            ModelSelection.TrainTestSplit split = ModelSelection.trainTestSplit(dataset.X, dataset.y, config.testSize, config.randomState);
            
            if (config.verbose) {
                // The split summary goes to standard output rather than the logger.
                System.out.printf("Data split - Train: %d samples, Test: %d samples\n\n", 
                    split.XTrain.length, split.XTest.length);
            }
            
            // Detect if classification or regression based on target values
            boolean isClassification = isClassificationTask(dataset.y);
            
            if (config.verbose) {
                // The task type decided here applies to every algorithm in this run.
                logger.info("Detected task type: {}", isClassification ? "Classification" : "Regression");
            }
            
            // Train models
            List<TrainingResult> results = new ArrayList<>();
            
            // Algorithms run in the configured order on the same split. A null result (an unknown
            // name, a task mismatch or a training failure) is dropped, so the list can be shorter
            // than the algorithm array or empty.
            for (String algorithm : config.algorithms) {
                if (config.verbose) {
                    logger.info("Training {}...", algorithm);
                }
                
                TrainingResult result = trainSingleModel(algorithm, split, isClassification, config);
                if (result != null) {
                    results.add(result);
                    if (config.verbose) {
                        logger.info("  {}", result);
                        // bestParams is null unless grid search ran, so only grid-searched
                        // algorithms log parameters.
                        if (result.bestParams != null && !result.bestParams.isEmpty()) {
                            logger.info("  Best params: {}", result.bestParams);
                        }
                    }
                }
            }
            
            // Sort results by score (descending)
            results.sort((a, b) -> Double.compare(b.score, a.score));
            
            // After the descending sort, index 0 holds the highest test score. List.sort is
            // stable, so tied scores keep their configured order.
            if (config.verbose) {
                logger.info("=== Training Complete ===");
                if (!results.isEmpty()) {
                    logger.info("Best model: {} (Score: {})", results.get(0).algorithm,
                        String.format("%.4f", results.get(0).score));
                }
            }
            
            return results;
            
        } catch (Exception e) {
            // Wrapping keeps the original exception as the cause, so its stack trace is still
            // available to callers.
            throw new RuntimeException("Training failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Quick training method with default configuration
     */
    public List<TrainingResult> trainOnDataset(String datasetOwner, String datasetName, Object targetColumn) {
        // Uses every TrainingConfig default: all four algorithms, scaling, grid search and verbose
        // logging, with saving off.
        return trainOnDataset(datasetOwner, datasetName, targetColumn, new TrainingConfig());
    }
    
    /**
     * Train models on any popular Kaggle dataset matching the query
     */
    public List<TrainingResult> quickTrain(String datasetQuery, Object targetColumn, TrainingConfig config) {
        // Find the first matching dataset
        List<KaggleIntegration.DatasetInfo> datasets = kaggleApi.getPopularDatasets(datasetQuery, 1);
        
        // Only one popular dataset is requested, and an empty answer ends the call before anything
        // is downloaded.
        if (datasets.isEmpty()) {
            throw new RuntimeException("No datasets found for query: " + datasetQuery);
        }
        
        KaggleIntegration.DatasetInfo dataset = datasets.get(0);
        // The owner and name of the first match feed the same path as an explicit trainOnDataset
        // call.
        return trainOnDataset(dataset.owner, dataset.name, targetColumn, config);
    }
    
    /**
     * Quick training method with default configuration
     */
    public List<TrainingResult> quickTrain(String datasetQuery, Object targetColumn) {
        return quickTrain(datasetQuery, targetColumn, new TrainingConfig());
    }
    
    /**
     * Get the best model from training results
     */
    public SupervisedLearner getBestModel(List<TrainingResult> results) {
        // An empty list is rejected here; a null list fails on isEmpty with a
        // NullPointerException.
        if (results.isEmpty()) {
            throw new IllegalArgumentException("No training results provided");
        }
        
        // Relies on the list still being in the order trainOnDataset returned; a list built or
        // reordered elsewhere just yields its first element.
        return results.get(0).model; // Results are already sorted by score
    }
    
    /**
     * Make predictions using the best model
     */
    public double[] predict(List<TrainingResult> results, double[][] newData) {
        SupervisedLearner bestModel = getBestModel(results);
        // newData must have the same columns as the training data. Scaled models are Pipelines
        // that hold their fitted scaler, so raw rows are expected in every case.
        return bestModel.predict(newData);
    }
    
    /**
     * Close the Kaggle integration resources
     */
    public void close() {
        // Closing releases the shared integration; the trained models in earlier results stay
        // usable.
        kaggleApi.close();
    }
    
    // Private helper methods
    
    private boolean isClassificationTask(double[] y) {
        // Simple heuristic: if there are few unique values, treat as classification
        Set<Double> uniqueValues = new HashSet<>();
        // Equality follows Double.equals, so every NaN counts as one value while 0.0 and -0.0
        // count as two.
        for (double value : y) {
            uniqueValues.add(value);
        }
        
        // A target of only 0 and 1 gives 2 values and is treated as classification; one with 11
        // distinct values is treated as regression. An empty target gives 0 and counts as
        // classification.
        return uniqueValues.size() <= 10; // Assume classification if <= 10 unique values
    }
    
    private TrainingResult trainSingleModel(String algorithm, ModelSelection.TrainTestSplit split, 
                                          boolean isClassification, TrainingConfig config) {
        try {
            // The timer covers model creation, fitting, grid search, scoring, prediction and
            // metrics, but not saving.
            long startTime = System.currentTimeMillis();
            
            // Create model based on algorithm type
            SupervisedLearner model = createModel(algorithm, isClassification);
            // A null model means this algorithm does not fit the task or is unknown, so it yields
            // no result rather than an error.
            if (model == null) {
                return null;
            }
            
            double score;
            Map<String, Object> bestParams = null;
            SupervisedLearner trainedModel;
            double[] predictions;
            
            // These exact lowercase names decide grid search. "linear" is always trained directly,
            // and a mixed-case name that createModel accepts skips grid search.
            if (config.useGridSearch && (algorithm.equals("logistic") || algorithm.equals("ridge") || algorithm.equals("lasso"))) {
                // Use GridSearch for this algorithm
                Map<String, Object[]> paramGrid = createParameterGrid(algorithm);
                
                // Ridge and lasso predict continuous values, so they are ranked by R², not accuracy.
                GridSearchCV gridSearch = new GridSearchCV(model, paramGrid, 
                    config.gridSearchCV, algorithm.equals("logistic") ? "accuracy" : "r2", true, config.randomState);
                
                // The scaler is fitted on training rows only, and test rows are transformed with
                // those training statistics, so no test information reaches the fit.
                if (config.useStandardScaler) {
                    // Scale the features before grid search
                    StandardScaler scaler = new StandardScaler();
                    
                    // Fit the scaler on training data
                    double[][] XTrainScaled = scaler.fitTransform(split.XTrain);
                    // Test rows are only transformed, never fitted, keeping the training mean and
                    // scale.
                    double[][] XTestScaled = scaler.transform(split.XTest);
                    
                    // Fit the grid search model
                    gridSearch.fit(XTrainScaled, split.yTrain);
                    // Joined with its fitted scaler, so the returned model takes raw rows
                    trainedModel = new Pipeline().addStep("scaler", scaler).addStep("model", gridSearch);
                    // Scored and predicted on the already scaled test rows through the grid search
                    // directly, rather than through the pipeline.
                    score = gridSearch.score(XTestScaled, split.yTest);
                    predictions = gridSearch.predict(XTestScaled);
                } else {
                    // Without scaling, the grid search itself becomes the returned model and sees
                    // raw rows.
                    gridSearch.fit(split.XTrain, split.yTrain);
                    trainedModel = gridSearch;
                    score = trainedModel.score(split.XTest, split.yTest);
                    predictions = trainedModel.predict(split.XTest);
                }
                // Read after fit, so it reflects the winning combination from this run's grid.
                bestParams = gridSearch.getBestParams();
                
            } else {
                // Regular training, with a scaling pipeline if requested
                if (config.useStandardScaler) {
                    // The pipeline is fitted on raw training rows and later given raw test rows,
                    // so scaling is part of the returned model.
                    Pipeline pipeline = new Pipeline()
                        .addStep("scaler", new StandardScaler())
                        .addStep("model", model);
                    
                    pipeline.fit(split.XTrain, split.yTrain);
                    trainedModel = pipeline;
                } else {
                    model.fit(split.XTrain, split.yTrain);
                    trainedModel = model;
                }
                // This branch scores the returned model itself, whether it is the pipeline or the
                // bare learner.
                score = trainedModel.score(split.XTest, split.yTest);
                predictions = trainedModel.predict(split.XTest);
            }
            
            // Calculate additional metrics
            Map<String, Double> metrics = calculateMetrics(split.yTest, predictions, isClassification);
            
            // Measured before saving, so the saved metadata and the result report the same time.
            long trainingTime = System.currentTimeMillis() - startTime;
            
            // Save model with metadata if requested
            String modelFilePath = null;
            
            // A failure anywhere in saving is caught by the inner handler, so the trained result
            // is still returned, with a null path.
            if (config.saveModels) {
                try {
                    // Create comprehensive training metadata
                    Map<String, Object> trainingMetadata = new HashMap<>();
                    trainingMetadata.put("algorithm", algorithm);
                    trainingMetadata.put("is_classification", isClassification);
                    trainingMetadata.put("training_time_ms", trainingTime);
                    trainingMetadata.put("training_samples", split.XTrain.length);
                    trainingMetadata.put("test_samples", split.XTest.length);
                    // An empty training set throws here, and the inner catch turns that into a
                    // save warning only.
                    trainingMetadata.put("num_features", split.XTrain[0].length);
                    trainingMetadata.put("test_size_ratio", config.testSize);
                    trainingMetadata.put("random_state", config.randomState);
                    trainingMetadata.put("used_standard_scaler", config.useStandardScaler);
                    trainingMetadata.put("used_grid_search", config.useGridSearch);
                    
                    // Add all metrics
                    trainingMetadata.putAll(metrics);
                    
                    // Add best parameters if available
                    if (bestParams != null) {
                        // Stored as a nested map under one key; the metrics above are merged as
                        // top-level keys such as accuracy or mse.
                        trainingMetadata.put("best_parameters", bestParams);
                    }
                    
                    // Add model parameters
                    trainingMetadata.put("model_parameters", trainedModel.getParams());
                    
                    // Save model using ModelManager for organized storage
                    org.tordetro.persistence.ModelManager modelManager = 
                        new org.tordetro.persistence.ModelManager(config.modelsDirectory);
                    
                    // For example, ridge on a regression target gives "ridge_regression".
                    String modelPrefix = algorithm + "_" + (isClassification ? "classification" : "regression");
                    String modelDescription = String.format("%s model trained on Kaggle dataset (Score: %.4f)", 
                        algorithm, score);
                    
                    // Extract BaseEstimator from trainedModel for saving. A learner that is not a
                    // BaseEstimator throws ClassCastException, which only leads to the warning below.
                    BaseEstimator modelToSave = (BaseEstimator) trainedModel;
                    
                    // The stamp has one-second resolution, so two saves with the same prefix
                    // within a second get the same base path.
                    String timestamp = java.time.LocalDateTime.now()
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                    
                    // The base path is the models directory, the prefix and the timestamp joined
                    // with "/" and "_", with no extension added here.
                    org.tordetro.persistence.ModelPersistence.save(
                        modelToSave,
                        modelManager.getModelsDirectory() + "/" + modelPrefix + "_" + timestamp,
                        modelDescription,
                        trainingMetadata
                    );
                    
                    // The recorded path is only the file name, without the models directory. It
                    // has the form
                    // "<algorithm>_<classification|regression>_<yyyyMMdd_HHmmss>.tordetro".
                    modelFilePath = modelPrefix + "_" + timestamp + ".tordetro";
                    
                    // Logs the file name alone, matching what is stored in the result.
                    logger.info("Saved {} model with comprehensive metadata to: {}", algorithm, modelFilePath);
                } catch (Exception e) {
                    // Only the message is logged, not the stack trace.
                    logger.warn("Failed to save {} model: {}", algorithm, e.getMessage());
                }
            }
            
            // modelFilePath is still null when saving was off or failed.
            return new TrainingResult(algorithm, trainedModel, score, metrics, bestParams, trainingTime, modelFilePath);
            
        } catch (Exception e) {
            // Printing and returning null lets trainOnDataset skip this algorithm and go on with
            // the rest.
            System.err.println("Failed to train " + algorithm + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Matching is case-insensitive. Logistic is built only for classification and linear only for
     * regression, while ridge and lasso are built for either, so a classification run with the
     * defaults trains logistic, ridge and lasso.
     */
    private SupervisedLearner createModel(String algorithm, boolean isClassification) {
        switch (algorithm.toLowerCase()) {
            case "logistic":
                return isClassification ? new LogisticRegression() : null;
            case "linear":
                return !isClassification ? new LinearRegression() : null;
            case "ridge":
                return new Ridge();
            case "lasso":
                return new Lasso();
            default:
                // An unknown name is only reported on stderr; the null return makes the caller
                // skip it.
                System.err.println("Unknown algorithm: " + algorithm);
                return null;
        }
    }
    
    /**
     * Logistic gets 3 × 3 = 9 combinations, ridge 3 and lasso 3 × 2 = 6. Any other name gives an
     * empty grid, but only these three names reach this method.
     */
    private Map<String, Object[]> createParameterGrid(String algorithm) {
        Map<String, Object[]> grid = new HashMap<>();
        
        switch (algorithm.toLowerCase()) {
            case "logistic":
                grid.put("learningRate", new Object[]{0.001, 0.01, 0.1});
                grid.put("maxIterations", new Object[]{500, 1000, 1500});
                break;
            case "ridge":
                grid.put("alpha", new Object[]{0.1, 1.0, 10.0});
                break;
            case "lasso":
                grid.put("alpha", new Object[]{0.01, 0.1, 1.0});
                grid.put("maxIterations", new Object[]{1000, 2000});
                break;
        }
        
        return grid;
    }
    
    /**
     * Classification fills accuracy, precision, recall and f1_score; regression fills r2_score,
     * mse and mae. These keys also go into saved metadata.
     */
    private Map<String, Double> calculateMetrics(double[] yTrue, double[] yPred, boolean isClassification) {
        Map<String, Double> metrics = new HashMap<>();
        
        if (isClassification) {
            metrics.put("accuracy", Metrics.accuracy(yTrue, yPred));
            metrics.put("precision", Metrics.precision(yTrue, yPred));
            metrics.put("recall", Metrics.recall(yTrue, yPred));
            metrics.put("f1_score", Metrics.f1Score(yTrue, yPred));
        } else {
            // Computed from the same test predictions the score came from, so r2_score here and
            // the result's score describe the same rows.
            metrics.put("r2_score", Metrics.r2Score(yTrue, yPred));
            metrics.put("mse", Metrics.meanSquaredError(yTrue, yPred));
            metrics.put("mae", Metrics.meanAbsoluteError(yTrue, yPred));
        }
        
        return metrics;
    }
}
