/*
 * Loads INI-style dictionary files into memory and answers lookups from them through static
 * methods on one shared instance. The files hold bracketed section headers, key=value lines and
 * ';' comments, and are stored in a map from language to section name to words. importDictionary
 * fills the map and must run before lookups find anything. translate, getPhrase and getSection
 * each fall back to the default language only when the requested language was never imported.
 */
package common.utils;

import hapax.TemplateDictionary;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SDictionary {
    
    //////////////////////// Instantiate /////////////////////////
    private static final SDictionary instance;
    
    static {
        instance = new SDictionary();
    }
    
    //////////////////////// CLASS /////////////////////////
    //DICTIONARY
    public static class DictionaryWord {
        public final String wordId;
        public final String wordDisplay;

        public DictionaryWord(String id, String display) {
            this.wordId = id;
            this.wordDisplay = display;
        }
    }
    
    public static class DictionarySection {
        public final String lang;
        public final String name;
        public final List<DictionaryWord> wordSet;
        
        public DictionarySection(String lang, String sectionName) {
            this.lang = lang;
            this.name = sectionName;
            wordSet = new ArrayList<DictionaryWord>();
        }
    }
    
    /**
     * One imported language: maps section name to its section.
     */
    public static class DictionaryLanguage extends HashMap<String, DictionarySection> {
        
    }
    
    //////////////////////// attribute /////////////////////////
    private final Map<String, DictionaryLanguage> dictMap;
    private Logger log = Logger.getLogger(SDictionary.class);
    /**
     * Stays null until setDefaultLang is called, and while null no lookup falls back to another
     * language.
     */
    private String defaultLang;

    //////////////////////// CONSTRUCTOR /////////////////////////
    private SDictionary() {
        dictMap = new HashMap<String, DictionaryLanguage>();
    }

    //////////////////////// SERVICE /////////////////////////
    public static void setDefaultLang(String name) {
        instance.defaultLang = name;
    }
    
    /**
     * Reads the file line by line and builds sections as it goes. Any error is logged, not thrown,
     * so the caller cannot tell whether the import succeeded.
     */
    public static void importDictionary(String language, String filePath) {
        try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
            String line;
            String[] split;
            String parent = "";
            DictionaryLanguage lang = new DictionaryLanguage();
            DictionarySection sect = null;
            // The language is registered before any line is read, so an error part-way through
            // leaves the sections read so far in place. Importing the same language again replaces
            // the earlier entry.
            instance.dictMap.put(language, lang);
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Everything from the first ';' is dropped, even inside quotes: greet = "a;b"
                // becomes greet = "a, and since the value no longer ends in a quote it is kept as
                // "a.
                if (line.contains(";")) {
                    line = line.substring(0, line.indexOf(";"));
                }
                if (line.length() > 0) {
                    // The limit of 2 keeps later '=' signs in the value: url=a=b gives key url and
                    // value a=b.
                    split = line.split("\\=", 2);
                    if (split.length == 2) {
                        split[0] = split[0].trim();
                        split[1] = split[1].trim();
                        if (split[1].startsWith("\"") && split[1].endsWith("\"")) {
                            split[1] = split[1].substring(1, split[1].length() - 1);
                        }
                        // Key=value lines that come before the first section header have no
                        // section to join and are ignored.
                        if (sect != null) {
                            sect.wordSet.add(new DictionaryWord(split[0], split[1]));
                        }
                    } else if (line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
                        // A line such as [menu] with no '=' starts a new section; a repeated name
                        // replaces the earlier section. Other lines without '=' are ignored.
                        parent = line.substring(1, line.length() - 1);
                        sect = new DictionarySection(language, parent);
                        lang.put(parent, sect);
                    }
                }
            }
        } catch (Exception ex) {
            instance.log.error(ex.getMessage(), ex);
        }
    }
    
    /**
     * Copies every word of one section into the template dictionary under an upper-cased key:
     * section menu with word home becomes LANG.MENU.HOME. If the language or section is not found,
     * the dictionary is left untouched.
     */
    public static void translate(TemplateDictionary dict, String language, String section) {
        DictionaryLanguage lang = instance.dictMap.get(language);
        // The default is used only when the language is absent; a language that exists but lacks
        // the section is not backed by the default.
        if (lang == null && instance.defaultLang != null) {
            lang = instance.dictMap.get(instance.defaultLang);
        }
        if (lang == null) {
            return;
        }
        DictionarySection sect = lang.get(section);
        
        if (sect == null) {
            return;
        }
        String prefix = "LANG." + section + ".";
        for (DictionaryWord word : sect.wordSet) {
            dict.setVariable((prefix + word.wordId).toUpperCase(), word.wordDisplay);
        }
    }
    
    /**
     * Scans the section's words in file order, so the first entry wins if an id is repeated. A
     * missing language, section or id all give "", which looks the same as an empty value.
     */
    public static String getPhrase(String language, String section, String phraseId) {
        DictionaryLanguage lang = instance.dictMap.get(language);
        if (lang == null && instance.defaultLang != null) {
            lang = instance.dictMap.get(instance.defaultLang);
        }
        if (lang == null) {
            return "";
        }
        
        DictionarySection sect = lang.get(section);
        if (sect == null) {
            return "";
        }
        
        for (DictionaryWord word : sect.wordSet) {
            if (word.wordId.equals(phraseId)) {
                return word.wordDisplay;
            }
        }
        return "";
    }
    
    /**
     * Returns the stored section itself, whose word list is the one the lookups read, or null when
     * not found.
     */
    public static DictionarySection getSection(String language, String section) {
        DictionaryLanguage lang = instance.dictMap.get(language);
        if (lang == null && instance.defaultLang != null) {
            lang = instance.dictMap.get(instance.defaultLang);
        }
        if (lang == null) {
            return null;
        }
        
        return lang.get(section);
    }
}
