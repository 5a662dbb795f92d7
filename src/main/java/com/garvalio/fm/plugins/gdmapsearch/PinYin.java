package com.garvalio.fm.plugins.gdmapsearch;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinYin {
    public static String getSpells(String cn) {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        char first = cn.charAt(0);
        String[] mPinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        // 只取第一个发音的首字母，无拼音时原样返回该字符
        return sb.append(mPinyin != null ? mPinyin[0].charAt(0) : first).toString();
    }
}
