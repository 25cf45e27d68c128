// Stand-in for the host platform's file service extension: paths are real as they are.
package kd.bos.fileservice.extension;

public interface FileServiceExt {
    String getRealPath(String path);
}
