/*
 * Deletes files or directory trees, writes a byte array to a file, and reads a whole file or its
 * tail into a byte array. Failures are reported through a false or null result rather than an
 * exception. The delete and write paths also log them, while the read paths return null silently.
 */
package am.codec;

import app.animation.EmojiTextRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件读写工具.
 */
public final class FileUtils {
    /**
     * 删除指定的文件或文件夹.
     *
     * <p>会递归删除里面的内容.
     *
     * @param fileFullPath 路径
     */
    public static void deletePath(String fileFullPath) {
        // An empty path is logged and nothing is deleted.
        if (fileFullPath.length() == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        File file = new File(fileFullPath);
        deleteFile(file);
    }

    /**
     * 删除该文件或其子文件.
     *
     * @param file 文件
     */
    private static void deleteFile(File file) {
        File[] files;

        // The walk is depth-first: children go before the directory itself, because File.delete
        // removes only empty directories.
        if (file.isDirectory()) {
            files = file.listFiles();
            // A directory that cannot be listed gives null; its delete below then fails and is
            // logged.
            if (files == null) files = new File[0];

            for (File value: files) {
                deleteFile(value);
            }
        }

        // Each failed delete is logged but does not stop the walk. A path that does not exist also
        // fails here and is logged.
        if (!file.delete()) {
            EmojiTextRenderer.logError();
        }
    }

    /**
     * 删除该路径的父文件夹.
     *
     * @param fileFullPath 路径
     */
    private static void deleteParentDir(String fileFullPath) {
        EmojiTextRenderer.logMessage("fileFullPath:" + fileFullPath);
        if (fileFullPath.length() == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        File file = new File(fileFullPath);
        // Removes the whole parent directory with everything in it, not just the named file; for
        // example, a/b/c.txt removes a/b.
        File dirs = new File(file.getParent());

        deleteFile(dirs);
    }

    /**
     * 写byte[]文件数据.
     *
     * @param bfile    数据
     * @param fileName 路径
     * @return boolean
     */
    public static boolean writeBytes(byte[] bfile, String fileName) {
        FileOutputStream fos;
        try {
            // FileOutputStream creates or truncates the target. A missing parent directory gives
            // FileNotFoundException and a false result.
            fos = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            EmojiTextRenderer.logToDownloadFile(e.toString());
            return false;
        }

        try {
            fos.write(bfile);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            EmojiTextRenderer.logToDownloadFile(e.toString());
            return false;
        } finally {
            // The finally block closes the stream after both success and a write failure. A failed
            // close also makes the result false.
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * 读取byte数据.
     *
     * @param filePath 文件路径
     * @return byte[]
     */
    public static byte[] readBytes(String filePath) {
        File file = new File(filePath);

        // A missing file gives null without logging, as does every read error below.
        if (!file.exists()) {
            return null;
        }

        FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] bfile;
        try {
            // The array is sized by available() and filled by a single read call.
            bfile = new byte[is.available()];
            is.read(bfile);
            is.close();
        } catch (IOException e) {
            return null;
        }

        return bfile;
    }

    /**
     * 读取byte数据.
     *
     * @param filePath 文件路径
     * @param offset 文件正数偏移数
     * @return byte[]
     */
    private static byte[] readBytesFrom(String filePath, int offset) {
        // A negative offset is logged and rejected. Offsets count from the start of the file.
        if (offset < 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            return null;
        }

        FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] bfile;
        try {
            // An offset at or past the length gives null, not an empty array; for example, a
            // 10-byte file with offset 4 gives its last 6 bytes.
            if (is.available() <= offset) {
                is.close();
                return null;
            }

            bfile = new byte[is.available() - offset];
            // skip passes over the first offset bytes so that the array receives only the tail.
            is.skip(offset);
            is.read(bfile);
            is.close();
        } catch (IOException e) {
            return null;
        }

        return bfile;
    }

    /**
     * 检查文件是否存在且不是目录.
     *
     * @param filePath 文件路径
     * @return boolean
     */
    public static boolean fileExists(String filePath) {
        File file = new File(filePath);

        // A directory at the path gives false even though it exists.
        if (file.exists()  && !file.isDirectory()) {
            return true;
        }
        return false;
    }
}
