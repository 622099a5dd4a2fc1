/*
 * Reads the platform's GA release number from the database and dumps the current AppHFMQLInfo.rul
 * program to a file. The dump goes beside the delta file, or under a temporary install folder in
 * container mode. The dump and the delta file are then parsed by the same section parser into two
 * TreeMaps keyed by HF number. The parser keeps only upgrade MQL lines whose matching downgrade
 * program exists, and lines kept from the dump are also collected into a set used to skip repeats.
 * The delta's lists are merged into the dump's map, written in ascending HF order to an
 * AppHFMQLInfo.rul_toinsert file, and that file is loaded back as the program.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

//Merges the HF sections of a delta file into the program AppHFMQLInfo.rul stored in the database.
//Only upgrade MQLs whose downgrade MQL program exists in the database are kept.
public class UpdateAppHFMQLInfoRul_mxJPO {
    /**
     * Checked exception raised for a wrong argument count, a missing file or an unsupported
     * version; mxMain prints its message and rethrows it.
     */
    static class UpdateInfoRulException extends Exception {
        private static final long serialVersionUID = 1L;

        private UpdateInfoRulException( String msg ) {
            super( msg );
        }

        private UpdateInfoRulException( Exception e ) {
            super( e );
        }

        private UpdateInfoRulException( String msg,
                                        Exception e ) {
            super( msg, e );
        }
    }

    /**
     * Holds the state of one update run. updateDB fills currentMapInDB first, then deltaFileMap,
     * then merges the second into the first. That order matters because the repeat check during
     * the merge relies on mqllist_InDB having been filled from the database dump.
     */
    private static class UpdateInfoRul {
        /**
         * Name of the database program being rebuilt, also used as the file name of its local dump
         * in the work folder.
         */
        final static String APPHFMQLINFORUL = "AppHFMQLInfo.rul";
        //stores the program 'AppHFMQLInfo.rul' currently in database
        private final TreeMap<Integer, List<String>> currentMapInDB =
            new TreeMap<Integer, List<String>>();
        //stores the content of delta file
        private final TreeMap<Integer, List<String>> deltaFileMap =
            new TreeMap<Integer, List<String>>();
        //set of all mql file names currently in database
        private final HashSet<String> mqllist_InDB = new HashSet<String>();

        /**
         * Section headers are built as bracket, GA number, STR_HF, HF number, bracket, e.g.
         * [424.HF3] for GA 424 and HF 3.
         */
        private static final String START_BRACKET =
            "[";
        private static final String END_BRACKET =
            "]";
        /**
         * A downgrade name is derived from an upgrade line by swapping this suffix for
         * STR_DOWNGRADE_MQL, so a line ending in x-upgrade.mql is kept only if program
         * x-downgrade.mql exists.
         */
        private static final String STR_UPGRADE_MQL =
            "-upgrade.mql";
        private static final String STR_DOWNGRADE_MQL =
            "-downgrade.mql";
        //HF values are usually R424.HF1, R424.HF2, etc
        private static final String STR_HF =
            ".HF";
        private static final String NEWLINE =
            "\n";

        /**
         * Container mode is on only when X3D_TMP_DIR_INSTALL is set to a non-empty value; updateDB
         * then works under that folder instead of the delta file's folder.
         */
        private boolean isDeployedInContainerMode()
        {
            boolean isContainerMode = false;
            String value = System.getenv("X3D_TMP_DIR_INSTALL");
            if(null != value && !value.isEmpty())
            {
                isContainerMode = true;
            }
            return isContainerMode;
        }

        String getTempDirContainerMode()
        {
            // Returns the raw variable; updateDB calls it only after isDeployedInContainerMode has
            // confirmed it is non-empty.
            return System.getenv("X3D_TMP_DIR_INSTALL");
        }

        /**
         * get EVP version ID
         * @param context
         * @return
         * @throws MatrixException
         */
        private String getVPMVersionInDB(Context context)
            throws MatrixException
        {
            // Reads the appVersion property of the eServiceSystemInformation.tcl program for the
            // platform application, a value such as R422 or R422.HF1. getVPMGAVersionInDB treats a
            // null or empty result as absent.
            return MQLCommand.exec(context, "print prog  $1 select $2 dump",
                                   new String[] { "eServiceSystemInformation.tcl",
                                                  "property[appVersion" +
                                                  "ENOVIA VPM Multi-discipline Collaboration Platform"
                                                  + "].value" });
        }

        /**
         * get UX version ID
         * @param context
         * @return
         * @throws MatrixException
         */
        private String getMYAVersionInDB(Context context)
            throws MatrixException
        {
            String version = "";
            // The MyApps version is queried only when PodDefinitionName contains MYAPPSNDB.
            // Otherwise the empty string is returned, which makes getVPMGAVersionInDB throw its
            // invalid version error.
            String podDef = System.getenv("PodDefinitionName");
            if(null != podDef && !podDef.isEmpty() && podDef.contains("MYAPPSNDB")){
            	version = MQLCommand.exec(context, "print prog  $1 select $2 dump",
	                                   new String[] { "eServiceSystemInformation.tcl",
	                                                  "property[appVersion" +
	                                                  "3DEXPERIENCE MyApps"
	                                                  + "].value" });
            }
            return version;

        }

        /**
         * get GA R2xxx version id
         * @param context
         * @return
         * @throws MatrixException
         * @throws UpdateInfoRulException
         */
        private int getVPMGAVersionInDB(Context context)
            throws MatrixException,
                   UpdateInfoRulException
        {
            //get something like R422.HF1 or R422
            String verstr = getVPMVersionInDB(context);
            // Worked example: R424.HF3 is cut to R424 and the R is dropped to give 424, which
            // meets the 422 floor and is returned. R421 throws the unexpected version error. A
            // value with no leading R throws the invalid version error. A non-numeric rest such as
            // Rabc makes parseInt throw NumberFormatException.
            int version = 0;
            if(null == verstr || verstr.isEmpty())
            {
            	// Fallback used when the platform property gives nothing.
            	verstr = getMYAVersionInDB(context);
            }
            if (verstr.contains(STR_HF))
                {
                    // Only the part before the HF suffix is kept, because section headers carry
                    // the release number alone.
                    verstr = verstr.split(STR_HF)[0];
                }
            //eliminate the "R" prefix
            String sub =
                verstr;
            if (sub.startsWith("R"))
                {
                    sub = sub.substring(1,
                                        sub.length());
                    if (Integer.parseInt(sub) >= 422)
                        {
                            version =
                                    Integer.parseInt(sub);
                        } else
                        {
                            throw new UpdateInfoRulException("unexpected version of EVP in DB: " +
                                                             sub);
                        }
                } else
                {
                    throw new UpdateInfoRulException("invalid version of EVP in DB");
                }
            return version;
        }

        /**
         * Extract the content of program AppHFMQLInfo.rul into the file at absolutePath
         * @param context
         * @param absolutePath
         * @throws Exception
         */
        private void extractAppHFMQLInfoRul(Context context,
                                            String absolutePath)
            throws Exception
        {
            // An old file at this path is removed first. Without this, createNewFile in the else
            // branch would leave a stale dump in place, since it does nothing when the file
            // already exists.
            File output = new File(absolutePath);
            deleteFileIfExists(output);
            if (programExists(context,
                              APPHFMQLINFORUL))
                {
                    // Writes the program's code to the file through the output clause of print
                    // program.
                    MQLCommand.exec(context, "print program $1 select $2 $3 $4 $5",
                                    new String[] { APPHFMQLINFORUL, "code",
                                                   "dump", "output",
                                                   absolutePath });
                } else
                {
                    System.out.println("Program " + APPHFMQLINFORUL +
                                       " not found in DB. Creating an empty file");
                    // An empty file lets the parser run unchanged and yield an empty map, so the
                    // first run builds the program from the delta alone.
                    new File(absolutePath).createNewFile();
                }
        }

        /**
         * import the content of the inputFile into the database program AppHFMQLInfo.rul
         * @param context
         * @param inputFile
         * @throws Exception
         */
        private void importAppHFMQLInfoRul(Context context,
                                           File inputFile)
            throws Exception
        {
            // Creates the program with add when it is absent and replaces its code with mod
            // otherwise; both read the code from the given file.
            if (inputFile.exists())
                {
                    if (!programExists(context,
                                       APPHFMQLINFORUL))
                        {
                            System.out.println("creating prog " +
                                               APPHFMQLINFORUL);
                            MQLCommand.exec(context, "add program $1 file $2",
                                            new String[] { APPHFMQLINFORUL,
                                                           inputFile.getAbsolutePath() });
                        } else
                        {
                            System.out.println("modifying prog " +
                                               APPHFMQLINFORUL);
                            MQLCommand.exec(context, "mod program $1 file $2",
                                            new String[] { APPHFMQLINFORUL,
                                                           inputFile.getAbsolutePath() });
                        }
                } else
                {
                    throw new UpdateInfoRulException("ERROR: " + inputFile +
                                                     " doesn't exist");
                }
        }

        /**
         * check if the given program exists in the database
         * @param context
         * @param programName
         * @return
         * @throws MatrixException
         */
        private boolean programExists(Context context,
                                      String programName)
            throws MatrixException
        {
            // Any non-empty dump of the name select counts as existing. The parser applies this
            // same check to every derived downgrade MQL name.
            String res =
                MQLCommand.exec(context, "list program $1 select $2 dump",
                                new String[] { programName, "name" });
            return !res.isEmpty();
        }

        /**
         * remove file only if it exists on disk
         * @param f
         * @throws IOException
         */
        private void deleteFileIfExists(File f)
            throws IOException
        {
            try
            {
                // Deleting an absent file does nothing. On AccessDeniedException the file is made
                // writable for its owner and deletion is retried once; a second failure propagates
                // to the caller.
                Files.deleteIfExists(f.toPath());
            }
            catch(AccessDeniedException e)
            {
                if(f.exists())
                {
                    f.setWritable(true,
                                  true);
                }
                Files.deleteIfExists(f.toPath());
            }
        }

        /**
         * parse the input file 'inputFile' and fill the TreeMap 'map' that can be used later to insert the content of the final output file
         * @param context
         * @param inputFile
         * @param map
         * @param isRul
         * @throws FileNotFoundException
         * @throws IOException
         * @throws MatrixException
         * @throws UpdateInfoRulException
         */
        void parseInputFileAndBuildHashMap(Context context,
                                           File inputFile,
                                           TreeMap<Integer, List<String>> map,
                                           boolean isRul)
            throws FileNotFoundException,
                   IOException,
                   MatrixException,
                   UpdateInfoRulException
        {
            if (!inputFile.exists())
                {
                    System.out.println("ERROR " + inputFile + " doesn't exist");
                    throw new FileNotFoundException(inputFile +
                                                    " file doesn't exist");
                }
            // Only tags the log lines, so the output shows which of the two parses printed them.
            String label =
                isRul ?
                    "[parseRulFileAndBuildHashMap]" :
                    "[parseDeltaFileAndBuildHashMap]";

            // The pattern is built from the GA number, which is queried again on each call. With
            // GA 424 it is ^\[424\.HF(\d+)\]$, which matches [424.HF3] with group 1 equal to 3.
            // Headers of another release, the bare [424] line that updateDB writes, and any other
            // bracketed line do not match.
            String hfRegEx =
                "^\\" + START_BRACKET + getVPMGAVersionInDB(context) +
                "\\" + STR_HF + "(\\d+)\\" + END_BRACKET + "$";
            Pattern hfPattern =
                Pattern.compile(hfRegEx);
            try (FileReader fr = new FileReader(inputFile);
                    BufferedReader br = new BufferedReader(fr);)
                {
                    String line;
                    boolean inBlock = false;
                    int hf =
                        1;
                    boolean startOfSection;
                    // A matching header opens a block for its HF number, and any other line
                    // starting with a bracket closes it. All other lines leave the state
                    // unchanged, so a content line belongs to the last matching header above it.
                    while ((line = br.readLine()) != null)
                        {
                            startOfSection = false;
                            //read content
                            if (line.startsWith(START_BRACKET))
                                {
                                    startOfSection = true;
                                }
                            //parse [R424.HFX] => X
                            Matcher matcher =
                                hfPattern.matcher(line);
                            if (matcher.matches())
                                {
                                    hf =
                                            Integer.parseInt(matcher.group(1));
                                    System.out.println(label + " num=" + hf);
                                    inBlock =
                                            true;
                                } else if (startOfSection)
                                {
                                    inBlock =
                                            false;
                                }
                            // Inside a block only lines ending in -upgrade.mql are used. Downgrade
                            // lines, blank lines and anything else are dropped and never reach the
                            // rewritten program.
                            if (inBlock &&
                                line.endsWith(STR_UPGRADE_MQL))
                                {
                                    // For example, line a-upgrade.mql gives a-downgrade.mql, the
                                    // program whose existence decides whether the line is kept.
                                    String downgradeMQL =
                                        line.replaceAll(STR_UPGRADE_MQL,
                                                        STR_DOWNGRADE_MQL);
                                    //if downgrade program exists, then fill the hashmap with it
                                    if (programExists(context, downgradeMQL))
                                        {
                                            // A list is created only when an HF number keeps its
                                            // first line. An HF section that keeps nothing
                                            // therefore gets no map entry and disappears from the
                                            // rewritten program.
                                            List<String> mqlList =
                                                map.get(hf);
                                            if(null == mqlList)
                                            {
                                            	mqlList = new ArrayList<String>();
                                            	map.put(hf, mqlList);	
                                            }
                                            // Only the dump's lines go into mqllist_InDB. During
                                            // the merge the set is checked across all sections,
                                            // not per HF number.
                                            if (isRul)
                                                {
                                                    //rul file: also remember the mql as already present in database
                                                    mqllist_InDB.add(line);
                                                    mqlList.add(line);
                                                } else
                                                {
                                                    //delta file
                                                    mqlList.add(line);
                                                }

                                        } else
                                        {
                                            // The upgrade line is discarded; only this warning
                                            // records it.
                                            System.out.println("WARNING mql " +
                                                               downgradeMQL +
                                                               " not found in database " +
                                                               label);
                                        }
                                }
                        }
                }
        }

        private void updateDB(Context iContext,
                              String iDeltaFile)
            throws Exception
        {
            // The GA number heads the written file and every section header in it.
            int vpmgaVer = getVPMGAVersionInDB(iContext);
            System.out.println("EVP GA version: " + vpmgaVer);
            Path deltaFilePath =
            Paths.get(iDeltaFile);
            File deltaFile =
                new File(iDeltaFile);
            String deltaFileFolder;
            String deltaFileName = deltaFilePath.getFileName().toString();
            // With X3D_TMP_DIR_INSTALL=/tmp/x and delta file patch.txt, the work folder is
            // /tmp/x/UPGRADE_DELTA/patch. Outside container mode it is the delta file's own
            // folder.
            if(isDeployedInContainerMode())
            {
                //In container mode, work in a dedicated folder under the tmp install folder
                String tmpFolder = getTempDirContainerMode() + File.separator + "UPGRADE_DELTA" + File.separator + deltaFileName.replace(".txt", "");
                deltaFileFolder = tmpFolder;
                //create by force
                new File(tmpFolder).mkdirs();
            }
            else
            {
                deltaFileFolder = deltaFilePath.toAbsolutePath().getParent().toString();
            }
            System.out.println("deltaFile name: " + deltaFileName);
            System.out.println("deltaFile folder: " + deltaFileFolder);
            File currentRul =
                new File(deltaFileFolder,
                         APPHFMQLINFORUL);
            System.out.println("Extracting current " + APPHFMQLINFORUL +
                               " into: " + currentRul.getAbsolutePath());
            extractAppHFMQLInfoRul(iContext,
                                   currentRul.getAbsolutePath());

            // prepare all data from RUL file before insertion
            System.out.println("Starting filling currentMapInDB from file: " +
                               currentRul);
            // The dump must be parsed before the delta so that mqllist_InDB is complete when the
            // merge checks for repeats.
            parseInputFileAndBuildHashMap(iContext, currentRul,
                                          currentMapInDB, true);


            // An empty delta file skips the merge, the write and the import, so the program in the
            // database is left as it is. A non-empty delta always leads to a rewrite, even if none
            // of its lines are kept, and that rewrite holds only what the parse of the dump
            // retained.
            boolean updateDB =
                false;
            //Extract the content of the delta file.
            if (deltaFile.length() != 0L)
                {
                    System.out.println("Starting filling deltaFileMap from file: " +
                                       deltaFile);
                    parseInputFileAndBuildHashMap(iContext, deltaFile,
                                                  deltaFileMap, false);
                    updateDB =
                            true;
                } else
                {
                    System.out.println(deltaFile +
                                       " is empty. No need to update " +
                                       APPHFMQLINFORUL);
                }

            File hmFile =
                new File(deltaFileFolder, APPHFMQLINFORUL + "_toinsert");
            // Removed even when no update follows, so no earlier _toinsert file is left in the
            // work folder.
            deleteFileIfExists(hmFile);

            if (updateDB)
                {

                    //merge "deltaFileMap" into "currentMapInDB", then write the new AppHFMQLInfo.rul file from "currentMapInDB"

                    Set<Integer> deltaKeys =
                        deltaFileMap.keySet();

                    //start filling currentMapInDB
                    for(Map.Entry<Integer, List<String>> entry: currentMapInDB.entrySet())
                    {
                        int i = entry.getKey();
                        List<String> mqlList = entry.getValue();
                        // For an HF number present in both maps, delta lines not already in
                        // mqllist_InDB are appended after the existing lines.
                        if(deltaKeys.contains(i))
                        {
                            for(String mql: deltaFileMap.get(i))
                            {
                                if(!mqllist_InDB.contains(mql))
                                {
                                    System.out.println("adding element " + mql +
                                                       " in existing section " + i);
                                    mqlList.add(mql);
                                }
                                else
                                {
                                    System.out.println("element " + mql +
                                                       " already exists in existing section " + i + " .Skipping it");
                                }
                            }
                            // Removing the entry leaves only new HF numbers for the next loop.
                            // This is allowed here because the loop iterates currentMapInDB, not
                            // deltaFileMap.
                            deltaFileMap.remove(i);
                        }
                    }

                    //and add other int keys as new sections
                    for(Map.Entry<Integer, List<String>> entry: deltaFileMap.entrySet())
                    {
                        int i = entry.getKey();
                        List<String> mqlList = entry.getValue();
                        System.out.println("adding new section: " + i);
                        // Remaining delta sections are added whole, without the mqllist_InDB
                        // check. They are added after the first loop because adding keys to
                        // currentMapInDB while iterating it would throw
                        // ConcurrentModificationException.
                        currentMapInDB.put(i, mqlList);
                    }

                    System.out.println("Starting generation of: " +
                                       hmFile.getAbsolutePath());

                    try (FileWriter fw =
                            new FileWriter(hmFile);)
                        {
                            // The file starts with a bare [GA] line, then one header per HF number
                            // in ascending TreeMap order, each followed by its lines. For example,
                            // GA 424 with HF 1 and 3 gives [424], then [424.HF1] and its lines,
                            // then [424.HF3] and its lines.
                            String sec = START_BRACKET + vpmgaVer + END_BRACKET;
                            fw.write(sec +
                                     NEWLINE);
                            fw.flush();
                            for (Map.Entry<Integer, List<String>> entry :
                                 currentMapInDB.entrySet())
                                {
                                    int hf = entry.getKey();
                                    List<String> mqlList = entry.getValue();
                                    sec =
                                            START_BRACKET + vpmgaVer + STR_HF +
                                            hf + END_BRACKET;
                                    fw.write(sec + NEWLINE);
                                    if (mqlList.size() > 0)
                                        {
                                            Iterator<String> it = mqlList.iterator();
                                            while (it.hasNext())
                                                {
                                                    String mql = it.next();
                                                    fw.write(mql + NEWLINE);
                                                }
                                        }
                                    fw.flush();
                                }
                        }
                    System.out.println("Importing " + hmFile.getAbsolutePath() +
                                       " ...");
                    // Runs after try-with-resources has closed the writer, so the program is
                    // loaded from the complete file.
                    importAppHFMQLInfoRul(iContext,
                                          hmFile);
                    System.out.println("Done !");
                }

        }




    }

    public void mxMain(Context iContext,
                       String... iArgs)
        throws Exception
    {
        // Exactly one argument naming an existing delta file is accepted and any other case
        // throws. Every exception is printed and then rethrown to the caller.
        try
        {
            //exactly one argument is expected: the Delta File used to update the DB
            if (iArgs.length == 1)
            {
                String deltaFile = iArgs[0];
                System.out.println("using delta_file: " + deltaFile);
                if (new File(deltaFile).exists())
                {
                    // A fresh instance per call keeps the maps and set from carrying over between
                    // runs.
                    UpdateInfoRul updateInfoRul = new UpdateInfoRul();
                    updateInfoRul.updateDB(iContext, deltaFile);
                }
                else
                {
                    throw new UpdateInfoRulException(
                            "Delta file doesn't exists");
                }
            }
            else
            {
                throw new UpdateInfoRulException("Invalid number of arguments");
            }
        }
        catch (Exception e)
        {
            System.out.println("an error occured: " + e.getMessage());
            throw e;
        }
    }
}
