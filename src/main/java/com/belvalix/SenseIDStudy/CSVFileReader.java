package com.belvalix.SenseIDStudy;

import android.util.Base64;
import android.util.Log;

import com.opencsv.CSVReader;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * CSV reader for the context data files. An encrypted file, as written by StoreDataService, holds
 * one line per context row, each field of the line being one Base64 RSA-encrypted chunk of it.
 */
public class CSVFileReader extends CSVReader {
    private static final String TAG = "CSVFileReader";

    public CSVFileReader(Reader reader) {
        super(reader);
    }

    /**
     * Returns the decrypted rows, header row first, each split on ",". Read or decryption errors
     * are logged, and the rows decrypted so far are returned.
     */
    public static List<String[]> readContextEncryptedFile(String file, PrivateKey rsa_privatekey) {
        List<String[]> rows = new ArrayList<>();
        try {
            CSVFileReader reader = new CSVFileReader(new FileReader(file));
            Cipher cipher = Cipher.getInstance(StoreDataService.RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, rsa_privatekey);
            String[] chunks;
            while ((chunks = reader.readNext()) != null) {
                ByteArrayOutputStream row = new ByteArrayOutputStream();
                for (String chunk : chunks) {
                    row.write(cipher.doFinal(Base64.decode(chunk, Base64.NO_WRAP)));
                }
                rows.add(row.toString("UTF-8").split(","));
            }
            reader.close();
            Log.i(TAG, "Read encrypted file: " + file + " rows: " + rows.size());
        } catch (Exception e) {
            Log.i(TAG, "Error reading encrypted file: " + file + " " + e.getMessage());
        }
        return rows;
    }
}
