/*
 * Writes a model, a description and metadata as three consecutive objects in one file using Java
 * serialization; a reader must read them back in that same order.
 */
package org.tordetro.persistence;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetro.core.BaseEstimator;

/**
 * Saves fitted models with Java serialization
 */
public class ModelPersistence {
    private static final Logger logger = LoggerFactory.getLogger(ModelPersistence.class);

    /**
     * Write the model, then its description, then its metadata to path + ".tordetro"
     */
    public static void save(BaseEstimator model, String path, String description, Map<String, Object> metadata) {
        // The suffix is always appended, so "models/iris" becomes "models/iris.tordetro".
        String file = path + ".tordetro";
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Everything reachable from the model and metadata must be Serializable; otherwise
            // writeObject throws NotSerializableException, an IOException wrapped below.
            out.writeObject(model);
            out.writeObject(description);
            out.writeObject(metadata);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save model to " + file + ": " + e.getMessage(), e);
        }
        // Reached only after the stream has closed without error.
        logger.debug("Saved model to {}", file);
    }
}
