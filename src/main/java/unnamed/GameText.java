/*
 * Holds every text the game shows, each getter returning a literal string or a new array.
 * Multi-line messages come as String arrays with one element per line, and the shop messages as
 * char arrays that a caller may edit. Digits and counts are shown in full-width characters,
 * through fullWidthZero and getFullWidthDigits.
 */
package unnamed;

/** Every text the game shows. */
public final class GameText {
    /**
     * Full-width digits are consecutive in Unicode, so adding a digit from 0 to 9 to this char
     * gives its full-width form; 3 gives the fourth entry of getFullWidthDigits.
     */
    public static final char fullWidthZero = '０';

    /**
     * Each element is one line of the message, in display order.
     */
    public static String[] getMemoryInsufficient() {
        return new String[]{"手機記憶體不足，", "無法儲存進度。", "請清出空間後再試。"};
    }

    public static String[] getReadSuccess() {
        return new String[]{"讀取紀錄成功！"};
    }

    public static String[] getReadFailure() {
        return new String[]{"讀取紀錄失敗！"};
    }

    public static String[] getCannotReadLastRecord() {
        return new String[]{"無法讀取上次的紀錄。"};
    }

    public static String[] getReadErrorReasons() {
        return new String[]{"可能的原因：", "紀錄已損壞，", "或沒有紀錄。"};
    }

    public static String getNoRecordMessage() {
        return "沒有紀錄";
    }

    public static String getMusicLabel() {
        return "音樂";
    }

    public static String getVolumeLabel() {
        return "音量";
    }

    public static String getHelpLabel() {
        return "按鍵說明";
    }

    public static String getAuthorLabel() {
        return "製作群";
    }

    public static String getVersionLabel() {
        return "版本資訊";
    }

    public static String getReturnMenuLabel() {
        return "回主選單";
    }

    public static String[] getKeyHelpList() {
        // The first line is the bracketed heading, as in getCreditsList and getVersionInfo.
        return new String[]{"【按鍵說明】", "上／下：選擇", "左／右：調整", "確定鍵：決定", "左軟鍵：決定", "右軟鍵：返回"};
    }

    // One colour for each line of getKeyHelpList()
    public static int[] getColorPalette() {
        // The array must be as long as getKeyHelpList, six entries; only the heading has a colour
        // other than 0.
        return new int[]{0x560F0F, 0, 0, 0, 0, 0};
    }

    public static String[] getCreditsList() {
        return new String[]{"【製作群】", "企劃：Belritro", "程式：Belritro", "美術：Belritro", "音樂：Belritro"};
    }

    public static String[] getVersionInfo() {
        return new String[]{"【版本資訊】", "版本 1.0.0", "MIDP 2.0", "CLDC 1.1"};
    }

    public static String getGoldLabel() {
        return "金錢";
    }

    public static String getPlayTimeLabel() {
        return "時間";
    }

    public static String[] getFieldCommands() {
        return new String[]{"戰鬥", "購買", "賣出", "儲存進度", "回標題"};
    }

    public static String getSavedMessage() {
        return "進度已儲存";
    }

    // One character, to measure the width of the battle's text
    public static String getOne() {
        return "一";
    }

    public static String getActingLabel() {
        return "的行動";
    }

    public static String getTargetLabel() {
        return "對象：";
    }

    public static String getAllyAll() {
        return "我方全體";
    }

    public static String getEnemyAll() {
        return "敵方全體";
    }

    public static String getCriticalHit() {
        return "會心一擊！";
    }

    public static String getEscapeSuccess() {
        return "逃跑成功";
    }

    public static String getEscapeFailed() {
        return "逃跑失敗";
    }

    public static String getCannotEscape() {
        return "無法逃跑！";
    }

    public static String getInvalidTarget() {
        return "無效的對象";
    }

    public static String getBattleVictory() {
        return "戰鬥勝利！";
    }

    // Shown when the whole party has fallen
    public static String getPerfect() {
        return "全軍覆沒……";
    }

    public static String getObtainedPrefix() {
        return "獲得";
    }

    public static String getExperiencePrefix() {
        return "經驗值";
    }

    public static String getGoldPrefix() {
        return "金錢";
    }

    // Between a member's name and the new level
    public static String getLevelUp() {
        return "升到等級";
    }

    public static String getShopGreeting() {
        return "歡迎光臨！";
    }

    public static String getYes() {
        return "是";
    }

    public static String getNo() {
        return "否";
    }

    public static String getBuyConfirmText() {
        return "確定要買嗎？";
    }

    public static String getSellConfirmText() {
        return "確定要賣嗎？";
    }

    public static String getExitPrompt() {
        return "沒有可以賣的東西了，歡迎再來！";
    }

    // The '/' and the character after it become the count owned
    public static char[] getHasItemMessage() {
        // toCharArray builds a new array on each call, so a caller can write the count into the
        // '/' slot without changing the text seen by later calls.
        return "目前持有/　個".toCharArray();
    }

    public static char[] getNoItemMessage() {
        return "目前沒有持有".toCharArray();
    }

    public static char[] getTooManyItemsMessage() {
        return "帶不了那麼多，只買了拿得動的".toCharArray();
    }

    public static char[] getNoMoneyMessage() {
        return "金錢不夠喔！".toCharArray();
    }

    // ０ to ９, then a full-width space
    public static char[] getFullWidthDigits() {
        // Index i holds the full-width digit i, so a count digit indexes it directly (7 gives
        // index 7); index 10 is a full-width space, for a blank digit place.
        return "０１２３４５６７８９　".toCharArray();
    }
}
