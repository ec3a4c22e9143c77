/*
 * Writes a small CSV with a quoted comma, doubled quotes and text columns into a temporary
 * directory. It then checks the loader with the target chosen by name, by index and by default,
 * along with the summary string and the error for an unknown name.
 */
package org.tordetro.datasets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV loading: quoting, text columns and the choice of target
 */
class DataLoadersTest {
    @Test
    void loadsQuotedAndTextColumnsWithTheChosenTarget(@TempDir Path dir) throws IOException {
        // The note column is all text, so it encodes as 0, 1, 2 by first appearance; in color, red
        // is 0 and blue is 1.
        Path csv = Files.writeString(dir.resolve("data.csv"), "id,\"note, free\",color,value\n"
            + "1,\"a, b\",red,10\n2,plain,blue,20\n3,\"say \"\"hi\"\"\",red,30\n");
        String path = csv.toString();

        DataLoaders.Dataset byName = DataLoaders.loadCsv(path, "color");
        assertArrayEquals(new String[]{"id", "note, free", "value"}, byName.featureNames);
        assertArrayEquals(new double[]{0, 1, 0}, byName.y);
        // Third row: id 3, third distinct note 2, value 30.
        assertArrayEquals(new double[]{3, 2, 30}, byName.X[2]);

        DataLoaders.Dataset byIndex = DataLoaders.loadCsv(path, 0);
        assertArrayEquals(new double[]{1, 2, 3}, byIndex.y);
        // With id as the target, row 2 keeps note "plain" as 1, color blue as 1, and value 20.
        assertArrayEquals(new double[]{1, 1, 20}, byIndex.X[1]);

        assertArrayEquals(new double[]{10, 20, 30}, DataLoaders.loadCsv(path).y);
        assertTrue(DataLoaders.getDatasetInfo(byName).contains("Samples: 3, Features: 3"));

        RuntimeException e = assertThrows(RuntimeException.class, () -> DataLoaders.loadCsv(path, "price"));
        // The message starts with the target exactly as it was passed in.
        assertTrue(e.getMessage().startsWith("Unknown target column: price"), e.getMessage());
    }
}
