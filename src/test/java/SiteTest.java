/*
 * Runs PSC against a single PloneSite stub that all tests share, serving a temporary folder. Each
 * test claims its own top folder name on that site, so the tests do not see one another's files.
 * Each test runs PSC in a child process and then checks the checkout on disk, the site's folder,
 * or both. Timing drives most cases: seeded files are dated OLD, two minutes back, and ageEntries
 * dates the last sync one minute back. So files left alone count as older than the sync, and
 * anything written now counts as newer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The commands that talk to the site, against the stand-in. */
class SiteTest extends PscTestBase {
    static Path site;
    static String url;
    /**
     * Fixed when the class loads, so every file dated OLD is older than entries that ageEntries
     * later sets to one minute before the current time.
     */
    static final long OLD = System.currentTimeMillis()-120000;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception{
        // One site process serves the whole class; the @AfterAll in the base class destroys it
        // together with any other site started through startSite.
        site = dir;
        url = startSite(site);
    }

    /** Makes site folder NAME with a.txt and sub/b.txt, two minutes old, and checks it out. */
    Path checkout(String name) throws Exception{
        // Both files get the OLD time so that they stay older than the sync time, even after
        // ageEntries, and do not count as changed.
        write(site.resolve(name+"/a.txt"), "a\n", OLD);
        write(site.resolve(name+"/sub/b.txt"), "b\n", OLD);
        // Runs in the per-test work folder with empty standard input, which leaves the checkout in
        // work/NAME.
        Run r = psc(work, "", "checkout", url+"/"+name);
        assertEquals(0, r.status(), r.out());
        return work.resolve(name);
    }

    /** Has the site delete a path, as another checkout's sync would. */
    static void deleteOnSite(String path) throws Exception{
        // The stub's delete both removes the file and records the removal time, and getRemoved and
        // isRemoved later report that record. PSC therefore sees a server removal, not a file that
        // was never there. PATH goes into the query unencoded, so it must hold no characters that
        // need escaping.
        new URL(url+"/plone_sync/delete?path="+path).openStream().close();
    }

    @Test
    void checkoutMakesTheTreeWithMetadata() throws Exception{
        Path co = checkout("co");
        assertEquals("a\n", Files.readString(co.resolve("a.txt")));
        assertEquals("b\n", Files.readString(co.resolve("sub/b.txt")));
        // Each folder of a checkout, subfolders included, keeps its own .psc with the folder's
        // site URL on one line.
        assertEquals(url+"/co\n", Files.readString(co.resolve(".psc/site")));
        assertEquals(url+"/co/sub\n", Files.readString(co.resolve("sub/.psc/site")));
        // Entries lines begin with the name and a slash, which ageEntries relies on when it splits
        // a line into name, sync time and a third field.
        assertTrue(Files.readString(co.resolve(".psc/entries")).contains("a.txt/"));
        assertTrue(Files.readString(co.resolve("sub/.psc/entries")).contains("b.txt/"));
    }

    @Test
    void importUploadsALocalTree() throws Exception{
        write(work.resolve("local/x.txt"), "x\n", OLD);
        write(work.resolve("local/d/y.txt"), "y\n", OLD);
        Files.createDirectories(site.resolve("imp"));
        Run r = psc(work, "", "import", "local", url+"/imp");
        assertEquals(0, r.status(), r.out());
        assertEquals("x\n", Files.readString(site.resolve("imp/x.txt")));
        assertEquals("y\n", Files.readString(site.resolve("imp/d/y.txt")));
    }

    @Test
    void addRemoveAbandonForceAndTheirErrors() throws Exception{
        Path co = checkout("marks");
        Files.writeString(co.resolve("n.txt"), "n\n");
        assertTrue(psc(co, "", "add", "n.txt").out().contains("Add file(n.txt)."));
        assertTrue(Files.readString(co.resolve(".psc/entries")).contains("/ADDED"));
        assertTrue(psc(co, "", "add", "n.txt").out().contains("ERROR: file(n.txt) has already added."));
        assertTrue(psc(co, "", "add", "no.txt").out().contains("ERROR: There is not file(no.txt)."));

        // A file that still exists on disk cannot be marked removed; only after it is deleted
        // locally does remove succeed and write REMOVED.
        Run r = psc(co, "", "remove", "a.txt");
        assertEquals(255, r.status());
        assertTrue(r.out().contains("ERROR: There is file(a.txt)."));
        Files.delete(co.resolve("a.txt"));
        assertTrue(psc(co, "", "remove", "a.txt").out().contains("Remove file(a.txt)."));
        assertTrue(Files.readString(co.resolve(".psc/entries")).contains("/REMOVED"));
        r = psc(co, "", "remove", "no.txt");
        assertEquals(255, r.status());
        assertTrue(r.out().contains("ERROR: file(no.txt) has not added."));

        // n.txt is only marked ADDED, so neither conflict command has anything to resolve.
        assertTrue(psc(co, "", "abandon", "n.txt").out().contains("skip: n.txt is not conflict."));
        assertTrue(psc(co, "", "force", "n.txt").out().contains("skip: n.txt is not conflict."));
    }

    @Test
    void syncPutsGetsAndMakesFoldersBothWays() throws Exception{
        Path co = checkout("both");
        ageEntries(co);
        ageEntries(co.resolve("sub"));
        Files.writeString(co.resolve("a.txt"), "local\n");
        // A space, ampersand, percent sign and hash in the names check that paths survive the trip
        // in both directions.
        write(co.resolve("nd/x y&%#.txt"), "x\n", OLD);
        Files.writeString(site.resolve("both/sub/b.txt"), "server\n");
        write(site.resolve("both/sd/s t&%#.txt"), "s\n", OLD);

        Run r = psc(co, "", "sync", "-s", "-a", "-f");
        assertTrue(r.out().contains("put: a.txt"), r.out());
        assertTrue(r.out().contains("mkdir: nd"));
        assertTrue(r.out().contains("mkdir: sd"));
        assertEquals("local\n", Files.readString(site.resolve("both/a.txt")));
        assertEquals("x\n", Files.readString(site.resolve("both/nd/x y&%#.txt")));
        assertEquals("server\n", Files.readString(co.resolve("sub/b.txt")));
        assertEquals("s\n", Files.readString(co.resolve("sd/s t&%#.txt")));
    }

    @Test
    void syncConflictIsResolvedByAbandonOrForce() throws Exception{
        Path co = checkout("conflict");
        // Both passes use the same checkout; each pass ages the entries again, because the
        // previous pass's sync has just reset them.
        for(String way : new String[]{"abandon", "force"}){
            ageEntries(co);
            Files.writeString(co.resolve("a.txt"), "local "+way+"\n");
            Files.writeString(site.resolve("conflict/a.txt"), "server "+way+"\n");
            // A second sync must report the same conflict and leave the local text untouched; only
            // abandon or force settles it.
            assertTrue(psc(co, "", "sync", "-f").out().contains("CONFLICT: a.txt"));
            assertTrue(psc(co, "", "sync", "-f").out().contains("CONFLICT: a.txt"));
            assertEquals("local "+way+"\n", Files.readString(co.resolve("a.txt")));

            psc(co, "", way, "a.txt");
            psc(co, "", "sync", "-f");
            // After abandon the server text wins on both sides; after force the local text wins.
            String kept = way.equals("abandon") ? "server " : "local ";
            assertEquals(kept+way+"\n", Files.readString(co.resolve("a.txt")));
            assertEquals(kept+way+"\n", Files.readString(site.resolve("conflict/a.txt")));
        }
    }

    @Test
    void syncRemovesOnBothSidesUnlessPrudent() throws Exception{
        Path co = checkout("rm");
        // The site's removal time must fall after sub's sync time for the removal to count.
        ageEntries(co.resolve("sub"));
        Files.delete(co.resolve("a.txt"));
        psc(co, "", "remove", "a.txt");
        deleteOnSite("/rm/sub/b.txt");
        psc(co, "", "sync", "-s", "-p", "-f");
        // With -p neither removal is carried out. The sync also fetched a.txt back, which is why
        // the second half can delete it again.
        assertTrue(Files.exists(site.resolve("rm/a.txt")));
        assertTrue(Files.exists(co.resolve("sub/b.txt")));

        // The first sync reset sub's times, so they are aged again before the second removal.
        ageEntries(co.resolve("sub"));
        Files.delete(co.resolve("a.txt"));
        psc(co, "", "remove", "a.txt");
        deleteOnSite("/rm/sub/b.txt");
        Run r = psc(co, "", "sync", "-s", "-f");
        assertTrue(r.out().contains("remove: server a.txt"), r.out());
        assertTrue(r.out().contains("remove: local b.txt"));
        assertFalse(Files.exists(site.resolve("rm/a.txt")));
        assertFalse(Files.exists(co.resolve("sub/b.txt")));
        assertFalse(Files.readString(co.resolve(".psc/entries")).contains("a.txt/"));
    }

    @Test
    void syncRemovesAutomaticallyWithR() throws Exception{
        Path co = checkout("auto");
        Files.delete(co.resolve("a.txt"));
        // No remove command and no aging: with -r, a file that is missing locally is removed from
        // the server directly.
        Run r = psc(co, "", "sync", "-r", "-f");
        assertTrue(r.out().contains("remove: server a.txt"), r.out());
        assertFalse(Files.exists(site.resolve("auto/a.txt")));
        assertFalse(Files.exists(co.resolve("a.txt")));
    }

    @Test
    void syncRemovesAFolderRemovedOnTheServer() throws Exception{
        Path co = checkout("rmdir");
        ageEntries(co);
        deleteOnSite("/rmdir/sub");
        assertTrue(psc(co, "", "sync", "-f").out().contains("remove: local sub"));
        assertFalse(Files.exists(co.resolve("sub")));
        assertFalse(Files.readString(co.resolve(".psc/entries")).contains("sub/"));
        // A second sync does not report the folder again, since its entry is gone.
        assertFalse(psc(co, "", "sync", "-f").out().contains("remove: local sub"));
    }

    @Test
    void syncKeepsChangesWithinTheMarginAndSkipsBackupNames() throws Exception{
        Path co = checkout("rules");
        Files.writeString(co.resolve("a.txt"), "near\n");
        // The text differs, but the time is only 5 seconds after the seeded OLD and far before the
        // sync at checkout. Sync reports it as already synced, and the site keeps "a\n".
        co.resolve("a.txt").toFile().setLastModified(OLD+5000);
        // Names ending in a tilde are skipped even when -a is given.
        Files.writeString(co.resolve("n.txt~"), "backup\n");
        Run r = psc(co, "", "sync", "-a", "-f");
        assertTrue(r.out().contains("already synced: a.txt"), r.out());
        assertTrue(r.out().contains("skip: n.txt~"));
        assertEquals("a\n", Files.readString(site.resolve("rules/a.txt")));
        assertFalse(Files.exists(site.resolve("rules/n.txt~")));
    }

    @Test
    void commitSendsLocalChangesOnly() throws Exception{
        // c.txt is seeded before checkout so that it has an entry and can be marked removed.
        write(site.resolve("commit/c.txt"), "c\n", OLD);
        Path co = checkout("commit");
        ageEntries(co.resolve("sub"));
        Files.writeString(co.resolve("a.txt"), "local\n");
        Files.delete(co.resolve("c.txt"));
        psc(co, "", "remove", "c.txt");
        Files.writeString(site.resolve("commit/sub/b.txt"), "server\n");

        // Standard input carries "y" and a newline for commit. The server's edit of sub/b.txt must
        // stay unfetched, since commit only sends.
        Run r = psc(co, "y\n", "commit");
        assertTrue(r.out().contains("put: a.txt"), r.out());
        assertTrue(r.out().contains("remove: server c.txt"));
        assertEquals("local\n", Files.readString(site.resolve("commit/a.txt")));
        assertFalse(Files.exists(site.resolve("commit/c.txt")));
        assertEquals("b\n", Files.readString(co.resolve("sub/b.txt")));
    }

    @Test
    void updateBringsServerChangesOnly() throws Exception{
        Path co = checkout("update");
        ageEntries(co.resolve("sub"));
        Files.writeString(co.resolve("a.txt"), "local\n");
        Files.writeString(site.resolve("update/sub/b.txt"), "server\n");
        // A new file on the site is fetched, while the local edit of a.txt is not uploaded.
        write(site.resolve("update/s.txt"), "s\n", OLD);

        Run r = psc(co, "", "update");
        assertTrue(r.out().contains("get: b.txt"), r.out());
        assertEquals("server\n", Files.readString(co.resolve("sub/b.txt")));
        assertEquals("s\n", Files.readString(co.resolve("s.txt")));
        assertEquals("a\n", Files.readString(site.resolve("update/a.txt")));
    }

    @Test
    void diffShowsTheChangedLines() throws Exception{
        write(site.resolve("diff/d.txt"), "one\ntwo\nthree\nfour\n", OLD);
        Path co = checkout("diff");
        Files.writeString(co.resolve("d.txt"), "zero\none\n2\nthree\n");
        Run r = psc(co, "", "diff", "d.txt", "sub");
        assertEquals("diff: d.txt\n0a1\n> zero\n2c3\n< two\n---\n> 2\n4d4\n< four\n", r.out());
    }

    @Test
    void commitOutsideACheckoutIsAnError() throws Exception{
        // work has no .psc folder, so commit has no site to talk to.
        Run r = psc(work, "", "commit");
        assertEquals(255, r.status());
        assertTrue(r.out().contains("ERROR: Current dir is not psc synced."));
    }

    @Test
    void loginThenCheckoutOfASiteWithAPassword(@TempDir Path locked) throws Exception{
        write(locked.resolve("priv/p.txt"), "p\n", OLD);
        // A second site that answers 401 unless the request carries Basic authorization for
        // bob:secret. Login reads the user and password as two lines of standard input.
        String lockedURL = startSite(locked, "bob:secret");
        psc(work, "bob\nsecret\n", "login", lockedURL);
        psc(work, "", "checkout", lockedURL+"/priv");
        assertEquals("p\n", Files.readString(work.resolve("priv/p.txt")));
    }

    @Test
    void checkoutThroughTheProxy() throws Exception{
        write(site.resolve("px/a.txt"), "a\n", OLD);
        String port = url.substring(url.lastIndexOf(':')+1);
        // The proxy file in the child's home names the stub's own port. The .invalid host never
        // resolves, so the checkout succeeds only if requests go through the proxy; the stub
        // serves them by the path of the full URL.
        write(home.resolve(".PloneSync/proxy"), "host=localhost\nport="+port+"\n", OLD);
        Run r = psc(work, "", "checkout", "http://no-such-host.invalid:"+port+"/px");
        assertEquals("a\n", Files.readString(work.resolve("px/a.txt")), r.out());
    }

    @Test
    void refusesASiteWhoseClockIsMinutesOff() throws Exception{
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String site = "http://localhost:"+s.getAddress().getPort();
        // The tool URL request gets this server's tool URL; every other request, siteCurrentTime
        // included, gets a time five minutes (300000 ms) back.
        s.createContext("/", x -> {
            byte[] b = (x.getRequestURI().getPath().endsWith("/absoluteURLOfPloneSyncTool")
                    ? site+"/plone_sync" : ""+(System.currentTimeMillis()-300000)).getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        try{
            Run r = psc(work, "", "checkout", site+"/docs");
            assertEquals(255, r.status());
            assertTrue(r.out().contains("ERROR: set time correctly."), r.out());
        }finally{
            s.stop(0);
        }
    }
}
