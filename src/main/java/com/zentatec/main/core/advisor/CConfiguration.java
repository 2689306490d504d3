/*
 * Loads advisor configuration from Android raw resources made of DataInput records of UTF strings
 * and bytes. The data goes into a general map, a SOA string map, a SOD integer map and a CRuleList
 * of decision tables. Each Load method points the shared iInput at a new stream, reads records
 * until end of file, then closes it, so loads must run one after another. End of file ends a load
 * normally, while other read errors are only logged and keep what was read so far.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.R;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.recordstore.RecordStoreException;
import com.zentatec.main.ui.workflow.StartupWorkflow;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

final class CConfiguration {

    // Maximum length of a file name
    private static final int KMaxFileName = 255;

    // Directory separator
    private static final char KSlash = '/';

    /**
     * Static buffer shared by every instance and cleared on each call.
     */
    private static StringBuffer tmpFileName;

    // Path where configuration files are located.
    private String iFilePath;

    // Input stream
    private DataInputStream iInput;

    // List of general properties
    public HashMap<String, String> iMapGeneral;

    /**
     * Receives three files in turn, so a key in a later file overwrites the same key from an
     * earlier one.
     */
    public HashMap<String, String> iMapSOA;

    /**
     * For each key, only the single SOD column chosen by LoadSODL is stored, parsed as an Integer.
     */
    public HashMap<String, Integer> iMapSOD;

    // Constructor
    CConfiguration(String filePath) {
        iFilePath = filePath;
        iMapGeneral = new HashMap<String, String>(128);
        iMapSOA = new HashMap<String, String>(288);
        iMapSOD = new HashMap<String, Integer>(256);
    }

    /**
     * Adds one '/' between path and name unless the path already ends with one; "cfg" or "cfg/"
     * plus "a.utf" both give "cfg/a.utf".
     */
    private String FormFilenameL(String aFilename) {
        if (tmpFileName == null) {
            tmpFileName = new StringBuffer(KMaxFileName);
        }

        tmpFileName.setLength(0);
        tmpFileName.append(iFilePath);
        if (iFilePath.lastIndexOf(KSlash) != iFilePath.length() - 1) {
            tmpFileName.append(KSlash);
        }

        tmpFileName.append(aFilename);
        return tmpFileName.toString();
    }

    /**
     * Reads tables until end of file. A table is added only after all of its rows are read, so a
     * table cut off by end of file is dropped without error.
     */
    private void LoadDecisionsL(CRuleList aRuleList) {
        // Load the decisions tables.
        // Format is:
        // <Decision table name>
        // <Number of variables>
        // <Name of the variable><Name of the variable>...
        // <Number of rows>
        // for each row: <Value variables><Value variables>... <Returned value>

        String decisionName;
        byte decisionVars;
        byte decisionVals;

        try {
            for (; ; ) {
                // Read Name
                decisionName = iInput.readUTF();
                // Read Number of variables
                decisionVars = iInput.readByte();
                // Reading names of  variables
                String[] names = new String[decisionVars];
                for (int i = 0; i < decisionVars; ++i) {
                    names[i] = iInput.readUTF();
                }
                // Read Number of values
                decisionVals = iInput.readByte();
                // Each row holds one value per variable, in the same order as names; outgoing[i]
                // is the result for row i.
                Vector[] rows = new Vector[decisionVals];
                String[] outgoing = new String[decisionVals];
                // Read comparisons list
                for (int i = 0; i < decisionVals; ++i) {
                    Vector constrs = new Vector(decisionVars) ;
                    for (int j = 0; j < decisionVars; ++j) {
                        constrs.addElement(iInput.readUTF());
                    }
                    rows[i] = constrs;
                    // Read Returned values
                    outgoing[i] = iInput.readUTF();
                }
                // Create and add rule to the list.
                aRuleList.AddRuleL(new CRule(decisionName, names, rows, outgoing));
            }
        } catch (EOFException e) {
            // done
        } catch (IOException e) {
            SysLogFile.getInstance().saveLogs("Failed loading decision tables" + e);
        }
    }

    /**
     * Replaces iInput with a stream from Advisor.loadAdvisorfile; a RecordStoreException passes to
     * the caller.
     */
    private void openFile (String aFullFileName) throws RecordStoreException {
        SysLogFile.getInstance().saveLogs("loading file " + aFullFileName);
        InputStream stream = Advisor.loadAdvisorfile(aFullFileName);
        iInput = new DataInputStream(stream);
    }

    /**
     * Closes whatever iInput currently wraps; an IOException is only logged.
     */
    final void Close() {
        try {
            iInput.close();
        } catch (IOException e) {
            SysLogFile.getInstance().saveLogs(e.getMessage());
        }
    }

    /**
     * CRule objects are added to aRuleList as each table completes, so tables read before a
     * failure stay in the list.
     */
    void LoadDecisionTablesL(CRuleList aRuleList) {
        SysLogFile.getInstance().saveLogs("loading file DecisionTables.utf");
        InputStream stream = StartupWorkflow.applicationContext.getResources().openRawResource(R.raw.decisiontables);
        if (stream == null) {
            throw new RuntimeException("Resource not found: DecisionTables.utf");
        }
        iInput = new DataInputStream(stream);

        LoadDecisionsL(aRuleList);

        Close();
    }

    void LoadGeneralPropertiesL() {
        SysLogFile.getInstance().saveLogs("loading file GeneralProperties");
        InputStream stream = StartupWorkflow.applicationContext.getResources().openRawResource(R.raw.generalproperties);
        if (stream == null) {
            throw new RuntimeException("Resource not found: GeneralProperties");
        }
        iInput = new DataInputStream(stream);

        LoadPropertiesL(iMapGeneral, 1, 0);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Close();
    }

    /**
     * Each record is a key followed by aColumns values, and only the value in column aCol is kept.
     * For example, with aColumns 3 and aCol 1, key "k" followed by a, b, c stores k→b. The loop
     * ends only at end of file or on an I/O error.
     */
    void LoadPropertiesL(HashMap<String, String> aMap, int aColumns, int aCol) {
        String str;
        try {
            for (; ; ) {
                str = iInput.readUTF();
                for (int j = 0; j < aColumns; ++j) {
                    String value = iInput.readUTF();
                    if (aCol == j) {
                        aMap.put(str, value);
                    }
                }
            }
        } catch (EOFException e) {
            // done
        } catch (IOException e) {
            SysLogFile.getInstance().saveLogs("Failed loading properties" + e);
        }
    }

    /**
     * The map is cleared once, then SOA, spoken distances and route numbers are read into it in
     * that order.
     */
    void LoadSOAL() throws RecordStoreException {
        iMapSOA.clear();

        // Open the file for reading
        // soa
        SysLogFile.getInstance().saveLogs("loading file SOA.utf");
        InputStream stream = StartupWorkflow.applicationContext.getResources().openRawResource(R.raw.soa);
        if (stream == null) {
            throw new RuntimeException("Resource not found: SOA.utf");
        }
        iInput = new DataInputStream(stream);
        LoadPropertiesL(iMapSOA, 1, 0);
        // SOA is done, close
        Close();

        SysLogFile.getInstance().saveLogs("loading file SpokenDistances.utf");
        stream = StartupWorkflow.applicationContext.getResources().openRawResource(R.raw.spokendistances);
        if (stream == null) {
            throw new RuntimeException("Resource not found: SpokenDistances.utf");
        }
        iInput = new DataInputStream(stream);

        // Loading SpokenDistances to the same map as SOA
        LoadPropertiesL(iMapSOA, 1, 0);
        Close();

        // Loading utf with spoken road numbers
        openFile("RouteNumbers.utf");
        SysLogFile.getInstance().saveLogs("loading file RouteNumbers.utf");
        stream = StartupWorkflow.applicationContext.getResources().openRawResource(R.raw.routenumbers);
        if (stream == null) {
            throw new RuntimeException("Resource not found: RouteNumbers.utf");
        }
        iInput = new DataInputStream(stream);
        // Loading Road Numbers to the same map as SOA
        LoadPropertiesL(iMapSOA, 1, 0);
        // Road numbers are done, close
        Close();
    }

    /**
     * SOD records have six value columns; aCol picks one, from 0 to 5, and an index outside that
     * range stores nothing. The map is cleared after the stream opens, so a missing resource
     * leaves the old values in place.
     */
    void LoadSODL(int aCol) {
        // Open the file for reading
        // SOD
        SysLogFile.getInstance().saveLogs("loading file SOD.utf");
        InputStream stream = StartupWorkflow.applicationContext.getResources().openRawResource(R.raw.sod);
        if (stream == null) {
            throw new RuntimeException("Resource not found: SOD.utf");
        }
        iInput = new DataInputStream(stream);
        iMapSOD.clear();
        LoadSODPropertiesL(iMapSOD, 6, aCol);
        // SOD is done, close
        Close();
    }

    /**
     * A value that is not an integer is logged and skipped, and reading continues with the next
     * column.
     */
    void LoadSODPropertiesL(HashMap aMap, int aColumns, int aCol) {
        String str;
        try {
            for (; ; ) {
                str = iInput.readUTF();

                for (int j = 0; j < aColumns; ++j) {
                    String value = iInput.readUTF();
                    if ((aCol == j) && (value != null)) {
                        try {
                            aMap.put(str, Integer.valueOf(value));
                        } catch (NumberFormatException e) {
                            SysLogFile.getInstance().saveLogs("Cannot parse value for distance " + str + ": " + value);
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (EOFException e) {
            // done
        } catch (IOException e) {
            SysLogFile.getInstance().saveLogs("Failed loading properties" + e);
        }
    }

    final void OpenFileL(String aFileName) {
        SysLogFile.getInstance().saveLogs("OpenFileL => loading file " + aFileName);

        InputStream file = null;
        if (file == null) {
            throw new RuntimeException(
                    "Resource not found: " + aFileName);
        }
        iInput = new DataInputStream(file);
    }

}
