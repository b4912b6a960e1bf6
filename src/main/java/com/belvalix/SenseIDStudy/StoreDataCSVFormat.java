/*
 * Writes CSV files by hand with FileWriter. The constructor creates or truncates the file and
 * writes a six-column header of accelerometer and gravity axes; writeToCSVFile then appends rows.
 * Each header name is followed by a comma, so the header line ends with a trailing comma. Any I/O
 * error is caught and ignored, so the caller never learns of a failure.
 */
package com.belvalix.SenseIDStudy;

import java.io.FileWriter;

public class StoreDataCSVFormat {

    private static final String NEW_LINE_SEPARATOR = "\n";

    private static final String COMMA_DELIMITER = ",";

    public StoreDataCSVFormat(String fileName) {
        try {
            // Opening without the append flag truncates an existing file, so constructing again
            // discards earlier rows.
            FileWriter fileWriter = new FileWriter(fileName);
            fileWriter.append("Accelerometer X");
            fileWriter.append(COMMA_DELIMITER);
            fileWriter.append("Accelerometer Y");
            fileWriter.append(COMMA_DELIMITER);
            fileWriter.append("Accelerometer Z");
            fileWriter.append(COMMA_DELIMITER);
            fileWriter.append("Gravity X");
            fileWriter.append(COMMA_DELIMITER);
            fileWriter.append("Gravity Y");
            fileWriter.append(COMMA_DELIMITER);
            fileWriter.append("Gravity Z");
            fileWriter.append(COMMA_DELIMITER);
            fileWriter.append(NEW_LINE_SEPARATOR);
            fileWriter.close();
        } catch (Exception e) {
        }
    }
    /**
     * Appends one row, an empty field and a newline, after the header and the rows already there.
     */
    public static void writeToCSVFile(String fileName) {
        try {
            FileWriter fileWriter = new FileWriter(fileName, true);
            fileWriter.append("");
            fileWriter.append(COMMA_DELIMITER);
            fileWriter.append(NEW_LINE_SEPARATOR);
            fileWriter.close();
        } catch (Exception e) {
        }
    }
}
