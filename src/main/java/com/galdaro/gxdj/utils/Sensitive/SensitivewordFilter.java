/*
 * Reports whether a text contains any word from a list read once from the application's assets,
 * one word per line. The list is loaded on first use under the class lock and then shared. Each
 * line is trimmed and blank lines are skipped. If reading fails partway, the words read so far are
 * kept and loading is not tried again.
 */
package com.galdaro.gxdj.utils.Sensitive;

import com.galdaro.gxdj.AppVar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 敏感词过滤，词库为 assets/sensitive_words.txt（UTF-8，每行一个词）
 */
public class SensitivewordFilter {

    private static List<String> sWords;

    public static boolean chekeStringIsContainsSensitive(String text) {
        if (text == null) {
            return false;
        }
        for (String word : getWords()) {
            // A plain substring test, so a one-character word matches every text that contains
            // that character.
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized List<String> getWords() {
        if (sWords == null) {
            List<String> words = new ArrayList<String>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        AppVar.getInstance().getAssets().open("sensitive_words.txt"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        words.add(line.trim());
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sWords = words;
        }
        return sWords;
    }
}
