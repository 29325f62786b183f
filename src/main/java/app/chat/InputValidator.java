/*
 * Static checks for values passed into the SDK's public calls. Each returns false on the first
 * rule that fails and, for most rules, writes a message to the shared static lastError, which
 * callers such as MainPhotoLoader read through getLastError. A successful check leaves lastError
 * as it was, so the message can come from an earlier failure. The order of the checks decides
 * which message is recorded when several rules fail.
 */
package app.chat;

import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;

public final class InputValidator {
    /**
     * Shared by every validator and not tied to a thread; written by failed checks or by
     * setLastError.
     */
    private static String lastError;

    public static String getLastError() {
        return lastError;
    }

    public static void setLastError(String error) {
        lastError = error;
    }

    /**
     * Example: "a b" fails on the space before the pattern is tried; 33 letters pass the pattern
     * but fail the length limit; "#CustomerService" passes although its # is outside the pattern.
     */
    public static boolean isValidCustomUserID(String id) {
        if (id == null) {
            lastError = "customUserID不能为null";
            return false;
        } else if (!(id instanceof String)) {
            lastError = "customUserID不是String类型";
            return false;
        } else if (id.length() == 0) {
            lastError = "customUserID不能为空字符串";
            return false;
        } else if (id.contains(" ")) {
            lastError = "customUserID不得包含空格";
            return false;
        } else if (id.equals("#CustomerService")) {
            // the customer service account skips the character and length checks
            return true;
        } else if (!id.matches("^[a-zA-Z0-9_@.]+$")) {
            lastError = "customUserID只能由字母、数字、下划线或@符组成";
            return false;
        } else if (id.length() > 32) {
            lastError = "customUserID长度不得超过32";
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null info is rejected with the type message, since null instanceof String is false. The
     * empty string is accepted, and the limit is 40 characters.
     */
    public static boolean isValidCustomUserInfo(String info) {
        if (!(info instanceof String)) {
            lastError = "customUserInfo不是String类型";
            return false;
        } else if (info.length() > 40) {
            lastError = "customUserInfo长度不得超过40";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Length is tested before emptiness, so valid passwords are 1 to 32 characters.
     */
    public static boolean isValidPassword(String password) {
        if (password == null) {
            lastError = "password不能为null";
            return false;
        } else if (!(password instanceof String)) {
            lastError = "password不是String类型";
            return false;
        } else if (password.length() > 32) {
            lastError = "password长度不得超过32";
            return false;
        } else if (password.length() == 0) {
            lastError = "password不能为空字符串";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts 1 to 50000 characters.
     */
    public static boolean isValidText(String text) {
        if (text == null) {
            lastError = "text不能为null";
            return false;
        } else if (!(text instanceof String)) {
            lastError = "text不是String类型";
            return false;
        } else if (text.length() == 0) {
            lastError = "text不能为空字符串";
            return false;
        } else if (text.length() > 50000) {
            lastError = "text内容太长";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike isValidText, the empty string passes here; only null and more than 32 characters
     * fail.
     */
    public static boolean isValidShortText(String text) {
        if (text == null) {
            lastError = "text不能为null";
            return false;
        } else if (!(text instanceof String)) {
            lastError = "text不是String类型";
            return false;
        } else if (text.length() > 32) {
            lastError = "text内容长度不能超过32";
            return false;
        } else {
            return true;
        }
    }

    public static boolean isValidReason(String reason) {
        if (reason == null) {
            EmojiTextRenderer.logError();
            return false;
        } else if (!(reason instanceof String)) {
            lastError = "reason不是String类型";
            return false;
        } else if (reason.length() > 32) {
            lastError = "reason内容长度不能超过32";
            return false;
        } else {
            return true;
        }
    }

    /**
     * An appKey must be exactly 24 ASCII letters or digits. A 24-character key with an underscore
     * passes the length test but fails the pattern, and both cases record the same message.
     */
    public static boolean isValidAppKey(String appKey) {
        if (appKey == null) {
            lastError = "appKey不能为null";
            return false;
        } else if (!(appKey instanceof String)) {
            lastError = "appKey不是String类型";
            return false;
        } else if (appKey.length() == 0) {
            lastError = "appKey不能为空字符串";
            return false;
        } else if (appKey.length() != 24) {
            lastError = "非法appKey";
            return false;
        } else if (!appKey.matches("^[a-zA-Z0-9]+$")) {
            lastError = "非法appKey";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Allows 1 to 60 characters; the length limit is tested before emptiness.
     */
    public static boolean isValidFileID(String fileID) {
        if (fileID == null) {
            lastError = "fileID不能为null";
            return false;
        } else if (!(fileID instanceof String)) {
            lastError = "fileID不是String类型";
            return false;
        } else if (fileID.length() > 60) {
            lastError = "fileID长度不得超过60";
            return false;
        } else if (fileID.length() == 0) {
            lastError = "fileID不能为空字符串";
            return false;
        } else {
            return true;
        }
    }

    /**
     * After the emptiness and 64-character checks, the text is turned into a number by
     * EncodingUtil.parseHexLong and must give a value above zero.
     */
    public static boolean isValidGroupID(String groupID) {
        if (groupID == null) {
            lastError = "groupID不能为null";
            return false;
        } else if (!(groupID instanceof String)) {
            lastError = "groupID不是String类型";
            return false;
        } else if (groupID.length() == 0) {
            lastError = "groupID不能为空字符串";
            return false;
        } else if (groupID.length() > 64) {
            lastError = "非法groupID";
            return false;
        } else {
            long numberGroupID = EncodingUtil.parseHexLong(groupID);
            if (numberGroupID <= 0L) {
                lastError = "非法groupID";
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean isValidGroupName(String groupName) {
        if (groupName == null) {
            lastError = "groupName不能为null";
            return false;
        } else if (!(groupName instanceof String)) {
            lastError = "groupName不是String类型";
            return false;
        } else if (groupName.length() == 0) {
            lastError = "groupName不能为空字符串";
            return false;
        } else if (groupName.length() > 32) {
            lastError = "groupName长度不能超过32";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only zero is rejected; negative ids pass.
     */
    public static boolean isValidTeamID(long teamID) {
        if (teamID == 0L) {
            lastError = "teamID不能为零";
            return false;
        } else {
            return true;
        }
    }
}
