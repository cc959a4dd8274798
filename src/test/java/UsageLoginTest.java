/*
 * Runs PSC commands that need no reachable site: the usage text, the login and logout bookkeeping
 * in the child's home, and a broken config folder. The login URLs use port 1, and login still
 * exits with 0. So login saves the account without contacting the site, while logout removes it
 * again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class UsageLoginTest extends PscTestBase {

    @Test
    void usageForNoCommandOrAnUnknownOne() throws Exception{
        // An empty argument list and an unknown command both print usage and exit with 0.
        for(String[] args : new String[][]{{}, {"frobnicate"}}){
            Run r = psc(work, "", args);
            assertEquals(0, r.status());
            assertTrue(r.out().startsWith("USAGE: java PSC command"), r.out());
            assertTrue(r.out().contains("sync [option option ...]"));
        }
    }

    @Test
    void loginSavesTheAccountAndLogoutForgetsIt() throws Exception{
        Path auth = home.resolve(".PloneSync/auth");
        Files.createDirectories(auth.getParent());
        // The auth file starts as one blank line; after login it holds only the new line, so the
        // blank line is not kept.
        Files.writeString(auth, "\n");
        Run r = psc(work, "bob\nsecret\n", "login", "http://localhost:1/plone/");
        assertEquals(0, r.status(), r.out());
        // Stored as user, password and URL separated by spaces, with the URL's trailing slash
        // dropped.
        assertEquals("bob secret http://localhost:1/plone\n", Files.readString(auth));

        r = psc(work, "", "login", "http://localhost:1/plone");
        assertEquals(255, r.status());
        assertTrue(r.out().contains("You had already logged in."));

        r = psc(work, "", "logout", "http://localhost:1/plone");
        assertEquals(0, r.status(), r.out());
        assertEquals("", Files.readString(auth));

        r = psc(work, "", "logout", "http://localhost:1/plone");
        assertEquals(255, r.status());
        assertTrue(r.out().contains("You had not logged in."));

        // Login and logout both match the URL with or without its trailing slash.
        psc(work, "bob\nsecret\n", "login", "http://localhost:1/plone/");
        r = psc(work, "", "logout", "http://localhost:1/plone/");
        assertEquals(0, r.status(), r.out());
        assertEquals("", Files.readString(auth));
    }

    @Test
    void aPlainFileForTheConfigFolderIsFatal() throws Exception{
        // A plain file where the .PloneSync folder should be makes any command fail with status
        // 255.
        Files.writeString(home.resolve(".PloneSync"), "");
        Run r = psc(work, "", "sync");
        assertEquals(255, r.status());
        assertTrue(r.out().contains("config file error!"));
    }
}
