// Stand-in for java-unrar's FileHeader (de.innosystec.unrar.rarfile): one entry of a RAR archive, read by junrar.
package de.innosystec.unrar.rarfile;

public class FileHeader {
    public final com.github.junrar.rarfile.FileHeader header;

    public FileHeader(com.github.junrar.rarfile.FileHeader header) {
        this.header = header;
    }

    public boolean isUnicode() {
        return header.isUnicode();
    }

    public String getFileNameW() {
        return header.getFileNameW();
    }

    public String getFileNameString() {
        return header.getFileNameString();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }
}
