/*
 * Exercises reference data updates against a StandIn server. It covers a full run of the update
 * service, single downloads of each file type, refused downloads, and the check that rebuilds
 * working copies from the versioned resources. Items come from the server's manifest, fetched
 * through the comms scheduler, and each download is created from an item and a retrieval state
 * that names the download directory. Downloads write tab-separated Move, Copy or Extract lines
 * that place files in the resource, database, widget or working directories. Versioned copies
 * carry the version before the extension, as in Locations.3.xml, while working copies drop it, as
 * in Locations.xml.
 */
package com.renvaro.business.referenceupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvaro.StandIn;
import com.renvaro.business.FormManager;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.comms.GetReferenceDataManifestCommsRequest;
import com.renvaro.exceptions.InvalidDataException;
import com.renvaro.selfservice.Application;
import com.renvaro.services.referencedata.FileType;
import com.renvaro.services.referencedata.ManifestAction;
import com.renvaro.services.referencedata.ManifestItem;
import com.renvaro.standin.StandInServer;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferenceUpdateTest {
    /**
     * The expected text of Locations.xml at version 3, both as the versioned resource and as the
     * working copy.
     */
    private static final String LOCATIONS = "<Locations><Location Code=\"DEP1\" Name=\"North Depot\"/>"
            + "<Location Code=\"DEP2\" Name=\"South Depot\"/></Locations>\n";

    /** A run as the app runs it: every item in place, listeners told, the forms rescanned. */
    @Test
    public void runUpdateBringsReferenceDataUpToDate() throws Exception {
        // Each server test starts its own server and stops it in finally, so a failed assertion
        // still frees it.
        StandInServer server = startSignedIn();
        try {
            File resources = ResourceFileManager.getResourceDirectory();
            // An older version on the device, which the update replaces.
            write(new File(resources, "Locations.2.xml"), "<Locations/>");
            ReferenceUpdateService service = Application.getReferenceUpdateService();
            List<ReferenceUpdateCompletionDetails> told = new ArrayList<>();
            service.registerCompletedListener(told::add);

            // Runs the whole update on this thread and returns its summary.
            ReferenceUpdateCompletionDetails details = service.runUpdate();

            // The error is used as the failure message, so a failed run shows its cause.
            assertTrue(String.valueOf(details.getError()), details.getSucceeded());
            // Seven items count as updated; Updater.apk ends Failed, as the loop below checks.
            assertEquals(7, details.getUpdatedFileCount());
            // The completed listener is told exactly once, with the same details object that the
            // run returned.
            assertEquals(Arrays.asList(details), told);
            assertEquals(LOCATIONS, read(new File(resources, "Locations.3.xml")));
            // The version already on the device is replaced, not kept beside the new one.
            assertFalse(new File(resources, "Locations.2.xml").exists());
            File working = ResourceFileManager.getWorkingDirectory();
            assertEquals(LOCATIONS, read(new File(working, "Locations.xml")));
            // Catalogue.txt arrives whole at version 2, all 200000 bytes.
            assertEquals(200000, new File(resources, "Catalogue.2.txt").length());
            assertEquals(40000, new File(ResourceFileManager.getDatabaseDirectory(), "Depots.4.db").length());
            // Widgets go under LaunchWidgets in the app's files directory and databases under the
            // database directory, both keeping their versioned names.
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "LaunchWidgets/Home.1.widget").isFile());
            // The WD7 archive is unpacked into a folder of that name in the working directory.
            assertEquals("p { color: navy; }\n", read(new File(working, "WD7/css/site.css")));
            // The file name is the assertion message, so a mismatch names the file. Updater.apk is
            // the only item expected to be Failed.
            for (ReferenceFile file : service.getReferenceFiles()) {
                assertEquals(file.getName(), file.getName().equals("Updater.apk") ? ReferenceFileUpdateStatus.Failed
                        : ReferenceFileUpdateStatus.Updated, file.getStatus());
            }
            // The forms are rescanned after the run and may finish later, so the Survey form is
            // polled for up to 10 seconds.
            assertTrue(StandIn.waitUntil(() -> formExists("Survey"), 10000));

            // A second run finds everything current and updates nothing.
            assertEquals(0, service.runUpdate().getUpdatedFileCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void referenceFileDescribesItselfBeforeAStatusIsSet() {
        // toString joins name, version and status with ' - ', and prints null before any status is
        // set.
        ReferenceFile file = new ReferenceFile("Locations.xml", "3", FileType.Resource, null);
        assertEquals("Locations.xml - 3 - null", file.toString());
        file.setStatus(ReferenceFileUpdateStatus.Pending);
        assertEquals("Locations.xml - 3 - Pending", file.toString());
    }

    /** Each type downloads to its place and writes its instructions; a partial download resumes. */
    @Test
    public void fileDownloadForEachType() throws Exception {
        StandInServer server = startSignedIn();
        try {
            // true lets archive items download. With false, as in the next test, an archive raises
            // ArchivesNotSupportedException.
            ReferenceUpdateRetrievalState state = new ReferenceUpdateRetrievalState(downloadDirectory(), true);
            byte[] catalogue = catalogue();
            // Writes the first 100000 of the catalogue's 200000 bytes under the download name with
            // a leading underscore, as a partial download that must be continued.
            Files.write(new File(state.getDownloadDirectory(), "_Catalogue.2.txt").toPath(), Arrays.copyOf(catalogue, 100000));
            StringWriter instructions = new StringWriter();
            for (ManifestItem item : manifest()) {
                // Binary items are refused as soon as the download is created, with
                // IllegalArgumentException.
                if (item.getFileType() == FileType.Binary) {
                    try {
                        FileDownload.create(item, state);
                        fail("A binary item was taken");
                    } catch (IllegalArgumentException expected) {
                    }
                    continue;
                }
                FileDownload download = FileDownload.create(item, state);
                List<Integer> steps = new ArrayList<>();
                // Each event carries a byte count. For the catalogue it reports 100000 for the
                // block already on the device, then 100000 for the fetched remainder.
                download.registerDataDownloadedListener(e -> steps.add(e.getData()));
                download.get();
                if (item.getFileName().equals("Catalogue.txt")) {
                    assertEquals("the block on the device counts, only the second is fetched", Arrays.asList(100000, 100000), steps);
                }
                // The instruction is written before close. Each line holds the action, source and
                // destination, separated by tabs and ended by a newline.
                download.writeInstruction(instructions);
                // The MD5 of the finished file, in lowercase hex, must equal the checksum in the
                // manifest.
                assertEquals(item.getFileName(), item.getChecksum(), md5(download.getDownloadFile()));
                assertEquals(item.getFileName(), 100f, download.getPercentDownloaded(), 0.01f);
                download.close();
            }
            // The resumed file loses its underscore and matches the full catalogue byte for byte.
            assertArrayEquals(catalogue, Files.readAllBytes(new File(state.getDownloadDirectory(), "Catalogue.2.txt").toPath()));
            String text = instructions.toString();
            String dl = state.getDownloadDirectory().getAbsolutePath();
            String data = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
            // Databases and widgets are moved from the download directory. The text resource is
            // copied from its versioned resource file to an unversioned working name, and the
            // archive is extracted from the resource directory into a working folder.
            assertTrue(text, text.contains("Move\t" + dl + "/Depots.4.db\t" + ResourceFileManager.getDatabaseDirectory() + "/Depots.4.db\n"));
            assertTrue(text, text.contains("Move\t" + dl + "/Home.1.widget\t" + data + "/LaunchWidgets/Home.1.widget\n"));
            assertTrue(text, text.contains("Copy\t" + ResourceFileManager.getResourceDirectory() + "/FaultCodes.1.txt\t"
                    + ResourceFileManager.getWorkingDirectory() + "/FaultCodes.txt\n"));
            assertTrue(text, text.contains("Extract\t" + ResourceFileManager.getResourceDirectory() + "/WD7.1.zip\t"
                    + ResourceFileManager.getWorkingDirectory() + "/WD7\n"));
        } finally {
            server.stop();
        }
    }

    /** A wrong hash or size is refused, archives can be declined, an item gone from the server is skipped. */
    @Test
    public void downloadsRefusedOrSkipped() throws Exception {
        StandInServer server = startSignedIn();
        try {
            // false, so archives are declined here.
            ReferenceUpdateRetrievalState state = new ReferenceUpdateRetrievalState(downloadDirectory(), false);
            for (ManifestItem item : manifest()) {
                if (item.getFileName().equals("FaultCodes.txt")) {
                    // A checksum the content cannot match, so the download must fail with
                    // InvalidDataException naming the item.
                    item.setChecksum("0123456789abcdef0123456789abcdef");
                    expectInvalid(item, state, "The downloaded reference data item FaultCodes.txt does not match its checksum");
                } else if (item.getFileName().equals("Catalogue.txt")) {
                    // One byte short of the 200000 bytes actually served, so the length check
                    // fails.
                    item.setFileSize(199999);
                    expectInvalid(item, state, "The downloaded reference data item Catalogue.txt does not have the expected length");
                } else if (item.getFileType() == FileType.Archive) {
                    try {
                        FileDownload.create(item, state).get();
                        fail("An archive was taken");
                    } catch (ArchivesNotSupportedException expected) {
                    }
                } else if (item.getFileName().equals("Locations.xml")) {
                    // A name the server does not hold. The download completes without error and
                    // writes no instruction, so the item is simply skipped.
                    item.setFileName("Withdrawn.xml");
                    FileDownload download = FileDownload.create(item, state);
                    download.get();
                    StringWriter instructions = new StringWriter();
                    download.writeInstruction(instructions);
                    assertEquals("", instructions.toString());
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Working copies that are missing or changed are copied again from the resources. */
    @Test
    public void integrityCheckRecopiesWorkingFiles() throws Exception {
        // No server is needed here, because only local directories are examined.
        File resources = ResourceFileManager.getResourceDirectory();
        File working = ResourceFileManager.getWorkingDirectory();
        write(new File(resources, "Locations.3.xml"), LOCATIONS);
        write(new File(resources, "FaultCodes.1.txt"), "F01 Leak\n");
        // A name without a version is not treated as a versioned resource, so it is not copied to
        // the working directory.
        write(new File(resources, "notes.txt"), "not versioned, ignored");
        // A working copy whose content differs from its resource, which the check must replace.
        write(new File(working, "Locations.xml"), "<Locations/>");

        // The check repairs the working directory as it goes and still reports that no refresh is
        // required.
        assertFalse(ReferenceDataIntegrityUtils.isDirectoryRefreshRequired());

        assertEquals(LOCATIONS, read(new File(working, "Locations.xml")));
        assertEquals("F01 Leak\n", read(new File(working, "FaultCodes.txt")));
        assertFalse(new File(working, "notes.txt").exists());
    }

    /**
     * Creates the download, expects get to fail with exactly this message, and checks that the
     * refused file is not left in the download directory.
     */
    private static void expectInvalid(ManifestItem item, ReferenceUpdateRetrievalState state, String message) throws Exception {
        FileDownload download = FileDownload.create(item, state);
        try {
            download.get();
            fail("The download of " + item.getFileName() + " was taken");
        } catch (InvalidDataException e) {
            assertEquals(message, e.getMessage());
        }
        assertFalse(download.getDownloadFile().exists());
    }

    /**
     * Starts a server, signs in and waits up to 30 seconds for live credentials. The caller must
     * stop the returned server.
     */
    private static StandInServer startSignedIn() throws Exception {
        StandInServer server = StandIn.start();
        StandIn.signIn("alice", "Passw0rd!");
        assertTrue("not signed in", StandIn.waitUntil(() -> NewAuthenticator.getInstance().getCurrentCredentials() != null
                && server.getData().isTokenLive(NewAuthenticator.getInstance().getCurrentCredentials().getPassToken()), 30000));
        return server;
    }

    /**
     * send is relied on to return after the request has run, since its result is read straight
     * afterwards. A failed request fails the test with its exception text.
     */
    private static List<ManifestItem> manifest() {
        GetReferenceDataManifestCommsRequest request = new GetReferenceDataManifestCommsRequest();
        CommsScheduler.Instance.send(request);
        assertTrue(String.valueOf(request.getException()), request.getSucceeded());
        return request.getManifestItems();
    }

    /**
     * The download directory under the app's files directory, where partial files with a leading
     * underscore are kept.
     */
    private static File downloadDirectory() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Downloads");
    }

    /** The server's Catalogue.txt: its seed line repeated up to 200000 bytes. */
    private static byte[] catalogue() {
        // Adds lines such as 'Catalogue entry 1' plus a newline, 18 bytes each, until there are at
        // least 200000 characters, then cuts to exactly 200000. ASCII makes bytes equal
        // characters.
        StringBuilder sb = new StringBuilder();
        for (int line = 1; sb.length() < 200000; line++) {
            sb.append("Catalogue entry ").append(line).append('\n');
        }
        sb.setLength(200000);
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Any failure counts as not yet present, so waitUntil keeps polling instead of failing.
     */
    private static boolean formExists(String name) {
        try {
            return FormManager.getInstance().getFormDetails(name) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking each byte to 0..255 gives exactly two lowercase hex digits per byte, 32 digits
        // in all for MD5.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void write(File file, String text) throws Exception {
        // Parent directories are made first, so writes into nested paths succeed.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
