/*
 * Checks files against a checksum list and computes file MD5 hashes. Each line of the list names
 * an expected MD5 and a relative path, and the path is resolved under a fixed upgrade directory.
 * The stored digest is compared with one computed from the file's bytes.
 */
package com.example.forthupdater;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Verifyer {

    public static boolean verify(String verifyFile){
        try (BufferedReader reader = new BufferedReader(new FileReader(verifyFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splitting at the first space only keeps any further spaces in the path. The
                // first two characters of the remainder are dropped, so "./bin/app" becomes
                // "/mnt/sdcard/upgrade/coffeevending/bin/app".
                String[] lineSplit = line.split(" ", 2);
                String md5 = lineSplit[0];
                String filePath = "/mnt/sdcard/upgrade/coffeevending/" + lineSplit[1].substring(2);
                Log.v("MD5","Verifying file: "+filePath);
                if (md5.equals(generateMD5(filePath))){
                    Log.v("MD5","=> Pass");
                }else{
                    Log.v("MD5","=> Not Pass");
                    // The first mismatch ends the check, so later lines are not read.
                    return false;
                }
            }
            // An empty list also reaches here and passes.
            return true;
        } catch (Exception e) {
            Log.v("MD5", "Verify MD5 Error.", e);
            return false;
        }
    }



    private static String generateMD5(String filePath) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis = new FileInputStream(filePath);
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = fis.read(buffer)) != -1) {
            md.update(buffer, 0, bytesRead);
        }
        fis.close();

        byte[] md5Bytes = md.digest();
        StringBuilder md5 = new StringBuilder();

        for (byte md5Byte : md5Bytes) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. Byte 0x0a
            // becomes "10a" and then "0a". The digest is lowercase, so listed hashes must be
            // lowercase to pass equals.
            md5.append(Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1));
        }

        return md5.toString();
    }
}
