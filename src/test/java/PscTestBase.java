import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PSC as its users do, "java -cp target/classes PSC ..." in a child process with its own home
 * and working folder, against the stand-in site of stubs/ started on a free port.
 */
abstract class PscTestBase {
    static final String JAVA = System.getProperty("java.home")+"/bin/java";
    static List<Process> sites = new ArrayList<Process>();

    @TempDir Path home;
    @TempDir Path work;

    record Run(int status, String out){}

    Run psc(Path dir, String input, String... args) throws Exception{
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Duser.home="+home,
                "-cp", new File("target/classes").getAbsolutePath(), "PSC"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    /** Starts the stand-in on FOLDER and returns its URL, http://localhost:PORT. */
    static String startSite(Path folder, String... auth) throws Exception{
        int port;
        try(ServerSocket s = new ServerSocket(0)){
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "stubs/PloneSite.java", ""+port, folder.toString()));
        cmd.addAll(Arrays.asList(auth));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        sites.add(p);
        // it prints one line once it serves
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return "http://localhost:"+port;
    }

    @AfterAll
    static void stopSites(){
        for(Process p : sites) p.destroy();
        sites.clear();
    }

    /** Writes a file with the given text and modification time. */
    static Path write(Path f, String text, long modTime) throws Exception{
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
        f.toFile().setLastModified(modTime);
        return f;
    }

    /** Sets every sync time in dir/.psc/entries to a minute ago, so that a change made now is newer. */
    static void ageEntries(Path dir) throws Exception{
        Path entries = dir.resolve(".psc/entries");
        StringBuilder sb = new StringBuilder();
        for(String line : Files.readAllLines(entries)){
            String[] f = line.split("/");
            sb.append(f[0]+"/"+(System.currentTimeMillis()-60000)+"/"+f[2]+"\n");
        }
        Files.writeString(entries, sb.toString());
    }
}
