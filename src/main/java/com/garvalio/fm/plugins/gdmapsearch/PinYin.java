/*
 * Turns the first character of a string into the first letter of its first pinyin reading, or
 * returns that character unchanged.
 */
package com.garvalio.fm.plugins.gdmapsearch;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinYin {
    public static String getSpells(String cn) {
        char first = cn.charAt(0);
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        // 只取第一个发音的首字母，无拼音时原样返回该字符
        return String.valueOf(pinyin != null ? pinyin[0].charAt(0) : first);
    }
}
