/*
 * Pins rules of the content library's Event and file helpers. It covers how server and download
 * data merge into a saved event, how zips unpack and folders delete, and how flat downloads move
 * into per-event folders. It also checks that saved events are kept one per id. Each test builds
 * its inputs directly, without a server.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentLibraryRulesTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Sets only the id and name; every other field keeps its default.
     */
    private static Event event(String id, String name) {
        Event event = new Event();
        event.id = id;
        event.eventName = name;
        return event;
    }

    @Test
    public void serverAndDownloadDataMergeOnlyForTheSameId() {
        Event saved = event("e1", "Old");
        saved.downloadedHeaderUrl = "/files/e1/header.png";
        Event fromServer = event("e1", "New");
        fromServer.listEvent = true;

        // Returns true because fields changed: the server's name and listEvent are copied, and the
        // local download URL is kept.
        assertTrue(saved.updateServerDataWithEvent(fromServer));
        assertEquals("New", saved.eventName);
        assertTrue(saved.listEvent);
        assertEquals("/files/e1/header.png", saved.downloadedHeaderUrl);
        // The same data again changes nothing, so the result is false.
        assertFalse(saved.updateServerDataWithEvent(fromServer));

        // An event with a different id is refused and changes nothing.
        assertFalse(saved.updateServerDataWithEvent(event("e2", "Other")));
        assertEquals("New", saved.eventName);

        Event downloaded = event("e1", null);
        downloaded.downloadedContentPath = "/files/e1/pack";
        // The download merge copies the content path but leaves the name alone, even though the
        // download's name is null.
        assertTrue(saved.updateDownloadDataWithEvent(downloaded));
        assertEquals("/files/e1/pack", saved.downloadedContentPath);
        assertEquals("New", saved.eventName);
    }

    @Test
    public void zipUnpacksInsideItsFolderAndFoldersDelete() throws Exception {
        File zip = mFolder.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("media/data/a.json"));
            out.write("{}".getBytes("UTF-8"));
            out.closeEntry();
        }
        File target = new File(mFolder.getRoot(), "out");
        // The target folder does not exist beforehand; unpacking creates it and the entry's
        // subfolders.
        assertTrue(IOUtils.unpackZip(target.getPath(), zip.getPath()));
        assertTrue(new File(target, "media/data/a.json").isFile());

        // Removes the folder together with its contents.
        IOUtils.deleteFolder(target);
        assertFalse(target.exists());

        File evil = mFolder.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.closeEntry();
        }
        // An entry whose path leads out of the target makes the unpack return false, and nothing
        // is written beside the target.
        assertFalse(IOUtils.unpackZip(target.getPath(), evil.getPath()));
        assertFalse(new File(mFolder.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void flatDownloadsMoveIntoTheEventFolderAndSavedEventsAreKeyedById() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventUtils utils = new EventUtils(context, new AppPreferences(context));
        File flatHeader = new File(context.getFilesDir(), "header.png");
        assertTrue(flatHeader.createNewFile());
        Event event = event("e1", "Event");
        event.downloadedHeaderPath = flatHeader.getPath();

        // Moves files/header.png to files/e1/header.png and stores only the name, relative to the
        // event folder.
        assertTrue(utils.updateToMultiEvent(event));
        assertFalse(flatHeader.exists());
        assertTrue(new File(context.getFilesDir(), "e1/header.png").isFile());
        assertEquals("header.png", event.downloadedHeaderPath);
        assertFalse("only once", utils.updateToMultiEvent(event));

        utils.addSavedEvent(event);
        // Same id, so it replaces the first entry and two entries remain.
        utils.addSavedEvent(event("e1", "Renamed"));
        utils.addSavedEvent(event("e2", "Other"));
        assertEquals(2, utils.savedEvents().size());
        assertEquals("Renamed", utils.savedEvents().get("e1").eventName);
        // Removal goes by id: the passed object still carries the name Event, yet the renamed e1
        // entry is removed.
        utils.removeSavedEvent(event);
        assertEquals(1, utils.savedEvents().size());
    }
}
