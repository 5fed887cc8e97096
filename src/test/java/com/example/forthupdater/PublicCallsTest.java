/*
 * Calls the public static helpers directly, without the screen: TarExtractor.extract on gzip,
 * plain, escaping and corrupted archives, MD5Verifyer.verify against the sum list the extractor
 * writes, and an Encrypt then Decrypt round trip. The extract result is a Pair whose first element
 * is the success flag and whose second is the failure message.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12 and the rules under job 7: TarExtractor.extract, MD5Verifyer.verify, Encrypt and Decrypt. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Ends in a slash because the tests build paths by plain concatenation, as in out +
     * "note.txt".
     */
    private String out;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        out = temp.newFolder("out").getPath() + "/";
    }

    /**
     * Writes an uncompressed tar with one entry whose body is "plain". The name goes in as given,
     * so a "./" or "../" prefix reaches the extractor unchanged.
     */
    private String plainTar(String entry) throws Exception {
        File file = temp.newFile();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(file.toPath()))) {
            Device.addEntry(tar, entry, "plain".getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }

    @Test
    public void tarExtractorExtractsGzipAndPlainTarsAndRefusesBadOnes() throws Exception {
        // True asks for a gzip package. Its entries are expected under a coffeevending folder,
        // beside an md5SumOutput list.
        Device.makePackage(temp.getRoot() + "/pkg.tar", true, "brew/app-debug.apk", "apk");
        assertTrue(TarExtractor.extract(temp.getRoot() + "/pkg.tar", out, true).first);
        assertEquals("apk", MainActivity.ReadFile(out + "coffeevending/brew/app-debug.apk"));
        assertTrue(new File(out + "coffeevending/md5SumOutput").exists());

        assertTrue(TarExtractor.extract(plainTar("./note.txt"), out, false).first);
        assertEquals("plain", MainActivity.ReadFile(out + "note.txt"));

        // The "../" entry would land in the temp root, one level above out, so the test requires
        // both a false result and no file there.
        assertFalse(TarExtractor.extract(plainTar("../outside.txt"), out, false).first);
        assertFalse(new File(temp.getRoot(), "outside.txt").exists());

        File corrupted = temp.newFile();
        Files.write(corrupted.toPath(), "not a gzip tar".getBytes(StandardCharsets.UTF_8));
        Pair<Boolean, String> result = TarExtractor.extract(corrupted.getPath(), out, true);
        assertFalse(result.first);
        // The message names upgrade.tar whatever the real file is called.
        assertEquals("File upgrade.tar is corrupted.", result.second);
    }

    @Test
    public void md5VerifyerPassesMatchingFilesOnly() throws Exception {
        String sums = "/mnt/sdcard/upgrade/coffeevending/md5SumOutput";
        Device.makePackage("/mnt/sdcard/pkg.tar", true, "a.txt", "A", "menu/b.txt", "B");
        TarExtractor.extract("/mnt/sdcard/pkg.tar", "/mnt/sdcard/upgrade/", true);
        assertTrue(MD5Verifyer.verify(sums));

        // A changed file, a deleted file and a missing sum list must each make verify return
        // false.
        Device.write("/mnt/sdcard/upgrade/coffeevending/menu/b.txt", "changed");
        assertFalse(MD5Verifyer.verify(sums));

        new File("/mnt/sdcard/upgrade/coffeevending/menu/b.txt").delete();
        assertFalse(MD5Verifyer.verify(sums));
        assertFalse(MD5Verifyer.verify("/mnt/sdcard/upgrade/no-such-file"));
    }

    @Test
    public void decryptGivesBackWhatEncryptWasGiven() throws Exception {
        byte[] plain = "backup of the coffee machine, longer than one block".getBytes(StandardCharsets.UTF_8);
        File in = temp.newFile();
        Files.write(in.toPath(), plain);
        String encrypted = temp.getRoot() + "/enc";
        String decrypted = temp.getRoot() + "/dec";

        MainActivity.Encrypt(in.getPath(), "0123456789abcdef", encrypted);
        MainActivity.Decrypt(encrypted, "0123456789abcdef", decrypted);

        // ISO-8859-1 maps every byte to one char, so the ciphertext can be searched without
        // decoding errors. Finding the word would mean the bytes were left readable.
        assertFalse(new String(Files.readAllBytes(new File(encrypted).toPath()), StandardCharsets.ISO_8859_1).contains("coffee"));
        assertArrayEquals(plain, Files.readAllBytes(new File(decrypted).toPath()));
    }
}
