/*
 * Connects to the Kaggle dataset web API with HTTP basic authentication, turns its JSON listings
 * into DatasetInfo records, and downloads datasets into a local directory. Listing calls go
 * through makeApiRequest and then parseDatasetInfo. downloadAndLoad runs downloadDataset, which
 * calls downloadFile and, for archives, extractZipFile; findMainCsvFile then picks the CSV to pass
 * to DataLoaders. Every request shares one HTTP client and one set of credentials, and no request
 * works once close() has run. Public methods wrap checked failures in RuntimeException, with the
 * cause attached.
 */
package org.tordetro.datasets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kaggle Dataset Integration
 * 
 * Provides integration with Kaggle's dataset API
 */
public class KaggleIntegration {
    private static final Logger logger = LoggerFactory.getLogger(KaggleIntegration.class);
    
    /**
     * Read once, when the class loads, so setting the property later has no effect. Request URLs
     * are built by appending to it directly, so it should not end in a slash.
     */
    private static final String KAGGLE_API_BASE = System.getProperty("kaggle.api.base", "https://www.kaggle.com/api/v1");
    private final String username;
    private final String apiKey;
    /**
     * Joined to file names with "/" when building download paths, so a trailing separator here
     * yields a doubled one.
     */
    private final String downloadDir;
    /**
     * Shared by every request this instance makes; close() shuts it down.
     */
    private final CloseableHttpClient httpClient;
    private final ObjectMapper objectMapper;
    
    /**
     * Kaggle API credentials
     */
    public static class KaggleCredentials {
        public final String username;
        public final String key;
        
        public KaggleCredentials(String username, String key) {
            this.username = username;
            this.key = key;
        }
        
        /**
         * Load credentials from kaggle.json file
         */
        public static KaggleCredentials fromFile(String configPath) {
            // Expects a JSON object with "username" and "key" fields. A missing field makes get()
            // return null, so asText() throws; that case, like an unreadable file, is rethrown
            // with the path in the message.
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode config = mapper.readTree(new File(configPath));
                return new KaggleCredentials(
                    config.get("username").asText(),
                    config.get("key").asText()
                );
            } catch (Exception e) {
                throw new RuntimeException("Failed to load Kaggle credentials from " + configPath, e);
            }
        }
        
        /**
         * Load credentials from default location (~/.kaggle/kaggle.json)
         */
        public static KaggleCredentials fromDefaultLocation() {
            String home = System.getProperty("user.home");
            // Built with "/" from user.home. For example, /home/user becomes
            // /home/user/.kaggle/kaggle.json.
            String configPath = home + "/.kaggle/kaggle.json";
            return fromFile(configPath);
        }
    }
    
    /**
     * Dataset information from Kaggle
     */
    public static class DatasetInfo {
        public final String owner;
        public final String name;
        public final String title;
        public final String description;
        public final long size;
        public final String lastUpdated;
        public final int downloadCount;
        public final boolean isPrivate;
        /**
         * Holds the names read from the response's datasetFiles array, or an empty list when that
         * array is absent; the list given to the constructor is stored as is.
         */
        public final List<String> files;
        
        public DatasetInfo(String owner, String name, String title, String description,
                          long size, String lastUpdated, int downloadCount, boolean isPrivate,
                          List<String> files) {
            this.owner = owner;
            this.name = name;
            this.title = title;
            this.description = description;
            this.size = size;
            this.lastUpdated = lastUpdated;
            this.downloadCount = downloadCount;
            this.isPrivate = isPrivate;
            this.files = files;
        }
        
        public String getFullName() {
            // Gives the same owner/name form used in the request paths, e.g. "acme/titanic".
            return owner + "/" + name;
        }
        
        @Override
        public String toString() {
            // Size is the raw totalBytes count, and the Files figure is the number of names in the
            // files list, not a count from the server.
            return String.format("Dataset: %s\nTitle: %s\nSize: %d bytes\nFiles: %d\nDownloads: %d",
                getFullName(), title, size, files.size(), downloadCount);
        }
    }
    
    /**
     * Create Kaggle integration with credentials
     */
    public KaggleIntegration(KaggleCredentials credentials, String downloadDir) {
        this.username = credentials.username;
        this.apiKey = credentials.key;
        this.downloadDir = downloadDir;
        this.httpClient = HttpClients.createDefault();
        this.objectMapper = new ObjectMapper();
        
        // Create download directory
        try {
            // Succeeds when the directory already exists; any other failure stops construction.
            Files.createDirectories(Paths.get(downloadDir));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create download directory: " + downloadDir, e);
        }
    }
    
    /**
     * Create Kaggle integration with the default download directory
     */
    public KaggleIntegration(KaggleCredentials credentials) {
        // A relative path, resolved against the process working directory.
        this(credentials, "./kaggle_datasets");
    }
    
    /**
     * Search for datasets on Kaggle
     */
    public List<DatasetInfo> searchDatasets(String query, int maxResults) {
        try {
            // The query is URL-encoded, so "house prices" becomes "house+prices". maxResults is
            // used as the page size unchecked, and only page 1 is requested, so at most one page
            // comes back.
            String url = KAGGLE_API_BASE + "/datasets/list?search=" + 
                        URLEncoder.encode(query, StandardCharsets.UTF_8) + 
                        "&page=1&pageSize=" + maxResults;
            
            JsonNode response = makeApiRequest(url);
            List<DatasetInfo> datasets = new ArrayList<>();
            
            // Expects a top-level JSON array with one dataset object per element.
            for (JsonNode dataset : response) {
                datasets.add(parseDatasetInfo(dataset));
            }
            
            return datasets;
        } catch (Exception e) {
            throw new RuntimeException("Failed to search datasets: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get dataset information
     */
    public DatasetInfo getDatasetInfo(String owner, String name) {
        try {
            // Owner and name go into the path unencoded, unlike the search query above.
            String url = KAGGLE_API_BASE + "/datasets/view/" + owner + "/" + name;
            JsonNode response = makeApiRequest(url);
            return parseDatasetInfo(response);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get dataset info: " + e.getMessage(), e);
        }
    }
    
    /**
     * Download dataset files
     */
    public String downloadDataset(String owner, String name, String fileName) {
        try {
            String url = KAGGLE_API_BASE + "/datasets/download/" + owner + "/" + name;
            // An empty fileName is treated like null when building the URL, but the log check
            // below tests only for null, so an empty name still logs a line.
            if (fileName != null && !fileName.isEmpty()) {
                url += "/" + fileName;
            }
            
            logger.info("Downloading dataset: {}/{}", owner, name);
            if (fileName != null) {
                logger.info("Specific file: {}", fileName);
            }
            
            // The local base name joins owner and name with an underscore, e.g. "acme/titanic"
            // gives "acme_titanic"; downloadFile chooses the extension.
            String downloadPath = downloadFile(url, owner + "_" + name);
            
            // If it's a zip file, extract it
            if (downloadPath.endsWith(".zip")) {
                // replace removes every ".zip" in the path, not only the suffix. For example,
                // ./kaggle_datasets/acme_titanic.zip extracts into ./kaggle_datasets/acme_titanic.
                String extractDir = downloadPath.replace(".zip", "");
                // The archive is deleted only after extraction finishes; if extraction throws, the
                // zip stays on disk.
                extractZipFile(downloadPath, extractDir);
                
                // Clean up zip file
                Files.deleteIfExists(Paths.get(downloadPath));
                
                return extractDir;
            }
            
            return downloadPath;
        } catch (Exception e) {
            throw new RuntimeException("Failed to download dataset: " + e.getMessage(), e);
        }
    }
    
    /**
     * Download and load dataset as TordeTro Dataset
     */
    public DataLoaders.Dataset downloadAndLoad(String owner, String name, Object targetColumn) {
        // Downloads the whole dataset each time (fileName null), overwriting files from earlier
        // downloads of the same dataset.
        try {
            // Download dataset
            String datasetPath = downloadDataset(owner, name, null);
            
            // Find main CSV file
            String csvFile = findMainCsvFile(datasetPath);
            // findMainCsvFile returns null both when no CSV exists and when listing fails, so both
            // end here.
            if (csvFile == null) {
                throw new RuntimeException("No CSV file found in dataset: " + owner + "/" + name);
            }
            
            logger.info("Loading CSV file: {}", csvFile);
            
            // Load as TordeTro dataset
            if (targetColumn != null) {
                // A null targetColumn selects the one-argument loader; any other value goes to the
                // two-argument overload unchanged.
                return DataLoaders.loadCsv(csvFile, targetColumn);
            } else {
                return DataLoaders.loadCsv(csvFile);
            }
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to download and load dataset: " + e.getMessage(), e);
        }
    }
    
    /**
     * Download and load dataset (no target column specified)
     */
    public DataLoaders.Dataset downloadAndLoad(String owner, String name) {
        return downloadAndLoad(owner, name, null);
    }
    
    /**
     * Get popular datasets by category
     */
    public List<DatasetInfo> getPopularDatasets(String category, int maxResults) {
        try {
            // Sorted by votes. The category is optional and is only added as a search term.
            String url = KAGGLE_API_BASE + "/datasets/list?sortBy=votes&page=1&pageSize=" + maxResults;
            if (category != null && !category.isEmpty()) {
                url += "&search=" + URLEncoder.encode(category, StandardCharsets.UTF_8);
            }
            
            JsonNode response = makeApiRequest(url);
            List<DatasetInfo> datasets = new ArrayList<>();
            
            for (JsonNode dataset : response) {
                datasets.add(parseDatasetInfo(dataset));
            }
            
            return datasets;
        } catch (Exception e) {
            throw new RuntimeException("Failed to get popular datasets: " + e.getMessage(), e);
        }
    }
    
    /**
     * Close the integration and release resources
     */
    public void close() {
        try {
            // Afterwards this instance can no longer make requests.
            httpClient.close();
        } catch (IOException e) {
            // Failures on close are ignored
        }
    }
    
    // Private helper methods
    
    private JsonNode makeApiRequest(String url) throws IOException {
        // Any status of 300 or above raises IOException, including a redirect the client has not
        // followed. The whole body is read into a String before it is parsed as JSON.
        HttpGet request = new HttpGet(url);
        
        // Add basic auth header
        String auth = username + ":" + apiKey;
        // Basic authentication sends Base64 of "username:key" in UTF-8; for example, "u:k" encodes
        // to "dTpr".
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        request.setHeader("Authorization", "Basic " + encodedAuth);
        request.setHeader("User-Agent", "TordeTro-Java/1.0");
        
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The response is closed by try-with-resources whether parsing succeeds or throws.
            if (response.getCode() >= 300) {
                throw new IOException("Kaggle API answered HTTP " + response.getCode() + " for " + url);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    return objectMapper.readTree(EntityUtils.toString(entity));
                } catch (Exception e) {
                    throw new IOException("Failed to parse response", e);
                }
            } else {
                throw new IOException("Empty response from Kaggle API");
            }
        }
    }
    
    private String downloadFile(String url, String baseName) throws IOException {
        HttpGet request = new HttpGet(url);
        
        // Add basic auth header
        String auth = username + ":" + apiKey;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        request.setHeader("Authorization", "Basic " + encodedAuth);
        request.setHeader("User-Agent", "TordeTro-Java/1.0");
        
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            if (response.getCode() >= 300) {
                throw new IOException("Kaggle API answered HTTP " + response.getCode() + " for " + url);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Starts from owner_name; the extension depends on the response headers, below.
                String fileName = baseName;
                
                // Choose the file extension from the Content-Type header
                Header contentType = response.getFirstHeader("Content-Type");
                // A Content-Type containing "zip", such as application/zip, gives a .zip name,
                // which is what makes downloadDataset extract it. Otherwise ".csv" is added only
                // when the name has no dot, so a dataset named "data.v2" keeps the name
                // acme_data.v2 with no extension.
                if (contentType != null && contentType.getValue().contains("zip")) {
                    fileName += ".zip";
                } else if (!fileName.contains(".")) {
                    fileName += ".csv";
                }
                
                // Written straight into downloadDir, replacing any earlier file with the same
                // name.
                String filePath = downloadDir + "/" + fileName;
                
                try (InputStream inputStream = entity.getContent();
                     FileOutputStream outputStream = new FileOutputStream(filePath)) {
                    // Streams the body to disk in chunks instead of holding it all in memory.
                    IOUtils.copy(inputStream, outputStream);
                }
                
                logger.info("Downloaded: {}", filePath);
                return filePath;
            } else {
                throw new IOException("Failed to download file from: " + url);
            }
        }
    }
    
    private void extractZipFile(String zipFilePath, String extractDir) throws IOException {
        Files.createDirectories(Paths.get(extractDir));
        // The normalized absolute root that each entry path is checked against.
        Path targetDir = Paths.get(extractDir).toAbsolutePath().normalize();
        
        try (FileInputStream fis = new FileInputStream(zipFilePath);
             ZipArchiveInputStream zis = new ZipArchiveInputStream(fis)) {
            
            ZipArchiveEntry entry;
            while ((entry = zis.getNextZipEntry()) != null) {
                // Directory entries are skipped; folders come into being only as parents of files,
                // so empty folders in the archive are not recreated.
                if (!entry.isDirectory()) {
                    String fileName = entry.getName();
                    Path filePath = Paths.get(extractDir, fileName);
                    
                    // Reject entries that would land outside the extraction directory
                    if (!filePath.toAbsolutePath().normalize().startsWith(targetDir)) {
                        throw new IOException("Zip entry outside target directory: " + fileName);
                    }
                    
                    // Create parent directories
                    Files.createDirectories(filePath.getParent());
                    
                    try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
                        // Copies only the current entry, because the zip stream reports
                        // end-of-data at each entry boundary until getNextZipEntry moves on.
                        IOUtils.copy(zis, fos);
                    }
                    
                    logger.debug("Extracted: {}", filePath);
                }
            }
        }
    }
    
    /**
     * Returns an absolute CSV path, or null when there is none or the lookup throws.
     */
    private String findMainCsvFile(String datasetPath) {
        try {
            File dir = new File(datasetPath);
            if (!dir.exists()) return null;
            
            // If it's already a file, return it
            if (dir.isFile() && datasetPath.endsWith(".csv")) {
                return datasetPath;
            }
            
            // Find CSV files in directory
            File[] csvFiles = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".csv"));
            if (csvFiles == null || csvFiles.length == 0) {
                return null;
            }
            
            // Prefer a file named like "train", otherwise the largest CSV file
            File mainFile = Arrays.stream(csvFiles)
                .filter(f -> f.getName().toLowerCase().contains("train"))
                .findFirst()
                .orElse(Arrays.stream(csvFiles)
                    .max(Comparator.comparing(File::length))
                    .orElse(csvFiles[0]));
            
            return mainFile.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * path() yields a missing node for absent fields, so they become "", 0 or false instead of
     * throwing as get() does in fromFile.
     */
    private DatasetInfo parseDatasetInfo(JsonNode dataset) {
        String owner = dataset.path("ownerName").asText();
        String name = dataset.path("datasetSlug").asText();
        String title = dataset.path("title").asText();
        String description = dataset.path("subtitle").asText();
        long size = dataset.path("totalBytes").asLong();
        String lastUpdated = dataset.path("lastUpdated").asText();
        int downloadCount = dataset.path("downloadCount").asInt();
        boolean isPrivate = dataset.path("isPrivate").asBoolean();
        
        List<String> files = new ArrayList<>();
        JsonNode filesNode = dataset.path("datasetFiles");
        if (filesNode.isArray()) {
            for (JsonNode file : filesNode) {
                files.add(file.path("name").asText());
            }
        }
        
        return new DatasetInfo(owner, name, title, description, size, lastUpdated,
                              downloadCount, isPrivate, files);
    }
}
