// Stand-in for the host platform's file service extensions: the attachment one keeps each path as it is.
package kd.bos.fileservice.extension;

public final class FileServiceExtFactory {
    private FileServiceExtFactory() {
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return path -> path;
    }
}
