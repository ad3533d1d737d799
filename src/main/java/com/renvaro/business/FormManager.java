/*
 * Finds form definition files in the resource directory, reads each file's `Form` header into a
 * `FormDetails`, and caches the results in a map guarded by one lock. The map is mirrored to
 * SharedPreferences as JSON, and listeners hear about each rebuild. Access checks combine an
 * exempt-name set with the current credentials. When credentials change, the access flags are
 * recomputed. When a reference update completes, the cache is dropped and rebuilt on a background
 * thread. The static instance must exist through `createInstance` before `initialise` runs,
 * because `initialise` goes through that instance.
 */
package com.renvaro.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.forms.BasicFormDefinition;
import com.renvaro.business.forms.IFormDefinition;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.business.referenceupdate.ReferenceUpdateCompletedEventListener;
import com.renvaro.business.referenceupdate.ReferenceUpdateCompletionDetails;
import com.renvaro.business.referenceupdate.ReferenceUpdateService;
import com.renvaro.common.Action1;
import com.renvaro.common.DataEventObject;
import com.renvaro.common.FileUtility;
import com.renvaro.common.Guard;
import com.renvaro.common.Pair;
import com.renvaro.common.StringUtility;
import com.renvaro.common.WildcardFileFilter;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;
import com.renvaro.utilities.ResourceFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Listens to the authenticator and to the reference update service so the cached form list follows
 * credential changes and updated files.
 */
public class FormManager
        implements ReferenceUpdateCompletedEventListener, CredentialsStateChangedListener {
    private static final String TAG = FormManager.class.getSimpleName();

    /**
     * Shared instance returned by `getInstance`; it is null until `createInstance` or
     * `setTestInstance` sets it.
     */
    private static FormManager instance;

    /**
     * Supplies the file extension used for directory scans and resolved file names, and loads full
     * definitions.
     */
    private IFormManagementConfig configuration;
    /**
     * Used only to build unversioned file names and returned by its getter; scans use the
     * configuration's extension instead, so the two agree only if they are set to match.
     */
    private String formDefinitionFileExtension = ".htmlform";
    /**
     * Names listed here pass `hasPermission` on an exact match, before credentials are consulted.
     */
    private Set<String> permissionsExemptForms = new HashSet<String>();

    /**
     * Null means the cache has not been built. Each key is a form type id and each value pairs the
     * details with the version string taken from the file name. Entries loaded from JSON are keyed
     * by the `id` attribute.
     */
    private HashMap<String, Pair<FormDetails, String>> _formDetails = null;

    /**
     * Guards every read and replacement of `_formDetails`. Methods nest on it (for example
     * `loadPersistedFormDetails` calls `getAllFormDetails`), which works because Java monitors are
     * reentrant.
     */
    private final Object formDetailsSyncLock = new Object();

    private final FormSetChangeHandlerSupport formSetChangeListeners =
            new FormSetChangeHandlerSupport();

    /**
     * Returns a pull parser already positioned on the root `Form` start tag, so
     * `createFormDetails` can read its attributes straight away.
     */
    private XmlPullParser extractFormDefinitionFromFile(File file) throws UnknownFormException, XmlPullParserException {
        try {

            StringBuilder formDefinition = new StringBuilder();

            extractFormDefinitionFromFile(file, formDefinition);

            XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setInput(new StringReader(formDefinition.toString()));
            // If the extracted text is empty, `next` yields END_DOCUMENT and `require` throws
            // `XmlPullParserException`. Files with no `<Form` line therefore fail here.
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "Form");

            return parser;
        } catch (IOException e) {
            throw new UnknownFormException(
                    ApplicationBase.getGlobalContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
        }
    }

    /**
     * Skips lines until one whose trimmed text starts with "<Form". Then copies lines until one
     * whose trimmed text starts with "</Form". Lines are appended without newlines. If no opening tag is found,
     * formDefinition stays empty.
     */
    private void extractFormDefinitionFromFile(File file, StringBuilder formDefinition)
            throws UnknownFormException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            boolean foundFormTag = false;

            // Work through to the form definition
            do {
                line = br.readLine();
                if (line == null)
                    break;

                foundFormTag = line.trim().startsWith("<Form");

            } while (!foundFormTag);

            if (foundFormTag) {
                formDefinition.append(line);
                do {
                    line = br.readLine();
                    if (line == null)
                        break;

                    formDefinition.append(line);
                    foundFormTag = line.trim().startsWith("</Form");

                } while (!foundFormTag);
            }
        } catch (IOException e) {
            throw new UnknownFormException(
                    ApplicationBase.getGlobalContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // Failures while closing are ignored
                }
            }
        }
    }

    /**
     * On the first call, or after `invalidateFormsCache`, this rebuilds the cache from disk while
     * holding the lock and returns only the details loaded in that pass. Later calls return a
     * snapshot of the cached values. It may block for file I/O, so callers on other threads wait
     * on the lock.
     */
    public List<FormDetails> getAllFormDetails()
            throws UnknownFormException, IOException

    {

        List<FormDetails> result = new ArrayList<FormDetails>();

        EventLog.addLogEntry(LogSeverity.Information, "*** getAllFormDetails: log 100 ***");

        synchronized (formDetailsSyncLock) {
            // Only a null map triggers a rebuild; an empty but built map is returned as is.
            if (_formDetails == null) {
                _formDetails = new HashMap<String, Pair<FormDetails, String>>();

                // A null payload tells listeners the set is being rebuilt; the populated list
                // follows once the scan finishes.
                formSetChangeListeners.fireEventAsync(new DataEventObject<List<FormDetails>>(this,
                        null));

                List<File> formDefinitionFiles = getFormDefinitionFiles();

                // Records every file's id, including failed ones, so the removal pass below keeps
                // ids that have files.
                List<String> processedFormTypeIds = new ArrayList<>();

                for (File info : formDefinitionFiles) {
                    String formFileName = info.getName();
                    String formTypeId = getFormTypeIdFromFileName(info);

                    String formVersion = ResourceFileManager.getVersionFromVersionedFileName(formFileName);

                    processedFormTypeIds.add(formTypeId);

                    try {
                        FormDetails details;

                        // The map was just replaced with an empty one, so a hit here means two
                        // files in this scan share a type id. Equal versions reuse the earlier
                        // details; different versions reparse this file and overwrite the entry.
                        if (_formDetails.containsKey(formTypeId.toString())) {
                            Pair<FormDetails, String> cachedForm =
                                    _formDetails.get(formTypeId);

                            if (cachedForm.getSecond().equals(formVersion)) {
                                details = cachedForm.getFirst();

                                // Access is recomputed even for reused details, since the
                                // credentials may differ from when they were parsed.
                                details.setCanAccess(hasPermission(details.getName()));
                            } else {
                                details = createDetailsFromFile(info, formTypeId, formVersion);
                            }
                        } else {
                            details = createDetailsFromFile(info, formTypeId, formVersion);
                        }

                        result.add(details);
                    } catch (Exception e) {
                        // Any failure for one file, including a bad UUID or version attribute, is
                        // reported and skipped, so one broken file does not stop the rest.
                        Boolean crashReportingEnabled = ConfigSettings.KnownSettings.isCrashReportingEnabled();
                        if ((crashReportingEnabled != null) && crashReportingEnabled) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        EventLog.addLogEntry(TAG, LogSeverity.Error, "Failed to load form: " + info + " - will attempt remaining forms");
                    }
                }

                // Remove cached details that no longer have files ...
                Iterator<String> detailsIterator = _formDetails.keySet().iterator();
                while (detailsIterator.hasNext()) {
                    String formId = detailsIterator.next();

                    // Drops entries whose id had no file in this scan.
                    if (processedFormTypeIds.contains(formId) == false) {
                        detailsIterator.remove();
                    }
                }

                // Writes the JSON copy and then notifies listeners from a background thread.
                persistFormDetails();

                // Sends the full cached set, which can differ from `result` when duplicate ids
                // were seen.
                formSetChangeListeners.fireEventAsync(new DataEventObject<List<FormDetails>>(this,
                        getDetailsAsList()));
            } else {
                return getDetailsAsList();
            }
        }

        return result;
    }

    /**
     * The callback sees every form, including inaccessible ones, for progress. Only forms whose
     * access flag is set are returned.
     */
    public List<FormDetails> getAllFormDetails(Action1<FormDetails> progressCallback)
            throws UnknownFormException, IOException {
        Guard.argumentNotNull(progressCallback, "action");

        List<FormDetails> finalFormDetails = new ArrayList<>();

        List<FormDetails> allFormDetails = getAllFormDetails();
        for (FormDetails details : allFormDetails) {
            if (details.getCanAccess()) {
                finalFormDetails.add(details);
            }

            // Runs after the access filter, so callers can count progress over the full set.
            progressCallback.run(details);

        }

        return finalFormDetails;
    }

    /**
     * Resolves the file through the configuration's extension and loads it through the
     * configuration. Throws `UnknownFormException` when the resource file is not found.
     */
    public IFormDefinition getFormDefinition(UUID formID)
            throws UnknownFormException, IOException {
        return loadFormDefinition(getFormDefinitionFileName(formID));
    }

    /**
     * Matches by name against the cached details, which may first trigger a full rebuild, and then
     * parses that form's file with a DOM parser.
     */
    public IFormDefinition getFormDefinition(final String formName)
            throws UnknownFormException, IOException {
        List<File> defFiles = getFormDefinitionFiles();

        return getFormDefinitionFromName(defFiles, formName);
    }

    public boolean hasPermission(IFormDefinition formDefinition) {
        return hasPermission(formDefinition.getName());
    }

    /**
     * Registering with the authenticator means credential changes reach
     * `updateFormCachePermissions` through `onCredentialsStateChanged`.
     */
    public FormManager(IFormManagementConfig configuration) {
        this.configuration = configuration;

        NewAuthenticator.getInstance()
                .registerCredentialsStateChangedListener(this);
    }

    /**
     * Parses the header, then stores the result under `formTypeId` together with the file-name
     * version, so a later call can tell whether the file changed.
     */
    private FormDetails createDetailsFromFile(File info, String formTypeId, String version) throws UnknownFormException, IOException, XmlPullParserException {
        XmlPullParser parser = extractFormDefinitionFromFile(info);

        FormDetails formDetails = createFormDetails(parser, version, info);

        synchronized (formDetailsSyncLock) {
            _formDetails.put(formTypeId, new Pair<FormDetails, String>(formDetails, version));

            return formDetails;
        }
    }

    private FormDetails createFormDetails(XmlPullParser parser, String version, File info)
            throws IOException, XmlPullParserException {
        FormDetails currentFormDetails = new FormDetails();

        // A missing or malformed `id` makes `UUID.fromString` throw. A missing or non-numeric
        // `version` makes `Integer.valueOf` throw. `getAllFormDetails` catches both and skips the
        // file.
        currentFormDetails.setId(UUID.fromString(parser.getAttributeValue(null, "id")));
        currentFormDetails.setName(parser.getAttributeValue(null, "name"));
        currentFormDetails.setNumericVersion(Integer.valueOf(parser.getAttributeValue(null,
                "version")));
        currentFormDetails.setCategory(parser.getAttributeValue(null, "category"));
        // `parseBoolean` treats a missing attribute as false.
        currentFormDetails.setShowCreationDate(Boolean.parseBoolean(
                parser.getAttributeValue(null, "showCreationDate")));
        currentFormDetails.setFilename(info);

        // Find usage ...
        int event;
        // Scans to the end of the extracted text. Each `Usage` start tag sets `allowUnscheduled`,
        // so the last one wins; with none, the default from `FormDetails` stays.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if ((event == XmlPullParser.START_TAG) && parser.getName().equals("Usage")) {
                currentFormDetails.setAllowUnscheduled(Boolean.valueOf(parser.getAttributeValue(null, "unscheduled")));
            }
        }

        currentFormDetails.setCanAccess(hasPermission(currentFormDetails.getName()));
        currentFormDetails.setFilenameVersion(version);
        return currentFormDetails;
    }

    /**
     * Each call replaces the shared instance, and the new object registers itself with the
     * authenticator.
     */
    public static void createInstance(IFormManagementConfig config) {
        instance = new FormManager(config);
    }

    /**
     * Fires on a new thread so callers holding `formDetailsSyncLock` do not run the listener
     * dispatch themselves.
     */
    private void fireFormChangeListeners() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                // Inside the anonymous Thread, `this` is the thread, so listeners receive the
                // thread as the event source and null as the data.
                formSetChangeListeners
                        .fireEventAsync(new DataEventObject<List<FormDetails>>(this, null));
            }
        };
        thread.start();
    }

    /**
     * Loads every definition from disk through the configuration rather than using the cache, so
     * the cost grows with the number of files.
     */
    private List<IFormDefinition> getAllExistingFormDefinitions()
            throws UnknownFormException, IOException {

        List<IFormDefinition> formDefinitions = new ArrayList<IFormDefinition>();

        List<UUID> formIds = getAllFormTypeIds();

        for (UUID id : formIds) {
            formDefinitions.add(getFormDefinition(id));
        }

        return formDefinitions;
    }

    private List<UUID> getAllFormTypeIds() {

        List<UUID> formIds = new ArrayList<UUID>();

        File resrc = ResourceFileManager.getResourceDirectory();

        File[] forms = resrc.listFiles(new WildcardFileFilter(getWildcardExtensionForFormFiles()));

        if (forms != null) {
            for (File form : forms) {
                // `UUID.fromString` throws `IllegalArgumentException` for a file whose derived id
                // is not a UUID. Nothing here catches it, so it propagates to
                // `getAllFormDefinitions`.
                formIds.add(UUID.fromString(getFormTypeIdFromFileName(form)));
            }
        } else {
            // `listFiles` returns null when the directory is missing or unreadable; an empty list
            // is returned in that case.
            EventLog.addLogEntry(TAG, LogSeverity.Error, "Failed to find any form defs in directory: " + ResourceFileManager.getResourceDirectory());
        }

        return formIds;
    }

    /**
     * Copies the values under the lock so callers can iterate the list while the cache is being
     * changed.
     */
    private List<FormDetails> getDetailsAsList() {
        List<FormDetails> result;

        synchronized (formDetailsSyncLock) {
            result = new ArrayList<>();

            for (Pair<FormDetails, String> cachedForm :
                    _formDetails.values()) {
                result.add(cachedForm.getFirst());
            }
        }

        return result;
    }

    private List<File> getFormDefinitionFiles() {
        List<File> formDefinitions = new ArrayList<File>();

        File resrc = ResourceFileManager.getResourceDirectory();

        File[] forms = resrc.listFiles(new WildcardFileFilter(getWildcardExtensionForFormFiles()));

        if (forms != null) {
            for (File form : forms) {
                formDefinitions.add(form);
            }
        } else {
            EventLog.addLogEntry(TAG, LogSeverity.Error, "Failed to find any form defs in directory: " + ResourceFileManager.getResourceDirectory());
        }

        return formDefinitions;
    }

    /**
     * Only the lines up to and including the first one containing `</script>` are read. The whole
     * `Form` element must therefore appear before or on that line.
     */
    private IFormDefinition getFormDefinitionFromName(List<File> defs, final String formName)
            throws UnknownFormException, IOException {
        long start = System.currentTimeMillis();

        List<FormDetails> formsList = getAllFormDetails();
        for (FormDetails form : formsList) {

            if (formName.equals(form.getName())) {
                BufferedReader br = new BufferedReader(new FileReader(form.getFilename()));

                StringBuilder trimmedFormDefinition = new StringBuilder();

                try {
                    String line;
                    do {
                        line = br.readLine();
                        if (line == null)
                            break;

                        trimmedFormDefinition.append(line);
                    } while (!line.contains("</script>"));

                    // Cuts the text from `<Form` through the end of `</Form>`. The 7 added to the
                    // index is the length of `</Form>`, so the closing tag is kept.
                    String def = trimmedFormDefinition.substring(
                            trimmedFormDefinition.indexOf("<Form"));
                    String cleanedDef = def
                            .substring(0, def.indexOf("</Form>") + 7);

                    DocumentBuilderFactory formFactory = DocumentBuilderFactory.newInstance();

                    // No namespace handling or validation is needed, because `BasicFormDefinition`
                    // reads the plain DOM.
                    formFactory.setNamespaceAware(false);
                    formFactory.setValidating(false);

                    DocumentBuilder db = formFactory.newDocumentBuilder();
                    Document formDef = db.parse(new InputSource(new StringReader(cleanedDef)));

                    if (StringUtility
                            .compare(form.getName(), formName, true) == 0) {
                        BasicFormDefinition result = new BasicFormDefinition();

                        result.loadFromXml(formDef);

                        return result;
                    }
                } catch (ParserConfigurationException e) {
                    // Each parser or I/O failure is wrapped in `UnknownFormException` carrying the
                    // form name.
                    throw new UnknownFormException(
                            ApplicationBase.getGlobalContext().getString(R.string.business_error_loading_form_definition_from_file, formName), e);
                } catch (SAXException e) {
                    throw new UnknownFormException(
                            ApplicationBase.getGlobalContext().getString(R.string.business_error_loading_form_definition_from_file, formName), e);
                } catch (IOException e) {
                    throw new UnknownFormException(
                            ApplicationBase.getGlobalContext().getString(R.string.business_error_loading_form_definition_from_file, formName), e);
                } finally {
                    // Runs on success and on failure alike: it logs the elapsed time since the
                    // method began and closes the reader.
                    long time = System.currentTimeMillis() - start;
                    EventLog.addLogEntry(LogSeverity.Information, "Time in getFormDefinitionFromName():  " + time);
                    br.close();
                }
            }
        }
        // Reached when no cached form has exactly this name.
        throw new UnknownFormException(
                ApplicationBase.getGlobalContext().getString(R.string.business_form_type_unknown, formName));
    }

    /**
     * Strips the extension, then keeps what precedes the last dot. The segment after that dot is
     * the version, which `getAllFormDetails` reads through `getVersionFromVersionedFileName`.
     */
    private String getFormTypeIdFromFileName(File form) {
        String withoutVersion = FileUtility.getNameWithoutExtension(form);
        return StringUtility.substringBeforeLast(withoutVersion, ".");
    }

    public static FormManager getInstance() {
        return instance;
    }

    /**
     * Uses the field extension rather than the configuration's, giving `<uuid><extension>` with no
     * version segment.
     */
    private String getUnversionedFormDefinitionFileName(UUID formId) {
        return formId.toString() + formDefinitionFileExtension;
    }

    /**
     * Builds the pattern from the configuration's extension; with `.htmlform` it is `*.htmlform`.
     */
    private String getWildcardExtensionForFormFiles() {
        return "*" + configuration.getFormDefinitionFileExtension();
    }

    private IFormDefinition loadFormDefinition(File file)
            throws UnknownFormException, IOException {
        EventLog.addLogEntry(LogSeverity.Information, "Loading form definition for " + file);

        return configuration.loadFormDefinition(file);
    }

    /**
     * The JSON is read after any rebuild, so it is the copy getAllFormDetails just wrote, not a
     * stale one from an earlier run. Its entries are keyed by the id attribute, which lines up
     * with file-derived keys only when the file name starts with that id.
     */
    private void loadPersistedFormDetails() {
        SharedPreferences preferences = ApplicationBase.getGlobalContext().getSharedPreferences("appcache", Context.MODE_PRIVATE);

        synchronized (formDetailsSyncLock) {
            // Rebuilds first if needed. Any exception is only printed, and the JSON is read
            // afterwards anyway.
            if (_formDetails == null) {
                try {
                    getAllFormDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Absent after `invalidateFormsCache` until `persistFormDetails` writes it again; the
            // null check then skips the merge.
            String json = preferences.getString("CachedFormDetails", null);
            if (json != null) {
                try {
                    List<FormDetails> formDetailsList = FormDetails.fromJSONArray(json);
                    for (FormDetails details : formDetailsList) {
                        // Overwrites entries with the same key and adds any that are new, pairing
                        // each with the version stored inside its details.
                        _formDetails.put(details.getId().toString(),
                                new Pair<FormDetails, String>(details, details.getFilenameVersion()));
                    }

                    fireFormChangeListeners();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Serializes only the details, not the pair. The version survives through
     * `getFilenameVersion`, which `loadPersistedFormDetails` uses to rebuild the pair.
     */
    private void persistFormDetails() {
        SharedPreferences preferences = ApplicationBase.getGlobalContext().getSharedPreferences("appcache", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        synchronized (formDetailsSyncLock) {
            try {
                List<FormDetails> formDetails = new ArrayList<>(_formDetails.size());

                for (Pair<FormDetails, String> cachedFormDetail : _formDetails.values()) {
                    formDetails.add(cachedFormDetail.getFirst());
                }

                String json = FormDetails.toJSON(formDetails);

                editor.putString("CachedFormDetails", json);

                // `commit` writes synchronously, so the JSON is on disk before listeners are
                // notified below.
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        // Called outside the lock; the thread it starts does not need it.
        fireFormChangeListeners();
    }

    /**
     * Replaces the shared instance directly, bypassing `createInstance`, so no new authenticator
     * listener is registered.
     */
    public static void setTestInstance(FormManager instance) {
        FormManager.instance = instance;
    }

    private void updateFormCachePermissions() {
        synchronized (formDetailsSyncLock) {
            // With no cache there is nothing to update; the next rebuild computes access anyway.
            if (_formDetails == null) {
                return;
            }

            // Updates each `FormDetails` in place, so lists returned earlier by `getDetailsAsList`
            // see the new flags too.
            for (Pair<FormDetails, String> cachedEntry : _formDetails.values()) {
                FormDetails details = cachedEntry.getFirst();
                details.setCanAccess(hasPermission(details.getName()));
            }

            fireFormChangeListeners();
        }
    }

    public void addPermissionsExemptForm(String formName) {
        permissionsExemptForms.add(formName);
    }

    /**
     * Checks for the unversioned name built with the field extension.
     */
    public boolean doesFormDefinitionExist(UUID formTypeId) {
        return ResourceFileManager.resourceExists(getUnversionedFormDefinitionFileName(formTypeId));
    }

    /**
     * Reads every definition from disk, then keeps only those whose name passes `hasPermission`.
     */
    public List<IFormDefinition> getAllFormDefinitions()
            throws UnknownFormException, IOException {
        List<IFormDefinition> allDefinitions =
                new ArrayList<IFormDefinition>();

        List<IFormDefinition> allExistingDefinitions =
                getAllExistingFormDefinitions();

        for (IFormDefinition formDefinition : allExistingDefinitions) {
            if (hasPermission(formDefinition)) {
                allDefinitions.add(formDefinition);
            }
        }

        return allDefinitions;
    }

    public int getFormCount() {
        File resrc = ResourceFileManager.getResourceDirectory();
        File[] forms = resrc.listFiles(new WildcardFileFilter(getWildcardExtensionForFormFiles()));

        // Returns 0 when the directory cannot be listed.
        return forms == null ? 0 : forms.length;
    }

    public String getFormDefinitionFileExtension() {
        return formDefinitionFileExtension;
    }

    public File getFormDefinitionFileName(UUID formTypeId)
            throws UnknownFormException {
        try {
            return ResourceFileManager.getResourceFileName(formTypeId.toString() + configuration.getFormDefinitionFileExtension());
        } catch (FileNotFoundException e) {
            throw new UnknownFormException(
                    ApplicationBase.getGlobalContext().getString(R.string.business_form_definition_not_found, formTypeId));
        }
    }

    /**
     * Matches names exactly and case-sensitively. Returns null when nothing matches; the call may
     * trigger a full rebuild first.
     */
    public FormDetails getFormDetails(String formName)
            throws UnknownFormException, IOException {

        List<FormDetails> formDetailsList = getAllFormDetails();

        for (FormDetails details : formDetailsList) {
            if (details.getName().equals(formName)) {
                return details;
            }
        }

        return null;
    }

    /**
     * Prefers the cached name and loads the full definition only on a cache miss. Returns the
     * localised unknown-type label when no unversioned file exists.
     */
    public String getFormName(UUID formTypeId)
            throws UnknownFormException, IOException {

        if (doesFormDefinitionExist(formTypeId)) {
            synchronized (formDetailsSyncLock) {
                // The cache may be null or keyed differently, so both cases fall through to
                // loading the definition.
                if ((_formDetails != null) && _formDetails.containsKey(formTypeId.toString())) {
                    return _formDetails.get(formTypeId.toString()).getFirst().getName();
                }
            }

            return getFormDefinition(formTypeId).getName();
        }
        return ApplicationBase.getGlobalContext().getString(R.string.business_unknown_form_type);
    }

    /**
     * The order of checks matters: exempt names are allowed first, even without credentials. The
     * unknown-type label is denied next, then a null credential set.
     */
    public boolean hasPermission(String formName) {
        if (permissionsExemptForms.contains(formName)) {
            return true;
        }

        if (formName.equals(ApplicationBase.getGlobalContext().getString(R.string.business_unknown_form_type))) {
            return false;
        }

        NewUserCredentials credentials = NewAuthenticator
                .getInstance()
                .getCurrentCredentials();

        if (credentials == null) {
            return false;
        }

        return credentials.hasPermission(
                UserPermissions.createAccessFormPermission(formName));
    }

    /**
     * Uses the unversioned file name and reports a missing working file as `UnknownFormException`.
     */
    public File getWorkingFormDefinitionFileName(UUID formTypeId)
            throws UnknownFormException {
        try {
            return ResourceFileManager.getWorkingResourceFileName(
                    getUnversionedFormDefinitionFileName(formTypeId));
        } catch (FileNotFoundException e) {
            throw new UnknownFormException(
                    ApplicationBase.getGlobalContext().getString(R.string.business_form_definition_not_found, formTypeId));
        }
    }

    /**
     * Calls through the static instance, not `this`, so `createInstance` or `setTestInstance` must
     * run first.
     */
    public void initialise() {
        instance.loadPersistedFormDetails();
    }

    public void invalidateFormsCache() {
        synchronized (formDetailsSyncLock) {
            // Setting the map to null makes the next `getAllFormDetails` rebuild. Removing the
            // stored JSON stops the next load from merging the old copy back in.
            _formDetails = null;

            SharedPreferences preferences = ApplicationBase.getGlobalContext().getSharedPreferences("appcache", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            editor.remove("CachedFormDetails");

            editor.commit();
        }
    }

    @Override
    public void onCredentialsStateChanged(CredentialsState newState) {
        updateFormCachePermissions();
    }

    @Override
    public void onReferenceUpdateCompleted(
            ReferenceUpdateCompletionDetails details) {
        // The work runs off the caller's thread because the rebuild reads and parses every file.
        // Invalidation must come first so that the load rebuilds from disk.
        Thread thread = new Thread() {

            @Override
            public void run() {
                invalidateFormsCache();
                loadPersistedFormDetails();
            }
        };
        thread.start();
    }

    /**
     * After this, every completed reference update triggers `onReferenceUpdateCompleted`.
     */
    public void onReferenceUpdateServiceReady(
            ReferenceUpdateService service) {
        service.registerCompletedListener(this);
    }

    /**
     * Listeners receive a null list when a rebuild starts or after a persist or permission change,
     * and the full list when a rebuild completes.
     */
    public void registerFormSetChangeListener(FormSetChangeListener listener) {
        formSetChangeListeners.registerListener(listener);
    }

    /**
     * Changes only the unversioned file names; directory scans and `getFormDefinitionFileName`
     * keep using the configuration's extension.
     */
    public void setFormDefinitionFileExtension(
            String formDefinitionFileExtension) {
        this.formDefinitionFileExtension = formDefinitionFileExtension;
    }

    public void unregisterFormSetChangeListener(FormSetChangeListener listener) {
        formSetChangeListeners.unregisterListener(listener);
    }
}
