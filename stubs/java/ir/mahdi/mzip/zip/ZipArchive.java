// Stand-in for MZip's ZipArchive (ir.mahdi.mzip.zip): adds a file or folder to a zip through zip4j 1.3.3.
package ir.mahdi.mzip.zip;

import android.text.TextUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;

public class ZipArchive {

    /**
     * Adds targetPath (a file, or a folder with its content) to the zip at destinationFilePath,
     * creating it or adding to it; AES-256 encrypted when a password is given. A failure is only
     * printed: the caller then finds no (or an incomplete) zip.
     */
    public static void zip(String targetPath, String destinationFilePath, String password) {
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            if (!TextUtils.isEmpty(password)) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(password);
            }
            ZipFile zipFile = new ZipFile(destinationFilePath);
            File target = new File(targetPath);
            if (target.isDirectory()) {
                zipFile.addFolder(target, parameters);
            } else {
                zipFile.addFile(target, parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
