/*
 * Loads two INI-style dictionaries, en and fr, from temp files and sets en as the default
 * language. It then checks phrase and section lookup and template translation, with both tests
 * reading the same static dictionary.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hapax.TemplateDictionary;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class SDictionaryTest {

    static String write(String text) throws Exception {
        File file = File.createTempFile("dict", ".ini");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @BeforeClass
    public static void load() throws Exception {
        // The key before any section is dropped, and the quotes and trailing "; comment" are
        // stripped. Only the first = splits key from value, so sum reads "a=b".
        SDictionary.importDictionary("en", write("orphan = dropped\n[home]\ntitle = \"Home page\" ; comment\nsum = a=b\n[menu]\nquit = Quit\n"));
        SDictionary.importDictionary("fr", write("[home]\ntitle = Accueil\n"));
        SDictionary.setDefaultLang("en");
    }

    @Test
    public void phrasesAndSectionsByLanguageWithTheDefaultAsFallback() {
        assertEquals("Home page", SDictionary.getPhrase("en", "home", "title"));
        assertEquals("a=b", SDictionary.getPhrase("en", "home", "sum"));
        assertEquals("Accueil", SDictionary.getPhrase("fr", "home", "title"));
        // There is no de dictionary, so the lookup falls back to en.
        assertEquals("Quit", SDictionary.getPhrase("de", "menu", "quit"));
        // fr exists but has no menu section, and the result is "" rather than a fallback to en.
        assertEquals("", SDictionary.getPhrase("fr", "menu", "quit"));
        // Keys are case-sensitive.
        assertEquals("", SDictionary.getPhrase("en", "home", "Title"));
        // home holds only title and sum; the orphan key was not added.
        assertEquals(2, SDictionary.getSection("en", "home").wordSet.size());
        assertNull(SDictionary.getSection("en", "nowhere"));
    }

    @Test
    public void translateFillsUpperCaseVariables() {
        TemplateDictionary dict = new TemplateDictionary();
        SDictionary.translate(dict, "fr", "home");
        // xx falls back to en, and variables are named LANG.SECTION.KEY in upper case.
        SDictionary.translate(dict, "xx", "menu");
        assertEquals("Accueil", dict.getVariable("LANG.HOME.TITLE"));
        assertEquals("Quit", dict.getVariable("LANG.MENU.QUIT"));
    }
}
