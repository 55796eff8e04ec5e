/*
 * Holds the file extensions the module knows, read through getFileExtension; PNG is the only one.
 */
package kd.imc.bdm.common.constant;

/**
 * @Description 文件类型
 */
public enum FileType {

    PNG("png");

    /** 不含点的扩展名 */
    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
