/*
 * Parses an XML description of languages and categories with SAX and keeps the results on the
 * loader: file paths by key, a Category per language indexed by its idx, and the code-to-idx maps.
 * Elements must come in order. The languages and categories sections must both close before any
 * language element, since only then is the Category array built. A category element works on the
 * language chosen by the last language element, and a concept element works on the category last
 * chosen. The handler is created per parse, but the maps are not, so each parse adds to them.
 */
package com.ralmelix.livemark.dictionary.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.dictionary.Category;
import com.b.util.IoUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LanguageDataLoader {

    /**
     * Indexed by each language entry's idx; null until both sections have closed.
     */
    private Category[] languages;

    /**
     * Maps the key attribute of each file element to its path, joined with the directory of the
     * most recent files element when that element has one.
     */
    private Map<String, String> filePaths = new HashMap<String, String>();

    /**
     * Maps a category entry's code to its idx. That idx is later passed to
     * BasicCategory.fromOrdinal, so it is read as a BasicCategory ordinal.
     */
    private Map<String, Integer> categoryIndices = new HashMap<String, Integer>();

    private Map<String, Integer> languageIndices = new HashMap<String, Integer>();

    private class LanguageXmlHandler extends DefaultHandler {

        /**
         * 0 before any section, 1 inside languages, 2 inside categories. endElement does not reset
         * it, so it keeps the last section's value.
         */
        private int state = 0;

        private BasicCategory category = null;

        private Category language = null;

        private String folder;

        /**
         * Both lists exist only from the opening of their section until the tables are built,
         * which sets them back to null.
         */
        private List<LanguageEntry> categories;

        private List<LanguageEntry> languages;

        /**
         * A missing attribute gives -1. Non-numeric text throws NumberFormatException, which
         * parse does not wrap.
         */
        private int getAttInt(Attributes att, String name) {
            String val = att.getValue(name);
            return val != null ? Integer.parseInt(val) : -1;
        }

        /**
         * A missing attribute gives -1, which the concept branch rejects as a negative weight.
         */
        private float getAttFloat(Attributes att, String name) {
            String val = att.getValue(name);
            return val != null ? Float.parseFloat(val) : -1;
        }

        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {

            if ("languages".equals(name)) {
                state = 1;
                languages = new ArrayList<LanguageEntry>();
            } else if ("categories".equals(name)) {
                state = 2;
                categories = new ArrayList<LanguageEntry>();
            } else if ("files".equals(name)) {
                folder = attributes.getValue("directory");
            } else if ("file".equals(name)) {
                String key = attributes.getValue("key");
                String fName = attributes.getValue("name");
                if (fName == null || key == null) {
                    throw new SAXException("missing required attribute in file element.");
                }
                File f = folder != null ? new File(folder, fName) : new File(
                        fName);
                filePaths.put(key, f.getPath());

            } else if ("entry".equals(name)) {
                // Entries are allowed only once a languages or categories element has set state;
                // in state 0 an entry throws "Unexpected entry."
                Map<String, Integer> mapi = null;
                switch (state) {
                    case 1: {
                        mapi = languageIndices;
                        break;
                    }
                    case 2: {
                        mapi = categoryIndices;
                        break;
                    }
                    default: {
                        throw new SAXException("Unexpected entry.");
                    }
                }
                LanguageEntry le = new LanguageEntry(attributes,
                        mapi == languageIndices);
                // Codes must be unique within their section. After the check, the map records code
                // to idx.
                if (mapi.containsKey(le.code)) {
                    throw new SAXException("Duplicate entry: " + le.code);
                } else {
                    switch (state) {
                        case 1: {
                            languages.add(le);
                            break;
                        }
                        case 2: {
                            categories.add(le);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    mapi.put(le.code, le.index);
                }
            } else if ("language".equals(name)) {
                // Picks the Category that later category and concept elements modify. A code
                // absent from the languages section throws.
                if (LanguageDataLoader.this.languages != null) {
                    String code = attributes.getValue("code");
                    if (code != null && languageIndices.containsKey(code)) {
                        int ix = languageIndices.get(code);
                        language = LanguageDataLoader.this.languages[ix];

                    } else {
                        throw new SAXException("Invalid code for " + name);
                    }
                } else {
                    throw new SAXException("Unexpected language element");
                }
            } else if ("category".equals(name)) {
                String code = attributes.getValue("code");
                if (code != null && categoryIndices.containsKey(code)) {
                    category = BasicCategory.fromOrdinal(categoryIndices.get(code));
                    // sensibility is applied only when it is above 0. A missing attribute gives
                    // -1, and both -1 and 0 leave the index unchanged.
                    int idx = getAttInt(attributes, "sensibility");
                    if (idx > 0) {
                        language.setIndex(category, idx);
                    }
                } else {
                    throw new SAXException("Invalid code (" + code
                            + ") for " + name);
                }

            } else if ("concept".equals(name)) {
                int idx = getAttInt(attributes, "idx");
                // The concept index must be 0 to 3, so idx="4" or a missing idx (-1) throws. A
                // weight below 0, including a missing one, also throws.
                if (idx >= 0 && idx <= 3) {
                    float w = getAttFloat(attributes, "weight");
                    if (w < 0) {
                        throw new SAXException("Invalid concept weight for index: " + idx);
                    } else {
                        language.setWeightAt(category, idx, w);
                    }
                } else {
                    throw new SAXException("Invalid concept index: "+ idx);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            // Whichever of the two sections closes second triggers the build. The first to close
            // finds the other list still null and does nothing.
            if ("languages".equals(name)) {
                if (categories != null) {
                    // file is load categories before languages
                    buildLanguageTables();
                }
            } else if ("categories".equals(name)) {
                if (languages != null) {
                    buildLanguageTables();
                }
            }
        }

        /**
         * Sizes the array by the number of language entries and stores each entry at its idx, so
         * idx values must run from 0 to count-1. Entries with idx 0, 1 and 2 fill an array of 3,
         * while an idx of 3 among three entries throws ArrayIndexOutOfBoundsException, which parse
         * does not wrap. The entry's code becomes the Category name, its idx the Category code,
         * its file the full name and its name the description.
         */
        private void buildLanguageTables() {
            LanguageDataLoader.this.languages = new Category[languages
                    .size()];
            for (LanguageEntry e : languages) {
                Category lang = new Category();
                lang.setName(e.code);
                lang.setCode(e.index);
                lang.setFullName(e.file);
                lang.setDescription(e.name);
                LanguageDataLoader.this.languages[lang.getCode()] = lang;
            }
            // Clearing both lists makes later end tags skip the build.
            languages = categories = null;
        }
    }

    private static class LanguageEntry {

        public int index;

        public String name;

        public String code;

        public String file;

        /**
         * Every entry needs code, name and a non-negative idx; file is required only for language
         * entries. A non-numeric idx throws NumberFormatException rather than SAXException.
         */
        LanguageEntry(Attributes att, boolean lang) throws SAXException {
            code = att.getValue("code");
            if (code == null) {
                throw new SAXException("code is mandatory in entry.");
            }
            name = att.getValue("name");
            if (name == null) {
                throw new SAXException("Invalid name attribute");
            }
            String idx = att.getValue("idx");
            index = idx != null ? Integer.parseInt(idx) : -1;
            if (index < 0) {
                throw new SAXException("Invalid index attribute: " + name);
            }
            if (lang) {
                file = att.getValue("file");
                if (file == null) {
                    throw new SAXException("Invalid language file");
                }
            }
        }

    }

    /**
     * SAXException and ParserConfigurationException are rethrown as IOException via
     * IoUtils.createIOException, while runtime exceptions such as NumberFormatException pass
     * through unchanged. Because the index maps live on the loader, parsing the same data twice
     * with one loader fails with "Duplicate entry".
     */
    public void parse(InputStream data) throws IOException {
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            // the data file needs no external entities
            XMLReader reader = parser.getXMLReader();
            disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
            disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
            parser.parse(data, new LanguageXmlHandler());
        } catch (SAXException e) {
            throw IoUtils.createIOException("Error while parsing XML file", e);
        } catch (ParserConfigurationException e) {
            throw IoUtils.createIOException("Error while parsing XML file", e);
        }
    }

    /**
     * setFeature signals unknown or unsupported features with SAXNotRecognizedException or
     * SAXNotSupportedException. Both are subclasses of SAXException, so catching SAXException
     * covers them.
     */
    private static void disableFeature(XMLReader reader, String feature) {
        try {
            reader.setFeature(feature, false);
        } catch (SAXException e) {
            // feature not supported by this parser; keep its default
        }
    }

    /**
     * Returns this loader's own map, filled during parse.
     */
    public Map<String, String> getFilePaths() {
        return filePaths;
    }

    /**
     * Returns the internal array, which is null until a parse has closed both sections.
     */
    public Category[] getLanguages() {
        return languages;
    }

}
