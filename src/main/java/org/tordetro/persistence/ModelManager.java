package org.tordetro.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Keeps saved models together in one directory
 */
public class ModelManager {
    private final String modelsDirectory;

    /**
     * Use the directory, creating it if it is missing
     */
    public ModelManager(String modelsDirectory) {
        this.modelsDirectory = modelsDirectory;
        try {
            Files.createDirectories(Paths.get(modelsDirectory));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create models directory: " + modelsDirectory, e);
        }
    }

    /**
     * The directory models are saved in
     */
    public String getModelsDirectory() {
        return modelsDirectory;
    }
}
