/*
 * Unpacks a tar archive, optionally gzip-compressed, into a destination path. Leading "/" or "./"
 * is stripped from entry names, and each resolved path is checked against a canonical base
 * directory before anything is written. The result pairs a success flag with an error message that
 * is empty on success.
 */
package com.example.forthupdater;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class TarExtractor {


    public static Pair<Boolean,String> extract(String target,String destination,boolean isGzip){
        try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(Paths.get(target)));
             TarArchiveInputStream tar = new TarArchiveInputStream( isGzip? new GzipCompressorInputStream(inputStream):inputStream)) {
            // The base is resolved once. The canonical form makes symlinks and ".." segments
            // comparable with each entry's canonical path.
            String basePath = baseDirectory(destination).getCanonicalPath();
            ArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                String entryName = entry.getName();
                if(entryName.startsWith("/")){
                    entryName = entryName.substring(1);
                }else if(entryName.startsWith("./")){
                    entryName = entryName.substring(2);
                }
                // Destination is joined by plain concatenation, so "/data/up/" plus "bin/app"
                // gives "/data/up/bin/app".
                File file = new File(destination + entryName);
                String filePath = file.getCanonicalPath();
                // Appending the separator stops a sibling such as "/data/up2" from matching the
                // base "/data/up".
                String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                    throw new IOException("Entry outside of destination: " + entry.getName());
                }
                if(entry.isDirectory()){
                    Log.v("TAR-EXTRACTOR", "Create Dir at => " + destination + entryName);
                    file.mkdirs();
                }else{
                    Log.v("TAR-EXTRACTOR", "Copy File => " + destination + entryName);
                    // This copies only the current entry's bytes. Parent directories are not
                    // created here, so the copy fails if the archive lacks a preceding directory
                    // entry.
                    Files.copy(tar,file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return new Pair<>(true,"");
        } catch (IOException e) {
            Log.v("TAR-EXTRACTOR", "Extract Error!!!", e);
        }
        // This is reached only after an IOException. Every such failure gets the same message.
        return new Pair<>(false,"File upgrade.tar is corrupted.");
    }

    private static File baseDirectory(String destination) {
        if (destination.isEmpty()) {
            return new File(".");
        }
        // With a trailing separator, the destination itself is the base.
        if (destination.endsWith("/") || destination.endsWith(File.separator)) {
            return new File(destination);
        }
        // Without a trailing separator, concatenation makes "/data/up" plus "a" into "/data/upa".
        // For that reason the parent "/data" becomes the allowed base.
        File parent = new File(destination).getAbsoluteFile().getParentFile();
        return parent != null ? parent : new File(destination);
    }
}
