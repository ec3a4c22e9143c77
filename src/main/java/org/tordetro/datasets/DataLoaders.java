package org.tordetro.datasets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads CSV files into feature rows and a target
 */
public class DataLoaders {
    private static final Logger logger = LoggerFactory.getLogger(DataLoaders.class);

    /**
     * Feature rows X and targets y, with the column names they came from
     */
    public static class Dataset {
        public final double[][] X;
        public final double[] y;
        public final String[] featureNames;
        public final String targetName;

        public Dataset(double[][] X, double[] y, String[] featureNames, String targetName) {
            this.X = X;
            this.y = y;
            this.featureNames = featureNames;
            this.targetName = targetName;
        }
    }

    /**
     * Load a CSV with a header row; the target is a column name (String), an index (Integer), or
     * the last column when null.
     * A column holding any non-numeric cell is encoded as category indices in order of first
     * appearance.
     */
    public static Dataset loadCsv(String path, Object targetColumn) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) rows.add(parseLine(line));
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read CSV file: " + path, e);
        }
        String[] header = rows.remove(0);
        int target = targetColumn == null ? header.length - 1 : targetColumn instanceof Integer
            ? (Integer) targetColumn : Arrays.asList(header).indexOf(String.valueOf(targetColumn));
        if (target < 0 || target >= header.length) {
            throw new RuntimeException("Unknown target column: " + targetColumn + " in " + path);
        }
        double[][] columns = new double[header.length][];
        for (int j = 0; j < header.length; j++) {
            columns[j] = encodeColumn(rows, j);
        }
        double[][] X = new double[rows.size()][header.length - 1];
        String[] featureNames = new String[header.length - 1];
        for (int j = 0, f = 0; j < header.length; j++) {
            if (j == target) continue;
            featureNames[f] = header[j];
            for (int i = 0; i < rows.size(); i++) X[i][f] = columns[j][i];
            f++;
        }
        logger.debug("Loaded {} rows from {}", rows.size(), path);
        return new Dataset(X, columns[target], featureNames, header[target]);
    }

    /**
     * Load a CSV whose last column is the target
     */
    public static Dataset loadCsv(String path) {
        return loadCsv(path, null);
    }

    /**
     * A short summary: samples, features, target and its distinct values
     */
    public static String getDatasetInfo(Dataset dataset) {
        return String.format("Samples: %d, Features: %d %s, Target: %s (%d distinct values)",
            dataset.X.length, dataset.featureNames.length, Arrays.toString(dataset.featureNames),
            dataset.targetName, Arrays.stream(dataset.y).distinct().count());
    }

    private static double[] encodeColumn(List<String[]> rows, int j) {
        double[] values = new double[rows.size()];
        try {
            for (int i = 0; i < rows.size(); i++) values[i] = Double.parseDouble(rows.get(i)[j]);
        } catch (NumberFormatException e) {
            Map<String, Integer> categories = new LinkedHashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                values[i] = categories.computeIfAbsent(rows.get(i)[j], k -> categories.size());
            }
        }
        return values;
    }

    /**
     * Split one line on commas outside double quotes; "" inside quotes is a quote
     */
    private static String[] parseLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString().trim());
        return fields.toArray(new String[0]);
    }
}
