/*
 * Runs a deployment shell script as a child process to import an application package and reports
 * the outcome as a JSON string. The platform sets the inputs through the annotated setters, then
 * calls run, which turns document ids into server file paths, builds the flag and value argument
 * list and hands it to executeCommand. executeCommand reads both output streams of the process,
 * decides success from their text, and pulls a document id from the script's output. The result is
 * kept in the output field and read back through getOutput once run has finished.
 */
package com.zenlalor.plugins.iacd.importapplication;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.zenlalor.plugins.iacd.importapplication.pojo.Result;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "IACD Services", palette = "Application Services")
public class ImportApplicationSmartService extends AppianSmartService {
    private static final Logger LOG = Logger.getLogger(ImportApplicationSmartService.class);
    private final SmartServiceContext smartServiceCtx;
    /**
     * Used only in run, to turn content document ids into file paths on the server.
     */
    private final ContentService contentService;

    // inputs
    private String scriptPath;

    private String appianURL;

    private String userName;

    private String password;

    /**
     * Content id of the application package; run passes its internal file path, not the id, to the
     * script.
     */
    private Long applicationZipId;

    /**
     * A null value counts as false, so the inspect flag is added only for an explicit true.
     */
    private Boolean inspectOnly;

    private Long adminConsoleZipId;

    private String appUUID;

    private String ddlDS;

    private Long ddlScriptId;

    /**
     * When true, the flag is followed by the literal value "true"; false and null add nothing.
     */
    private Boolean forceImport;


    // output String
    private String output;

    // script name and command-line argument constants
    private static final String EXECUTE_COMMAND = "deploy-application.sh";

    /**
     * Each of these flags except the inspect flag is followed in the argument list by its value,
     * so the order of the adds in run matters.
     */
    private static final String URL = "-url";

    private static final String USERNAME = "-username";

    private static final String PASSWORD = "-password";

    private static final String APPLICATION_ZIP_PATH = "-application_path";

    private static final String INSPECT_ONLY = "-inspect_only";

    private static final String ADMIN_CONSOLE_PATH = "-admin_console_path";

    private static final String APP_UUID = "-uuid";

    private static final String DDL_PATH = "-ddl_path";

    private static final String DDL_DS = "-ddl_ds";

    private static final String FORCE_IMPORT = "-force_import";


    /**
     * Any InvalidContentException from a document lookup makes output a FAILED result; other
     * errors are handled inside executeCommand.
     */
    @Override
    public void run() throws SmartServiceException {
        String applicationZipPath = "";
        String adminConsolePath = "";
        String ddlPath = "";
        try {
            // check for '/' in scriptPath; without a script path the script is looked up on the PATH
            if (scriptPath == null) {
                scriptPath = "";
            }
            // Adds the separator once, so "/opt/scripts" becomes "/opt/scripts/"; an empty path
            // stays empty and the bare script name is run.
            if (!scriptPath.isEmpty() && scriptPath.charAt(scriptPath.length() - 1) != '/') {
                scriptPath += "/";
            }
            LOG.error("--------->>> scriptPath : " + scriptPath);
            List<String> list = new ArrayList<String>();
            // The script must be the first element because exec treats element zero as the
            // program. A null URL, user name or password is still added; exec then throws and
            // executeCommand reports FAILED.
            list.add(scriptPath + EXECUTE_COMMAND);
            list.add(URL);
            list.add(appianURL);
            list.add(USERNAME);
            list.add(userName);
            list.add(PASSWORD);
            list.add(password);
            if (applicationZipId != null) {
                LOG.error("--------->>> applicationZipId : " + applicationZipId);
                // If the id names no valid content, the exception skips the rest of the list and
                // goes to the catch at the end of run.
                applicationZipPath = contentService.getInternalFilename(applicationZipId);
                LOG.error("--------->>> applicationZipPath : " + applicationZipPath);
                list.add(APPLICATION_ZIP_PATH);
                list.add(applicationZipPath);
            }
            if (inspectOnly != null && inspectOnly == true) {
                list.add(INSPECT_ONLY);
            }
            if (adminConsoleZipId != null) {
                adminConsolePath = contentService.getInternalFilename(adminConsoleZipId);
                list.add(ADMIN_CONSOLE_PATH);
                list.add(adminConsolePath);
            }
            // Blank or whitespace-only values are left out rather than passed as empty arguments.
            if (appUUID != null && !appUUID.trim().isEmpty()) {
                list.add(APP_UUID);
                list.add(appUUID);
            }
            if (ddlScriptId != null) {
                ddlPath = contentService.getInternalFilename(ddlScriptId);
                list.add(DDL_PATH);
                list.add(ddlPath);
            }
            if (ddlDS != null && !ddlDS.trim().equals("")) {
                list.add(DDL_DS);
                list.add(ddlDS);
            }
            // Auto-unboxing is safe here only because the null check runs first.
            if (forceImport != null && forceImport) {
                list.add(FORCE_IMPORT);
                list.add(forceImport.toString());
            }
            String[] cmd = list.toArray(new String[0]);
            String s = "";
            for (int i = 0; i < cmd.length; i++) {
                // mask the password value so it never reaches the log
                if (i > 0 && PASSWORD.equals(cmd[i - 1])) {
                    s += "******" + " ";
                } else {
                    s += cmd[i] + " ";
                }
            }
            LOG.error("Command:" + s);
            Result r = executeCommand(cmd);
            output = r.toJSON();
            return;
        } catch (InvalidContentException e) {
            // No command is run in this case; the status alone is set, with no document id.
            e.printStackTrace();
            Result r = new Result();
            r.setStatus(Result.STATUS_FAILED);
            output = r.toJSON();
        }
    }

    /*
     * Execute command with a new Process and parse the document id from its
     * output; the result is marked failed on errors or exceptions
     */
    private Result executeCommand(String[] command) {
        LOG.error("Command execution started");
        Result result = new Result();
        try {
            // The array form starts the program directly, with no shell, so each element reaches
            // the script as one argument even if it holds spaces.
            Process p = Runtime.getRuntime().exec(command);
            // read the error stream beside the output, so that neither pipe fills up and blocks the script
            FutureTask<byte[]> errors = new FutureTask<>(p.getErrorStream()::readAllBytes);
            // The reader thread fills the FutureTask while this thread reads stdout, so neither
            // pipe can fill up and stall the script.
            new Thread(errors).start();
            InputStream inputStream = p.getInputStream();
            BufferedReader out = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            StringBuilder stdOut = new StringBuilder();

            // Ends only when the script closes its stdout. Each line is prefixed with a newline,
            // so the text starts with "\n".
            while ((line = out.readLine()) != null) {
                stdOut.append("\n" + line);
            }
            String stdOutStr = stdOut.toString();
            // get waits until the stderr thread has read everything the script wrote there.
            InputStream errorStream = new ByteArrayInputStream(errors.get());
            BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));

            line = null;
            boolean hasErrors = false;
            // Even one line on stderr makes the result FAILED, whatever stdout contains.
            while ((line = in.readLine()) != null) {
                hasErrors = true;
                LOG.error(line);
            }
            LOG.error("Command execution completed");
            if (hasErrors) {
                LOG.error("Got error stream");
                result.setStatus(Result.STATUS_FAILED);
                return result;
            } else {
                LOG.error("Std out is: " + stdOutStr);
                String[] split = stdOutStr.split("URL:");
                LOG.error(split);
                // Success needs both the "URL:" marker and the text "Status: Complete" anywhere in
                // stdout.
                if (split.length == 1 || !stdOutStr.contains("Status: Complete")) {
                    result.setStatus(Result.STATUS_FAILED);
                    return result;
                } else {
                    // Uses the text after the first "URL:". Example: "URL: x/y/12345 done" gives
                    // the token "x/y/12345", the last segment "12345", and docID 12345.
                    String url = split[1].trim();
                    LOG.error("url:" + url);
                    url = url.split(" ")[0].trim();
                    split = url.split("/");
                    String docIdS = split[split.length - 1];
                    // Removes every non-digit, so the segment "12345\nStatus:" still gives 12345.
                    docIdS = docIdS.replaceAll("[^\\d]", "");
                    // A segment with no digits leaves an empty string. Long.valueOf then throws,
                    // and the catch below marks the result FAILED.
                    long docId = Long.valueOf(docIdS);
                    result.setStatus(Result.STATUS_COMPLETED);
                    result.setDocID(docId);
                    LOG.error("docID: " + docId);
                }
            }

        } catch (Exception e) {
            // A failure to start the process, a read error or an interrupted wait all end up here
            // as FAILED with no document id.
            e.printStackTrace();
            LOG.error("Got exception while executing command: " + e.getMessage());
            result.setStatus(Result.STATUS_FAILED);
        }
        return result;
    }


    /**
     * Only contentService is read by the methods shown here.
     */
    public ImportApplicationSmartService(SmartServiceContext smartServiceCtx, final ContentService contentService) {
        this.smartServiceCtx = smartServiceCtx;
        this.contentService = contentService;
    }

    @Override
    public void onSave(MessageContainer messages) {
    }

    /**
     * Does nothing, so inputs are not checked before run. Missing values only show up as a FAILED
     * result after the script is launched.
     */
    @Override
    public void validate(MessageContainer messages) {
    }

    /**
     * Every input is optional. The setters just store the value for run to read.
     */
    @Input(required = Required.OPTIONAL)
    @Name("scriptPath")
    public void setScriptPath(String val) {
        scriptPath = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("appianURL")
    public void setAppianURL(String val) {
        appianURL = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("userName")
    public void setUserName(String val) {
        userName = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("password")
    public void setPassword(String val) {
        password = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("applicationZipId")
    public void setApplicationZipId(Long val) {
        applicationZipId = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("inspectOnly")
    public void setInspectOnly(Boolean val) {
        inspectOnly = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("adminConsoleZipId")
    public void setAdminConsoleZipId(Long val) {
        adminConsoleZipId = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("appUUID")
    public void setAppUUID(String val) {
        appUUID = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("ddlDS")
    public void setDdlDS(String val) {
        ddlDS = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("ddlScriptId")
    public void setDdlScriptId(Long val) {
        ddlScriptId = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("forceImport")
    public void setForceImport(Boolean val) {
        forceImport = val;
    }


    /**
     * Stays null until run has completed; after that it always holds a Result JSON, either FAILED
     * or COMPLETED with a document id.
     */
    @Name("output")
    public String getOutput() {
        return output;
    }

}
