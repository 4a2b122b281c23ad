// Stand-in for java-unrar's Archive (de.innosystec.unrar): a RAR archive, read by junrar (com.github.junrar).
package de.innosystec.unrar;

import com.github.junrar.exception.RarException;

import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Archive {
    private final com.github.junrar.Archive archive;
    private final List<FileHeader> fileHeaders = new ArrayList<>();

    public Archive(File file) throws RarException, IOException {
        archive = new com.github.junrar.Archive(file);
        for (com.github.junrar.rarfile.FileHeader header : archive.getFileHeaders()) {
            fileHeaders.add(new FileHeader(header));
        }
    }

    public boolean isEncrypted() throws RarException {
        return archive.isEncrypted();
    }

    public List<FileHeader> getFileHeaders() {
        return fileHeaders;
    }

    public void extractFile(FileHeader header, OutputStream os) throws RarException {
        archive.extractFile(header.header, os);
    }

    public void close() throws IOException {
        archive.close();
    }
}
