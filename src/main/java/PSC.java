/*
 * Keeps a local folder tree in step with a folder on a remote site, talking to the server through
 * PFile and to local files and their status records through LFile. main calls init, which loads
 * saved logins and proxy settings from the config dir under the user's home, and then parseArgs
 * runs the single command named by the first argument. Commands on a working copy start from the
 * site URL stored on the current dir, call initPFile to log in and check the clock, then walk
 * local and server names together through syncR or diffR. Static flags, set by commit, update,
 * diff and sync before they call syncFiles, steer what those walks do.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class PSC{
    static String[] target = null;
    static String ploneDir = null;
    /**
     * Set from the host line of the proxy file; while it stays null no proxy properties are set,
     * so proxyPort has no effect.
     */
    static String proxyHost = null;
    static String proxyPort = "8080";
    static String command = null;
    /**
     * Maps a site URL to {user, password}; init fills it from the auth file, login and logout
     * change it and write it back in full, and initPFile looks logins up in it.
     */
    static Hashtable<String,String[]> account = null;
    /**
     * Largest gap allowed between the local and server clocks, checked once per run by initPFile,
     * because syncR compares times from both machines.
     */
    static int timeTolerance = 60000; // msec
    /**
     * syncR treats two timestamps as different only when they are more than this apart, so changes
     * within ten seconds of a sync count as no change.
     */
    static int safetyMargin  = 10000;// msec
    
    /**
     * Must run before any command: every command reads account, and the proxy system properties
     * have to be in place before the first network call.
     */
    static void init() throws Exception{
        // make directory ~/.PloneSync
        LFile f = new LFile(System.getProperty("user.home")+"/.PloneSync");
        // A plain file where the config directory should be is fatal.
        if(f.exists() && f.isFile()){
            System.err.println("config file error!");
            System.exit(-1);
        }
        if(!f.exists()){
            f.mkdir();
        }
        // read ~/.PloneSync/auth if exists
        account = new Hashtable<String,String[]>();
        f = new LFile(System.getProperty("user.home")+"/.PloneSync/auth");
        if(f.isFile()){
            FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
            String s = null;
            // Each non-comment, non-blank line holds three whitespace-separated fields: user,
            // password, url. The url is the table key, so a later line for the same url replaces an
            // earlier one.
            while((s=br.readLine())!=null){
                s = s.trim();
                // Lines are trimmed first, so indented '#' lines and lines of only whitespace are
                // skipped as well.
                if(s.startsWith("#") || s.length()==0) continue;
                StringTokenizer st = new StringTokenizer(s);
                // A line with fewer than three fields makes nextToken throw
                // NoSuchElementException, which passes out of init and ends main; any fields after
                // the third are ignored.
                String[] up = new String[2];
                up[0] = st.nextToken().trim(); // user 
                up[1] = st.nextToken().trim(); // password 
                String url = st.nextToken().trim(); // url 
                account.put(url,up);
            }
            br.close();
        }
        // read proxy info if exists
        f = new LFile(System.getProperty("user.home")+"/.PloneSync/proxy");
        if(f.isFile()){
            FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
            String s = null;
            while((s=br.readLine())!=null){
                s = s.trim();
                // Keys are matched by prefix and the value is the text after the first '=',
                // trimmed: 'port = 3128' sets proxyPort to "3128". Lines matching neither key,
                // blank ones included, are ignored, and a later line for the same key wins.
                if(s.startsWith("#")) continue;
                if(s.startsWith("host")){
                    StringTokenizer st = new StringTokenizer(s,"=");
                    st.nextToken(); 
                    proxyHost = st.nextToken().trim(); 
                }else if(s.startsWith("port")){
                    StringTokenizer st = new StringTokenizer(s,"=");
                    st.nextToken(); 
                    proxyPort = st.nextToken().trim(); 
                }
            }
            br.close();
        }
        // Only a host line turns the proxy on; a port line on its own leaves proxyPort unused.
        if(proxyHost!=null){
            System.getProperties().put("proxySet", "true");
            System.getProperties().put("proxyHost",proxyHost);
            System.getProperties().put("proxyPort",proxyPort);
        }
    }
    /**
     * A missing or unknown command prints the usage text and exits with status 0 before anything
     * else runs.
     */
    static void parseArgs(String[] args) throws PFileException{
        if(args.length==0) printUsageAndExit();
        if(args[0].equals("login"))
            login(args);
        else if(args[0].equals("logout"))
            logout(args);
        else if(args[0].equals("checkout"))
            checkout(args);
        else if(args[0].equals("import"))
            import_(args);
        else if(args[0].equals("commit"))
            commit(args);
        else if(args[0].equals("update"))
            update(args);
        else if(args[0].equals("add"))
            add(args);
        else if(args[0].equals("remove"))
            remove(args);
        else if(args[0].equals("abandon"))
            abandon(args);
        else if(args[0].equals("force"))
            force(args);
        else if(args[0].equals("diff"))
            diff(args);
        else if(args[0].equals("sync"))
            sync(args);
        else
            printUsageAndExit();
    }

    /**
     * Ends the JVM, so a command that calls this on bad arguments never runs the lines after the
     * call.
     */
    static void printUsageAndExit(){
        System.out.println("USAGE: java PSC command [args...]");
        System.out.println();
        System.out.println("commands are...");
        System.out.println("    login plone_dir");
        System.out.println("    logout plone_dir");
        System.out.println("    checkout plone_dir");
        System.out.println("    import dir plone_dir");
        System.out.println("    commit [files or dirs]");
        System.out.println("    update [files or dirs]");
        System.out.println("    add [files or dirs]");
        System.out.println("    remove [files or dirs]");
        System.out.println("    abandon [files or dirs]");
        System.out.println("    force [files or dirs]");
        System.out.println("    diff [files or dirs]");
        System.out.println("    sync [option option ...]");
        System.out.println("        sync options are...");
        System.out.println("        -s : recursive sync. (Subfolder)");
        System.out.println("        -a : automatic Add.");
        System.out.println("        -r : automatic Remove.");
        System.out.println("        -p : do not delete. (Prudence)");
        System.out.println("        -f : do not confirm. (Force)");
        System.out.println();
        System.out.println("If you need to access a SSL server using");
        System.out.println("a Self-Signed certification authority,");
        System.out.println("use keytool command to install it.");
        System.exit(0);
    }

    /**
     * Must run before any PFile is built for url, which is why each command calls it first. It
     * exits the JVM when the clocks disagree, so nothing is synced against a skewed server time.
     */
    static void initPFile(String url) throws PFileException{
        // find target URL
        int maxLength = 0;
        String targetURL = null;
        Enumeration<String> e = account.keys();
        while(e.hasMoreElements()){
            String s = e.nextElement();
            if(url.startsWith(s) && s.length()>maxLength){
                maxLength = s.length();
                targetURL = s;
            }
        }
        // try to login
        if(targetURL!=null){
            String[] up = account.get(targetURL);
            PFile.init(url,up[0],up[1]);
        }else{
            PFile.init(url,null,null);
        }
        // check time gap between local and remote
        long localTime = System.currentTimeMillis();
        long remoteTime = PFile.siteCurrentTime();

        // Local 1000000 and remote 1070000 differ by 70000 ms, which is over the 60000 tolerance,
        // so both values are printed and the run exits with status -1.
        if(Math.abs(localTime-remoteTime)>timeTolerance){
            System.out.println("local:" +localTime);
            System.out.println("remote:"+remoteTime);
            System.out.println("ERROR: set time correctly.");
            System.exit(-1);
        }
    }
    /**
     * Asks for a user and password on stdin for one site, then rewrites the whole auth file from
     * account.
     */
    static void login(String[] args){
        try{
            if(args.length!=2) printUsageAndExit();
            String site = args[1];
            while(site.endsWith("/")){
                site = site.substring(0,site.length()-1);
            }
            // A site that already has a login exits with -1 before any prompt, so replacing a
            // login takes a logout first.
            if(account.get(site)!=null){
                System.out.println("You had already logged in.");
                System.exit(-1);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String[] up = new String[2];
            System.out.print("username: ");
            // readLine returns null at end of input, and a null here would be written to the file
            // as the text null.
            up[0] = br.readLine();
            System.out.print("password: ");
            up[1] = br.readLine();
            account.put(site,up);
            // save auth
            LFile f = new LFile(System.getProperty("user.home")+"/.PloneSync/auth");
            // FileWriter truncates the file, so every entry, old and new, is written back from the
            // table as one 'user password url' line, the format init reads. Line order follows the
            // Hashtable's enumeration.
            BufferedWriter bw = new BufferedWriter(new FileWriter(f));
            Enumeration<String> e = account.keys();
            while(e.hasMoreElements()){
                String url = e.nextElement();
                up = account.get(url);
                bw.write(up[0]+" "+up[1]+" "+url+"\n");
            }
            bw.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    static void logout(String[] args){
        try{
            if(args.length!=2) printUsageAndExit();
            String site = args[1];
            while(site.endsWith("/")){
                site = site.substring(0,site.length()-1);
            }
            // The check uses the slash-stripped key, the same form login stores.
            if(account.get(site)==null){
                System.out.println("You had not logged in.");
                System.exit(-1);
            }
            // The table is saved again without this entry, keyed as login stored it.
            account.remove(site);
            // save auth
            LFile f = new LFile(System.getProperty("user.home")+"/.PloneSync/auth");
            // The remaining entries are written out in full; when the last login is removed, the
            // file is left empty.
            BufferedWriter bw = new BufferedWriter(new FileWriter(f));
            Enumeration<String> e = account.keys();
            while(e.hasMoreElements()){
                String url = e.nextElement();
                String[] up = account.get(url);
                bw.write(up[0]+" "+up[1]+" "+url+"\n");
            }
            bw.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes a dir named after the server folder inside the current dir, records the server URL on
     * it, and copies the server tree into it.
     */
    static void checkout(String[] args){
        try{
            if(args.length!=2) printUsageAndExit();
            initPFile(args[1]);
            PFile pf = new PFile(args[1]);
            if(!pf.isDirectory()) printUsageAndExit();
            // destination dir exists?
            LFile lf = new LFile(System.getProperty("user.dir")+"/"+pf.getName());
            // An existing local dir only prints a message; the checkout still goes on into it.
            if(lf.exists()){
                System.out.println("local "+pf.getName()+" has already exist");
            }
            lf.mkdir();
            // The site recorded here is what later marks this dir as a working copy: add, remove,
            // abandon, force and syncFiles all read it back with getSite.
            lf.setSite(pf.url);
            checkoutR(pf,lf);
        }catch(PFileException e){
            e.printStackTrace();
        }
    }
    static void checkoutR(PFile pf, LFile lf){
        try{
            PFile[] pfs = pf.listFiles();
            for(int i=0 ; i<pfs.length ; i++){
                // Server names are screened by isLocalName, so an empty name, '.', '..', a name
                // with either slash, or an absolute path is reported and not written locally.
                if(!isLocalName(pfs[i].getName())){
                    System.out.println("skip: "+pfs[i].getName());
                    continue;
                }
                if(pfs[i].isFile()){
                    LFile f = new LFile(lf,pfs[i].getName());
                    if(get(pfs[i],f))
                        System.out.println("get: "+f.getName());
                    else
                        System.out.println("get error?: "+f.getName());
                }else{
                    // Subdirs get their server URL and SYNCED status before the recursion, while
                    // files get theirs from get after a successful download.
                    LFile f = new LFile(lf,pfs[i].getName());
                    f.mkdir();
                    f.setSite(pfs[i].url);
                    f.setStatus(LFile.Status.SYNCED);
                    System.out.println("get: "+f.getName());
                    checkoutR(pfs[i],f);
                }
            }
        }catch(Exception e){
            // An exception ends only this level: the caller's loop, one level up, goes on with its
            // next entry.
            e.printStackTrace();
        }
    }
    /**
     * Uploads the contents of an existing local dir into an existing server folder, recursing
     * through subdirs; each uploaded file is marked SYNCED locally by put.
     */
    static void import_(String[] args){
        try{
            if(args.length!=3) printUsageAndExit();
            LFile lf = new LFile(args[1]);
            if(!lf.isDirectory()) printUsageAndExit();
            initPFile(args[2]);
            PFile pf = new PFile(args[2]);
            if(!pf.isDirectory()) printUsageAndExit();
            import_R(pf,lf);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    static void import_R(PFile pf, LFile lf){
        try{
            LFile[] lfs = lf.listFiles();
            for(int i=0 ; i<lfs.length ; i++){
                // Local names go to the server as they are, without the isLocalName or isSkipFile
                // filters used on the other paths.
                if(lfs[i].isFile()){
                    PFile f = new PFile(pf,lfs[i].getName());
                    put(f,lfs[i]);
                }else{
                    PFile f = new PFile(pf,lfs[i].getName());
                    f.mkdir();
                    import_R(f,lfs[i]);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * commit and update both recurse into subdirs; turning one direction off makes syncR print
     * skip wherever it would have moved a file that way. With no paths given, syncFiles takes
     * every entry of the current dir.
     */
    static void commit(String[] args) throws PFileException{
        recursiveF = true;
        getF = false;
        syncFiles(Arrays.copyOfRange(args,1,args.length));
    }
    static void update(String[] args) throws PFileException{
        recursiveF = true;
        putF = false;
        syncFiles(Arrays.copyOfRange(args,1,args.length));
    }
    /**
     * Marks paths under the current working-copy dir as ADDED; nothing is uploaded until a later
     * sync or commit puts them.
     */
    static void add(String[] args){
        if(args.length<2) printUsageAndExit();
        LFile lf = new LFile(System.getProperty("user.dir"));
        String site = lf.getSite();
        if(site==null){
            System.out.println("ERROR: Current dir is not psc synced.");
            System.exit(-1);
        }
        LFile[] lfs = new LFile[args.length-1];
        for(int i=1 ; i<args.length ; i++){
            lfs[i-1] = new LFile(lf,args[i]);
        }
        for(int i=0 ; i<lfs.length ; i++){
            addR(lfs[i]);
        }
    }
    static void addR(LFile lf){
        if(!lf.exists()){
            System.out.println("ERROR: There is not file("+lf.getName()+").");
            return;
        }
        // An entry whose status is REMOVED may be added again, which turns a pending removal back
        // into an addition.
        if(lf.existsInEntries()&&lf.getStatus()!=LFile.Status.REMOVED){
            System.out.println("ERROR: file("+lf.getName()+") has already added.");
            return ;
        }
        lf.setStatus(LFile.Status.ADDED);
        // The entry time records when the add happened; syncR compares it with server times when
        // it decides about removals and conflicts.
        lf.setEntryTime(System.currentTimeMillis());
        System.out.println("Add file("+lf.getName()+").");
        if(lf.isDirectory()){
            // dive into subdir
            // refresh siteurl
            LFile parent = lf.getParentFile();
            String site = parent.getSite()+"/"+lf.getName();
            lf.setSite(site);
            // do for each sub files
            LFile[] lfs = lf.listFiles();
            // Every child is attempted; one that fails prints its own error and does not stop its
            // siblings.
            for(int i=0 ; i<lfs.length ; i++){
                addR(lfs[i]);
            }
        }
    }
    
    static void remove(String[] args){
        if(args.length<2) printUsageAndExit();
        LFile lf = new LFile(System.getProperty("user.dir"));
        String site = lf.getSite();
        if(site==null){
            System.out.println("ERROR: Current dir is not psc synced.");
            System.exit(-1);
        }
        LFile[] lfs = new LFile[args.length-1];
        for(int i=1 ; i<args.length ; i++){
            lfs[i-1] = new LFile(lf,args[i]);
        }
        remove2(lfs);
    }
    /**
     * Both checks run over every path before any status changes, so a single bad path exits the
     * JVM without marking any of them. A path qualifies only when its file is already gone from
     * disk and it still has an entry.
     */
    static void remove2(LFile[] lfs){
        // check for preparation
        for(int i=0 ; i<lfs.length ; i++){
            // The local file has to be deleted by hand first; remove only records the deletion.
            if(lfs[i].exists()){
                System.out.println("ERROR: There is file("+lfs[i].getName()+").");
                System.exit(-1);
            }
        }
        // check for preparation
        for(int i=0 ; i<lfs.length ; i++){
            if(!lfs[i].existsInEntries()){
                System.out.println("ERROR: file("+lfs[i].getName()+") has not added.");
                System.exit(-1);
            }
        }
        // do remove
        for(int i=0 ; i<lfs.length ; i++){
            // The current time is stamped so syncR can later compare it with the server file's
            // modification time before deleting on the server.
            lfs[i].setStatus(LFile.Status.REMOVED);
            lfs[i].setEntryTime(System.currentTimeMillis());
            System.out.println("Remove file("+lfs[i].getName()+").");
        }
    }
    
    /**
     * Settles a CONFLICT in favour of the server copy: on the next sync, syncR sees ABANDON and
     * downloads the file. Paths in any other status are only reported.
     */
    static void abandon(String[] args){
        if(args.length<2) printUsageAndExit();
        LFile lf = new LFile(System.getProperty("user.dir"));
        String site = lf.getSite();
        if(site==null){
            System.out.println("ERROR: Current dir is not psc synced.");
            System.exit(-1);
        }
        LFile[] lfs = new LFile[args.length-1];
        for(int i=1 ; i<args.length ; i++){
            lfs[i-1] = new LFile(lf,args[i]);
        }
        for(int i=0 ; i<lfs.length ; i++){
            if(lfs[i].getStatus()!=LFile.Status.CONFLICT){
                System.out.println("skip: "+lfs[i].getName()
                        +" is not conflict.");
            }else{
                lfs[i].setStatus(LFile.Status.ABANDON);

                System.out.println("abandon: "+lfs[i].getName());
            }
        }
    }

    /**
     * Settles a CONFLICT in favour of the local copy: on the next sync, syncR sees FORCED and
     * uploads the file regardless of times.
     */
    static void force(String[] args){
        if(args.length<2) printUsageAndExit();
        LFile lf = new LFile(System.getProperty("user.dir"));
        String site = lf.getSite();
        if(site==null){
            System.out.println("ERROR: Current dir is not psc synced.");
            System.exit(-1);
        }
        LFile[] lfs = new LFile[args.length-1];
        for(int i=1 ; i<args.length ; i++){
            lfs[i-1] = new LFile(lf,args[i]);
        }
        for(int i=0 ; i<lfs.length ; i++){
            if(lfs[i].getStatus()!=LFile.Status.CONFLICT){
                System.out.println("skip: "+lfs[i].getName()
                        +" is not conflict.");
            }else{
                lfs[i].setStatus(LFile.Status.FORCED);

                System.out.println("forced: "+lfs[i].getName());
            }
        }
    }

    /**
     * Uses syncFiles for its working-copy and login checks; diffF makes it send each name to diffR
     * instead of syncR. Subdirs are always compared, since diffR descends without looking at
     * recursiveF.
     */
    static void diff(String[] args) throws PFileException{
        diffF = true;
        syncFiles(Arrays.copyOfRange(args,1,args.length));
    }
    /**
     * Compares a local file with the server copy, downloaded to a temporary file, and descends
     * into directories.
     */
    static void diffR(LFile lf, PFile pf){
        try{
            // Names that sync skips are ignored here too, silently.
            if(isSkipFile(lf.getName())) return;
            boolean lfExists = lf.exists();
            boolean pfExists = pf.exists();
            if(lfExists && !pfExists){
                System.out.println("only local: "+lf.getName());
            }else if(!lfExists && pfExists){
                System.out.println("only server: "+lf.getName());
            }else if(lfExists && lf.isDirectory() && pf.isDirectory()){
                // The union from makeAllList is used, so a name present on only one side is
                // reported one level down as 'only local' or 'only server'.
                String[] ss = makeAllList(lf,pf);
                for(int i=0 ; i<ss.length ; i++){
                    diffR(new LFile(lf,ss[i]),new PFile(pf,ss[i]));
                }
            }else if(lfExists && lf.isFile() && pf.isFile()){
                // The server copy is downloaded to a temp file, and finally deletes it even when
                // the download or the diff throws.
                File tmp = File.createTempFile("psc",null);
                try{
                    pf.getToFile(tmp);
                    printDiff(lf.getName(),readLines(tmp),readLines(lf));
                }finally{
                    tmp.delete();
                }
            }else if(lfExists){
                // Reached when both sides exist but one is a file and the other a dir; when
                // neither side exists nothing is printed.
                System.out.println(lf.getName()+": type mismatch");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads with the platform default charset and returns the unmodifiable list from
     * Stream.toList, which needs Java 16 or later.
     */
    static List<String> readLines(File f) throws Exception{
        BufferedReader br = new BufferedReader(new FileReader(f));
        List<String> lines = br.lines().toList();
        br.close();
        return lines;
    }
    /**
     * Prints the lines outside their longest common subsequence in the normal diff style: "< "
     * before a line only in a (the server copy), "> " before a line only in b (the local copy).
     */
    static void printDiff(String name, List<String> a, List<String> b){
        int n = a.size();
        int m = b.size();
        // lcs[i][j] is the length of the longest common subsequence of a from i and b from j.
        int[][] lcs = new int[n+1][m+1];
        for(int i=n-1 ; i>=0 ; i--){
            for(int j=m-1 ; j>=0 ; j--){
                // The table is filled from the ends backwards so that each cell can use the cell
                // below and the cell to its right: for a=[x,y] and b=[y], lcs[0][0] is 1.
                if(a.get(i).equals(b.get(j))) lcs[i][j] = lcs[i+1][j+1]+1;
                else lcs[i][j] = Math.max(lcs[i+1][j],lcs[i][j+1]);
            }
        }
        boolean named = false;
        int i = 0;
        int j = 0;
        while(i<n || j<m){
            // Equal lines at the current positions are common and are passed over without output.
            if(i<n && j<m && a.get(i).equals(b.get(j))){
                i++;
                j++;
                continue;
            }
            // the lines up to the next common one make a hunk
            int i0 = i;
            int j0 = j;
            while((i<n || j<m) && !(i<n && j<m && a.get(i).equals(b.get(j)))){
                // Within a hunk, a line of a is dropped when that keeps the longest common length
                // at least as well as dropping a line of b; because ties go to a, deleted lines
                // are collected before added ones.
                if(j==m || (i<n && lcs[i+1][j]>=lcs[i][j+1])) i++;
                else j++;
            }
            if(!named) System.out.println("diff: "+name);
            named = true;
            // a=[x,y,z] and b=[x,q,z] give the hunk i 1..2, j 1..2 and print '2c2'. Dropping y
            // from a gives '2d1', and inserting q into a=[x,z] gives '1a2'.
            System.out.println(range(i0,i)+(i0==i ? "a" : j0==j ? "d" : "c")+range(j0,j));
            for(int k=i0 ; k<i ; k++) System.out.println("< "+a.get(k));
            if(i0<i && j0<j) System.out.println("---");
            for(int k=j0 ; k<j ; k++) System.out.println("> "+b.get(k));
        }
    }
    /** Lines from+1 to to as diff numbers them ("3", "3,5"), or the line before them when none. */
    static String range(int from, int to){
        if(to-from==1) return ""+to;
        if(to==from) return ""+from;
        return (from+1)+","+to;
    }

    /**
     * Flags set by the sync options or by the commit, update and diff commands, and read by syncR
     * and syncFiles; main runs one command per run, so they keep their values for the whole walk.
     */
    static boolean recursiveF = false;
    static boolean addF = false;
    static boolean removeF = false;
    static boolean prudenceF = false;
    /**
     * Only sync -f clears this, so commit and update still ask before any deletion.
     */
    static boolean confirmF = true;
    /**
     * The directions syncR may take: commit turns getF off, update turns putF off. diffF makes
     * syncFiles compare instead of sync.
     */
    static boolean putF = true;
    static boolean getF = true;
    static boolean diffF = false;
    /**
     * Sets the flags from the options and then syncs every entry of the current dir; without -s,
     * new subdirs are still created but not descended into.
     */
    static void sync(String[] args) throws PFileException{
        for(int i=1 ; i<args.length ; i++){
            if(args[i].equals("-s")){
                recursiveF = true;
            }else if(args[i].equals("-a")){
                addF = true;
            }else if(args[i].equals("-r")){
                removeF = true;
            }else if(args[i].equals("-p")){
                prudenceF = true;
            }else if(args[i].equals("-f")){
                confirmF = false;
            }else{
                // Any unknown option exits with -1 before anything is synced.
                System.out.println("no such option("+args[i]+").");
                System.exit(-1);
            }
        }
        syncFiles(new String[0]);
    }
    /**
     * Syncs the named files and dirs of the current dir, or all of them when none is named.
     */
    static void syncFiles(String[] names) throws PFileException{
        // current dir is not psc dir?
        LFile lf = new LFile(System.getProperty("user.dir"));
        // The site URL stored on the current dir decides which server folder is opened, and
        // initPFile has to run before the PFile for it is built.
        String site = lf.getSite();
        if(site==null){
            System.out.println("ERROR: Current dir is not psc synced.");
            System.exit(-1);
        }
        initPFile(site);
        PFile pf = new PFile(site);
        if(!pf.exists()){
            System.out.println("ERROR: Server dir is removed!?");
            System.exit(-1);
        }
        // Named paths are used as given; with none named, the union from makeAllList covers names
        // present only locally, only on the server, or only on a removed list.
        String[] ss = names.length>0 ? names : makeAllList(lf,pf);
        for(int i=0 ; i<ss.length ; i++){
            LFile lf2 = new LFile(lf,ss[i]);
            PFile pf2 = new PFile(pf,ss[i]);
            if(diffF) diffR(lf2,pf2);
            else syncR(lf2,pf2);
        }
    }
    static String[] makeAllList(LFile lf, PFile pf) throws PFileException{
        // TreeSet merges duplicates and sorts, so each name is visited once and in lexical order
        // even when it appears on both sides.
        TreeSet<String> ts = new TreeSet<String>();
        String[] s = lf.list();
        for(int i=0 ; i<s.length ; i++){
            ts.add(s[i]);
        }
        // Names from the removed lists of both sides are included, so syncR still visits a name
        // whose file is gone on one side.
        s = lf.listRemoved();
        for(int i=0 ; i<s.length ; i++){
            ts.add(s[i]);
        }
        s = pf.list();
        for(int i=0 ; i<s.length ; i++){
            if(isLocalName(s[i])) ts.add(s[i]);
            else System.out.println("skip: "+s[i]);
        }
        s = pf.listRemoved();
        for(int i=0 ; i<s.length ; i++){
            if(isLocalName(s[i])) ts.add(s[i]);
            else System.out.println("skip: "+s[i]);
        }
        return ts.toArray(new String[0]);
    }
    /**
     * Accepts only a single path element: 'a.txt' passes, while '', '.', '..', 'x/y', 'x\\y' and
     * absolute paths fail. Both kinds of slash are rejected on every platform.
     */
    private static boolean isLocalName(String name){
        return name!=null && name.length()>0
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/')<0 && name.indexOf('\\')<0
                && !new java.io.File(name).isAbsolute();
    }
    /**
     * Chooses at most one action for a name from its local status, existence and times on both
     * sides, and the flags, then returns. The checks run in priority order, so conflict, type
     * mismatch, removals and forced or abandoned choices win over the time-based put and get
     * further down. Only the two mkdir branches fall through, so that the recursive step can reach
     * the new dir.
     */
    static void syncR(LFile lf, PFile pf){
        try{
            // skip?
            if(isSkipFile(lf.getName())){
                System.out.println("skip: "+lf.getName());
                return;
            }

            // get info
            LFile.Status lfStatus = lf.getStatus();
            // These values are read once, up front; the automatic add and remove steps refresh the
            // ones they change, since later branches use only these copies.
            boolean lfExists = lf.exists();
            boolean lfExistsInEntries = lf.existsInEntries();
            long lfModTime = lf.lastModified();
            long lfEntryTime = lf.getEntryTime();
            boolean lfIsDir = lf.isDirectory();

            boolean pfExists = pf.exists();
            boolean pfIsRemoved = pf.isRemoved();

            // -1 stands for a time that was not fetched; the branches that use these values check
            // the matching exists flag, or, as in the conflict test, the -1 makes the difference
            // negative.
            long pfModTime = -1;
            if(pfExists) pfModTime = pf.lastModified();
            long pfRmTime = -1;
            if(pfIsRemoved) pfRmTime = pf.getRemovedTime();
            boolean pfIsDir = false;
            if(pfExists) pfIsDir = pf.isDirectory();
            
            
            // automatic add
            if(addF && lfExists && !lfExistsInEntries){
                // lfExistsInEntries is updated so that the 'nothing to do' check below does not
                // drop the newly added file.
                addR(lf);
                lfExistsInEntries = true;
            }
            // automatic remove
            if(removeF){
                // A tracked file, SYNCED or ADDED, that is gone from disk is marked REMOVED
                // through remove2, which exits the JVM if its checks fail.
                if(lfStatus==LFile.Status.SYNCED && !lfExists){
                    LFile[] lfs = new LFile[1];
                    lfs[0] = lf;
                    remove2(lfs);
                }else if(lfStatus==LFile.Status.ADDED && !lfExists){
                    LFile[] lfs = new LFile[1];
                    lfs[0] = lf;
                    remove2(lfs);
                }
                // The status and entry time are read again so the server-removal branch below sees
                // REMOVED and the new time.
                lfStatus = lf.getStatus();
                lfEntryTime = lf.getEntryTime();
            }

            // nothing to do ?
            if(lfExists&&lfStatus==LFile.Status.CONFLICT){
                System.out.println("CONFLICT: "+lf.getName());
                return;
            }else if(!lfExistsInEntries && !pfExists){
                // Neither tracked locally nor on the server: an untracked local file without -a,
                // for example, is left alone here.
                return;
            }
            // type mismatch ?
            if(lfExists && pfExists){
                // One side a file and the other a dir: the name is reported and neither side is
                // touched.
                if((lfIsDir && !pfIsDir) || (!lfIsDir && pfIsDir)){
                    System.out.println(lf.getName()+": type mismatch");
                    return;
                }
            }

            // remove on server side ?
            if(!prudenceF && lfStatus==LFile.Status.REMOVED && pfExists){
                long timeDiff = lfEntryTime - pfModTime;
                if(timeDiff>safetyMargin){
                    if(!may(putF,lf)) return;
                    if(confirmF){
                        String msg = "server: "+pf.toString()+"\n";
                        msg += " is going to be removed.";
                        msg += " Do you confirm? (y/n): ";
                        if(!askConfirm(msg)){
                            System.out.println("skiped:");
                            return;
                        }
                    }
                    // remove on server side
                    pf.delete();
                    // The entry record is dropped as well, so the name is no longer tracked
                    // locally.
                    lf.deleteFromEntries();

                    System.out.println("remove: server "+pf.getName());
                    return;
                }else if(timeDiff>0){
                    System.out.println("skip remove: server "+pf.getName());
                }
                return;
            }
            // remove on local side ?
            if(!prudenceF && pfIsRemoved && lfExistsInEntries){
                // The reverse case: the server removal must come more than safetyMargin after the
                // local entry time. A removal that is not newer than that entry time falls through
                // to the rules below.
                long timeDiff = pfRmTime - lfEntryTime;
                if(timeDiff>safetyMargin){
                    if(!may(getF,lf)) return;
                    if(confirmF){
                        String msg = "local: "+lf.toString()+"\n";
                        msg += " is going to be removed.";
                        msg += " Do you confirm? (y/n): ";
                        if(!askConfirm(msg)){
                            System.out.println("skiped:");
                            return;
                        }
                    }
                    // remove on local side
                    if(lfIsDir){
                        lf.deleteR();
                    }else{
                        lf.delete();
                    }

                    System.out.println("remove: local "+lf.getName());
                    return;
                }else if(timeDiff>0){
                    System.out.println("skip remove: local "+lf.getName());
                    return;
                }
            }

            // forced operation
            if(lfExists && !lfIsDir && pfExists && !pfIsDir && lfStatus==LFile.Status.FORCED){
                if(!may(putF,lf)) return;
                // When put fails, the status stays FORCED, so the next sync tries again.
                if(put(pf,lf)){
                    System.out.println("put: "+lf.getName());
                }
                return;
            }
            // abandon operation
            if(lfExists && !lfIsDir && pfExists && !pfIsDir && lfStatus==LFile.Status.ABANDON){
                if(!may(getF,lf)) return;
                if(get(pf,lf)){
                    System.out.println("get: "+lf.getName());
                }else{
                    System.out.println("get error?: "+lf.getName());
                }
                return;
            }

            // conflict? both modified
            if(!lfIsDir && !pfIsDir && lfStatus==LFile.Status.SYNCED &&
                    pfModTime-lfEntryTime>safetyMargin &&
                    lfModTime-lfEntryTime>safetyMargin)
            {
                // Only a SYNCED file whose server and local copies both changed more than
                // safetyMargin after the last sync: entry 100000, server 120000 and local 130000
                // give gaps of 20000 and 30000, so it is marked CONFLICT. ADDED files skip this
                // test and go by times alone.
                lf.setStatus(LFile.Status.CONFLICT);
                System.out.println("CONFLICT: "+lf.getName());
                return;
            }
            
            // map regular easily...
            if(lfExists && pfExists && !lfIsDir){
                // time diff
                long tDiff = lfModTime - pfModTime;
                // local 200000 and server 185000 give 15000, so the file is put; local 185000 and
                // server 200000 give a get; a gap within 10000 either way counts as already
                // synced.
                if(tDiff>safetyMargin){
                    // localside modified -> put
                    if(!may(putF,lf)) return;
                    if(put(pf,lf))
                        System.out.println("put: "+lf.getName());
                    else
                        System.out.println("put error?: "+lf.getName());
                    return;
                }else if(-tDiff>safetyMargin){
                    // serverside modified -> get
                    if(!may(getF,lf)) return;
                    if(get(pf,lf))
                        System.out.println("get: "+lf.getName());
                    else
                        System.out.println("get error?: "+lf.getName());
                    return;
                }
                // no need to sync
                System.out.println("already synced: "+lf.getName());
                return;
            }
            // put
            if(lfExists && !lfIsDir && !pfExists){
                // Reaching this point with no server copy means the file is tracked, since
                // untracked files without a server copy returned at the 'nothing to do' check.
                if(!may(putF,lf)) return;
                if(put(pf,lf))
                    System.out.println("put: "+lf.getName());
                else
                    System.out.println("put: error?"+lf.getName());
                return;
            }
            // mkdir at server
            if(lfExists && lfIsDir && !pfExists){
                if(!may(putF,lf)) return;
                // After a successful mkdir there is no return: pfExists and pfIsDir are set so
                // that, with -s, the recursive step below fills the new server dir.
                if(!pf.mkdir()){
                    System.out.println("mkdir: error?"+lf.getName());
                    return;
                }
                lf.setStatus(LFile.Status.SYNCED);
                lf.setEntryTime(System.currentTimeMillis());
                System.out.println("mkdir: "+lf.getName());
                pfExists=true;
                pfIsDir=true;
            }
            // get
            if(pfExists && !pfIsDir && !lfExists){
                // A file that exists only on the server is downloaded, which also creates its
                // local entry as SYNCED.
                if(!may(getF,lf)) return;
                if(get(pf,lf))
                    System.out.println("get: "+lf.getName());
                else
                    System.out.println("get error?: "+lf.getName());
                return;
            }
            // mkdir at local
            if(pfExists && pfIsDir && !lfExists){
                if(!may(getF,lf)) return;
                lf.mkdir();
                // The new local dir gets the server URL and SYNCED status, then control falls
                // through so that, with -s, the recursive step fills it.
                lf.setSite(pf.url);
                lf.setStatus(LFile.Status.SYNCED);
                lf.setEntryTime(System.currentTimeMillis());
                System.out.println("mkdir: "+lf.getName());
                lfExists=true;
                lfIsDir=true;
            }
            
            // sync recursive
            if(recursiveF
                    && lfExists  && pfExists 
                    && lfIsDir && pfIsDir){
                // Children are synced through the same union of names used at the top level, and
                // this method returns once they are done.
                String[] ss = makeAllList(lf,pf);
                for(int i=0 ; i<ss.length ; i++){
                    LFile lf2 = new LFile(lf,ss[i]);
                    PFile pf2 = new PFile(pf,ss[i]);
                    syncR(lf2,pf2);
                }
                return;
            }

            // Whatever is left ends here, such as dirs on both sides when -s is not given.
            System.out.println("skip: "+lf.getName());
            
        }catch(PFileException e){
            // Only PFileException is caught, per name, so a server failure on one entry does not
            // stop the caller's loop.
            e.printStackTrace();
        }
    }
    /**
     * Whether syncR may act in this direction. The other one is left, and said as skip.
     */
    static boolean may(boolean directionF, LFile lf){
        if(!directionF) System.out.println("skip: "+lf.getName());
        return directionF;
    }
    // one reader for every question, so that answers read ahead are not lost
    static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Only y, Y, yes or YES confirm. Any other answer counts as no, and so does end of input,
     * where the null line makes trim throw and the catch returns false.
     */
    static boolean askConfirm(String s){
        try{
            System.out.print(s);
            String l = stdin.readLine();
            l = l.trim();
            if(l.equals("y")||l.equals("Y")||l.equals("yes")||l.equals("YES"))
                return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    static boolean isSkipFile(String name){
            // Skipped names are exactly .psc, .svn and CVS, any name ending in ~ or #, and names
            // starting with upTop or upDir that end in .sh.
            boolean s = false;
            if(name.equals(".psc")) s = true;
            else if(name.equals(".svn")) s = true;
            else if(name.equals("CVS")) s = true;
            else if(name.endsWith("~")) s = true;
            else if(name.endsWith("#")) s = true;
            else if(name.startsWith("upTop")){
                    if(name.endsWith(".sh")) s = true;
            }else if(name.startsWith("upDir")){
                    if(name.endsWith(".sh")) s = true;
            }
            return s;
    }

    /**
     * The server time is read before the download and stamped on the local file, so syncR's next
     * time comparison finds no gap and reports already synced. The entry time is set afterwards,
     * so it is later than both file times.
     */
    static boolean get(PFile pf, LFile lf) throws PFileException{
        long remoteModTime = pf.lastModified();
        if(pf.getToFile(lf)){
            lf.setLastModified(remoteModTime);
            lf.setEntryTime(System.currentTimeMillis());
            lf.setStatus(LFile.Status.SYNCED);
            return true;
        }
        return false;
    }
    /**
     * Mirrors get: the local time is read before the upload and copied to the server file, and the
     * local entry becomes SYNCED with a fresh entry time.
     */
    static boolean put(PFile pf, LFile lf) throws PFileException{
        long localModTime = lf.lastModified();
        if(pf.putFromFile(lf)){
            // A failed time update is only printed; the upload still counts as done and the entry
            // is still marked SYNCED.
            if(!pf.setLastModified(localModTime))
                System.out.println("put_setLastModified error?: "+lf.getName());
            lf.setEntryTime(System.currentTimeMillis());
            lf.setStatus(LFile.Status.SYNCED);
            return true;
        }
        return false;
    }
    
    /**
     * init has to run before parseArgs, because the commands read account and need the proxy
     * settings in place.
     */
    public static void main(String[] args) throws Exception{
        init();
        parseArgs(args);
    }

}
