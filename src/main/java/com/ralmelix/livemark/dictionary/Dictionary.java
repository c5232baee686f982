/*
 * Locates a dictionary directory, reads its data definition at once to build the category array,
 * then reads the language map, each category's analysis and dictionary files, and an optional word
 * filter on a background single-thread executor. loadDictionary must run before load, since
 * loadData uses the directory and the ArchiveReader it sets. Every accessor goes through
 * getLoadedData, which blocks on the pending Future and yields null (or a count of 0) when no load
 * was started, after cancellation, or when the background task failed. The background task fills
 * in the same Category objects that parseCategories returned.
 */
package com.ralmelix.livemark.dictionary;

import com.ralmelix.archive.ArchiveReader;
import com.ralmelix.cipher.CipherProvider;
import com.ralmelix.livemark.dictionary.loader.FeatureTypes;
import com.ralmelix.livemark.dictionary.loader.FilterWordsLoader;
import com.ralmelix.livemark.dictionary.loader.LanguageDataLoader;
import com.ralmelix.livemark.dictionary.loader.LanguagesLoader;
import com.ralmelix.livemark.dictionary.loader.WeightedWordsLoader;
import com.ralmelix.notification.NotificationCenter;
import com.b.util.IoUtils;
import com.b.util.WordMap;
import com.garvivel.engine.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * Represents a language dictionary information.
 * @see Category
 */
public class Dictionary {

    protected static final Logger log = Engine.LOG;

    private static final String LANGUAGES_FILE = "languages.def";
    private static final String DATA_FILE = "data.def";
    private static final String ANALYSE_DIR = "analyse";
    private static final String POSTANALYSE_DIR = "postanalyse";

    public static final String LIBRARY_LOADED_NOTIFICATION = "LibraryDidLoadNotification";
    public static final String WORD_FILTER_KEY = "WordFilter";
    public static final String STRICT_FILTER_KEY = "StrictFilter";
    /**
     * File names keyed by entries such as WORD_FILTER_KEY; set by parseCategories on the calling
     * thread before the background task is submitted, so the task can read them through
     * getClassName.
     */
    Map<String, String> classNames;
    private File directory;
    private ArchiveReader loader;
    /**
     * Null until loadData submits the background task, and null again after cancelLoading.
     */
    private Future<Data> loadTask;

    static {
        // Runs once when the class is initialized, so it happens before any instance can start
        // loading.
        FeatureTypes.registerTypes();
    }

    /**
     * Sets the dictionary directory and the archive reader.
     * @param path the path of the dictionary resources
     */
    public void loadDictionary(String path, CipherProvider provider) {
        assert(path != null);
        File dir = new File (path);
        // A relative path missing from the working directory is looked up as a classpath resource
        // instead. An absolute path is kept even when it does not exist, so for a missing absolute
        // directory the failure comes later from loadData, when data.def is not found.
        if (!dir.isAbsolute() && !dir.exists()) {
            dir = null;
            URL url = getClass().getClassLoader().getResource(path);
            if (url != null) dir = IoUtils.toFile(url);
        }
        if (dir == null)
            throw new IllegalArgumentException("Invalid dictionary path: " + path);
        // Each call replaces the previous reader; the background task keeps the reader it captured
        // when it was submitted.
        loader = new ArchiveReader(provider);
        setDirectory(dir);
    }

    protected void setDirectory(File directory) {
        assert directory != null;
        this.directory = directory;
    }

    /**
     * The status of loading the dictionary.
     * @return Whether loading of the dictionary has been started
     */
    public boolean isLoaded() {
        // True as soon as a background task exists, even while it is still running or after it has
        // failed.
        return loadTask != null;
    }

    /**
     * Load the dictionary
     */
    public void load() throws IOException {
        // loadData returns once data.def is parsed and the rest is submitted, so listeners of this
        // notification may call accessors that then block until the background read ends.
        loadData(getDirectory());
        NotificationCenter.getInstance().postNotification(LIBRARY_LOADED_NOTIFICATION, this);
    }

    protected ArchiveReader getLoader() {
        return loader;
    }

    /**
     * Cancels the loading of the file contents
     */
    protected boolean cancelLoading() {
        // cancel(true) interrupts a running read; clearing the field makes isLoaded false, so a
        // later load starts over.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
        return true;
    }

    private Data getLoadedData() {
        // Reads the field once so the null check and get act on the same task even if
        // cancelLoading clears the field in between.
        Future<Data> task = loadTask;
        try {
            // Blocks the caller until the background read ends. A failed task makes every later
            // call log the same error again and return null.
            return task != null && !task.isCancelled() ? task.get() : null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the accessor
            // then returns null.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.error("Library loading error", e);
        }
        return null;
    }

    /**
     * Returns the word filter map.
     * @return The filter words, or null if not loaded
     */
     public WordMap<FilterWordsLoader.FilterApplier> getWordFilter() {
         Data data = getLoadedData();
         return data != null ? data.wordFilter : null;
     }

    /**
     * Returns the language map.
     * @return The language words, or null if not loaded
     */
    public WordMap<LanguagesLoader.FloatApplier> getLanguages() {
        Data data = getLoadedData();
        return data != null ? data.languages : null;
    }
    
    /**
     * Returns the category for the given code.
     * @param hash The category code
     * @return The category, or null if not loaded or out of range
     */
    public Category getCategory(int hash) {
        Data data = getLoadedData();
        // The code is used as a direct array index: with 5 categories, codes -1 and 5 give null,
        // as does any null slot inside the array.
        Category result = data != null && data.categories != null && hash >= 0 && hash < data.categories.length
                ? data.categories[hash] : null;
        return result;
    }

    /**
     * Returns the category description.
     * @param hash The category code
     * @return The category description
     */
    public String getCategoryDescription(int hash) {
        Category category = getCategory(hash);
        return (category != null) ? category.getDescription() : null;
    }

    /**
     * Returns the category name.
     * @param hash The category code
     * @return The category simple name
     */
    public String getCategoryName(int hash) {
        Category category = getCategory(hash);
        return (category != null) ? category.getName() : null;
    }

    /**
     * Returns the category dictionary.
     * @param hash The category code
     * @return The category term list.
     */
    public EntryMap getCategoryDictionary(int hash) {
        Category category = getCategory(hash);
        return (category != null) ? category.getDictionary() : null;
    }

    /**
     * Returns the category analysis map.
     * @param hash The category code
     * @return The analysis map of the category.
     */
    public WordMap<WeightedWordsLoader.MatrixApplier> getCategoryAnalysis(int hash) {
        Category category = getCategory(hash);
        return (category != null) ? category.getAnalysis() : null;
    }

    public int getCategoryCount() {
        Data data = getLoadedData();
        return data != null && data.categories != null ? data.categories.length : 0;
    }

    private Category[] parseCategories(InputStream input) throws IOException {
        LanguageDataLoader loader = new LanguageDataLoader();
        log.trace("Loading Dictionary def");
        loader.parse(input);
        log.trace("Dictionary def loaded");
        // Must be stored before the background task starts, because the word filter lookup reads
        // these paths.
        classNames = loader.getFilePaths();
        return loader.getLanguages();
    }

    protected String getClassName(String key) {
        return (classNames != null) ? classNames.get(key) : null;
    }

    protected void loadData(final File directory) throws IOException {
        log.info("Loading Core Data from {}", directory);
        final ArchiveReader reader = getLoader();

        File defFile = new File(directory, DATA_FILE);
        // A missing data.def raises IllegalArgumentException rather than IOException, before any
        // stream is opened.
        if (!defFile.exists()) throw new IllegalArgumentException("Data definition file not found in " + directory);
        InputStream raw = new FileInputStream(defFile);
        InputStream stream = null;
        try {
            // The finally block closes this wrapping stream when openStream succeeded, and
            // otherwise the raw file stream.
            stream = reader.openStream(raw);
            // Parsed on the calling thread, so errors in data.def reach the caller of load as an
            // IOException; errors in later files only surface through the Future and are logged by
            // getLoadedData.
            final Category[] categories = parseCategories(stream);

            // the remaining resources are read in the background
            ExecutorService executor = Executors.newSingleThreadExecutor();
            loadTask = executor.submit(new Callable<Data>() {
                @Override
                public Data call() throws IOException {
                    Data data = new Data();
                    data.categories = categories;

                    File langFile = new File(directory, LANGUAGES_FILE);
                    // A missing languages.def fails the whole task, so even the already parsed
                    // categories become unreachable: getCategory then returns null.
                    if (!langFile.exists()) throw new IOException("Language definition file not found in " + directory);
                    InputStream defStream = new FileInputStream(langFile);
                    try {
                        data.languages = (WordMap<LanguagesLoader.FloatApplier>) reader.read(defStream);
                    } finally {
                        defStream.close();
                    }
                    File analyse = new File(directory, ANALYSE_DIR);
                    File postanalyse = new File(directory, POSTANALYSE_DIR);
                    // Only the analyse directory is required; a missing postanalyse directory
                    // means no files are found, so every category dictionary stays null.
                    if (!analyse.isDirectory()) throw new IOException("Cannot find valid analyze directory in : " + directory);
                    for (Category category : data.categories) {
                        if (category != null) {
                            // Both files are named by the category full name; a missing file
                            // leaves that map null, and null slots in the array are skipped.
                            String name = category.getFullName();
                            File file = new File(analyse, name);
                            if (file.exists()) {
                                InputStream input  = new FileInputStream(file);
                                try {
                                    category.setAnalysis((WordMap<WeightedWordsLoader.MatrixApplier>) reader.read(input));
                                } finally {
                                    input.close();
                                }
                            }
                            file = new File(postanalyse, name);
                            if (file.exists()) {
                                InputStream input  = new FileInputStream(file);
                                try {
                                    category.setDictionary((EntryMap) reader.read(input));
                                } finally {
                                    input.close();
                                }
                            }
                        }
                    }

                    File wordsFilterFile = null;
                    // The filter file name comes from the data definition paths; with no entry or
                    // no file, wordFilter stays null and no error is raised.
                    String className = getClassName(WORD_FILTER_KEY);
                    if (className != null) {
                        wordsFilterFile = new File(directory, className);
                    }
                    if (wordsFilterFile != null && wordsFilterFile.exists()) {
                        InputStream input  = new FileInputStream(wordsFilterFile);
                        try {
                            data.wordFilter = (WordMap<FilterWordsLoader.FilterApplier>) reader.read(input);
                        } finally {
                            input.close();
                        }
                    }

                    log.debug("Dictionary loaded");
                    return data;
                }
            });
            executor.shutdown();
        } finally {
            if (stream != null) stream.close();
            else raw.close();
        }
    }

    protected File getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        int count = 0;
        int score = 0;
        // Reads data only when the task has finished, so toString never blocks; a failed task
        // gives 0/0. With 10 slots of which 8 hold categories the text reads 8/10 languages.
        Data data = loadTask != null && loadTask.isDone() ? getLoadedData() : null;
        if (data != null && data.categories != null) {
            for (Category category : data.categories) {
                if (category != null) count++;
            }
            score = data.categories.length;
        }
        return "Dictionary Map {\n" +
                "\t- " + count + "/" + score + " languages.\n" +
                "}";
    }

    /**
     * Holder built entirely by the background task and handed to callers through the Future's
     * result.
     */
    private static class Data {
        Category[] categories;
        WordMap<LanguagesLoader.FloatApplier> languages;
        WordMap<FilterWordsLoader.FilterApplier> wordFilter;
    }
}
