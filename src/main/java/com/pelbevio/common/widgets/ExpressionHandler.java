/*
 * Turns bracketed expression tokens in a Spannable into inline image spans. A static table, filled
 * once when the class loads, maps each token such as "[OK]" to a drawable resource id.
 * addExpressionsAt clears the text's existing ExpressionSpans, finds candidate tokens with a
 * regular expression, looks each one up, and attaches a new ExpressionSpan over every token that
 * has a drawable. addExpressions makes the same call with index 0 and length -1. When the caller
 * asks for the system default rendering, the text is left untouched.
 */
package com.pelbevio.common.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.text.Spannable;

import com.pelbevio.common.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders different icon of expression for showing
 */
public class ExpressionHandler {

    private static String TAG = ExpressionHandler.class.getSimpleName();

    /**
     * ContentValues serves here as a String-to-Integer map from the exact bracketed token to a
     * drawable id. It is written only by the static initializer below.
     */
    private static final ContentValues expressionIds = new ContentValues();

    /**
     * Returns 0 for any token that is not in the table, and the caller uses 0 to mean "no image".
     * For example, "[XY]" fits the pattern but has no entry, so it yields 0.
     */
    private static int getExpressionId(String match) {
        if (expressionIds.containsKey(match))
            return expressionIds.getAsInteger(match);
        else
            return 0;
    }

    public static void addExpressions(Context context, Spannable text, int emojiSize, int emojiAlignment, int textSize, boolean useSystemDefault) {
        addExpressionsAt(context, text, emojiSize, emojiAlignment, textSize, 0, -1, useSystemDefault);
    }

    public static void addExpressionsAt(Context context, Spannable text, int emojiSize, int emojiAlignment, int textSize, int index,
                                        int length, boolean useSystemDefault) {
        // With useSystemDefault set, the method returns at once, so any ExpressionSpans already on
        // the text stay in place.
        if (!useSystemDefault) {
            // Old spans are removed before re-matching. Running the method again on edited text
            // therefore does not stack duplicate spans, and tokens that no longer exist lose their
            // image.
            ExpressionSpan[] spans = text.getSpans(0, text.length(), ExpressionSpan.class);
            for (int i = 0; i < spans.length; i++) {
                text.removeSpan(spans[i]);
            }

            // The pattern matches either brackets around one to three CJK ideographs or brackets
            // around exactly two uppercase Latin letters. "[OK]" matches, but "[ok]" and a
            // four-ideograph bracket never do. Every key in the table must fit one of these forms,
            // or it can never be found.
            Pattern emoji = Pattern.compile("\\[[\u4e00-\u9fa5]{1,3}\\]|\\[[A-Z]{2}\\]");

            // The whole text is always scanned, whatever index and length are given
            Matcher matcher = emoji.matcher(text.toString());
            // An empty text has nothing to match. By this point its spans have already been
            // cleared.
            if (text.length() == 0)
                return;

            // find() walks the text left to right with non-overlapping matches. In "a[OK][XY]",
            // "[OK]" at 1..5 gets a span, while "[XY]" at 5..9 is matched and then skipped because
            // its id is 0.
            while (matcher.find()) {
                // The matcher works on toString(), whose character offsets line up one-to-one with
                // the Spannable, so start() and end() can be used directly as span bounds.
                int id = getExpressionId(matcher.group());
                // With SPAN_EXCLUSIVE_EXCLUSIVE, text typed right before or after a token does not
                // extend the image span over it.
                if (id != 0)
                    text.setSpan(new ExpressionSpan(context, id, emojiSize, emojiAlignment, textSize),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    static {
        // Keys include the brackets and must match the text exactly. Putting the same key twice
        // would keep only the last drawable.
        expressionIds.put("[微笑]", R.drawable.expression_1);
        expressionIds.put("[撇嘴]", R.drawable.expression_2);
        expressionIds.put("[色]", R.drawable.expression_3);
        expressionIds.put("[发呆]", R.drawable.expression_4);
        expressionIds.put("[得意]", R.drawable.expression_5);
        expressionIds.put("[流泪]", R.drawable.expression_6);
        expressionIds.put("[害羞]", R.drawable.expression_7);
        expressionIds.put("[闭嘴]", R.drawable.expression_8);
        expressionIds.put("[睡]", R.drawable.expression_9);
        expressionIds.put("[大哭]", R.drawable.expression_10);
        expressionIds.put("[尴尬]", R.drawable.expression_11);
        expressionIds.put("[发怒]", R.drawable.expression_12);
        expressionIds.put("[调皮]", R.drawable.expression_13);
        expressionIds.put("[呲牙]", R.drawable.expression_14);
        expressionIds.put("[惊讶]", R.drawable.expression_15);
        expressionIds.put("[难过]", R.drawable.expression_16);
        expressionIds.put("[酷]", R.drawable.expression_17);
        expressionIds.put("[冷汗]", R.drawable.expression_18);
        expressionIds.put("[抓狂]", R.drawable.expression_19);
        expressionIds.put("[吐]", R.drawable.expression_20);
        expressionIds.put("[偷笑]", R.drawable.expression_21);
        expressionIds.put("[愉快]", R.drawable.expression_22);
        expressionIds.put("[白眼]", R.drawable.expression_23);
        expressionIds.put("[傲慢]", R.drawable.expression_24);
        expressionIds.put("[饥饿]", R.drawable.expression_25);
        expressionIds.put("[困]", R.drawable.expression_26);
        expressionIds.put("[惊恐]", R.drawable.expression_27);
        expressionIds.put("[流汗]", R.drawable.expression_28);
        expressionIds.put("[憨笑]", R.drawable.expression_29);
        expressionIds.put("[悠闲]", R.drawable.expression_30);
        expressionIds.put("[奋斗]", R.drawable.expression_31);
        expressionIds.put("[咒骂]", R.drawable.expression_32);
        expressionIds.put("[疑问]", R.drawable.expression_33);
        expressionIds.put("[嘘]", R.drawable.expression_34);
        expressionIds.put("[晕]", R.drawable.expression_35);
        expressionIds.put("[疯了]", R.drawable.expression_36);
        expressionIds.put("[衰]", R.drawable.expression_37);
        expressionIds.put("[骷髅]", R.drawable.expression_38);
        expressionIds.put("[敲打]", R.drawable.expression_39);
        expressionIds.put("[再见]", R.drawable.expression_40);
        expressionIds.put("[擦汗]", R.drawable.expression_41);
        expressionIds.put("[抠鼻]", R.drawable.expression_42);
        expressionIds.put("[鼓掌]", R.drawable.expression_43);
        expressionIds.put("[糗大了]", R.drawable.expression_44);
        expressionIds.put("[坏笑]", R.drawable.expression_45);
        expressionIds.put("[左哼哼]", R.drawable.expression_46);
        expressionIds.put("[右哼哼]", R.drawable.expression_47);
        expressionIds.put("[哈欠]", R.drawable.expression_48);
        expressionIds.put("[鄙视]", R.drawable.expression_49);
        expressionIds.put("[委屈]", R.drawable.expression_50);
        expressionIds.put("[快哭了]", R.drawable.expression_51);
        expressionIds.put("[阴险]", R.drawable.expression_52);
        expressionIds.put("[亲亲]", R.drawable.expression_53);
        expressionIds.put("[吓]", R.drawable.expression_54);
        expressionIds.put("[可怜]", R.drawable.expression_55);
        expressionIds.put("[菜刀]", R.drawable.expression_56);
        expressionIds.put("[西瓜]", R.drawable.expression_57);
        expressionIds.put("[啤酒]", R.drawable.expression_58);
        expressionIds.put("[篮球]", R.drawable.expression_59);
        expressionIds.put("[乒乓]", R.drawable.expression_60);
        expressionIds.put("[咖啡]", R.drawable.expression_61);
        expressionIds.put("[饭]", R.drawable.expression_62);
        expressionIds.put("[猪头]", R.drawable.expression_63);
        expressionIds.put("[玫瑰]", R.drawable.expression_64);
        expressionIds.put("[凋谢]", R.drawable.expression_65);
        expressionIds.put("[嘴唇]", R.drawable.expression_66);
        expressionIds.put("[爱心]", R.drawable.expression_67);
        expressionIds.put("[心碎]", R.drawable.expression_68);
        expressionIds.put("[蛋糕]", R.drawable.expression_69);
        expressionIds.put("[闪电]", R.drawable.expression_70);
        expressionIds.put("[炸弹]", R.drawable.expression_71);
        expressionIds.put("[刀]", R.drawable.expression_72);
        expressionIds.put("[足球]", R.drawable.expression_73);
        expressionIds.put("[瓢虫]", R.drawable.expression_74);
        expressionIds.put("[便便]", R.drawable.expression_75);
        expressionIds.put("[月亮]", R.drawable.expression_76);
        expressionIds.put("[太阳]", R.drawable.expression_77);
        expressionIds.put("[礼物]", R.drawable.expression_78);
        expressionIds.put("[拥抱]", R.drawable.expression_79);
        expressionIds.put("[强]", R.drawable.expression_80);
        expressionIds.put("[弱]", R.drawable.expression_81);
        expressionIds.put("[握手]", R.drawable.expression_82);
        expressionIds.put("[胜利]", R.drawable.expression_83);
        expressionIds.put("[抱拳]", R.drawable.expression_84);
        expressionIds.put("[勾引]", R.drawable.expression_85);
        expressionIds.put("[拳头]", R.drawable.expression_86);
        expressionIds.put("[差劲]", R.drawable.expression_87);
        expressionIds.put("[爱你]", R.drawable.expression_88);
        // The two-letter entries here and on the next line are the only ones served by the
        // uppercase alternative of the pattern.
        expressionIds.put("[NO]", R.drawable.expression_89);
        expressionIds.put("[OK]", R.drawable.expression_90);
        expressionIds.put("[爱情]", R.drawable.expression_91);
        expressionIds.put("[飞吻]", R.drawable.expression_92);
        expressionIds.put("[跳跳]", R.drawable.expression_93);
        expressionIds.put("[发抖]", R.drawable.expression_94);
        expressionIds.put("[怄火]", R.drawable.expression_95);
        expressionIds.put("[转圈]", R.drawable.expression_96);
        expressionIds.put("[磕头]", R.drawable.expression_97);
        expressionIds.put("[回头]", R.drawable.expression_98);
        expressionIds.put("[跳绳]", R.drawable.expression_99);
        expressionIds.put("[投降]", R.drawable.expression_100);
    }
}
