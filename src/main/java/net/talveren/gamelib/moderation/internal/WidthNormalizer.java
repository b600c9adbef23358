/*
 * Folds full-width and half-width characters into one form so that text and keywords compare
 * alike. Full-width ASCII and the yen sign go through NFKC. Half-width katakana and punctuation
 * are looked up in kanaTable. All other characters are copied unchanged.
 */
package net.talveren.gamelib.moderation.internal;

import java.text.Normalizer;

public class WidthNormalizer {
    // Half-width katakana to full-width katakana; voiced forms come first so they match before single characters.
    public static final String[][] kanaTable = new String[][]{{"ｶﾞ", "ガ"}, {"ｷﾞ", "ギ"}, {"ｸﾞ", "グ"}, {"ｹﾞ", "ゲ"}, {"ｺﾞ", "ゴ"}, {"ｻﾞ", "ザ"}, {"ｼﾞ", "ジ"}, {"ｽﾞ", "ズ"}, {"ｾﾞ", "ゼ"}, {"ｿﾞ", "ゾ"}, {"ﾀﾞ", "ダ"}, {"ﾁﾞ", "ヂ"}, {"ﾂﾞ", "ヅ"}, {"ﾃﾞ", "デ"}, {"ﾄﾞ", "ド"}, {"ﾊﾞ", "バ"}, {"ﾋﾞ", "ビ"}, {"ﾌﾞ", "ブ"}, {"ﾍﾞ", "ベ"}, {"ﾎﾞ", "ボ"}, {"ﾊﾟ", "パ"}, {"ﾋﾟ", "ピ"}, {"ﾌﾟ", "プ"}, {"ﾍﾟ", "ペ"}, {"ﾎﾟ", "ポ"}, {"ｳﾞ", "ヴ"}, {"ｱ", "ア"}, {"ｲ", "イ"}, {"ｳ", "ウ"}, {"ｴ", "エ"}, {"ｵ", "オ"}, {"ｶ", "カ"}, {"ｷ", "キ"}, {"ｸ", "ク"}, {"ｹ", "ケ"}, {"ｺ", "コ"}, {"ｻ", "サ"}, {"ｼ", "シ"}, {"ｽ", "ス"}, {"ｾ", "セ"}, {"ｿ", "ソ"}, {"ﾀ", "タ"}, {"ﾁ", "チ"}, {"ﾂ", "ツ"}, {"ﾃ", "テ"}, {"ﾄ", "ト"}, {"ﾅ", "ナ"}, {"ﾆ", "ニ"}, {"ﾇ", "ヌ"}, {"ﾈ", "ネ"}, {"ﾉ", "ノ"}, {"ﾊ", "ハ"}, {"ﾋ", "ヒ"}, {"ﾌ", "フ"}, {"ﾍ", "ヘ"}, {"ﾎ", "ホ"}, {"ﾏ", "マ"}, {"ﾐ", "ミ"}, {"ﾑ", "ム"}, {"ﾒ", "メ"}, {"ﾓ", "モ"}, {"ﾔ", "ヤ"}, {"ﾕ", "ユ"}, {"ﾖ", "ヨ"}, {"ﾗ", "ラ"}, {"ﾘ", "リ"}, {"ﾙ", "ル"}, {"ﾚ", "レ"}, {"ﾛ", "ロ"}, {"ﾜ", "ワ"}, {"ｦ", "ヲ"}, {"ﾝ", "ン"}, {"ｧ", "ァ"}, {"ｨ", "ィ"}, {"ｩ", "ゥ"}, {"ｪ", "ェ"}, {"ｫ", "ォ"}, {"ｬ", "ャ"}, {"ｭ", "ュ"}, {"ｮ", "ョ"}, {"ｯ", "ッ"}, {"｡", "。"}, {"｢", "「"}, {"｣", "」"}, {"､", "、"}, {"･", "・"}, {"ｰ", "ー"}, {"", ""}};

    public static String normalize(String original) {
        // Fast path: a string with no character in U+FF01–U+FF9D and no U+FFE5 is returned
        // unchanged. (?s) lets the dot cross newlines, so multi-line input is checked in full.
        if (!original.matches("(?s).*[[\uff01-\uff9d][\uffe5]].*")) {
            return original;
        }
        StringBuffer normalizedString = new StringBuffer();
        int index = 0;
        while (index < original.length()) {
            Character character = Character.valueOf(original.charAt(index));
            if ((character.compareTo('\uff01') >= 0 && character.compareTo('\uff60') <= 0)
                    || character.compareTo('\uffe5') == 0) {
                // Full-width ASCII and yen sign are folded with NFKC
                normalizedString.append(Normalizer.normalize(String.valueOf(character), Normalizer.Form.NFKC));
            } else if (character.compareTo('\uff61') < 0 || character.compareTo('\uff9d') > 0) {
                normalizedString.append(character);
            } else {
                String normalizedKana = null;
                // Table rows are tried in order against the rest of the string, so a two-character
                // voiced form consumes both characters. Example: for ｶﾞＡ, row ｶﾞ matches at index
                // 0, and index advances by 1 here plus 1 in the loop, reaching 2. Ａ then folds to
                // A, giving ガA.
                String rest = original.substring(index);
                for (int i = 0; i < kanaTable.length; i++) {
                    if (rest.startsWith(kanaTable[i][0])) {
                        normalizedKana = kanaTable[i][1];
                        normalizedString.append(normalizedKana);
                        index += kanaTable[i][0].length() - 1;
                        break;
                    }
                }
                if (normalizedKana == null) {
                    normalizedString.append(character);
                }
            }
            index++;
        }
        return normalizedString.toString();
    }
}
