/*
 * Runs the dataset search, download, loading and training jobs end to end against a local HTTP
 * server that imitates the Kaggle API. startStandIn builds a datasets folder in the class-wide
 * temporary directory from stubs/datasets plus two made-up datasets and starts KaggleApiStub on
 * it. It then points the system property kaggle.api.base at the server, and only after that
 * creates the shared credentials, KaggleIntegration and KaggleTrainingManager. Every test uses
 * these static objects and the server's download counts, so a download in one test raises the
 * counts another test sees. stopStandIn closes both clients before stopping the server.
 */
package org.tordetro.datasets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import kaggle.KaggleApiStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tordetro.core.SupervisedLearner;
import org.tordetro.datasets.KaggleIntegration.DatasetInfo;
import org.tordetro.datasets.KaggleIntegration.KaggleCredentials;
import org.tordetro.datasets.KaggleTrainingManager.TrainingConfig;
import org.tordetro.datasets.KaggleTrainingManager.TrainingResult;
import org.tordetro.metrics.Metrics;

/**
 * Each job of the library, run as a caller runs it against the Kaggle API stand-in
 */
class KaggleJobsTest {
    /**
     * Static, so JUnit creates one temporary directory for the whole class and every test writes
     * into it.
     */
    @TempDir
    static Path temp;
    static Path datasets;
    static HttpServer server;
    static KaggleCredentials credentials;
    static KaggleIntegration kaggle;
    static KaggleTrainingManager manager;

    @BeforeAll
    static void startStandIn() throws IOException {
        // A relative path resolves against the working directory, so the tests must run from the
        // project root.
        Path sample = Paths.get("stubs/datasets");
        datasets = temp.resolve("datasets");
        // Files.walk visits each folder before its contents, so every copy finds its target folder
        // already made. The first path, the sample folder itself, relativizes to the empty path,
        // so it copies as the empty datasets folder.
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, datasets.resolve(sample.relativize(file).toString()));
            }
        }
        // A dataset holding only a text file, which downloadAndLoad must reject for having no CSV.
        Files.createDirectories(datasets.resolve("tordetro/notes"));
        Files.writeString(datasets.resolve("tordetro/notes/readme.txt"), "no table here");
        // A fixed seed makes the noise table the same on every run: a header and 40 rows of five
        // Gaussian values, with y unrelated to a to d.
        Random random = new Random(1);
        StringBuilder noise = new StringBuilder("a,b,c,d,y\n");
        for (int i = 0; i < 40; i++) {
            // The joining suffix ends every row, the last included, with a newline.
            noise.append(DoubleStream.generate(random::nextGaussian).limit(5)
                .mapToObj(String::valueOf).collect(Collectors.joining(",", "", "\n")));
        }
        Files.writeString(Files.createDirectories(datasets.resolve("lab/noise")).resolve("noise.csv"), noise);
        // Port 0 lets the system pick a free port, and the server accepts only the username and
        // key in stubs/kaggle.json.
        server = KaggleApiStub.start(0, datasets, Paths.get("stubs/kaggle.json"));
        // The base URL carries the port that was actually chosen.
        System.setProperty("kaggle.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1");
        credentials = KaggleCredentials.fromFile("stubs/kaggle.json");
        kaggle = new KaggleIntegration(credentials, temp.resolve("downloads").toString());
        manager = new KaggleTrainingManager(credentials, temp.resolve("training").toString());
    }

    @AfterAll
    static void stopStandIn() {
        kaggle.close();
        manager.close();
        server.stop(0);
    }

    @Test
    void loadsCredentialsFromFileAndDefaultLocation() throws IOException {
        assertEquals("tordetro-local", credentials.username);
        assertEquals("local-stand-in-key", credentials.key);

        // createDirectories returns home/.kaggle, so getParent yields the folder that will act as
        // the user's home.
        Path home = Files.createDirectories(temp.resolve("home/.kaggle")).getParent();
        Files.writeString(home.resolve(".kaggle/kaggle.json"), "{\"username\": \"ada\", \"key\": \"k1\"}");
        String realHome = System.getProperty("user.home");
        // user.home is a JVM-wide property, so the finally block restores it even when the
        // assertion fails.
        System.setProperty("user.home", home.toString());
        try {
            assertEquals("k1", KaggleCredentials.fromDefaultLocation().key);
        } finally {
            System.setProperty("user.home", realHome);
        }

        // A credentials file with a username but no key must fail with a message naming that file.
        Path noKey = Files.writeString(temp.resolve("nokey.json"), "{\"username\": \"ada\"}");
        RuntimeException e = assertThrows(RuntimeException.class, () -> KaggleCredentials.fromFile(noKey.toString()));
        assertEquals("Failed to load Kaggle credentials from " + noKey, e.getMessage());
    }

    @Test
    void searchesDatasets() throws IOException {
        // Uppercase "FLOW" still finds flowers because the server lowercases both the search text
        // and the owner/slug it matches against.
        List<DatasetInfo> found = kaggle.searchDatasets("FLOW", 10);
        assertEquals(1, found.size());
        DatasetInfo flowers = found.get(0);
        assertEquals("tordetro/flowers", flowers.getFullName());
        assertEquals("flowers", flowers.title);
        // The server lists a dataset's files sorted by name.
        assertEquals(List.of("measurements.csv", "train.csv"), flowers.files);
        assertEquals(Files.size(datasets.resolve("tordetro/flowers/measurements.csv"))
            + Files.size(datasets.resolve("tordetro/flowers/train.csv")), flowers.size);

        // "tordetro" matches flowers, housing and the added notes but not lab/noise; the second
        // call shows that the count argument caps the page.
        assertEquals(3, manager.searchDatasets("tordetro", 10).size());
        assertEquals(2, manager.searchDatasets("tordetro", 2).size());
    }

    @Test
    void describesOneDataset() throws IOException {
        // The size line must equal the byte count of the single file prices.csv.
        String text = kaggle.getDatasetInfo("tordetro", "housing").toString();
        assertTrue(text.startsWith("Dataset: tordetro/housing\nTitle: housing\nSize: "
            + Files.size(datasets.resolve("tordetro/housing/prices.csv")) + " bytes\nFiles: 1\n"), text);
        // An unknown slug gets a 404 from the server, which surfaces here as a RuntimeException.
        assertThrows(RuntimeException.class, () -> kaggle.getDatasetInfo("tordetro", "missing"));
    }

    @Test
    void listsPopularDatasetsByDownloads() {
        // Two downloads lift notes to at least two; other tests may download it too, hence the
        // check with >=.
        kaggle.downloadDataset("tordetro", "notes", null);
        kaggle.downloadDataset("tordetro", "notes", null);
        // A null category lists all four datasets. The server orders by download count only when
        // the request carries sortBy, so the descending check below depends on the client sending
        // it.
        List<DatasetInfo> all = kaggle.getPopularDatasets(null, 10);
        assertEquals(4, all.size());
        assertTrue(all.stream().anyMatch(d -> d.name.equals("notes") && d.downloadCount >= 2));
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).downloadCount >= all.get(i).downloadCount);
        }
        // The search text narrows the popular list to housing alone.
        assertEquals(List.of("housing"), kaggle.getPopularDatasets("hous", 10).stream()
            .map(d -> d.name).collect(Collectors.toList()));
    }

    @Test
    void downloadsWholeDatasetOrOneFile() throws IOException {
        // A whole-dataset download is unpacked into a folder, and no zip file is left beside it.
        Path folder = Paths.get(kaggle.downloadDataset("tordetro", "flowers", null));
        assertTrue(Files.isRegularFile(folder.resolve("train.csv")));
        assertTrue(Files.isRegularFile(folder.resolve("measurements.csv")));
        assertFalse(Files.exists(Paths.get(folder + ".zip")));

        // Naming one file downloads just that file, byte for byte as the server holds it.
        String csv = kaggle.downloadDataset("tordetro", "housing", "prices.csv");
        assertTrue(csv.endsWith(".csv"));
        assertEquals(Files.readString(datasets.resolve("tordetro/housing/prices.csv")), Files.readString(Paths.get(csv)));
        assertThrows(RuntimeException.class, () -> kaggle.downloadDataset("tordetro", "missing", null));
    }

    @Test
    void downloadsAndLoadsTheMainCsv() {
        // Once species is split off as the target, 36 rows with three feature columns remain, and
        // the labels come out as 0, 1 and 2.
        DataLoaders.Dataset flowers = kaggle.downloadAndLoad("tordetro", "flowers", "species");
        assertEquals(36, flowers.X.length);
        assertEquals(3, flowers.X[0].length);
        assertEquals(Set.of(0.0, 1.0, 2.0), Arrays.stream(flowers.y).boxed().collect(Collectors.toSet()));

        // The two-argument overload is used here, and notes has no CSV, so loading fails.
        RuntimeException e = assertThrows(RuntimeException.class, () -> kaggle.downloadAndLoad("tordetro", "notes"));
        assertTrue(e.getMessage().contains("No CSV file found in dataset: tordetro/notes"), e.getMessage());
    }

    @Test
    void trainsClassificationAndRegressionModels() {
        // Results come best first, so the first entry is the top scorer; assertAlgorithms checks
        // that order and the metric names.
        List<TrainingResult> classification = manager.trainOnDataset("tordetro", "flowers", "species");
        assertAlgorithms(classification, Set.of("logistic", "ridge", "lasso"), "accuracy", "precision", "recall", "f1_score");
        assertTrue(classification.get(0).score >= 0.85, classification.toString());
        assertEquals("logistic", classification.get(0).algorithm);

        List<TrainingResult> regression = manager.trainOnDataset("tordetro", "housing", "price");
        assertAlgorithms(regression, Set.of("linear", "ridge", "lasso"), "r2_score", "mse", "mae");
        assertTrue(regression.get(0).score > 0.9, regression.toString());

        // On a target of pure noise the strongest shrinkage has the best cross-validated R²
        TrainingResult ridge = manager.trainOnDataset("lab", "noise", "y").stream()
            .filter(r -> r.algorithm.equals("ridge")).findFirst().orElseThrow();
        assertEquals(10.0, ridge.bestParams.get("alpha"));
    }

    @Test
    void savesEveryTrainedModel() throws Exception {
        // Models go to their own folder. Each saved file holds three objects in order: the model,
        // a description starting with the algorithm name, and a map with an algorithm entry.
        Path models = temp.resolve("models");
        List<TrainingResult> results = manager.trainOnDataset("tordetro", "housing", "price",
            new TrainingConfig().setSaveModels(true).setModelsDirectory(models.toString()));
        DataLoaders.Dataset housing = DataLoaders.loadCsv(datasets.resolve("tordetro/housing/prices.csv").toString());
        assertEquals(3, results.size());
        for (TrainingResult result : results) {
            // modelFilePath is a file name relative to the models folder, as the resolve below
            // shows.
            assertTrue(result.modelFilePath.startsWith(result.algorithm + "_regression_"), result.modelFilePath);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(models.resolve(result.modelFilePath).toFile()))) {
                SupervisedLearner model = (SupervisedLearner) in.readObject();
                assertTrue(((String) in.readObject()).startsWith(result.algorithm + " model"));
                assertEquals(result.algorithm, ((Map<?, ?>) in.readObject()).get("algorithm"));
                // The reloaded model must predict exactly as the one kept in memory.
                assertArrayEquals(result.model.predict(housing.X), model.predict(housing.X));
            }
        }
    }

    @Test
    void quickTrainsOnTheFirstMatch() {
        // quickTrain searches by text and trains on the first dataset found, here housing.
        List<TrainingResult> results = manager.quickTrain("housing", "price");
        assertEquals(Set.of("linear", "ridge", "lasso"), results.stream().map(r -> r.algorithm).collect(Collectors.toSet()));

        // A search that finds nothing ends in a RuntimeException with this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> manager.quickTrain("no-such-thing", "price"));
        assertEquals("No datasets found for query: no-such-thing", e.getMessage());
    }

    @Test
    void predictsRawRowsWithTheBestModel() {
        List<TrainingResult> results = manager.trainOnDataset("tordetro", "flowers", "species");
        // getBestModel hands back the very model object of the first, best-scoring result.
        assertSame(results.get(0).model, manager.getBestModel(results));
        DataLoaders.Dataset flowers = DataLoaders.loadCsv(datasets.resolve("tordetro/flowers/train.csv").toString(), "species");
        assertTrue(Metrics.accuracy(flowers.y, manager.predict(results, flowers.X)) >= 0.9);

        // An empty result list is rejected, since there is no model to predict with.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> manager.predict(List.of(), flowers.X));
        assertEquals("No training results provided", e.getMessage());
    }

    @Test
    void closeReleasesTheHttpClient() {
        // A separate manager, so closing it leaves the shared one usable by the other tests.
        KaggleTrainingManager closing = new KaggleTrainingManager(credentials, temp.resolve("closing").toString());
        assertEquals(1, closing.searchDatasets("housing", 5).size());
        closing.close();
        // After close, any further search through this manager fails.
        assertThrows(RuntimeException.class, () -> closing.searchDatasets("housing", 5));
    }

    /**
     * Checks that the results cover exactly the given algorithms and that each reports exactly the
     * given metric names. It also checks that scores never rise down the list.
     */
    private static void assertAlgorithms(List<TrainingResult> results, Set<String> algorithms, String... metrics) {
        assertEquals(algorithms, results.stream().map(r -> r.algorithm).collect(Collectors.toSet()));
        for (int i = 0; i < results.size(); i++) {
            assertEquals(Set.of(metrics), results.get(i).metrics.keySet());
            assertTrue(i == 0 || results.get(i - 1).score >= results.get(i).score);
        }
    }
}
