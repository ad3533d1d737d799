package com.renvaro.selfservice.refdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.renvaro.business.FormManager;
import com.renvaro.common.FileUtility;
import com.renvaro.selfservice.ApplicationReadyEventSupport;
import com.renvaro.selfservice.R;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.services.referencedata.FileType;
import com.renvaro.utilities.EventLog;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unpacks assets bundled under the Database and Resource asset folders into the database and
 * resource directories, then rebuilds the working directory. This runs only when the installed
 * versionCode is newer than the one saved after the last clean deploy.
 */
public class BundledResourceDeployment {
    protected final static String PREFS_FILE = "AppPrefs";
    protected static final String PREF_DEPLOY_FORMS_VER = "DeployedFormsVersion";
    // when validating the deployed resources, still bundled after installation, it's fastest to check the size of the asset against
    // known size of the asset. Optionally this option disabled.
    protected static final boolean RES_VERIFICATION_SIZE_COMPARISON = true;

    private Context context;
    private ApplicationReadyEventSupport readySupport;

    public BundledResourceDeployment(Context ctx, ApplicationReadyEventSupport readySupport) {
        context = ctx;
        this.readySupport = readySupport;
    }

    /**
     * Working copies drop the version from the file name, so every caller sees one stable name per
     * resource. A file that fails to copy is only printed and skipped, so the other files are
     * still copied.
     */
    private void copyDeployedResourcesToWorkingDir() {
        // Set up operational environment (so deployed resources are copied to the working dirs)
        File deployedDir = ResourceFileManager.getResourceDirectory();
        File workingDir = ResourceFileManager.getWorkingDirectory();
        if (!workingDir.exists()) {
            workingDir.mkdirs();
        }
        for (File from : deployedDir.listFiles()) {
            File to = new File(workingDir, ResourceFileManager.getFileNameWithoutVersion(from
                    .getName()));
            try {
                FileUtility.copy(from, to);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Neither stream is closed here; the caller owns both. The buffer is 1 MiB, so large assets
     * are copied in few reads.
     */
    private void copyFile(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Delete any files not in our bundle
     *
     * @param existingFiles Files currently deployed
     * @param fileSet       Files in the APK
     */
    private void deleteAnyDeployedFilesNotInBundle(final File[] existingFiles, final Set<String> fileSet) {
        // Names are compared exactly, version included, so a deployed file whose version differs
        // from the bundle is removed. A file that was already deleted earlier just fails to delete
        // again, which is harmless.
        for (File f : existingFiles) {
            if (!fileSet.contains(f.getName())) {
                f.delete();
            }
        }
    }

    /**
     * The versionCode is stored as a string, and isDeploymentRequired parses it back. If the
     * package lookup fails, nothing is stored, so the next start deploys again.
     */
    private void saveUnpackedVersionNumber() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String latestVerNum = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            prefs.edit().putString(PREF_DEPLOY_FORMS_VER, latestVerNum).commit();
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the last path segment, so "Resource/a/form_1.xml" becomes "form_1.xml". A name
     * with no slash is returned unchanged.
     */
    private static String stripLeadingPathFromAssetName(final String asset) {
        if (!asset.contains("/")) {
            return asset;
        }

        String[] p = asset.split("/");
        return p[p.length - 1];
    }

    /**
     * Checks the deployed file matches the size of the asset.
     *
     * @param asset Asset name
     * @param match Deployed file
     * @return Returns true in device matches the asset size.
     */
    private boolean verifyDeployedAsset(final String asset, final File match) {
        // The versioned names must match exactly before the size is checked. Any IOException gives
        // false, which makes the caller redeploy the asset.
        try {
            String assetName = stripLeadingPathFromAssetName(asset);
            if (!assetName.equals(match.getName())) {
                return false;
            }

            if (RES_VERIFICATION_SIZE_COMPARISON) {
                // With an asset it's not directly accessible but the expected size can be obtained and the file-size checked against this. This is trying to
                // strike a balance between a reliability and speed.
                long s = 0;
                AssetManager.AssetInputStream ais = (AssetManager.AssetInputStream) context.getAssets().open(asset);
                // On an AssetInputStream that has not been read, available() reports the whole
                // asset length. That length is compared with the deployed file's size.
                s = ais.available();
                ais.close();
                return match.length() == s;
            } else {
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    public void deployBundledAssetsIfRequired() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A null value means nothing has been deployed yet, so deployment is required.
        String version = prefs.getString(PREF_DEPLOY_FORMS_VER, null);

        if (isDeploymentRequired(version)) {
            // Check against the folder listing (we now place data into similar
            // named folders under assets).
            Set<String> assetsToDeploy = new HashSet<>();
            Set<String> bundledFiles = new HashSet<>();
            File deployedDatabasesDir = ResourceFileManager.getDatabaseDirectory();
            if (!deployedDatabasesDir.exists()) {
                deployedDatabasesDir.mkdirs();
            }

            File deployedResourceDir = ResourceFileManager.getResourceDirectory();
            if (!deployedResourceDir.exists()) {
                deployedResourceDir.mkdirs();
            }

            File[] deployedResources = null;
            String[] dbFiles = null;
            String[] docFiles = null;

            // Scope this in such a way that we don't share a reference between
            // database and resources (weak)
            List<String> bundledDatabaseAssets = new ArrayList<>();
            List<String> bundledResourceAssets = new ArrayList<>();
            try {
                // Database files
                dbFiles = context.getAssets().list(FileType.Database.name());
                if (dbFiles != null) {
                    for (String fName : dbFiles) {
                        // Only entries containing a '.' are treated as bundled files. Other
                        // entries are ignored.
                        if (fName.contains(".")) {
                            bundledDatabaseAssets.add(fName);
                        }
                    }
                }

                // Resources (forms etc.)
                docFiles = context.getAssets().list(FileType.Resource.name());
                if (docFiles != null) {
                    for (String fName : docFiles) {
                        if (fName.contains(".")) {
                            bundledResourceAssets.add(fName);
                        }
                    }
                }

                // List resources and ensure they match what we want to deploy
                deployedResources = ResourceFileManager.getResourceDirectory()
                        .listFiles();
                // listFiles returns null when the directory cannot be read. An empty array keeps
                // the loops below working.
                if (deployedResources == null) {
                    deployedResources = new File[0];
                }
            } catch (IOException e) {
                // A listing failure aborts before anything is deleted or copied. Because the
                // version stays unsaved, the next start retries.
                EventLog.logException(e, "Unable to deploy any resources");
                return;
            }

            // Analyze the database files. We just add to the list of files what
            // we need
            for (String database_asset : bundledDatabaseAssets) {
                String f = stripLeadingPathFromAssetName(database_asset);
                // The name is recorded before the version check. A bundled file with an invalid
                // name is therefore never deleted as "not in bundle", even though it is never
                // deployed.
                bundledFiles.add(f);
                // Generate full DB pathname from asset file
                if (!ResourceFileManager.isValidVersionedFileName(f)) {
                    EventLog.addLogEntry(LogSeverity.Error, f
                            + " is not versioned name");
                    continue;
                }
                String deployedDBFileName = ResourceFileManager.getFileNameWithoutVersion(f);
                // Database assets are always copied. They are not checked against what is already
                // deployed.
                assetsToDeploy.add(FileType.Database.name() + "/" + database_asset);
            }

            // Analyze resource files
            for (String database_asset : bundledResourceAssets) {
                String f = stripLeadingPathFromAssetName(database_asset);
                bundledFiles.add(f);
                // Generate full DB pathname from asset file
                if (!ResourceFileManager.isValidVersionedFileName(f)) {
                    EventLog.addLogEntry(LogSeverity.Error, f
                            + " is not versioned name");
                    continue;
                }
                String deployedDocFileName = ResourceFileManager.getFileNameWithoutVersion(f);

                // Scan to see if one with this name exists
                boolean found = false;
                // A deployed file with the same unversioned name but a different version is
                // deleted at once, before the new one is written. An exact match ends the scan
                // whether or not its size verifies. If it does not verify, it is redeployed and
                // overwritten.
                for (File fi : deployedResources) {
                    String name = ResourceFileManager.getFileNameWithoutVersion(fi.getName());
                    if (deployedDocFileName.equals(name)) {
                        if (f.equals(fi.getName())) {
                            // It matches a file-name exist, but verify it's not
                            // some screw down version. A quick way to verify
                            // is to compare the size ;it's not bullet proof but
                            // quick enough.
                            if (verifyDeployedAsset(FileType.Resource.name() + "/" + database_asset, fi)) {
                                found = true;
                            }
                            break;
                        } else {
                            // file-name clash-with-version assume old version, delete it
                            fi.delete();
                        }
                    }
                }
                if (!found) {
                    // The folder prefix is put back so the asset can be opened from the asset
                    // root. It also decides the destination directory below.
                    assetsToDeploy.add(FileType.Resource.name() + "/" + database_asset);
                }
            }
            // Current list of resources needing to be deployed
            double lastOffset = 0;
            boolean failedDeploy = false;
            String unpacking = context.getResources().getString(
                    R.string.unpacking_resources);

            // The unpacking message appears only when at least one asset will be copied.
            if (assetsToDeploy.size() > 0) {
                readySupport.applicationLoadingStateChange(unpacking + "…");
            }

            for (String a : assetsToDeploy) {
                File deploy;
                // Only the file name is kept. The asset folder picks the target directory.
                if (a.startsWith(FileType.Database.name())) {
                    deploy = new File(deployedDatabasesDir,
                            stripLeadingPathFromAssetName(a));
                } else {
                    deploy = new File(deployedResourceDir,
                            stripLeadingPathFromAssetName(a));
                }
                int progress = (int) ((lastOffset / assetsToDeploy.size()) * 100.0);
                readySupport.applicationLoadingStateChange(unpacking + ": "
                        + progress + "%");
                lastOffset++;
                EventLog.addLogEntry(LogSeverity.Trace,
                        "Creating asset: " + a);
                InputStream inStream = null;
                FileOutputStream out = null;
                try {
                    inStream = context.getAssets().open(a);
                    // The file is deleted and recreated, so opening it in append mode still writes
                    // from an empty file.
                    if (deploy.exists()) {
                        deploy.delete();
                    }
                    deploy.createNewFile();
                    out = new FileOutputStream(deploy, true);

                    copyFile(inStream, out);
                    inStream.close();
                    out.close();
                } catch (IOException e) {
                    EventLog.logException(e, "Unable to deploy asset "
                            + a);
                    // A failed asset blocks saving the version, so the whole check runs again on
                    // the next start.
                    failedDeploy = true;
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            failedDeploy = true;
                        }
                    }
                }
            }

            // Having completed our work
            // Delete any files not in our bundle
            deleteAnyDeployedFilesNotInBundle(deployedResources, bundledFiles);

            if (!failedDeploy) {
                // Only on clean deploy
                saveUnpackedVersionNumber();
            }

            // Regardless of the deploy status, regenerate the working directory
            copyDeployedResourcesToWorkingDir();

            //Invalidate the forms cache
            FormManager.getInstance().invalidateFormsCache();
        }
    }

    /**
     * Deployment is needed unless the stored deployed version is at least the installed package version.
     */
    private boolean isDeploymentRequired(String version) {
        // A stored version equal to the installed versionCode means no deployment.
        if (version == null) {
            return true;
        }
        int deployedVersion = 0;
        try {
            // A value that cannot be parsed counts as 0, so any positive versionCode redeploys.
            deployedVersion = Integer.parseInt(version);
        } catch (NumberFormatException e) {
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode > deployedVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, deployment happens anyway rather than being skipped.
        return true;
    }
}
